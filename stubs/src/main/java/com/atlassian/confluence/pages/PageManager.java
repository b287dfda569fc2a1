/*
 * Stand-in for the Confluence host, written from the plugin's calls: only the members that the
 * plugin and the stand-in runner use.
 */
package com.atlassian.confluence.pages;

public interface PageManager {
    Page getPage(long id);

    AbstractPage getPageByVersion(AbstractPage page, int version);
}
