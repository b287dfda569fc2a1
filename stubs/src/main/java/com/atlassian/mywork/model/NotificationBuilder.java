/*
 * Stand-in for the Confluence host, written from the plugin's calls: only the members that the
 * plugin and the stand-in runner use.
 */
package com.atlassian.mywork.model;

public class NotificationBuilder {
    private final Notification notification = new Notification();

    public NotificationBuilder application(String application) {
        notification.application = application;
        return this;
    }

    public NotificationBuilder iconUrl(String iconUrl) {
        notification.iconUrl = iconUrl;
        return this;
    }

    public NotificationBuilder itemIconUrl(String itemIconUrl) {
        notification.itemIconUrl = itemIconUrl;
        return this;
    }

    public NotificationBuilder title(String title) {
        notification.title = title;
        return this;
    }

    public NotificationBuilder description(String description) {
        notification.description = description;
        return this;
    }

    public NotificationBuilder itemTitle(String itemTitle) {
        notification.itemTitle = itemTitle;
        return this;
    }

    public NotificationBuilder globalId(String globalId) {
        notification.globalId = globalId;
        return this;
    }

    public NotificationBuilder entity(String entity) {
        notification.entity = entity;
        return this;
    }

    public NotificationBuilder url(String url) {
        notification.url = url;
        return this;
    }

    public NotificationBuilder applicationLinkId(String applicationLinkId) {
        notification.applicationLinkId = applicationLinkId;
        return this;
    }

    public Notification createNotification() {
        return notification;
    }
}
