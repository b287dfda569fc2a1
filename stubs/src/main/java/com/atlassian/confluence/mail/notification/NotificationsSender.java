/*
 * Stand-in for the Confluence host, written from the plugin's calls: only the members that the
 * plugin and the stand-in runner use.
 */
package com.atlassian.confluence.mail.notification;

import com.atlassian.confluence.mail.notification.listeners.NotificationData;
import com.atlassian.confluence.plugin.descriptor.mail.NotificationContext;

public interface NotificationsSender {
    void sendNotification(String recipientName, NotificationContext context, NotificationData data, Object extra);
}
