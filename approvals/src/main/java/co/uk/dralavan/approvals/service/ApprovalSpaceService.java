/*
 * Reads and changes per-space approval settings: the enable flag, the wording override and status
 * texts, the groups allowed to create approvals, and teams of users. Each public entry point
 * upper-cases the space key and checks a space permission, VIEWSPACE for reading and
 * SETSPACEPERMISSIONS for changes, and throws NoSpacePermissionException when the space is
 * unknown. Reads go through SpaceSettingsCache. Each write goes to ActiveObjects and then calls
 * invalidateCaches before the settings are returned, so callers get the new values. The static
 * mappers build the JSON form either from a stored row or from system defaults.
 */
package co.uk.dralavan.approvals.service;

import co.uk.dralavan.approvals.ao.settings.Group;
import co.uk.dralavan.approvals.ao.settings.SpaceSettings;
import co.uk.dralavan.approvals.ao.settings.Team;
import co.uk.dralavan.approvals.ao.settings.TeamMember;
import co.uk.dralavan.approvals.cache.SpaceSettingsCache;
import co.uk.dralavan.approvals.json.request.SpaceSettingsCreationJson;
import co.uk.dralavan.approvals.json.request.TeamCreationJson;
import co.uk.dralavan.approvals.json.settings.SystemSettingsJson;
import co.uk.dralavan.approvals.service.exception.InternalServerErrorException;
import co.uk.dralavan.approvals.service.exception.InvalidJsonException;
import co.uk.dralavan.approvals.service.exception.NoSpacePermissionException;
import co.uk.dralavan.approvals.service.exception.TeamNotFoundException;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.confluence.security.SpacePermissionManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.user.UserKey;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import net.java.ao.DBParam;
import net.java.ao.Query;
import net.java.ao.RawEntity;

@Named("approvalSpaceService")
public class ApprovalSpaceService{

    @ComponentImport
    private final ActiveObjects activeObjects;

    @ComponentImport
    private final UserAccessor userAccessor;

    @ComponentImport
    private final SpaceManager spaceManager;

    @ComponentImport
    private final SpacePermissionManager spacePermissionManager;

    /**
     * Every write path below calls invalidateCaches on this cache before settings are read back.
     */
    private final SpaceSettingsCache spaceSettingsCache;

    /**
     * Used with limit(1), so that when a space has more than one settings row, the one with the
     * lowest ID is always chosen.
     */
    private static final String ORDER_STRING = "ID ASC";

    @Inject
    public ApprovalSpaceService(final ActiveObjects activeObjects, final UserAccessor userAccessor, final SpaceManager spaceManager,
                                final SpacePermissionManager spacePermissionManager, final SpaceSettingsCache spaceSettingsCache) {
        this.activeObjects = activeObjects;
        this.userAccessor = userAccessor;
        this.spaceManager = spaceManager;
        this.spacePermissionManager = spacePermissionManager;
        this.spaceSettingsCache = spaceSettingsCache;
    }


    /**
     * A null or empty key gives InvalidJsonException. An unknown space and a missing VIEWSPACE
     * permission both give NoSpacePermissionException, so a caller cannot tell the two apart. The
     * result comes from the cache keyed by space id.
     */
    public SpaceSettingsCreationJson getSettings(final String spaceKey, final ConfluenceUser user) throws
            NoSpacePermissionException, InvalidJsonException {

        if(spaceKey != null && spaceKey.length() > 0) {
            final Space space = spaceManager.getSpace(spaceKey.toUpperCase());
            if (space != null) {
                if (!spacePermissionManager.hasPermission("VIEWSPACE", space, user)) {
                    throw new NoSpacePermissionException();
                }
            } else {
                throw new NoSpacePermissionException();
            }
            return spaceSettingsCache.getSpaceSettings(space.getId());
        }
        throw new InvalidJsonException();

    }

    /**
     * Requires SETSPACEPERMISSIONS. Unlike getSettings, an empty key here gives
     * NoSpacePermissionException. A null team id creates a team; any other id must name a team of
     * this same space, or TeamNotFoundException is thrown.
     */
    public SpaceSettingsCreationJson updateOrCreateTeam(final ConfluenceUser user, final String spaceKey,
                                                        final TeamCreationJson teamCreationJson)
            throws NoSpacePermissionException, InvalidJsonException, InternalServerErrorException, TeamNotFoundException {

        if(spaceKey != null && spaceKey.length() != 0) {
            final Space space = spaceManager.getSpace(spaceKey.toUpperCase());
            if(space == null){
                throw new NoSpacePermissionException();
            } else {
                if (!spacePermissionManager.hasPermission("SETSPACEPERMISSIONS", space, user)) {
                    throw new NoSpacePermissionException();
                }
            }
        } else {
            throw new NoSpacePermissionException();
        }

        if(teamCreationJson == null){
            throw new InvalidJsonException();
        }




        // Runs the space check again, this time for VIEWSPACE, and supplies the space id used to
        // find the stored row.
        final SpaceSettingsCreationJson settings = getSettings(spaceKey.toUpperCase(), user);


        final SpaceSettings[] spaceSettings = activeObjects.find(SpaceSettings.class, Query.select().where("SPACE_ID = ?", settings.getSpaceId()));

        // A team needs a stored settings row to hang from. If the space has none yet,
        // InternalServerErrorException is thrown; otherwise the first row found is used.
        if(spaceSettings.length == 0){
            throw new InternalServerErrorException();
        }

        if(teamCreationJson.getId() == null) {

            createTeam(teamCreationJson, spaceSettings);

        } else {

            final Team existingTeam = activeObjects.get(Team.class, teamCreationJson.getId());
            // Rejects a team id whose settings belong to a different space, so this space's key
            // cannot be used to edit another space's team.
            if(existingTeam == null || existingTeam.getSpaceSettings() == null
                    || !Objects.equals(existingTeam.getSpaceSettings().getSpaceId(), spaceSettings[0].getSpaceId())){
                throw new TeamNotFoundException();
            }

            updateTeam(teamCreationJson);

        }

        // Invalidating before the final getSettings makes the returned settings include the team
        // change.
        spaceSettingsCache.invalidateCaches();

        return getSettings(spaceKey, user);
    }

    /**
     * Brings the stored members in line with the requested list. Member rows not in the list are
     * deleted, listed keys not yet stored are created, and then name and description are
     * overwritten. For example, stored [a, b] with request [b, c] deletes a, keeps b and adds c.
     * New keys are stored as given, without the user lookup that createTeam does.
     */
    private void updateTeam(final TeamCreationJson teamCreationJson) throws TeamNotFoundException {
        final Team team = activeObjects.get(Team.class, teamCreationJson.getId());
        if(team == null){
            throw new TeamNotFoundException();
        }

        for(final TeamMember teamMember : team.getTeamMembers()){
            if(!teamCreationJson.getMembers().contains(teamMember.getUserKey())){
                activeObjects.delete(teamMember);
            }
        }
        // Whether this read still holds the rows just deleted does not matter: those keys are not
        // in the request, so the loop below never looks for them.
        List<String> existingTeamMembers = Arrays.stream(team.getTeamMembers())
                .map(TeamMember::getUserKey).collect(Collectors.toList());

        for(final String member : teamCreationJson.getMembers()){
            if(!existingTeamMembers.contains(member)){
                activeObjects.create(TeamMember.class,
                        new DBParam("USER_KEY", member),
                        new DBParam("TEAM_ID", team.getID()));
            }
        }

        team.setDescription(teamCreationJson.getDescription());
        team.setName(teamCreationJson.getName());
        team.save();
    }

    /**
     * The team is attached to the first settings row. Each requested key that resolves to a user
     * gets a TeamMember row; keys with no user are skipped without error.
     */
    private void createTeam(final TeamCreationJson teamCreationJson, final SpaceSettings[] spaceSettings) {
        Team team = activeObjects.create(Team.class,
                new DBParam("SPACE_SETTINGS_ID", spaceSettings[0].getID()),
                new DBParam("NAME", teamCreationJson.getName()),
                new DBParam("DESCRIPTION", teamCreationJson.getDescription()));

        for (final String member : teamCreationJson.getMembers()) {
            if (userAccessor.getUserByKey(new UserKey(member)) != null) {
                activeObjects.create(TeamMember.class,
                        new DBParam("USER_KEY", member),
                        new DBParam("TEAM_ID", team.getID()));
            }
        }
    }

    /**
     * A missing team gives InternalServerErrorException, not TeamNotFoundException. The permission
     * is checked on the team's own space, found through its settings row, so no space key is
     * needed.
     */
    public void deleteTeam(final ConfluenceUser user, final int teamId) throws InternalServerErrorException,
            NoSpacePermissionException {
        final Team team = activeObjects.get(Team.class, teamId);

        if(team != null){
            final Long spaceId = team.getSpaceSettings().getSpaceId();
            final Space space = spaceManager.getSpace(spaceId);
            if(space != null){
                if (spacePermissionManager.hasPermission("SETSPACEPERMISSIONS", space, user)) {
                    // Member rows are deleted before the team, so no member row is left pointing
                    // at a deleted team.
                    activeObjects.delete(team.getTeamMembers());
                    activeObjects.delete(team);
                    spaceSettingsCache.invalidateCaches();
                } else {
                    throw new NoSpacePermissionException();
                }
            } else {
                throw new NoSpacePermissionException();
            }
        } else {
            throw new InternalServerErrorException();
        }
    }

    /**
     * Partial update: starts from the current settings and overwrites only the fields supplied.
     * Booleans apply when non-null. Texts apply only when longer than one character, so "" or "x"
     * keeps the old text while "OK" replaces it. A non-null group list replaces the stored list;
     * an empty list lifts the creation restriction.
     */
    public SpaceSettingsCreationJson updateSettings(final SpaceSettingsCreationJson spaceSettingsJson, final String spaceKey,
                                                    final ConfluenceUser user)
            throws InvalidJsonException, NoSpacePermissionException {

        if(spaceKey != null && spaceKey.length() > 0) {
            final Space space = spaceManager.getSpace(spaceKey.toUpperCase());
            if (space != null) {
                if (!spacePermissionManager.hasPermission("SETSPACEPERMISSIONS", space, user)) {
                    throw new NoSpacePermissionException();
                }
            } else {
                throw new NoSpacePermissionException();
            }
        } else {
            throw new InvalidJsonException();
        }


        if(spaceSettingsJson == null){
            throw new InvalidJsonException();
        }

        // Taken from getSettings, and so from the cache; its spaceId is the key used for all
        // database work below.
        final SpaceSettingsCreationJson change = getSettings(spaceKey.toUpperCase(), user);

        if(spaceSettingsJson.isEnabled() != null){
            change.setEnabled(spaceSettingsJson.isEnabled());
        }

        if(spaceSettingsJson.isOverrideWording() != null){
            change.setOverrideWording(spaceSettingsJson.isOverrideWording());
        }

        if(spaceSettingsJson.getApprovedText() != null && spaceSettingsJson.getApprovedText().length() > 1){
            change.setApprovedText(spaceSettingsJson.getApprovedText());
        }

        if(spaceSettingsJson.getRejectedText() != null && spaceSettingsJson.getRejectedText().length() > 1){
            change.setRejectedText(spaceSettingsJson.getRejectedText());
        }

        if(spaceSettingsJson.getPendingText() != null && spaceSettingsJson.getPendingText().length() > 1){
            change.setPendingText(spaceSettingsJson.getPendingText());
        }

        if(spaceSettingsJson.getExpiredText() != null && spaceSettingsJson.getExpiredText().length() > 1){
            change.setExpiredText(spaceSettingsJson.getExpiredText());
        }

        if(spaceSettingsJson.getCreateApprovalGroups() != null) {
            change.setCreateApprovalGroups(spaceSettingsJson.getCreateApprovalGroups());
        }

        // Inside one transaction: find or create the settings row, remove unlisted groups, write
        // the fields, add new groups, invalidate the cache, and re-read the row.
        final SpaceSettings updatedSpaceSettings = activeObjects.executeInTransaction(() -> {
            final SpaceSettings[] settings = activeObjects.find(SpaceSettings.class, Query.select().where("SPACE_ID = ?", change.spaceId).order(ORDER_STRING).limit(1));

            SpaceSettings spaceSettings;
            if(settings.length < 1) {
                // No row yet: a new one is created, with CREATE_APPROVAL_RESTRICTED true exactly
                // when the group list is non-empty. This relies on the group list from getSettings
                // being non-null.
                spaceSettings = activeObjects.create(SpaceSettings.class,
                        new DBParam("SPACE_ID", change.getSpaceId()),
                        new DBParam("ENABLED", change.isEnabled()),
                        new DBParam("OVERRIDE_SYSTEM_WORDING", change.isOverrideWording()),
                        new DBParam("PENDING_TEXT", change.getPendingText()),
                        new DBParam("APPROVED_TEXT", change.getApprovedText()),
                        new DBParam("REJECTED_TEXT", change.getRejectedText()),
                        new DBParam("EXPIRED_TEXT", change.getExpiredText()),
                        new DBParam("CREATE_APPROVAL_RESTRICTED", !change.getCreateApprovalGroups().isEmpty())
                );
            } else {

                //Remove groups who are no longer in the create approval groups
                for(Group group : activeObjects.find(Group.class, Query.select().where("SPACE_SETTINGS_ID = ?", settings[0].getID()))){
                    // Names are compared exactly, so a group stored as "Dev" is removed if the
                    // list only has "dev".
                    if(!change.getCreateApprovalGroups().contains(group.getName())){
                        activeObjects.delete(group);
                    }
                }


                // The row is fetched again after the deletions, with the same order and limit, and
                // this fetched entity is the one updated and checked for existing groups below.
                final SpaceSettings[] refreshedSettings = activeObjects.find(SpaceSettings.class, Query.select().where("SPACE_ID = ?", change.spaceId).order(ORDER_STRING).limit(1));
                spaceSettings = refreshedSettings[0];


                spaceSettings.setEnabled(change.isEnabled());
                spaceSettings.setOverrideSystemWording(change.isOverrideWording());
                spaceSettings.setApprovedText(change.getApprovedText());
                spaceSettings.setRejectedText(change.getRejectedText());
                spaceSettings.setPendingText(change.getPendingText());
                spaceSettings.setExpiredText(change.getExpiredText());
                // The restricted flag is recomputed from the merged list every time, not taken
                // from the request.
                spaceSettings.setCreateApprovalRestricted(!change.getCreateApprovalGroups().isEmpty());
                spaceSettings.save();
            }

            //Add new create approval groups to the database
            for (final String createApprovalGroup : change.getCreateApprovalGroups()) {
                // Names that do not resolve to a group are ignored, so the stored list can end up
                // shorter than the one requested.
                if(userAccessor.getGroup(createApprovalGroup) != null) {
                    // Names already stored are skipped, so sending the same list again adds no
                    // rows.
                    if(Arrays.stream(spaceSettings.getCreateApprovalGroups()).noneMatch(group -> group.getName().equals(createApprovalGroup))) {

                        activeObjects.create(Group.class,
                                new DBParam("SPACE_SETTINGS_ID", spaceSettings.getID()),
                                new DBParam("NAME", createApprovalGroup)
                        );
                    }
                }
            }

            spaceSettings.save();
            // Invalidated inside the transaction, so the next cached read reloads the row.
            spaceSettingsCache.invalidateCaches();
            // Read again: the entity keeps the group list it read before the groups were added.
            return activeObjects.get(SpaceSettings.class, spaceSettings.getID());

        });

        // The response is built from the re-read row rather than from the merged JSON, so it shows
        // only groups that were actually stored.
        return mapSettingsToJson(updatedSpaceSettings);
    }

    /**
     * Groups are listed only when the restricted flag is true; otherwise the list is empty even if
     * Group rows exist. Each team becomes its id, name, description and member user keys.
     */
    public static SpaceSettingsCreationJson mapSettingsToJson(final SpaceSettings spaceSettings){
        return new SpaceSettingsCreationJson(spaceSettings.getSpaceId(),
                spaceSettings.isEnabled(),
                spaceSettings.isOverrideSystemWording(),
                spaceSettings.getPendingText(),
                spaceSettings.getApprovedText(),
                spaceSettings.getRejectedText(),
                spaceSettings.getExpiredText(),
                spaceSettings.isCreateApprovalRestricted() ? Arrays.stream(spaceSettings.getCreateApprovalGroups()).map(Group::getName)
                        .collect(Collectors.toList()) : new ArrayList<>(),
                Arrays.stream(spaceSettings.getTeams()).map(team -> new TeamCreationJson(team.getID(),
                        team.getName(), team.getDescription(),
                        Arrays.stream(team.getTeamMembers()).map(TeamMember::getUserKey).collect(Collectors.toList()))).collect(Collectors.toList()));
    }


    /**
     * Has no space id, turns the wording override off, takes the enabled flag and all four texts
     * from the system settings, and has empty group and team lists.
     */
    public static SpaceSettingsCreationJson getDefaultJson(final SystemSettingsJson systemSettingsJson){

        return new SpaceSettingsCreationJson(null,
                systemSettingsJson.getDefaultEnabled(),
                false,
                systemSettingsJson.getPendingText(),
                systemSettingsJson.getApprovedText(),
                systemSettingsJson.getRejectedText(),
                systemSettingsJson.getExpiredText(),
                new ArrayList<>(),
                new ArrayList<>());

    }
    
}
