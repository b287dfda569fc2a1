/*
 * Stand-in for the Confluence host, written from the plugin's calls: only the members that the
 * plugin and the stand-in runner use.
 */
package com.atlassian.confluence.user;

import com.atlassian.sal.api.user.UserKey;

public interface ConfluenceUser {
    UserKey getKey();

    String getName();

    String getFullName();
}
