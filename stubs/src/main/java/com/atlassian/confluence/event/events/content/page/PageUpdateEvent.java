/*
 * Stand-in for the Confluence host, written from the plugin's calls: only the members that the
 * plugin and the stand-in runner use.
 */
package com.atlassian.confluence.event.events.content.page;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.pages.Page;

public class PageUpdateEvent extends PageEvent {
    public PageUpdateEvent(Object source, Page page) {
        super(source, page);
    }

    public ContentEntityObject getNew() {
        return getPage();
    }
}
