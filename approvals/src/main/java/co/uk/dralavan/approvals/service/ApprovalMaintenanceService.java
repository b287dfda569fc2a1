/*
 * Keeps the stored approval data consistent with Confluence and records counts over it, using
 * ActiveObjects for storage. Cleanup removes approvals whose space no longer exists and then those
 * whose page is gone or trashed. It then marks older approvals superseded by newer ones for the
 * same page or macro. Before approvals leave active use, the notifications stored on their members
 * are deleted through LocalNotificationService, using the notification id and user key each member
 * holds. Statistics count approvals by status, over all rows and over the non-superseded ones, and
 * can be saved as a dated snapshot.
 */
package co.uk.dralavan.approvals.service;

import co.uk.dralavan.approvals.ao.Approval;
import co.uk.dralavan.approvals.ao.ApprovalMember;
import co.uk.dralavan.approvals.ao.settings.SpaceSettings;
import co.uk.dralavan.approvals.ao.settings.SystemStats;
import co.uk.dralavan.approvals.ao.settings.Team;
import co.uk.dralavan.approvals.json.StatisticsJson;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.confluence.api.model.content.ContentStatus;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.core.bean.EntityObject;
import com.atlassian.mywork.service.LocalNotificationService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.user.UserKey;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import net.java.ao.DBParam;
import net.java.ao.Query;

/*
Purpose: Used to perform ongoing maintenance of the approval data
 */

@Named("approvalMaintenanceService")
public class ApprovalMaintenanceService {

    @ComponentImport private final PageManager pageManager;
    @ComponentImport private final ActiveObjects activeObjects;
    @ComponentImport private final SpaceManager spaceManager;
    @ComponentImport private final LocalNotificationService notificationService;
    @ComponentImport private final UserAccessor userAccessor;


    @Inject
    public ApprovalMaintenanceService(PageManager pageManager, ActiveObjects activeObjects, SpaceManager spaceManager,
                                      LocalNotificationService notificationService, UserAccessor userAccessor) {
        this.pageManager = pageManager;
        this.activeObjects = activeObjects;
        this.spaceManager = spaceManager;
        this.notificationService = notificationService;
        this.userAccessor = userAccessor;
    }

    /**
     * Runs the three passes in this order, so the space pass deletes rows before the page pass
     * looks up their pages. Always returns true; the passes report nothing, and any exception they
     * let out propagates instead.
     */
    public Boolean performCleanup() {
        removeInvalidSpaceEntities();
        removeInvalidPageEntities();
        removeSupersededEntites();
        return true;
    }

    /**
     * Deletes every approval on the page: for each one its notifications go first and then its
     * members, and the approvals themselves only after the loop, so no member outlives its
     * approval.
     */
    public void removePageEntities(Long pageId) {

        Approval[] approvals = activeObjects.find(Approval.class, Query.select().where("PAGE_ID = ?", pageId));

        for (Approval approval : approvals) {
            removeNotifications(approval);
            activeObjects.delete(approval.getMembers());
        }

        activeObjects.delete(approvals);

    }

    /**
     * Deletes the space settings rows for the space. Their groups, each team's members and the
     * teams are deleted before the settings that own them.
     */
    public void removeSpaceEntities(Long spaceId) {

        SpaceSettings[] spaceSettings = activeObjects.find(SpaceSettings.class, Query.select().where("SPACE_ID = ?", spaceId));

        for (SpaceSettings settings : spaceSettings) {
            activeObjects.delete(settings.getCreateApprovalGroups());
            for (Team team : settings.getTeams()) {
                activeObjects.delete(team.getTeamMembers());
            }
            activeObjects.delete(settings.getTeams());
        }

        activeObjects.delete(spaceSettings);
    }



    /**
     * An approval whose page cannot be found or is in the trash triggers removal of all approvals
     * on that page, not just itself.
     */
    private void removeInvalidPageEntities() {

        Arrays.stream(activeObjects.find(Approval.class)).forEach(approval -> {
            Page page = this.pageManager.getPage(approval.getPageId());

            if (page == null) {
                removePageEntities(approval.getPageId());
            } else if (page.getContentStatusObject().equals(ContentStatus.TRASHED)) {
                removePageEntities(approval.getPageId());
            }

        });

    }


    /**
     * Collects the ids of all existing spaces and removes each approval whose space id is not
     * among them, together with its notifications and members.
     */
    private void removeInvalidSpaceEntities() {

        List<Long> spaceIds = this.spaceManager.getAllSpaces().stream()
                .map(EntityObject::getId)
                .collect(Collectors.toList());

        for (Approval approval : activeObjects.find(Approval.class)) {

            if (!spaceIds.contains(approval.getSpaceId())) {

                // An exception on one approval is caught so the loop goes on with the next.
                try {
                    removeNotifications(approval);
                    activeObjects.delete(approval.getMembers());
                    activeObjects.delete(approval);
                } catch (Exception ex) {

                }

            }
        }

    }




    /**
     * Stores a dated snapshot of the current, non-superseded counts per status and their total.
     */
    public boolean saveSystemStats() {

        StatisticsJson statistics = getStatistics();

        // DATE takes the time of the call, so each save adds a new row rather than replacing an
        // earlier snapshot.
        activeObjects.create(SystemStats.class,
                new DBParam("DATE", new Date()),
                new DBParam("PENDING_COUNT", statistics.getCurrentPending()),
                new DBParam("APPROVED_COUNT", statistics.getCurrentApproved()),
                new DBParam("REJECTED_COUNT", statistics.getCurrentRejected()),
                new DBParam("EXPIRED_COUNT", statistics.getCurrentExpired()),
                new DBParam("TOTAL", statistics.getCurrent())
        );

        return true;
    }




    /**
     * Visits non-superseded approvals from the highest id down. For each, it marks as superseded
     * every lower-id approval of the same kind that it replaces and removes their notifications.
     * For example, macro approvals with ids 3, 7 and 9 on one page with one UUID leave only 9
     * unsuperseded.
     */
    private void removeSupersededEntites() {

        for (Approval approval : activeObjects.find(Approval.class, Query.select()
                .where("SUPERSEDED = ?", false).order("ID DESC"))) {

            // Macro approvals match on page and UUID, so several macros on one page are kept
            // apart; page approvals match on page with a null UUID.
            if (approval.getType().equals("macro")) {

                for (Approval outdatedApproval : activeObjects.find(Approval.class, Query.select()
                        .where("TYPE = ? AND PAGE_ID = ? AND UUID = ? AND ID < ?", "macro", approval.getPageId(),
                                approval.getUuid(), approval.getID()))) {

                    // A failure on one outdated row is caught so the other rows are still
                    // processed.
                    try {
                        outdatedApproval.setSuperseded(true);
                        outdatedApproval.save();
                        removeNotifications(outdatedApproval);
                    } catch (Exception e) {

                    }

                }

            } else if (approval.getType().equals("page")){

                for (Approval outdatedApproval : activeObjects.find(Approval.class, Query.select()
                        .where("TYPE = ? AND PAGE_ID = ? AND UUID IS NULL AND ID < ?", "page", approval.getPageId(), approval.getID()))) {

                    try {
                        outdatedApproval.setSuperseded(true);
                        outdatedApproval.save();
                        removeNotifications(outdatedApproval);
                    } catch (Exception ignored) {

                    }

                }

            }


        }

    }

    /**
     * Members without a notification id, or whose user key no longer resolves to a user, are
     * skipped; the delete is addressed by the user's name and the stored id.
     */
    void removeNotifications(Approval approval) {

        for (ApprovalMember member : approval.getMembers()) {

            if (member.getNotificationId() != null) {
                ConfluenceUser user = this.userAccessor.getUserByKey(new UserKey(member.getUserKey()));
                if (user != null) {
                    this.notificationService.delete(user.getName(), member.getNotificationId());
                }

            }

        }

    }


    /**
     * Runs ten count queries. Totals cover every row and current counts only rows not superseded;
     * a row with a status other than the four listed counts in total and current but in no status
     * count.
     */
    public StatisticsJson getStatistics() {

        int total = activeObjects.count(Approval.class);
        int totalPending = activeObjects.count(Approval.class, Query.select().where("STATUS = ?", "pending"));
        int totalApproved = activeObjects.count(Approval.class, Query.select().where("STATUS = ?", "approved"));
        int totalRejected = activeObjects.count(Approval.class, Query.select().where("STATUS = ?", "rejected"));
        int totalExpired = activeObjects.count(Approval.class, Query.select().where("STATUS = ?", "expired"));

        int current = activeObjects.count(Approval.class, Query.select().where("SUPERSEDED = ?", false));
        int currentPending = activeObjects.count(Approval.class, Query.select()
                .where("STATUS = ? AND SUPERSEDED = ?", "pending", false));
        int currentApproved = activeObjects.count(Approval.class, Query.select()
                .where("STATUS = ? AND SUPERSEDED = ?", "approved", false));
        int currentRejected = activeObjects.count(Approval.class, Query.select()
                .where("STATUS = ? AND SUPERSEDED = ?", "rejected", false));
        int currentExpired = activeObjects.count(Approval.class, Query.select()
                .where("STATUS = ? AND SUPERSEDED = ?", "expired", false));

        return new StatisticsJson(total, totalPending, totalApproved, totalRejected, totalExpired,
                current, currentPending, currentApproved, currentRejected, currentExpired);
    }



}
