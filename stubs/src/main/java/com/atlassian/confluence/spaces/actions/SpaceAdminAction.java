/*
 * Stand-in for the Confluence host, written from the plugin's calls: only the members that the
 * plugin and the stand-in runner use.
 */
package com.atlassian.confluence.spaces.actions;

import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.security.SpacePermissionManager;
import com.atlassian.confluence.spaces.SpaceManager;

import jakarta.inject.Inject;

/** Permitted only to a user who may set permissions on the space its key names. */
public class SpaceAdminAction extends ConfluenceActionSupport {
    private String key;
    @Inject
    private SpaceManager spaceManager;
    @Inject
    private SpacePermissionManager spacePermissionManager;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    @Override
    public boolean isPermitted() {
        return spacePermissionManager.hasPermission("SETSPACEPERMISSIONS", spaceManager.getSpace(key), getAuthenticatedUser());
    }
}
