/*
 * Stand-in for the Confluence host, written from the plugin's calls: only the members that the
 * plugin and the stand-in runner use.
 */
package com.atlassian.confluence.mail.notification.listeners;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.plugin.descriptor.mail.NotificationContext;
import com.atlassian.confluence.user.ConfluenceUser;

import java.util.Map;

public class NotificationData {
    private final ConfluenceUser modifier;
    private final ContentEntityObject content;
    private final String subject;
    private final String templateName;

    /**
     * The shouldNotifyModifier and extra arguments are dropped in this stub, while Confluence's
     * class keeps the notify-modifier flag.
     */
    public NotificationData(ConfluenceUser modifier, boolean shouldNotifyModifier, ContentEntityObject content, String subject, String templateName, Object extra) {
        this.modifier = modifier;
        this.content = content;
        this.subject = subject;
        this.templateName = templateName;
    }

    public NotificationContext cloneContext() {
        return new NotificationContext(Map.of("modifier", modifier, "content", content));
    }

    public String getSubject() {
        return subject;
    }

    public String getTemplateName() {
        return templateName;
    }
}
