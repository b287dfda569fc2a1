/*
 * Stand-in for the Confluence host, written from the plugin's calls: only the members that the
 * plugin and the stand-in runner use.
 */
package com.atlassian.user;

import com.atlassian.user.search.page.Pager;

public interface GroupManager {
    Group getGroup(String name) throws EntityException;

    Pager<String> getMemberNames(Group group) throws EntityException;
}
