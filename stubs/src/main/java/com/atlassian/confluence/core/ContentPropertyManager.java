/*
 * Stand-in for the Confluence host, written from the plugin's calls: only the members that the
 * plugin and the stand-in runner use.
 */
package com.atlassian.confluence.core;

public interface ContentPropertyManager {
    String getStringProperty(ContentEntityObject content, String key);

    void setStringProperty(ContentEntityObject content, String key, String value);
}
