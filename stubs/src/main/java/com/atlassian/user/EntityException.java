/*
 * Stand-in for the Confluence host, written from the plugin's calls: only the members that the
 * plugin and the stand-in runner use.
 */
package com.atlassian.user;

public class EntityException extends Exception {
    public EntityException(String message) {
        super(message);
    }
}
