/*
 * Stand-in for the Confluence host, written from the plugin's calls: only the members that the
 * plugin and the stand-in runner use.
 */
package com.atlassian.confluence.plugin.descriptor.mail;

import java.util.HashMap;
import java.util.Map;

public class NotificationContext extends HashMap<String, Object> {
    public NotificationContext(Map<String, Object> values) {
        super(values);
    }
}
