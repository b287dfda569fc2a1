/*
 * Reads and updates the app's global approval settings, and clears in-app notifications held by
 * approval members. Reads come from SystemSettingsCache. updateSettings lays a partial JSON over
 * the cached values, then in one ActiveObjects transaction writes them to the lowest-ID
 * SystemSettings row, creating that row if absent, and syncs its Group rows; it then invalidates
 * the cache. The two notification methods walk ApprovalMember rows that still carry a notification
 * id, delete that notification for its user and clear the id.
 */
package co.uk.dralavan.approvals.service;

import co.uk.dralavan.approvals.ao.ApprovalMember;
import co.uk.dralavan.approvals.ao.settings.Group;
import co.uk.dralavan.approvals.ao.settings.SystemSettings;
import co.uk.dralavan.approvals.cache.SystemSettingsCache;
import co.uk.dralavan.approvals.json.settings.SystemSettingsJson;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.mywork.service.LocalNotificationService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.user.UserKey;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.java.ao.DBParam;
import net.java.ao.Query;
import net.java.ao.RawEntity;

@Named("approvalSettingsService")
public class ApprovalSystemService {

    @ComponentImport
    private final ActiveObjects activeObjects;

    @ComponentImport
    private final UserAccessor userAccessor;

    @ComponentImport
    private final LocalNotificationService notificationService;
    private final SystemSettingsCache systemSettingsCache;

    /**
     * Used with limit(1), so every lookup picks the lowest-ID SystemSettings row as the single
     * settings record, even if more rows exist.
     */
    public final static String ORDER_STRING = "ID ASC";

    @Inject
    public ApprovalSystemService(ActiveObjects activeObjects, UserAccessor userAccessor, LocalNotificationService notificationService, SystemSettingsCache systemSettingsCache)
    {
        this.activeObjects = activeObjects;
        this.userAccessor = userAccessor;
        this.notificationService = notificationService;
        this.systemSettingsCache = systemSettingsCache;
    }

    /**
     * Served from SystemSettingsCache rather than the database; updateSettings invalidates that
     * cache after writing.
     */
    public SystemSettingsJson getSettings()
    {
        return systemSettingsCache.getSystemSettings();
    }

    public void removeMyNotifications(ConfluenceUser user){
        // Only this user's members that still hold a notification id are visited, matched on the
        // user key's string value.
        for(ApprovalMember approvalMember: activeObjects.find(ApprovalMember.class, Query.select().where("USER_KEY = ? AND NOTIFICATION_ID IS NOT NULL", user.getKey().getStringValue())))
        {
            // Each member has its own try, so a failure skips only that member; its id is then
            // kept, because it is cleared only after the delete succeeds.
            try {
                notificationService.delete(user.getName(), approvalMember.getNotificationId());
                approvalMember.setNotificationId(null);
                approvalMember.save();
            } catch(Exception ignored){}

        }
    }

    public void removeAllNotifications(){
        for(ApprovalMember approvalMember: activeObjects.find(ApprovalMember.class, Query.select().where("NOTIFICATION_ID IS NOT NULL")))
        {
            try {
                // A member whose user key no longer resolves to a user is left as it is,
                // notification id included.
                ConfluenceUser user = userAccessor.getUserByKey(new UserKey(approvalMember.getUserKey()));
                if(user != null) {
                    notificationService.delete(user.getName(), approvalMember.getNotificationId());
                    approvalMember.setNotificationId(null);
                    approvalMember.save();
                }
            } catch(Exception ignored){}

        }
    }

    public SystemSettingsJson updateSettings(SystemSettingsJson systemSettingsJson)
    {
        // Starting from the current settings means any field the request leaves null keeps its
        // stored value.
        SystemSettingsJson change = this.getSettings();


        // A null request writes nothing and returns null.
        if(systemSettingsJson == null)
            return null;

        if(systemSettingsJson.getGloballyControlled() != null)
            change.setGloballyControlled(systemSettingsJson.getGloballyControlled());
        if(systemSettingsJson.getDefaultEnabled() != null)
            change.setDefaultEnabled(systemSettingsJson.getDefaultEnabled());
        if(systemSettingsJson.getEnabled() != null)
            change.setEnabled(systemSettingsJson.getEnabled());
        if(systemSettingsJson.getNotificationsEmail() != null)
            change.setNotificationsEmail(systemSettingsJson.getNotificationsEmail());
        if(systemSettingsJson.getNotificationsInApp() != null)
            change.setNotificationsInApp(systemSettingsJson.getNotificationsInApp());
        // Label texts need at least two characters: an empty or one-letter text such as "X" is
        // ignored and the old label stays.
        if(systemSettingsJson.getApprovedText() != null && systemSettingsJson.getApprovedText().length() > 1)
            change.setApprovedText(systemSettingsJson.getApprovedText());
        if(systemSettingsJson.getRejectedText() != null && systemSettingsJson.getRejectedText().length() > 1)
            change.setRejectedText(systemSettingsJson.getRejectedText());
        if(systemSettingsJson.getPendingText() != null && systemSettingsJson.getPendingText().length() > 1)
            change.setPendingText(systemSettingsJson.getPendingText());
        if(systemSettingsJson.getExpiredText() != null && systemSettingsJson.getExpiredText().length() > 1)
            change.setExpiredText(systemSettingsJson.getExpiredText());
        if(systemSettingsJson.getCreateApprovalGroups() != null)
            change.setCreateApprovalGroups(systemSettingsJson.getCreateApprovalGroups());

        return mapSettingsToJson(activeObjects.executeInTransaction(() -> {

            // Looked up inside the transaction so the create-or-update choice and the group
            // changes commit together.
            var settings = activeObjects.find(SystemSettings.class, Query.select().order(ORDER_STRING).limit(1));

            SystemSettings systemSettings;
            if(settings.length < 1) {
                // No settings row yet, so one is created from the merged values;
                // CREATE_APPROVAL_RESTRICTED is true exactly when the merged group list is
                // non-empty, and the group rows themselves are added below.
                systemSettings = activeObjects.create(SystemSettings.class, new DBParam("GLOBALLY_CONTROLLED", change.getGloballyControlled())
                        , new DBParam("DEFAULT_ENABLED", change.getDefaultEnabled())
                        , new DBParam("ENABLED", change.getEnabled())
                        , new DBParam("PENDING_TEXT", change.getPendingText())
                        , new DBParam("APPROVED_TEXT", change.getApprovedText())
                        , new DBParam("REJECTED_TEXT", change.getRejectedText())
                        , new DBParam("EXPIRED_TEXT", change.getExpiredText())
                        , new DBParam("CREATE_APPROVAL_RESTRICTED", !change.getCreateApprovalGroups().isEmpty())
                        , new DBParam("NOTIFICATIONS_IN_APP", change.getNotificationsInApp())
                        , new DBParam("NOTIFICATIONS_EMAIL", change.getNotificationsEmail()));

            } else {
                // Drops linked Group rows whose name is no longer requested. Example: stored a and
                // b, requested b and c: a is deleted here, b is kept, and c is created in the loop
                // below if Confluence has such a group.
                for (Group group : activeObjects.find(Group.class, Query.select().where("SYSTEM_SETTINGS_ID = ?", settings[0].getID()))) {
                    if (!change.getCreateApprovalGroups().contains(group.getName())) {
                        activeObjects.delete(group);
                    }
                }

                // Fetched again after the group deletes, so the fields are set on a freshly loaded
                // entity.
                settings = activeObjects.find(SystemSettings.class, Query.select().order(ORDER_STRING).limit(1));

                systemSettings = settings[0];
                systemSettings.setGloballyControlled(change.getGloballyControlled());
                systemSettings.setDefaultEnabled(change.getDefaultEnabled());
                systemSettings.setEnabled(change.getEnabled());
                systemSettings.setApprovedText(change.getApprovedText());
                systemSettings.setRejectedText(change.getRejectedText());
                systemSettings.setPendingText(change.getPendingText());
                systemSettings.setExpiredText(change.getExpiredText());
                systemSettings.setCreateApprovalRestricted(!change.getCreateApprovalGroups().isEmpty());
                systemSettings.setNotificationsEmail(change.getNotificationsEmail());
                systemSettings.setNotificationsInApp(change.getNotificationsInApp());
                systemSettings.save();
            }

            for (String createApprovalGroup : change.getCreateApprovalGroups()) {
                // A name is linked only if Confluence has a group of that name and it is not
                // linked already; unknown names are dropped without error, so the returned list
                // can be shorter than the one requested.
                if (userAccessor.getGroup(createApprovalGroup) != null && Arrays.stream(systemSettings.getCreateApprovalGroups()).noneMatch(group -> group.getName().equals(createApprovalGroup))) {
                    activeObjects.create(Group.class, new DBParam("SYSTEM_SETTINGS_ID", systemSettings.getID()), new DBParam("NAME", createApprovalGroup));
                }
            }

            systemSettings.save();

            // Invalidated before returning so a later getSettings does not serve the values cached
            // before this update.
            systemSettingsCache.invalidateCaches();

            // Read again: the entity keeps the group list it read before the groups were added.
            return activeObjects.get(SystemSettings.class, systemSettings.getID());
        }));


    }

    /**
     * Copies the entity into the JSON constructor's positional order: three flags, the pending,
     * approved, rejected and expired texts, the group names in the entity's order, then the in-app
     * and email flags.
     */
    public static SystemSettingsJson mapSettingsToJson(SystemSettings systemSettings)
    {

        List<String> groupNames = new ArrayList<>();
        for(var group: systemSettings.getCreateApprovalGroups()) {
            groupNames.add(group.getName());
        }

        return new SystemSettingsJson(systemSettings.isGloballyControlled(),
                systemSettings.isDefaultEnabled(),systemSettings.isEnabled(),
                systemSettings.getPendingText(), systemSettings.getApprovedText(),
                systemSettings.getRejectedText(), systemSettings.getExpiredText(),
                groupNames, systemSettings.isNotificationsInApp(), systemSettings.isNotificationsEmail());
    }

    public static SystemSettingsJson getDefaultJson()
    {
        // Defaults: not globally controlled, enabled by default and enabled, plain status labels,
        // an empty group list (so approval creation is not restricted) and both notification kinds
        // on.
        return new SystemSettingsJson(false,true,true,"Pending","Approved","Rejected","Expired", new ArrayList<>(), true, true);
    }
}
