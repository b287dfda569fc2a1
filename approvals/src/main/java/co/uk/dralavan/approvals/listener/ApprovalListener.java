/*
 * Keeps approval records in step with Confluence pages and sends approval notifications. Page
 * create and update events have their storage-format body scanned for approval macros, each turned
 * into a macro approval through ApprovalService, and macros no longer present are marked removed.
 * An update also carries the previous version's page approval forward. Trash, restore, delete and
 * space-delete events supersede, reopen or purge stored data. Approval request and status events
 * fan out into in-app notifications and emails, gated by the system settings. The listener
 * registers itself with the EventPublisher in its constructor and unregisters in destroy.
 */
package co.uk.dralavan.approvals.listener;

import co.uk.dralavan.approvals.ao.Approval;
import co.uk.dralavan.approvals.ao.ApprovalMember;
import co.uk.dralavan.approvals.json.ApprovalJson;
import co.uk.dralavan.approvals.json.request.ApprovalCreationJson;
import co.uk.dralavan.approvals.service.ApprovalEmailService;
import co.uk.dralavan.approvals.service.ApprovalMaintenanceService;
import co.uk.dralavan.approvals.service.ApprovalService;
import co.uk.dralavan.approvals.service.ApprovalSystemService;
import co.uk.dralavan.approvals.service.enumerator.ApproverType;
import co.uk.dralavan.approvals.service.events.ApprovalRequestEvent;
import co.uk.dralavan.approvals.service.events.ApprovalStatusEvent;
import co.uk.dralavan.approvals.service.exception.InvalidJsonException;
import co.uk.dralavan.approvals.service.exception.NoApprovalException;
import co.uk.dralavan.approvals.service.exception.NoPageException;
import co.uk.dralavan.approvals.service.exception.NoPagePermissionException;
import co.uk.dralavan.approvals.service.exception.NoPageVersionException;
import co.uk.dralavan.approvals.service.exception.NoSpacePermissionException;
import co.uk.dralavan.approvals.utils.StringUtils;

import com.atlassian.applinks.host.spi.HostApplication;
import com.atlassian.confluence.event.events.content.page.PageCreateEvent;
import com.atlassian.confluence.event.events.content.page.PageMoveEvent;
import com.atlassian.confluence.event.events.content.page.PageRemoveEvent;
import com.atlassian.confluence.event.events.content.page.PageRestoreEvent;
import com.atlassian.confluence.event.events.content.page.PageTrashedEvent;
import com.atlassian.confluence.event.events.content.page.PageUpdateEvent;
import com.atlassian.confluence.event.events.space.SpaceRemoveEvent;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.mywork.model.Notification;
import com.atlassian.mywork.model.NotificationBuilder;
import com.atlassian.mywork.service.LocalNotificationService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.user.UserKey;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.io.IOException;
import java.io.StringReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutionException;
import java.util.stream.Collectors;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.lang3.StringEscapeUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

@Named("approvalListener")
public class ApprovalListener implements DisposableBean, InitializingBean {
    private static final Logger logger = LoggerFactory.getLogger(ApprovalListener.class);
    /**
     * Serves three purposes: the ac:name value that marks an approval macro, the suffix of the
     * "macro-count.approval" page property, and the entry looked for in the macroNames property.
     */
    private static final String APPROVAL_KEY = "approval";
    /**
     * Attribute that holds the macro's own id. A macro without a non-empty value here gets no
     * approval.
     */
    private static final String AC_MACRO_ID = "ac:macro-id";

    @ComponentImport
    private EventPublisher eventPublisher;
    @ComponentImport
    private final UserAccessor userAccessor;
    @ComponentImport
    private final LocalNotificationService notificationService;
    @ComponentImport
    private final HostApplication hostApplication;
    private final ApprovalService approvalService;
    private final ApprovalMaintenanceService approvalMaintenanceService;
    private final ApprovalEmailService approvalEmailService;
    private final ApprovalSystemService approvalSystemService;

    /**
     * Registration is the constructor's last step, so every field is already assigned before any
     * handler can be called. destroy undoes it.
     */
    @Inject
    public ApprovalListener(EventPublisher eventPublisher, ApprovalMaintenanceService approvalMaintenanceService, UserAccessor userAccessor, ApprovalService approvalService, LocalNotificationService notificationService, HostApplication hostApplication, ApprovalEmailService approvalEmailService, ApprovalSystemService approvalSystemService) {
        this.eventPublisher = eventPublisher;
        this.approvalMaintenanceService = approvalMaintenanceService;
        this.userAccessor = userAccessor;
        this.approvalService = approvalService;
        this.notificationService = notificationService;
        this.hostApplication = hostApplication;
        this.approvalEmailService = approvalEmailService;
        this.approvalSystemService = approvalSystemService;
        eventPublisher.register(this);
    }

    /**
     * Only pages that carry the macro-count property are parsed. The page creator becomes the user
     * for every approval created. InvalidJsonException is logged and not rethrown.
     */
    @EventListener
    public void pageCreated(PageCreateEvent event) {
        // Page will have a property stored with approval macro count (if it contains an approval macro)
        String approvalMacroCount = event.getPage().getProperties().getStringProperty("macro-count." + APPROVAL_KEY);

        // With no count property nothing is done, including no markRemovedMacros call.
        if (approvalMacroCount != null) {
            // Escaped angle brackets become braces before unescaping. Otherwise text such as
            // "&lt;b&gt;" would turn into real tags and change or break the XML parse in
            // processMacros.
            String bodyAsStringWithoutMarkup = StringEscapeUtils.unescapeHtml4(event.getContent().getBodyAsString().replace("&lt;", "{").replace("&gt;", "}"));
            try {
                processMacros(bodyAsStringWithoutMarkup, event.getPage().getCreator(), event.getPage().getId(), event.getPage().getVersion(), event.getPage());
            } catch (InvalidJsonException e) {
                logger.error("An error occurred while processing macros", e);
            }
        }
    }

    /**
     * Deletes every <ac:link>…</ac:link> pair along with its contents. The reluctant .*? makes
     * each link end at its own closing tag. For example,
     * "a<ac:link>x</ac:link>b<ac:link>y</ac:link>" becomes "ab". Because "." does not match line
     * breaks by default, a link whose contents span lines is left in place.
     */
    public static String removePageLinks(String body) {
        String exprOpen = "<ac:link>";
        String exprClose = "</ac:link>";
        String regex = exprOpen + "(?<=" + exprOpen + ")(.*?)(?=" + exprClose + ")" + exprClose;
        body = body.replaceAll(regex, "");
        return body;
    }

    @EventListener
    public void pageUpdated(PageUpdateEvent event) {
        String approvalMacroCount = event.getNew().getProperties().getStringProperty("macro-count." + APPROVAL_KEY);
        // The approval macro is also detected through the comma-separated macroNames property,
        // because the macro-count property may be absent on an update. A page without macros may
        // have no macroNames property at all.
        String[] macroNames = Objects.toString(event.getNew().getProperties().getStringProperty("macroNames"), "").split(",");

        // Matching is exact, with no trimming after the split. For "info, approval" the pieces are
        // "info" and " approval", and neither equals "approval".
        boolean exists = false;
        for (String macroName : macroNames) {
            if (macroName.equals(APPROVAL_KEY)) {
                exists = true;
                break;
            }
        }

        if (approvalMacroCount != null || exists) {
            // Applies the same brace substitution and unescaping as pageCreated before the body is
            // parsed.
            String bodyAsStringWithoutMarkup = StringEscapeUtils.unescapeHtml4(event.getContent().getBodyAsString().replace("&lt;", "{").replace("&gt;", "}"));
            try {
                // The last modifier of the new version is the user behind the macro approvals.
                // Page id and version come from event.getPage().
                processMacros(bodyAsStringWithoutMarkup, event.getNew().getLastModifier(), event.getPage().getId(), event.getPage().getVersion(), event.getPage());
            } catch (InvalidJsonException e) {
                logger.error("An error occurred while processing macros", e);
            }
        } else {
            // No approval macro is left on the page, so each of its macro approvals was removed
            approvalService.markRemovedMacros(event.getPage().getId(), new ArrayList<>());
        }

        // Moves an existing approval of the previous version to the new version of the page
        try {
            // Looks up the page approval on the previous version. A null result means there is
            // nothing to carry forward.
            ApprovalJson existingApproval = approvalService.getPageApproval(event.getNew().getLastModifier(), event.getPage().getId(), event.getPage().getPreviousVersion());
            if (existingApproval != null) {
                // The version is bumped on the approval itself, not copied from the page. An
                // approval at version 3 is posted as version 4. The copy is built after the bump
                // so it carries the new number.
                existingApproval.setVersion(existingApproval.getVersion() + 1);
                ApprovalCreationJson approvalJson = new ApprovalCreationJson(existingApproval);
                approvalService.postPageApproval(event.getNew().getLastModifier(), event.getPage().getId(), approvalJson, existingApproval);
            }
        } catch (NoPageException | NoSpacePermissionException | NoPagePermissionException | NoPageVersionException | NoApprovalException | InvalidJsonException e) {
            logger.error("An error occurred while updating page approvals", e);
        }
    }

    @EventListener
    public void pageMoved(PageMoveEvent event){
        long pageId = event.getPage().getId();
        // The space is read from the page after the move, so it is the destination space.
        long newSpaceId = event.getPage().getSpace().getId();
        approvalService.processMovePage(pageId,newSpaceId);
    }

    @EventListener
    public void notifyRequest(ApprovalRequestEvent event) {
        Approval approval = event.getApproval();
        Map<String, ApproverType> recipientMap = event.getRecipientMap();
        // May be null for an unknown key. The description then shows "?" in place of a name.
        ConfluenceUser updator = userAccessor.getUserByKey(new UserKey(approval.getUpdator()));

        // If in-app notifications are enabled, send notifications in-app
        if (Boolean.TRUE.equals(approvalSystemService.getSettings().getNotificationsInApp())) {
            // Sends a notification to each recipient who is a member of the approval
            for (Map.Entry<String, ApproverType> entry : recipientMap.entrySet()) {
                String recipientKey = entry.getKey();
                ApproverType approverType = entry.getValue();
                // Recipient keys that resolve to no user are skipped.
                ConfluenceUser recipient = userAccessor.getUserByKey(new UserKey(recipientKey));

                if (recipient != null) {
                    // Only recipients who are listed among the approval's members get an in-app
                    // notification. When several members match, the first one holds the
                    // notification id.
                    List<ApprovalMember> matchingMembers = Arrays.stream(approval.getMembers()).filter(approvalMember -> approvalMember.getUserKey().equals(recipient.getKey().getStringValue())).collect(Collectors.toList());
                    if(!matchingMembers.isEmpty()){
                        ApprovalMember approvalMember = matchingMembers.get(0);
                        try {
                            // createOrUpdate returns a future, and get() blocks until the
                            // notification exists so its id can be stored. Title example: a
                            // REAPPROVAL entry with macro title "Budget" gives "Reapproval Pending
                            // on 'Budget'". The globalId and applicationLinkId both come from the
                            // host application's id.
                            Notification notification = notificationService.createOrUpdate(recipient.getName(), new NotificationBuilder()
                                            .application("co.uk.dralavan.approvals")
                                            .iconUrl(hostApplication.getBaseUrl() + "/download/resources/com.automation-consultants.accloud.approvalmacro:icon-resources/pluginLogo.png")
                                            .itemIconUrl(hostApplication.getBaseUrl() + "/download/resources/com.automation-consultants.accloud.approvalmacro:icon-resources/pluginIcon.png")
                                            .title((approverType.equals(ApproverType.REAPPROVAL) ? "Reapproval" : "Approval") + " Pending on '" + event.getMacroTitle() + "'")
                                            .description("Your " + (approverType.equals(ApproverType.REAPPROVAL) ? "approval has expired and requires re-approval. Requested by " : "approval  has been requested by ") + (updator == null ? "?" : updator.getFullName()))
                                            .itemTitle("Approval Requested")
                                            .globalId("appId=" + hostApplication.getId().get() + "&entity=approval-request")
                                            .entity("approval")
                                            .url(hostApplication.getBaseUrl().toASCIIString() + "/pages/viewpage.action?pageId=" + approval.getPageId())
                                            .applicationLinkId(hostApplication.getId().get())
                                            .createNotification()
                            ).get();
                            // Persisting the id on the member keeps a link from the approval
                            // member to the notification it was sent.
                            approvalMember.setNotificationId(notification.getId());
                            approvalMember.save();
                        } catch (InterruptedException | ExecutionException e) {
                            logger.error("An error occurred while sending notifications", e);
                            // Restores the interrupt flag that get() cleared. The loop still goes
                            // on to the next recipient.
                            if (e instanceof InterruptedException) {
                                Thread.currentThread().interrupt();
                            }
                        }
                    }
                }
            }
        }

        // If email notifications are enabled, send emails
        if (approval.isRequestNotificationEnabled() && approvalSystemService.getSettings().getNotificationsEmail()) {
            approvalEmailService.sendApprovalRequestEmails(recipientMap, approval);
        }
    }

    @EventListener
    public void notifyStatus(ApprovalStatusEvent event) {
        // Only sends if email notifications are enabled and the approval wants status notifications
        if (Boolean.TRUE.equals(approvalSystemService.getSettings().getNotificationsEmail())) {
            Approval approval = event.getApproval();
            // A status event without an approval sends nothing.
            if (approval != null) {
                if (approval.isStatusNotificationEnabled()) {
                    approvalEmailService.sendApprovalStatusEmails(approval);
                }
            }
        }
    }

    /**
     * Pipeline: strip links, wrap and parse the body as XML, build one ApprovalCreationJson per
     * approval macro from its defaults and parameters, post each one, then mark the macros whose
     * uuid was not seen. The body passed in is expected to be already unescaped.
     */
    private void processMacros(String bodyAsStringWithoutMarkup, ConfluenceUser user, Long pageId, int pageVersion, AbstractPage page) throws InvalidJsonException {
        // Links and everything inside them are dropped, so their contents never reach the parser.
        bodyAsStringWithoutMarkup = removePageLinks(bodyAsStringWithoutMarkup);

        // The <p> wrapper gives the parser one root element even when the body has several
        // top-level elements. Bare ampersands left by unescaping become the numeric reference
        // &#038;, so "R&D" parses back to the text "R&D" and does not break the parse.
        Document document = getDomElement("<p>" + bodyAsStringWithoutMarkup.replace("&", "&#038;") + "</p>");
        // When parsing fails the document is null, and neither approvals nor removal marking
        // happen for this event.
        if (document != null) {

            // Conducts a check for approval macros on the page
            NodeList macros = document.getElementsByTagName("ac:structured-macro");
            // Collects the uuid parameter of each approval macro processed. It becomes the set of
            // macros still present for markRemovedMacros.
            ArrayList<String> presentUuid = new ArrayList<>();
            for (int i = 0; i < macros.getLength(); i++) {
                Node item = macros.item(i);

                // Assumes every structured macro carries an ac:name attribute.
                if (APPROVAL_KEY.equals(item.getAttributes().getNamedItem("ac:name").getNodeValue())) {
                    NamedNodeMap nodeMap = item.getAttributes();

                    // A macro without an id is skipped entirely, so its uuid is not added to
                    // presentUuid.
                    if (nodeMap.getNamedItem(AC_MACRO_ID).getNodeValue() != null && nodeMap.getNamedItem(AC_MACRO_ID).getNodeValue().length() > 0) {

                        // Creates an approval json object with the macro defaults
                        ApprovalCreationJson approvalJson = approvalService.setMacroApprovalDefaultsNoCheck(user, new ApprovalCreationJson("macro", user.getKey().getStringValue(), pageId, nodeMap.getNamedItem(AC_MACRO_ID).getNodeValue(), pageVersion), page);
                        NodeList children = item.getChildNodes();

                        // Looks for parameters to configure the approval settings to match the macro settings
                        for (int j = 0; j < children.getLength(); j++) {
                            String parameter = children.item(j).getAttributes().getNamedItem("ac:name").getNodeValue();
                            String content = children.item(j).getTextContent();
                            // Parameter names not listed are ignored. expireOnDate and
                            // enableQuorum are recognised but change nothing.
                            switch (parameter) {
                                case "uuid":
                                    approvalJson.setUuid(content);
                                    presentUuid.add(content);
                                    break;
                                case "title":
                                    approvalJson.setTitle(content);
                                    break;
                                case "requestNotifications":
                                    // Only the exact text "true" enables the flag. "TRUE" or "yes"
                                    // disable it.
                                    approvalJson.setRequestNotificationsEnabled(content.equals("true"));
                                    break;
                                case "statusNotifications":
                                    approvalJson.setStatusNotificationsEnabled(content.equals("true"));
                                    break;
                                case "expireOnDate":
                                    break;
                                case "expireOnEdit":
                                    approvalJson.setExpireOnEdit(content.equals("true"));
                                    break;
                                case "expiryDate":
                                    // An empty value keeps the default expiry date. Text that does
                                    // not match yyyy-MM-dd clears the date to null. The format is
                                    // lenient, so out-of-range fields can roll over and not fail.
                                    if (content.length() > 0) {
                                        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
                                        try {
                                            approvalJson.setExpiryDate(format.parse(content));
                                        } catch (ParseException e) {
                                            approvalJson.setExpiryDate(null);
                                        }
                                    }
                                    break;
                                case "approvers":
                                    // The parsed list is copied into a fresh list before it is set
                                    // as the members.
                                    List<String> list = StringUtils.parseStringToStringList(content);
                                    List<String> output = new ArrayList<>();
                                    for (String userKey : list) {
                                        output.add(userKey);
                                    }
                                    approvalJson.setMembers(output);
                                    break;
                                case "enableQuorum":
                                    break;
                                case "quorumSize":
                                    try {
                                        // Text that is not a number, such as "three", gives a
                                        // quorum size of 0.
                                        approvalJson.setQuorumSize(Integer.parseInt(content));
                                    } catch (NumberFormatException e) {
                                        approvalJson.setQuorumSize(0);
                                    }
                                    break;
                            }
                        }

                        // Creates the approval from the details gathered from the macro attributes
                        try {
                            // A failure for one macro is logged, and processing moves on to the
                            // next macro.
                            approvalService.postMacroApproval(user, page.getId(), approvalJson);
                        } catch (NoPageException | NoSpacePermissionException | NoPagePermissionException | NoPageVersionException | NoApprovalException | InvalidJsonException e) {
                            logger.error("An error occurred while creating page approvals", e);
                        }
                    }
                }
            }
            // Marks macros no longer on the page as removed
            approvalService.markRemovedMacros(pageId, presentUuid);
        }
    }

    /**
     * Returns null on configuration or I/O errors. On a SAXException the error is logged and the
     * still-null document is returned, so callers only need to check for null.
     */
    private Document getDomElement(String xml) {
        Document doc = null;
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        try {
            // Any input with a DOCTYPE declaration is rejected during parsing.
            dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            // The factory is not namespace-aware by default, so prefixed names such as
            // ac:structured-macro are matched as plain tag names even though the ac prefix is
            // never declared.
            DocumentBuilder db = dbf.newDocumentBuilder();
            InputSource is = new InputSource();
            is.setCharacterStream(new StringReader(xml));
            doc = db.parse(is);
        } catch (ParserConfigurationException | IOException e) {
            return null;
        } catch (SAXException e) {
            logger.error("SAXException occurred while getting the DOM element ", e);
        }
        return doc;
    }

    @EventListener
    public void pageTrashed(PageTrashedEvent event) {
        Page page = event.getPage();
        long id = page.getId();
        // The content id is read only for the debug log.
        long contentId = page.getContentId().asLong();

        logger.debug("A4C: Page Trashed (pageId: {}, contentId: {})", id, contentId);

        // Marks the page approvals as superseded
        approvalService.markSupersededPageApprovals(id,Integer.MAX_VALUE);

        // Marks the macro approvals as superseded
        approvalService.markSupersededMacros(id);
    }

    @EventListener
    public void pageRestored(PageRestoreEvent event) {
        logger.debug("A4C: Page Restored (pageId: {})", event.getPage().getId());
        approvalService.reopenRestoredApprovals(event.getPage().getId());
    }

    /**
     * Unlike trashing, permanent deletion purges all stored approval data for the page and does
     * not just mark it.
     */
    @EventListener
    public void pageRemoved(PageRemoveEvent event) {
        Page page = event.getPage();
        long id = page.getId();
        long contentId = page.getContentId().asLong();

        logger.debug("A4C: Page Deleted (pageId: {}, contentId: {})", id, contentId);

        // Completely removes all page data
        approvalMaintenanceService.removePageEntities(id);
    }

    @EventListener
    public void spaceRemoved(SpaceRemoveEvent event) {
        // Removes data for the whole space by its id, independently of any per-page removal
        // events.
        long id = event.getSpace().getId();

        logger.debug("A4C: Space Deleted (spaceId: {})", id);

        // Completely removes all space data
        approvalMaintenanceService.removeSpaceEntities(id);
    }

    @Override
    public void destroy() throws Exception {
        // Without this the publisher would keep delivering events to a destroyed bean.
        eventPublisher.unregister(this);
    }

    /**
     * Nothing is needed here, because event registration already happens in the constructor.
     */
    @Override
    public void afterPropertiesSet() throws Exception {

    }
}
