/*
 * Stand-in for the Confluence host, written from the plugin's calls: only the members that the
 * plugin and the stand-in runner use.
 */
package com.atlassian.confluence.user;

import com.atlassian.sal.api.user.UserKey;
import com.atlassian.user.Group;

import java.util.List;

public interface UserAccessor {
    ConfluenceUser getUserByKey(UserKey key);

    ConfluenceUser getUserByName(String name);

    ProfilePictureInfo getUserProfilePicture(ConfluenceUser user);

    List<String> getGroupNames(ConfluenceUser user);

    Group getGroup(String name);
}
