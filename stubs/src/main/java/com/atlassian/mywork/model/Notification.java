/*
 * Stand-in for the Confluence host, written from the plugin's calls: only the members that the
 * plugin and the stand-in runner use.
 */
package com.atlassian.mywork.model;

public class Notification {
    private long id;
    String application;
    String iconUrl;
    String itemIconUrl;
    String title;
    String description;
    String itemTitle;
    String globalId;
    String entity;
    String url;
    String applicationLinkId;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getApplication() {
        return application;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public String getItemIconUrl() {
        return itemIconUrl;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getItemTitle() {
        return itemTitle;
    }

    public String getGlobalId() {
        return globalId;
    }

    public String getEntity() {
        return entity;
    }

    public String getUrl() {
        return url;
    }

    public String getApplicationLinkId() {
        return applicationLinkId;
    }
}
