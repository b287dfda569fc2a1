/*
 * Keeps approval records for Confluence pages, and for approval macros placed on pages, in Active
 * Objects tables, with one Approval row per approval and one ApprovalMember row per approver.
 * Requests pass through ConfluencePageUtils to load the page, which raises the page and permission
 * exceptions. They are then checked and filled in by the defaults builders, and written inside
 * executeInTransaction. After each write, request or status events go out through the
 * EventPublisher. Editing a page or macro approval usually writes a new Approval row and flags
 * older rows as SUPERSEDED rather than rewriting them, so lookups pick the newest usable row by
 * TYPE, PAGE_ID, VERSION and UUID. Page approvals have a null UUID, while macro approvals carry
 * the macro's UUID. The remaining public methods react to page edits, restores and moves, run the
 * expiry sweep and read the statistics history.
 */
package co.uk.dralavan.approvals.service;

import co.uk.dralavan.approvals.ao.Approval;
import co.uk.dralavan.approvals.ao.ApprovalMember;
import co.uk.dralavan.approvals.ao.settings.SystemStats;
import co.uk.dralavan.approvals.json.ApprovalJson;
import co.uk.dralavan.approvals.json.ApprovalMemberJson;
import co.uk.dralavan.approvals.json.request.ActionRequest;
import co.uk.dralavan.approvals.json.request.ApprovalCreationJson;
import co.uk.dralavan.approvals.json.request.ApprovalCreationPageJson;
import co.uk.dralavan.approvals.json.settings.SystemStatsJson;
import co.uk.dralavan.approvals.service.enumerator.ApproverType;
import co.uk.dralavan.approvals.service.events.ApprovalRequestEvent;
import co.uk.dralavan.approvals.service.events.ApprovalStatusEvent;
import co.uk.dralavan.approvals.service.exception.InvalidJsonException;
import co.uk.dralavan.approvals.service.exception.NoApprovalException;
import co.uk.dralavan.approvals.service.exception.NoPageException;
import co.uk.dralavan.approvals.service.exception.NoPagePermissionException;
import co.uk.dralavan.approvals.service.exception.NoPageVersionException;
import co.uk.dralavan.approvals.service.exception.NoSpacePermissionException;
import co.uk.dralavan.approvals.service.exception.OutdatedApprovalException;
import co.uk.dralavan.approvals.utils.ConfluencePageUtils;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.confluence.core.ContentPermissionManager;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.security.SpacePermissionManager;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.mywork.service.LocalNotificationService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.user.UserKey;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import net.java.ao.DBParam;
import net.java.ao.Query;

@Named("approvalService")
public class ApprovalService {

    // Confluence Components
    @ComponentImport
    private final PageManager pageManager;

    @ComponentImport
    private final ActiveObjects activeObjects;

    @ComponentImport
    private final ContentPermissionManager contentPermissionManager;

    @ComponentImport
    private final SpacePermissionManager spacePermissionManager;

    @ComponentImport
    private final UserAccessor userAccessor;

    @ComponentImport
    private final EventPublisher eventPublisher;

    @ComponentImport
    private final LocalNotificationService notificationService;

    // Helper Services
    private final ConfluencePageUtils confluencePageUtils;
    /**
     * Handles notification removal for markRemovedMacros and expireOutdatedApprovals, which pass
     * it a whole Approval instead of a member array.
     */
    private final ApprovalMaintenanceService approvalMaintenanceService;

    // Static Variables
    public static final String PAGE_TYPE = "page";
    /**
     * Written to the TYPE column of macro approvals; markRemovedMacros matches the same value as
     * the literal 'macro' inside its query text.
     */
    private static final String MACRO_TYPE = "macro";


    /**
     * The container supplies every collaborator through this constructor, and each one is kept in
     * a final field.
     */
    @Inject
    public ApprovalService(PageManager pageManager, ActiveObjects activeObjects, ContentPermissionManager contentPermissionManager, SpacePermissionManager spacePermissionManager, UserAccessor userAccessor, EventPublisher eventPublisher, LocalNotificationService notificationService, ApprovalMaintenanceService approvalMaintenanceService, ConfluencePageUtils confluencePageUtils) {
        this.pageManager = pageManager;
        this.activeObjects = activeObjects;
        this.contentPermissionManager = contentPermissionManager;
        this.spacePermissionManager = spacePermissionManager;
        this.userAccessor = userAccessor;
        this.eventPublisher = eventPublisher;
        this.notificationService = notificationService;
        this.approvalMaintenanceService = approvalMaintenanceService;
        this.confluencePageUtils = confluencePageUtils;
    }

    /**
     * Reads the newest non-superseded page approval stored for exactly this version and maps it
     * together with the highest approved version of the page, which may be null. When no row
     * matches, the NoApprovalException is caught and null is returned.
     */
    public ApprovalJson getPageApproval(ConfluenceUser user, long pageId, int version) {
        try {
            Integer lastApprovedVersion = getLastApprovedVersion(pageId);
            Approval pageApprovalEntity = getPageApprovalEntity(pageId, version);
            return ApprovalJson.map(userAccessor, pageApprovalEntity, lastApprovedVersion);
        }
        catch (NoApprovalException e) {
            return null;
        }
    }

    /**
     * Same lookup as getPageApproval, but gives back the entity itself, or null when no
     * non-superseded page approval exists at that version.
     */
    public Approval getRawPageApproval(ConfluenceUser user, long pageId, int version) {
        try {
            return getPageApprovalEntity(pageId, version);
        }
        catch (NoApprovalException e) {
            return null;
        }
    }

    /**
     * Loads the page at the version named in the request. With no existing approval, the request
     * is checked and normalised by setPageApprovalDefaults, which throws InvalidJsonException on a
     * missing title or an empty member list, and a fresh row is created. Otherwise a replacement
     * row is written by updatePageApprovalEntity.
     */
    public ApprovalJson postPageApproval(ConfluenceUser user, long pageId, ApprovalCreationJson approvalJson, ApprovalJson existingApproval) throws NoPageException, NoSpacePermissionException, NoPagePermissionException, NoPageVersionException, NoApprovalException, InvalidJsonException
    {
        AbstractPage latestPageVersion = confluencePageUtils.getConfluencePage(user, pageId, approvalJson.getVersion());

        if (existingApproval == null) {
            return ApprovalJson.map(userAccessor, createPageApprovalEntity(setPageApprovalDefaults(user, approvalJson, latestPageVersion), latestPageVersion));
        }

        return ApprovalJson.map(userAccessor, updatePageApprovalEntity(user, existingApproval, approvalJson, latestPageVersion));
    }

    private Approval createPageApprovalEntity(ApprovalCreationJson newApproval, AbstractPage page) throws NoApprovalException
    {
        // One timestamp fills both CREATION_DATE and UPDATE_DATE, so a new row starts with equal
        // values.
        Date now = new Date();
        String user = newApproval.getCreatorUsername();
        // Filled inside the transaction by createMembers and read afterwards, so the request event
        // is published only after executeInTransaction has returned.
        Map<String, ApproverType> approvers = new HashMap<>();

        Approval approval = activeObjects.executeInTransaction(() -> {
            // Status begins as pending and SUPERSEDED as false, and UUID stays null;
            // getPageApprovalEntity and getLastApprovedVersion both require UUID IS NULL.
            Approval approvalRet = activeObjects.create(Approval.class,
                    new DBParam("TYPE", PAGE_TYPE),
                    new DBParam("STATUS", "pending"),
                    new DBParam("TITLE", newApproval.getTitle()),
                    new DBParam("MACRO_ID", null),
                    new DBParam("PAGE_ID", newApproval.getPageId()),
                    new DBParam("EXPIRE_ON_EDIT", newApproval.getExpireOnEdit()),
                    new DBParam("EXPIRY_DATE", newApproval.getExpiryDate()),
                    new DBParam("QUORUM_SIZE", newApproval.getQuorumSize()),
                    new DBParam("POST_COMMENTS_ENABLED", newApproval.getPostCommentsEnabled()),
                    new DBParam("CREATION_DATE", now),
                    new DBParam("UPDATE_DATE", now),
                    new DBParam("CREATOR", user),
                    new DBParam("UPDATOR", user),
                    new DBParam("VERSION", newApproval.getVersion()),
                    new DBParam("STATUS_NOTIFICATION_ENABLED", newApproval.getStatusNotificationsEnabled()),
                    new DBParam("REQUEST_NOTIFICATION_ENABLED", newApproval.getRequestNotificationsEnabled()),
                    new DBParam("UUID", null),
                    new DBParam("SUPERSEDED", false),
                    new DBParam("SPACE_ID", page.getSpace().getId())
            );
            // Adds one pending member row per requested key and records each key as an APPROVAL
            // recipient in approvers.
            return createMembers(newApproval, approvers, approvalRet);
        });

        processRequestEmails(approvers, approval);

        return approval;
    }

    /**
     * Edits an existing approval row in place rather than writing a new one. It reconciles the
     * member rows with the requested list, works out the status again from the members' statuses,
     * copies the settings over and sends requests only to newly added members.
     */
    public ApprovalJson updateExistingApproval(ConfluenceUser user, long pageId, ApprovalCreationJson approvalJson, Approval existingApproval) throws NoPageException, NoSpacePermissionException, NoPagePermissionException, NoPageVersionException
    {
        AbstractPage page = confluencePageUtils.getConfluencePage(user, pageId, approvalJson.getVersion());
        // Supersedes the non-superseded page approvals up to one below the latest page version.
        // For example, with the latest version at 5, rows at versions 1 to 4 are flagged and rows
        // at version 5 stay untouched.
        markSupersededPageApprovals(page.getId(), page.getLatestVersion().getVersion() - 1);

        Approval approval = activeObjects.executeInTransaction(() -> {
            // Indexed by user key. Each member that is still requested is removed from this map,
            // so whatever is left afterwards is a member dropped from the request.
            HashMap<String, ApprovalMember> existingMembers = new HashMap<>();
            Map<String, ApproverType> approverEmails = new HashMap<>();

            for (ApprovalMember member : existingApproval.getMembers()) {
                existingMembers.put(member.getUserKey(), member);
            }

            // Holds one status per requested member, in request order. New members count as
            // pending, and kept members keep their stored status.
            ArrayList<String> newApproverStatus = new ArrayList<>();

            for (String approvalMember : approvalJson.getMembers()) {
                if (!existingMembers.containsKey(approvalMember)) {
                    activeObjects.create(ApprovalMember.class,
                            new DBParam("APPROVAL_ID", existingApproval.getID()),
                            new DBParam("USER_KEY", approvalMember),
                            new DBParam("STATUS", "pending"),
                            new DBParam("DATE", new Date()));
                    newApproverStatus.add("pending");
                    approverEmails.put(approvalMember, ApproverType.APPROVAL);
                }
                else {
                    newApproverStatus.add(existingMembers.get(approvalMember).getStatus());
                    existingMembers.remove(approvalMember);
                }
            }

            // The members still left in the map were not in the new list, so their rows are
            // deleted.
            existingMembers.forEach((userKey, memberObject) -> {
                activeObjects.delete(memberObject);
            });

            String newState = "pending";
            // A quorum of 0 means every listed member must approve. With three members and quorum
            // 0, three approvals are needed.
            int quorumSize = (approvalJson.getQuorumSize() == 0) ? newApproverStatus.size() : approvalJson.getQuorumSize();
            int approves = 0;

            // The first decisive status in list order settles the result, and expired statuses
            // count toward neither outcome. For example, with quorum 2 and statuses [approved,
            // approved, rejected], the state becomes approved at the second entry and the loop
            // stops. With [rejected, approved, approved] it becomes rejected.
            for (String status : newApproverStatus) {
                if (status.equals("rejected")) {
                    newState = "rejected";
                    break;
                }
                else if (status.equals("approved")) {
                    if (++approves >= quorumSize) {
                        newState = "approved";
                        break;
                    }
                }
            }

            existingApproval.setExpireOnEdit(approvalJson.expireOnEdit);
            existingApproval.setExpiryDate(approvalJson.expiryDate);
            // The requested quorum value is stored as given, so a 0 stays 0 and still means all
            // members for later status checks.
            existingApproval.setQuorumSize(approvalJson.quorumSize);
            existingApproval.setRequestNotificationEnabled(approvalJson.requestNotificationsEnabled);
            existingApproval.setStatusNotificationEnabled(approvalJson.getStatusNotificationsEnabled());
            existingApproval.setTitle(approvalJson.title);
            existingApproval.setUpdateDate(new Date());
            existingApproval.setUpdator(user.getKey().getStringValue());
            existingApproval.setVersion(approvalJson.version);
            existingApproval.setStatus(newState);

            // Clears the notification ids of the members as the entity already lists them, before
            // any new request events are sent.
            removeNotifications(existingApproval.getMembers());

            existingApproval.save();

            // The entity keeps the member list it read first, so the approval is read again for the
            // request and the answer to see the members added and removed above.
            Approval savedApproval = activeObjects.get(Approval.class, existingApproval.getID());

            // Published inside the transaction, and only for members created above; members who
            // were kept receive nothing.
            processRequestEmails(approverEmails, savedApproval);

            return savedApproval;
        });

        // Mapped without a last-approved version, unlike getPageApproval.
        return ApprovalJson.map(userAccessor, approval);
    }

    /**
     * Writes a new page approval row for the page's latest version in place of an existing one,
     * instead of editing it. Whether old decisions are kept depends on the existing approval's
     * expire-on-edit flag, not on the one in the request.
     */
    private Approval updatePageApprovalEntity(ConfluenceUser user, ApprovalJson existingApproval, ApprovalCreationJson newApproval, AbstractPage page)
    {
        // Flags every non-superseded page approval up to and including the latest version, the
        // replaced row among them. This leaves the row created below as the only one
        // getPageApprovalEntity can find at that version.
        markSupersededPageApprovals(page.getId(), page.getLatestVersion().getVersion());

        Map<String, ApproverType> approvers = new HashMap<>();
        boolean expired = false;
        boolean expireOnEdit = existingApproval.getExpireOnEdit();

        // Add To Reapproval List
        for (ApprovalMemberJson member : existingApproval.getMembers()) {
            if (newApproval.getMembers().contains(member.getUserKey())) {
                if (!member.getStatus().equals("pending")) {
                    approvers.put(member.getUserKey(), ApproverType.REAPPROVAL);
                    expired = true;
                }
            }
        }

        // Add to Request List
        for (String member : newApproval.getMembers()) {
            if (!approvers.keySet().contains(member)) {
                approvers.put(member, ApproverType.APPROVAL);
            }
        }

        // Copied into an effectively final local so the transaction lambda can read it.
        boolean finalExpired = expired;
        Approval approval = activeObjects.executeInTransaction(() -> {
            Approval approvalInner = activeObjects.create(Approval.class,
                    new DBParam("TYPE", PAGE_TYPE),
                    new DBParam("TITLE", newApproval.getTitle()),
                    new DBParam("STATUS", (expireOnEdit) ? (finalExpired) ? "expired" : "pending" : existingApproval.getStatus()),
                    new DBParam("MACRO_ID", null),
                    new DBParam("PAGE_ID", newApproval.getPageId()),
                    new DBParam("EXPIRE_ON_EDIT", newApproval.getExpireOnEdit()),
                    new DBParam("EXPIRY_DATE", newApproval.getExpiryDate()),
                    new DBParam("QUORUM_SIZE", newApproval.getQuorumSize()),
                    new DBParam("POST_COMMENTS_ENABLED", newApproval.getPostCommentsEnabled()),
                    new DBParam("CREATION_DATE", existingApproval.getCreated()),
                    new DBParam("UPDATE_DATE", new Date()),
                    new DBParam("CREATOR", existingApproval.getCreatorUsername()),
                    new DBParam("UPDATOR", user.getKey().getStringValue()),
                    new DBParam("VERSION", page.getLatestVersion().getVersion()),
                    new DBParam("STATUS_NOTIFICATION_ENABLED", newApproval.getStatusNotificationsEnabled()),
                    new DBParam("REQUEST_NOTIFICATION_ENABLED", newApproval.getRequestNotificationsEnabled()),
                    new DBParam("UUID", null),
                    new DBParam("SUPERSEDED", false),
                    new DBParam("SPACE_ID", page.getSpace().getId())
            );

            // Without expire-on-edit, the member list comes only from the existing approval,
            // copying each status and comment. The approvers map is not used on this branch, and
            // no request event follows.
            if (!expireOnEdit) {
                // Just copy the old members and approval states
                for (ApprovalMemberJson member : existingApproval.getMembers()) {
                    activeObjects.create(ApprovalMember.class,
                            new DBParam("APPROVAL_ID", approvalInner.getID()),
                            new DBParam("USER_KEY", member.getUserKey()),
                            new DBParam("STATUS", member.getStatus()),
                            new DBParam("COMMENT", member.getComment()));
                }
            }
            else {
                // Create a new list of members with reapprovals and request changes approvals
                for (String userKey : approvers.keySet()) {
                    activeObjects.create(ApprovalMember.class,
                            new DBParam("APPROVAL_ID", approvalInner.getID()),
                            new DBParam("USER_KEY", userKey),
                            new DBParam("STATUS", (approvers.get(userKey).equals(ApproverType.APPROVAL)) ? "pending" : "expired"));
                }
            }

            return approvalInner;
        });

        // Request events go out only on the expire-on-edit path, after the transaction call
        // returns.
        if (expireOnEdit) {
            processRequestEmails(approvers, approval);
        }

        return approval;
    }

    /**
     * Loads the page at the requested version, then needs an exact match on macro type, page id,
     * that page version, macro id and UUID. It throws NoApprovalException when nothing matches.
     */
    public ApprovalJson getMacroApproval(ConfluenceUser user, long pageId, String uuid, String macroId, int version) throws NoPageException, NoSpacePermissionException, NoPagePermissionException, NoPageVersionException, NoApprovalException {
        return ApprovalJson.map(userAccessor, getMacroApprovalEntity(confluencePageUtils.getConfluencePage(user, pageId, version), uuid, macroId, pageId));
    }

    /**
     * Always works against the latest page version. A macro UUID that already has an approval on
     * this page, at any version, leads to a replacement row. Otherwise the NoApprovalException
     * from the lookup switches to creating a new row.
     */
    public ApprovalJson postMacroApproval(ConfluenceUser user, long pageId, ApprovalCreationJson approvalJson) throws NoPageException, NoSpacePermissionException, NoPagePermissionException, NoPageVersionException, InvalidJsonException, NoApprovalException {
        AbstractPage latestPageVersion = confluencePageUtils.getConfluencePage(user, pageId, null);

        try {
            // Look up existing approval
            Approval lastApproval = getMacroApprovalEntityUuid(latestPageVersion, approvalJson.getUuid());
            // On this path the request object goes straight to updateMacroApprovalEntity without
            // passing through setMacroApprovalDefaults, so its fields are used exactly as sent.
            return ApprovalJson.map(userAccessor, updateMacroApprovalEntity(user, lastApproval, approvalJson, latestPageVersion));
        }
        catch (NoApprovalException e) {
            // Create new
            ApprovalCreationJson newApproval = setMacroApprovalDefaults(user, approvalJson, latestPageVersion);
            return ApprovalJson.map(userAccessor, createMacroApprovalEntity(newApproval, latestPageVersion));
        }
    }

    /**
     * Finds the macro approval by UUID at any version, the one with the highest VERSION first, and
     * passes a null comment, so macro decisions store no comment.
     */
    public ApprovalJson actionMacroApproval(ConfluenceUser user, ActionRequest actionRequest) throws NoPageException, NoSpacePermissionException, NoPagePermissionException, NoPageVersionException, OutdatedApprovalException, NoApprovalException
    {
        AbstractPage page = confluencePageUtils.getConfluencePage(user, actionRequest.getPageId(), actionRequest.getVersion());
        Approval approval = getMacroApprovalEntityUuid(page.getLatestVersion(), actionRequest.getUuid());

        return actionApproval(user, page, approval, actionRequest.getAction(), actionRequest.getVersion(), null);
    }

    /**
     * Finds the non-superseded page approval for the version of the page that was loaded, and
     * passes the request's comment on.
     */
    public ApprovalJson actionPageApproval(ConfluenceUser user, ActionRequest actionRequest) throws NoPageException, NoSpacePermissionException, NoPagePermissionException, NoPageVersionException, NoApprovalException, OutdatedApprovalException
    {
        AbstractPage page = confluencePageUtils.getConfluencePage(user, actionRequest.getPageId(), actionRequest.getVersion());
        Approval approval = getPageApprovalEntity(page.getId(), page.getVersion());

        return actionApproval(user, page, approval, actionRequest.getAction(), actionRequest.getVersion(), actionRequest.getComment());
    }

    /**
     * Records the current user's decision, then works out the approval's overall status again. It
     * returns the mapped approval, or null when nothing changed. The caller must be acting on the
     * latest page version; for example, a request for version 6 while the page is at 7 throws
     * OutdatedApprovalException.
     */
    private ApprovalJson actionApproval(ConfluenceUser user, AbstractPage page, Approval approval, String action, int version, String comment) throws OutdatedApprovalException
    {
        if (page.getLatestVersion().getVersion() == version) {
            // Set inside the lambda, which is why it is an AtomicBoolean; it tells the second step
            // whether the user's member row really changed.
            AtomicBoolean success = new AtomicBoolean(false);

            Approval originalApproval = approval;
            approval = activeObjects.executeInTransaction(() -> {
                for (ApprovalMember approvalMember : originalApproval.getMembers()) {
                    if (approvalMember.getUserKey().equals(user.getKey().getStringValue())) {
                        // Only the member row whose key equals the current user's is touched, and
                        // only when the action differs from its current status. Repeating the same
                        // decision, or sending any action other than approved or rejected, leaves
                        // success false.
                        if (action.equals("approved") && !approvalMember.getStatus().equals("approved")) {
                            approvalMember.setStatus("approved");
                            approvalMember.setDate(new Date());
                            approvalMember.setComment(comment);
                            approvalMember.save();
                            success.set(true);
                        }
                        else if (action.equals("rejected") && !approvalMember.getStatus().equals("rejected")) {
                            approvalMember.setStatus("rejected");
                            approvalMember.setDate(new Date());
                            approvalMember.setComment(comment);
                            approvalMember.save();
                            success.set(true);
                        }
                    }
                }

                // Clears every member's notification whether or not a decision was recorded.
                removeNotifications(originalApproval.getMembers());

                return originalApproval;
            });

            if (success.get()) {
                Approval finalApproval = approval;
                return activeObjects.executeInTransaction(() -> {
                    finalApproval.getStatus();
                    switch (action) {
                        case "approved":
                            // A quorum of 0 means all members. With three members, three approvals
                            // are needed.
                            Integer quorumSize = finalApproval.getQuorumSize();
                            if (quorumSize == 0) {
                                quorumSize = finalApproval.getMembers().length;
                            }

                            // Calculate new approval as current is one behind
                            long newApprovedCount = 1 + Arrays.stream(finalApproval.getMembers()).filter(member -> member.getStatus().equals("approved") && !member.getUserKey().equals(user.getKey().getStringValue())).count();
                            long newRejectedCount = Arrays.stream(finalApproval.getMembers()).filter(member -> member.getStatus().equals("rejected") && !member.getUserKey().equals(user.getKey().getStringValue())).count();

                            // Every other member must also be free of rejections before the
                            // approval becomes approved and the allApproved event is sent.
                            if (newApprovedCount >= quorumSize && newRejectedCount == 0) {
                                finalApproval.setStatus("approved");
                                finalApproval.save();
                                processStatusEmails(finalApproval, "allApproved");
                            }
                            else {
                                // While another member still rejects, the stored status is left as
                                // it is, and the oneApproved event is sent anyway.
                                if (newRejectedCount < 1) {
                                    finalApproval.setStatus("pending");
                                }
                                finalApproval.save();
                                processStatusEmails(finalApproval, "oneApproved");
                            }
                            break;

                        // A single rejection marks the whole approval rejected, whatever the other
                        // members decided.
                        case "rejected":
                            finalApproval.setStatus("rejected");
                            finalApproval.save();
                            processStatusEmails(finalApproval, "oneRejected");
                            break;
                    }

                    return ApprovalJson.map(userAccessor, finalApproval);
                });
            }
            else {
                // The current user is not a member, or their status already matched the action.
                return null;
            }
        }
        else {
            throw new OutdatedApprovalException();
        }
    }



    /**
     * Builds a macro approval the same way as createPageApprovalEntity, except that it stores the
     * macro id and UUID. The UUID is what getMacroApprovalEntityUuid and markSupersededMacros
     * later use to follow this macro across page versions.
     */
    private Approval createMacroApprovalEntity(ApprovalCreationJson newApproval, AbstractPage page)
    {
        Date now = new Date();
        String user = newApproval.getCreatorUsername();
        Map<String, ApproverType> approvers = new HashMap<>();

        Approval approval = activeObjects.executeInTransaction(() -> {
            Approval approvalEntity = activeObjects.create(Approval.class,
                    new DBParam("TYPE", MACRO_TYPE),
                    new DBParam("TITLE", newApproval.getTitle()),
                    new DBParam("STATUS", "pending"),
                    new DBParam("MACRO_ID", newApproval.getMacroId()),
                    new DBParam("PAGE_ID", newApproval.getPageId()),
                    new DBParam("EXPIRE_ON_EDIT", newApproval.getExpireOnEdit()),
                    new DBParam("EXPIRY_DATE", newApproval.getExpiryDate()),
                    new DBParam("QUORUM_SIZE", newApproval.getQuorumSize()),
                    new DBParam("POST_COMMENTS_ENABLED", newApproval.getPostCommentsEnabled()),
                    new DBParam("CREATION_DATE", now),
                    new DBParam("UPDATE_DATE", now),
                    new DBParam("CREATOR", user),
                    new DBParam("UPDATOR", user),
                    new DBParam("VERSION", newApproval.getVersion()),
                    new DBParam("STATUS_NOTIFICATION_ENABLED", newApproval.getStatusNotificationsEnabled()),
                    new DBParam("REQUEST_NOTIFICATION_ENABLED", newApproval.getRequestNotificationsEnabled()),
                    new DBParam("UUID", newApproval.getUuid()),
                    new DBParam("SUPERSEDED", false),
                    new DBParam("SPACE_ID", page.getSpace().getId())
            );

            return createMembers(newApproval, approvers, approvalEntity);
        });

        processRequestEmails(approvers, approval);

        return approval;
    }

    /**
     * Writes a new macro approval row in place of the existing one, with the same approver
     * classification as the page path. Without expire-on-edit, though, kept members retain their
     * decisions, members who were dropped are left out and new members are added as pending.
     */
    private Approval updateMacroApprovalEntity(ConfluenceUser user, Approval existingApproval, ApprovalCreationJson newApproval, AbstractPage page) throws NoApprovalException
    {
        // Supersedes rows with this UUID on versions below the current page version. Rows already
        // at the current version stay live.
        markSupersededMacros(page.getId(), page.getVersion(), existingApproval.getUuid());

        Map<String, ApproverType> approvers = new HashMap<>();

        // The branch taken below follows the existing row's flag, while EXPIRE_ON_EDIT on the new
        // row comes from the request.
        boolean expireOnEdit = existingApproval.isExpireOnEdit();
        boolean expired = false;

        // Add To Reapproval List
        for (ApprovalMember member : existingApproval.getMembers()) {
            if (newApproval.getMembers().contains(member.getUserKey())) {
                if (!member.getStatus().equals("pending")) {
                    approvers.put(member.getUserKey(), ApproverType.REAPPROVAL);
                    expired = true;
                }
            }
        }

        // Add to Request List
        for (String member : newApproval.getMembers()) {
            if (!approvers.containsKey(member)) {
                approvers.put(member, ApproverType.APPROVAL);
            }
        }

        boolean finalExpired = expired;
        Approval approvalEntity = activeObjects.executeInTransaction(() -> {
            Approval approval = activeObjects.create(Approval.class,
                    new DBParam("TYPE", MACRO_TYPE),
                    new DBParam("STATUS", (expireOnEdit) ? (finalExpired) ? "expired" : "pending" : existingApproval.getStatus()),
                    new DBParam("TITLE", newApproval.getTitle()),
                    new DBParam("MACRO_ID", newApproval.getMacroId()),
                    new DBParam("PAGE_ID", newApproval.getPageId()),
                    new DBParam("EXPIRE_ON_EDIT", newApproval.getExpireOnEdit()),
                    new DBParam("EXPIRY_DATE", newApproval.getExpiryDate()),
                    new DBParam("QUORUM_SIZE", newApproval.getQuorumSize()),
                    new DBParam("POST_COMMENTS_ENABLED", newApproval.getPostCommentsEnabled()),
                    new DBParam("CREATION_DATE", existingApproval.getCreationDate()),
                    new DBParam("UPDATE_DATE", new Date()),
                    new DBParam("CREATOR", existingApproval.getCreator()),
                    new DBParam("UPDATOR", user.getKey().getStringValue()),
                    new DBParam("VERSION", newApproval.getVersion()),
                    new DBParam("STATUS_NOTIFICATION_ENABLED", newApproval.getStatusNotificationsEnabled()),
                    new DBParam("REQUEST_NOTIFICATION_ENABLED", newApproval.getRequestNotificationsEnabled()),
                    new DBParam("UUID", newApproval.getUuid()),
                    new DBParam("SUPERSEDED", false),
                    new DBParam("SPACE_ID", page.getSpace().getId())
            );

            // With expire-on-edit, every requested key gets a fresh dated row: pending for
            // APPROVAL and expired for REAPPROVAL.
            if (expireOnEdit) {
                // Create a new list of members with reapprovals and request changes approvals
                for (String userKey : approvers.keySet()) {
                    activeObjects.create(ApprovalMember.class,
                            new DBParam("APPROVAL_ID", approval.getID()),
                            new DBParam("USER_KEY", userKey),
                            new DBParam("DATE", new Date()),
                            new DBParam("STATUS", (approvers.get(userKey).equals(ApproverType.APPROVAL)) ? "pending" : "expired"));
                }
            }
            else {
                // Create a new list of members but *keep* any existing that aren't being removed
                Set<String> processed = new HashSet<>();

                for (ApprovalMember member : existingApproval.getMembers()) {
                    if (approvers.containsKey(member.getUserKey())) {
                        processed.add(member.getUserKey());
                        activeObjects.create(ApprovalMember.class,
                                new DBParam("APPROVAL_ID", approval.getID()),
                                new DBParam("USER_KEY", member.getUserKey()),
                                new DBParam("DATE", member.getDate()),
                                new DBParam("STATUS", member.getStatus()));
                    }
                }

                Set<String> newApprovers = new HashSet<>(approvers.keySet());
                newApprovers.removeAll(processed);

                for (String userKey : newApprovers) {
                    activeObjects.create(ApprovalMember.class,
                            new DBParam("APPROVAL_ID", approval.getID()),
                            new DBParam("USER_KEY", userKey),
                            new DBParam("DATE", new Date()),
                            new DBParam("STATUS", "pending"));
                }
            }

            return approval;
        });

        if (expireOnEdit) {
            processRequestEmails(approvers, approvalEntity);
        }
        else {
            // Boolean.TRUE.equals treats a null flag as disabled. The flag is read from the
            // existing approval, and requests go only to keys that were not members before.
            if (Boolean.TRUE.equals(existingApproval.isRequestNotificationEnabled())) {
                Set<String> existingApprovers = Arrays.stream(existingApproval.getMembers())
                        .map(ApprovalMember::getUserKey)
                        .collect(Collectors.toSet());

                processRequestEmails(approvers.entrySet().stream()
                        .filter(entry -> !existingApprovers.contains(entry.getKey()))
                        .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue))
                        , approvalEntity);
            }
        }

        return approvalEntity;
    }

    /**
     * Creates a pending, dated member row for each requested key and records each key as an
     * APPROVAL recipient in the map the caller passed in. The caller then publishes the request
     * event after its transaction. Returns the same approval so it can serve as the lambda's
     * result.
     */
    private Approval createMembers(ApprovalCreationJson newApproval, Map<String, ApproverType> approvers, Approval approval)
    {
        List<String> members = newApproval.getMembers();
        for (String member : members) {
            approvers.put(member, ApproverType.APPROVAL);
            activeObjects.create(ApprovalMember.class,
                    new DBParam("APPROVAL_ID", approval.getID()),
                    new DBParam("USER_KEY", member),
                    new DBParam("DATE", new Date()),
                    new DBParam("STATUS", "pending"));
        }

        return approval;
    }

    private void processRequestEmails(Map<String, ApproverType> recipientMap, Approval approval)
    {
        // Publishes even when the recipient map is empty; what reaches the recipients is up to the
        // event's listeners.
        eventPublisher.publish(new ApprovalRequestEvent(this, recipientMap, approval, approval.getTitle()));
    }

    private void processStatusEmails(Approval approval, String type)
    {
        // The type strings used in this service are allApproved, oneApproved, oneRejected and
        // expired.
        eventPublisher.publish(new ApprovalStatusEvent(this, type, approval));
    }

    /**
     * Rejects a missing title or an empty or null member list, then copies the request into a
     * fresh object. The creator comes from the current user's key, and the version comes from the
     * loaded page rather than from the request. Boolean settings are copied as they are, nulls
     * included.
     */
    private ApprovalCreationJson setPageApprovalDefaults(ConfluenceUser user, ApprovalCreationJson approval, AbstractPage page) throws InvalidJsonException
    {
        if (approval.getTitle() == null) {
            throw new InvalidJsonException();
        }

        if (approval.getMembers() == null || approval.getMembers().size() < 1) {
            throw new InvalidJsonException();
        }

        ApprovalCreationJson newApproval = new ApprovalCreationJson();

        newApproval.setPageId(page.getId());
        newApproval.setCreatorUsername(user.getKey().getStringValue());
        newApproval.setExpireOnEdit(approval.getExpireOnEdit());
        newApproval.setExpiryDate(approval.getExpiryDate());
        newApproval.setPostCommentsEnabled(approval.getPostCommentsEnabled());
        newApproval.setQuorumSize(approval.getQuorumSize());
        newApproval.setRequestNotificationsEnabled(approval.getRequestNotificationsEnabled());
        newApproval.setStatusNotificationsEnabled(approval.getStatusNotificationsEnabled());
        newApproval.setTitle(approval.getTitle());
        newApproval.setType(PAGE_TYPE);
        newApproval.setMembers(approval.getMembers());
        // A null UUID and macro id are what mark the row as a page approval for every UUID IS NULL
        // query.
        newApproval.setUuid(null);
        newApproval.setMacroId(null);

        newApproval.setVersion(page.getVersion());

        return newApproval;
    }

    /**
     * Adds two checks to the page rules: the macro id and UUID must be non-empty. Each null
     * boolean setting becomes false.
     */
    private ApprovalCreationJson setMacroApprovalDefaults(ConfluenceUser user, ApprovalCreationJson approval, AbstractPage page) throws InvalidJsonException
    {
        if (approval.getTitle() == null) {
            throw new InvalidJsonException();
        }

        if (approval.getMembers() == null || approval.getMembers().size() < 1) {
            throw new InvalidJsonException();
        }

        if (approval.getMacroId() == null || approval.getMacroId().length() < 1) {
            throw new InvalidJsonException();
        }

        if (approval.getUuid() == null || approval.getUuid().length() < 1) {
            throw new InvalidJsonException();
        }

        ApprovalCreationJson newApproval = new ApprovalCreationJson();

        newApproval.setPageId(page.getId());
        newApproval.setCreatorUsername(user.getKey().getStringValue());
        newApproval.setExpireOnEdit(((approval.getExpireOnEdit() == null) ? false : approval.getExpireOnEdit()));
        newApproval.setExpiryDate(approval.getExpiryDate());
        newApproval.setPostCommentsEnabled(((approval.getPostCommentsEnabled() == null) ? false : approval.getPostCommentsEnabled()));
        newApproval.setQuorumSize(approval.getQuorumSize());
        newApproval.setRequestNotificationsEnabled(((approval.getRequestNotificationsEnabled() == null) ? false : approval.getRequestNotificationsEnabled()));
        newApproval.setStatusNotificationsEnabled(((approval.getStatusNotificationsEnabled() == null) ? false : approval.getStatusNotificationsEnabled()));
        newApproval.setTitle(approval.getTitle());
        newApproval.setType(MACRO_TYPE);
        newApproval.setUuid(approval.getUuid());
        newApproval.setMacroId(approval.getMacroId());
        newApproval.setMembers(approval.getMembers());

        newApproval.setVersion(page.getVersion());

        return newApproval;
    }

    /**
     * Builds the same shape as setMacroApprovalDefaults but skips every validation check, so null
     * titles or ids pass through.
     */
    public ApprovalCreationJson setMacroApprovalDefaultsNoCheck(ConfluenceUser user, ApprovalCreationJson approval, AbstractPage page)
    {
        ApprovalCreationJson newApproval = new ApprovalCreationJson();

        newApproval.setPageId(page.getId());
        newApproval.setCreatorUsername(user.getKey().getStringValue());
        newApproval.setExpireOnEdit(((approval.getExpireOnEdit() == null) ? false : approval.getExpireOnEdit()));
        newApproval.setExpiryDate(approval.getExpiryDate());
        newApproval.setPostCommentsEnabled(((approval.getPostCommentsEnabled() == null) ? false : approval.getPostCommentsEnabled()));
        newApproval.setQuorumSize(approval.getQuorumSize());
        newApproval.setRequestNotificationsEnabled(((approval.getRequestNotificationsEnabled() == null) ? false : approval.getRequestNotificationsEnabled()));
        newApproval.setStatusNotificationsEnabled(((approval.getStatusNotificationsEnabled() == null) ? false : approval.getStatusNotificationsEnabled()));
        newApproval.setTitle(approval.getTitle());
        newApproval.setType(MACRO_TYPE);
        newApproval.setUuid(approval.getUuid());
        newApproval.setMacroId(approval.getMacroId());

        newApproval.setVersion(page.getVersion());

        return newApproval;
    }

    /**
     * Builds page approval defaults from a form whose expiry is text. A null or empty expiry
     * leaves the date unset, and any other value must parse as yyyy-MM-dd in the default time
     * zone, or ParseException is thrown.
     */
    public ApprovalCreationJson setPageApprovalDefaultsNoCheck(ConfluenceUser user, ApprovalCreationPageJson approval, AbstractPage page) throws ParseException
    {
        ApprovalCreationJson newApproval = new ApprovalCreationJson();

        newApproval.setPageId(page.getId());
        newApproval.setCreatorUsername(user.getKey().getStringValue());
        newApproval.setExpireOnEdit(approval.getExpireOnEdit());
        if (approval.getExpiryDate() != null && approval.getExpiryDate().length() != 0) {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
            newApproval.setExpiryDate(format.parse(approval.getExpiryDate()));
        }
        newApproval.setMembers(approval.getMembers());
        newApproval.setPostCommentsEnabled(((approval.getPostCommentsEnabled() == null) ? false : approval.getPostCommentsEnabled()));
        newApproval.setQuorumSize(approval.getQuorumSize());
        newApproval.setRequestNotificationsEnabled(((approval.getRequestNotificationsEnabled() == null) ? false : approval.getRequestNotificationsEnabled()));
        newApproval.setStatusNotificationsEnabled(((approval.getStatusNotificationsEnabled() == null) ? false : approval.getStatusNotificationsEnabled()));
        newApproval.setTitle(approval.getTitle());
        newApproval.setType(PAGE_TYPE);
        newApproval.setUuid(null);
        newApproval.setMacroId(null);

        newApproval.setVersion(page.getVersion());

        return newApproval;
    }

    /**
     * Returns the highest VERSION among approved page approvals of the page, counting superseded
     * rows too, or null when none exists. For example, approved rows at versions 2 and 5 give 5.
     */
    private Integer getLastApprovedVersion(Long pageId)
    {
        Approval[] approvals = activeObjects.find(Approval.class, Query.select()
                                                      .where("TYPE = ? AND PAGE_ID = ? AND UUID IS NULL AND STATUS = ?", PAGE_TYPE, pageId, "approved")
                                                      .order("VERSION DESC")
                                                      .limit(1)
                                            );
        if (approvals.length == 0) {
            return null;
        } else {
            return approvals[0].getVersion();
        }
    }

    /**
     * Newest ID wins, because edits add rows rather than update them. Superseded rows are
     * excluded, and NoApprovalException is thrown when nothing matches.
     */
    private Approval getPageApprovalEntity(Long pageId, int version) throws NoApprovalException
    {
        Approval[] approvals = activeObjects.find(Approval.class, Query.select()
                                                      .where("TYPE = ? AND PAGE_ID = ? AND VERSION = ? AND UUID IS NULL AND SUPERSEDED = ?",
                                                             PAGE_TYPE, pageId, version, false
                                                      )
                                                      .order("ID DESC")
                                                      .limit(1)
                                            );
        if (approvals.length > 0) {
            return approvals[0];
        }
        else {
            throw new NoApprovalException();
        }
    }

    /**
     * Uses the pageId argument for PAGE_ID and the loaded page's version for VERSION, so only a
     * row stored at exactly that version is found.
     */
    private Approval getMacroApprovalEntity(AbstractPage page, String uuid, String macroId, long pageId) throws NoApprovalException
    {
        Approval[] approvals = activeObjects.find(Approval.class, Query.select()
                                                      .where("TYPE = ? AND PAGE_ID = ? AND VERSION = ? AND MACRO_ID = ? AND UUID = ?",
                                                             MACRO_TYPE, pageId, page.getVersion(), macroId, uuid
                                                      )
                                                      .order("VERSION DESC")
                                                      .limit(1)
                                            );
        if (approvals.length > 0) {
            return approvals[0];
        }
        else {
            throw new NoApprovalException();
        }
    }

    /**
     * Ignores version and superseded state and returns the row with the highest VERSION for this
     * UUID on the page.
     */
    private Approval getMacroApprovalEntityUuid(AbstractPage page, String uuid) throws NoApprovalException
    {
        Approval[] approvals = activeObjects.find(Approval.class, Query.select()
                                                      .where("TYPE = ? AND PAGE_ID = ? AND UUID = ?", MACRO_TYPE, page.getId(), uuid)
                                                      .order("VERSION DESC")
                                                      .limit(1)
                                            );

        if (approvals.length > 0) {
            return approvals[0];
        }
        else {
            throw new NoApprovalException();
        }
    }

    /**
     * Has no TYPE or SUPERSEDED filter, so every row with this UUID below the given version is
     * flagged again and has its notifications cleared again.
     */
    private void markSupersededMacros(long pageId, int pageVersion, String uuid)
    {
        activeObjects.executeInTransaction(() -> {
            for (Approval approval : activeObjects.find(Approval.class, Query.select()
                                                            .where("PAGE_ID = ? AND VERSION < ? AND UUID = ?", pageId, pageVersion, uuid))) {
                approval.setSuperseded(true);
                approval.save();
                removeNotifications(approval.getMembers());
            }

            return true;
        });
    }

    /**
     * For each member whose user still resolves and who holds a notification id, deletes that
     * notification by user name. The stored id is cleared and saved even when the user cannot be
     * found.
     */
    private void removeNotifications(ApprovalMember[] members) {
        activeObjects.executeInTransaction(() -> {
            for (ApprovalMember member : members) {
                ConfluenceUser user = userAccessor.getUserByKey(new UserKey(member.getUserKey()));
                if (user != null) {
                    if (member.getNotificationId() != null) {
                        notificationService.delete(user.getName(), member.getNotificationId());
                    }
                }

                member.setNotificationId(null);
                member.save();
            }

            return true;
        });
    }

    /**
     * Flags the page's non-superseded page approvals at or below pageVersion and clears their
     * notifications. updatePageApprovalEntity passes the latest version and updateExistingApproval
     * passes one less.
     */
    public void markSupersededPageApprovals(long pageId, int pageVersion)
    {
        activeObjects.executeInTransaction(() -> {
            Approval[] approvals = activeObjects.find(Approval.class, Query.select()
                    .where("PAGE_ID = ? AND VERSION <= ? AND UUID IS NULL AND SUPERSEDED = ?", pageId, pageVersion, false));
            for (Approval approval : approvals) {
                approval.setSuperseded(true);
                approval.save();
                removeNotifications(approval.getMembers());
            }

            return true;
        });
    }

    /**
     * Reads the page's current version and un-supersedes only the newest row by ID stored at that
     * version, page or macro alike. A null page leaves everything unchanged.
     */
    public void reopenRestoredApprovals(long pageId)
    {
        Page page = pageManager.getPage(pageId);

        activeObjects.executeInTransaction(() -> {
            if (page != null) {
                Approval[] approvals = activeObjects.find(Approval.class, Query.select()
                        .where("PAGE_ID = ? AND VERSION = ?", pageId, page.getVersion())
                        .order("ID DESC")
                        .limit(1));

                for (Approval approval : approvals) {
                    approval.setSuperseded(false);
                    approval.save();
                }
            }

            return true;
        });
    }


    /**
     * Has no TYPE or version filter, so every approval row of the page, page and macro alike, is
     * flagged superseded and has its notifications cleared.
     */
    public void markSupersededMacros(long pageId)
    {
        activeObjects.executeInTransaction(() -> {
            Approval[] approvals = activeObjects.find(Approval.class, Query.select()
                    .where("PAGE_ID = ?", pageId));
            for (Approval approval : approvals) {
                approval.setSuperseded(true);
                approval.save();
                removeNotifications(approval.getMembers());
            }

            return true;
        });
    }

    /**
     * Supersedes live macro rows whose UUID is missing from currentUuids. An empty list supersedes
     * every live macro row of the page.
     */
    public void markRemovedMacros(long pageId, List<String> currentUuids)
    {
        activeObjects.executeInTransaction(() -> {
            Approval[] approvals = activeObjects.find(Approval.class, Query.select()
                    .where("TYPE = 'macro' AND PAGE_ID = ? AND SUPERSEDED = ?", pageId, false));
            for (Approval approval : approvals) {
                if (!currentUuids.contains(approval.getUuid())) {
                    approval.setSuperseded(true);
                    approval.save();
                    approvalMaintenanceService.removeNotifications(approval);
                }
            }

            return true;
        });
    }

    /**
     * Rewrites SPACE_ID on every approval row of the page, superseded ones included.
     */
    public void processMovePage(long pageId, long newSpaceId)
    {
        activeObjects.executeInTransaction(() -> {
            Approval[] approvals = activeObjects.find(Approval.class, Query.select()
                    .where("PAGE_ID = ?", pageId));
            for (Approval approval : approvals) {
                approval.setSpaceId(newSpaceId);
                approval.save();
            }

            return true;
        });
    }

    /**
     * Expire Approvals where the expiry date is on or before the current date
     *
     * @return always true
     */
    public boolean expireOutdatedApprovals()
    {
        // Captured once, so every row in the sweep is compared with the same instant.
        Date currentDate = new Date();

        activeObjects.executeInTransaction(() -> {
            Approval[] approvals = activeObjects.find(Approval.class, Query.select()
                    .where("SUPERSEDED = ? AND EXPIRY_DATE IS NOT NULL AND EXPIRY_DATE <= ?", false, currentDate));
            for (Approval approval : approvals) {
                Map<String, ApproverType> recipients = new HashMap<>();

                for (ApprovalMember member : approval.getMembers()) {
                    // Pending members stay as they are. Members who had approved or rejected
                    // become expired and are asked to approve again. For example, with A approved
                    // and B pending, only A is changed and notified.
                    if (!member.getStatus().equals("pending")) {
                        member.setStatus("expired");
                        recipients.put(member.getUserKey(), ApproverType.REAPPROVAL);
                        member.save();
                    }
                }

                // Clearing the expiry date keeps this row out of the next sweep's EXPIRY_DATE IS
                // NOT NULL filter.
                approval.setExpiryDate(null);
                approval.setStatus("expired");
                approval.save();
                approvalMaintenanceService.removeNotifications(approval);
                processStatusEmails(approval, "expired");
                processRequestEmails(recipients, approval);
            }

            return true;
        });

        return true;
    }

    public List<SystemStatsJson> getStatistics(int limit)
    {
        // A limit of 0 falls back to 20.
        if (limit == 0) {
            limit = 20;
        }

        // Takes the newest rows by ID and then reverses them so the list runs from oldest to
        // newest. For example, with IDs 1 to 10 and a limit of 3, the query returns 10, 9, 8, and
        // the method returns 8, 9, 10.
        SystemStats[] statistics = activeObjects.find(SystemStats.class, Query.select().order("ID DESC").limit(limit));
        List<SystemStats> systemStats = Arrays.asList(statistics);

        Collections.reverse(systemStats);

        return systemStats.stream().map(value -> new SystemStatsJson(
                value.getDate(), value.getPendingCount(), value.getApprovedCount(),
                value.getRejectedCount(), value.getExpiredCount(), value.getTotal()
        )).collect(Collectors.toList());
    }
}
