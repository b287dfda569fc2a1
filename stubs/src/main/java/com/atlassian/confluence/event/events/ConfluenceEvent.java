/*
 * Stand-in for the Confluence host, written from the plugin's calls: only the members that the
 * plugin and the stand-in runner use.
 */
package com.atlassian.confluence.event.events;

public class ConfluenceEvent {
    public ConfluenceEvent(Object source) {
    }
}
