/*
 * Stand-in for the Confluence host, written from the plugin's calls: only the members that the
 * plugin and the stand-in runner use.
 */
package com.atlassian.confluence.event.events.content.page;

import com.atlassian.confluence.pages.Page;

public class PageCreateEvent extends PageEvent {
    public PageCreateEvent(Object source, Page page) {
        super(source, page);
    }
}
