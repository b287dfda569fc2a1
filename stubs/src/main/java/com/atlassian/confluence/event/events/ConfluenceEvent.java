/*
 * Stand-in for the Confluence host, written from the plugin's calls: only the members that the
 * plugin and the stand-in runner use.
 */
package com.atlassian.confluence.event.events;

public class ConfluenceEvent {
    private final Object source;

    public ConfluenceEvent(Object source) {
        this.source = source;
    }

    public Object getSource() {
        return source;
    }
}
