/*
 * Stand-in for the Confluence host, written from the plugin's calls: only the members that the
 * plugin and the stand-in runner use.
 */
package com.atlassian.confluence.core;

import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;

/**
 * Base of the host's actions: the runner fills request parameters into the action's setters,
 * refuses the action unless it is permitted, calls doDefault and renders the view its result names.
 */
public class ConfluenceActionSupport {
    public static final String INPUT = "input";

    public String doDefault() throws Exception {
        return INPUT;
    }

    public boolean isPermitted() {
        return true;
    }

    public ConfluenceUser getAuthenticatedUser() {
        return AuthenticatedUserThreadLocal.get();
    }
}
