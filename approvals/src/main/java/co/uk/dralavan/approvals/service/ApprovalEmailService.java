/*
 * Sends Confluence notification emails for approvals: request emails to each chosen approver, and
 * a status email to the user who last updated the approval. Both methods first read the system
 * settings through ApprovalSystemService. They stop unless approvals are enabled for the
 * approval's space and email notifications are on. They then resolve the updator by user key and
 * the page by id, returning silently if either is missing. Each email is built as NotificationData
 * with a template name, plus a cloned NotificationContext filled with the values the template
 * reads, and handed to NotificationsSender under the recipient's username.
 */
package co.uk.dralavan.approvals.service;

import co.uk.dralavan.approvals.ao.Approval;
import co.uk.dralavan.approvals.cache.SpaceSettingsCache;
import co.uk.dralavan.approvals.json.ApprovalJson;
import co.uk.dralavan.approvals.json.settings.SystemSettingsJson;
import co.uk.dralavan.approvals.service.enumerator.ApproverType;

import com.atlassian.confluence.mail.notification.NotificationsSender;
import com.atlassian.confluence.mail.notification.listeners.NotificationData;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.plugin.descriptor.mail.NotificationContext;
import com.atlassian.confluence.setup.settings.SettingsManager;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.user.UserKey;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.util.Map;

import org.apache.commons.lang3.StringEscapeUtils;

@Named("approvalEmailService")
public class ApprovalEmailService {

    @ComponentImport private final NotificationsSender notificationsSender;
    @ComponentImport private final UserAccessor userAccessor;
    @ComponentImport private final PageManager pageManager;
    @ComponentImport private final SettingsManager settingsManager;
    private final ApprovalSystemService approvalSystemService;
    private final SpaceSettingsCache spaceSettingsCache;

    @Inject
    public ApprovalEmailService(NotificationsSender notificationsSender, UserAccessor userAccessor,
                                PageManager pageManager, SettingsManager settingsManager,
                                ApprovalSystemService approvalSystemService, SpaceSettingsCache spaceSettingsCache) {
        this.notificationsSender = notificationsSender;
        this.userAccessor = userAccessor;
        this.pageManager = pageManager;
        this.settingsManager = settingsManager;
        this.approvalSystemService = approvalSystemService;
        this.spaceSettingsCache = spaceSettingsCache;

    }

    /**
     * Sends one email per key of recipientMap, whose values pick the wording and template; unlike
     * the status email, it also needs the approval's own request-notification flag set.
     */
    public void sendApprovalRequestEmails(Map<String, ApproverType> recipientMap, Approval approval) {

        SystemSettingsJson settings = this.approvalSystemService.getSettings();
        if (!isApprovalsEnabled(settings, approval.getSpaceId()) || !settings.getNotificationsEmail() || !approval.isRequestNotificationEnabled()) {
            return;
        }

        String updatorUserKey = approval.getUpdator();
        ConfluenceUser updator = userAccessor.getUserByKey(new UserKey(updatorUserKey));
        long pageId = approval.getPageId();
        Page page = pageManager.getPage(pageId);

        if (updator == null || page == null) {
            return;
        }

        // Keys that match no user are skipped without stopping the loop, so the other recipients
        // still get their email.
        for (String recipientUserKey : recipientMap.keySet()) {

            ConfluenceUser recipient = this.userAccessor.getUserByKey(new UserKey(recipientUserKey));
            if (recipient == null) {
                continue;
            }

            // APPROVAL gives a first request and any other type an expiry notice; for a title of
            // Budget this yields Approval Requested on Budget or Approval Expired on Budget.
            String subject = (recipientMap.get(recipientUserKey) == ApproverType.APPROVAL ? "Approval Requested" : "Approval Expired")
                    .concat(" on " + approval.getTitle());

            // The template follows the same choice as the subject: approval.vm for APPROVAL,
            // reapproval.vm for every other type.
            String template = recipientMap.get(recipientUserKey) == ApproverType.APPROVAL ? "approval.vm" : "reapproval.vm";

            NotificationData data = new NotificationData(
                    updator,
                    false,
                    page,
                    subject,
                    template,
                    null
            );

            // Values are put on a clone of the data's context, so each recipient gets a context of
            // its own; mailRecipient is the only entry that differs between recipients, the rest
            // coming from the approval, page and updator.
            NotificationContext context = data.cloneContext();
            context.put("baseUrl", this.settingsManager.getGlobalSettings().getBaseUrl());
            context.put("mailRecipient", recipient.getFullName());
            context.put("pageId", pageId);
            context.put("approvalTitle", approval.getTitle());
            context.put("pageTitle", page.getDisplayTitle());
            context.put("updatorUsername", updator.getName());
            context.put("updatorFullName", updator.getFullName());
            context.put("subject", subject);

            this.notificationsSender.sendNotification(
                    recipient.getName(),
                    context,
                    data,
                    null
            );
        }
    }

    /**
     * Sends a single email, to the approval's updator only, describing its current status; the
     * members list from ApprovalJson goes into the context for the template.
     */
    public void sendApprovalStatusEmails(Approval approval) {

        SystemSettingsJson settings = this.approvalSystemService.getSettings();
        if (!isApprovalsEnabled(settings, approval.getSpaceId()) || !Boolean.TRUE.equals(settings.getNotificationsEmail())) {
            return;
        }

        String updatorUserKey = approval.getUpdator();
        ConfluenceUser updator = userAccessor.getUserByKey(new UserKey(updatorUserKey));
        long pageId = approval.getPageId();
        Page page = pageManager.getPage(pageId);

        if (updator == null || page == null) {
            return;
        }

        // ApprovalJson.map supplies both the status string switched on below and the member list
        // put into the context.
        ApprovalJson approvalJson = ApprovalJson.map(this.userAccessor, approval);
        String subject;

        // The subject adds the display text configured for the status, so status approved on title
        // Budget with approved text Done gives Approval Update: Budget (Done); an unmatched status
        // falls back to a fixed subject without the title.
        switch (approvalJson.getStatus()) {
            case "pending":
                subject = "Approval Update: " + approval.getTitle() + " (" + settings.getPendingText() + ")";
                break;
            case "approved":
                subject = "Approval Update: " + approval.getTitle() + " (" + settings.getApprovedText() + ")";
                break;
            case "rejected":
                subject = "Approval Update: " + approval.getTitle() + " (" + settings.getRejectedText() + ")";
                break;
            case "expired":
                subject = "Approval Update: " + approval.getTitle() + " (" + settings.getExpiredText() + ")";
                break;
            default:
                subject = "Approval Status Update";
                break;

        }

        NotificationData data = new NotificationData(
                updator,
                true,
                page,
                subject,
                "status.vm",
                null
        );

        NotificationContext context = data.cloneContext();
        context.put("baseUrl", this.settingsManager.getGlobalSettings().getBaseUrl());
        context.put("mailRecipient", updator.getFullName());
        context.put("pageId", pageId);
        context.put("approvalTitle", approval.getTitle());
        // Here the subject and page title are put HTML-escaped with escapeHtml4, while
        // approvalTitle and the user names go in unchanged.
        context.put("subject", StringEscapeUtils.escapeHtml4(subject));
        context.put("pageTitle", StringEscapeUtils.escapeHtml4(page.getDisplayTitle()));
        context.put("updatorUsername", updator.getName());
        context.put("updatorFullName", updator.getFullName());
        context.put("members", approvalJson.getMembers());

        this.notificationsSender.sendNotification(
                updator.getName(),
                context,
                data,
                null);
    }

    /**
     * When the system settings are globally controlled, their enabled flag decides for every
     * space; otherwise the cached settings of the given space decide, so one space can be on while
     * another is off.
     */
    private boolean isApprovalsEnabled(SystemSettingsJson settings, long spaceId) {
        return Boolean.TRUE.equals(settings.getGloballyControlled()) ? settings.getEnabled() : this.spaceSettingsCache.getSpaceSettings(spaceId).isEnabled();
    }
}
