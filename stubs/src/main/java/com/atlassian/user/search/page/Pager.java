/*
 * Stand-in for the Confluence host, written from the plugin's calls: only the members that the
 * plugin and the stand-in runner use.
 */
package com.atlassian.user.search.page;

import java.util.List;

public interface Pager<T> {
    List<T> getCurrentPage();

    void nextPage();

    boolean onLastPage();
}
