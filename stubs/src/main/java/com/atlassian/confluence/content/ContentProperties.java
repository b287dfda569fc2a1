/*
 * Stand-in for the Confluence host, written from the plugin's calls: only the members that the
 * plugin and the stand-in runner use.
 */
package com.atlassian.confluence.content;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ContentProperties {
    private final Map<String, String> values = new ConcurrentHashMap<>();

    public String getStringProperty(String key) {
        return values.get(key);
    }

    /** A null value removes the property. */
    public void setStringProperty(String key, String value) {
        if (value == null) {
            values.remove(key);
        } else {
            values.put(key, value);
        }
    }
}
