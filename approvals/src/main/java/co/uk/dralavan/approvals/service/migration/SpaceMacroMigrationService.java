/*
 * Resolves a space's approval settings from Bandana storage scoped to the space key: whether the
 * feature is on, which users approve, and when approval expires. Every public method reads raw
 * strings through getSpaceMacroValue. getUsers merges named users with group members up to a size
 * cap. getExpiryDate picks between a fixed month/day and a relative term, then hands the parsing
 * to ApprovalMigrationUtils.
 */
package co.uk.dralavan.approvals.service.migration;

import co.uk.dralavan.approvals.helper.GroupHelper;
import co.uk.dralavan.approvals.utils.ApprovalMigrationUtils;

import com.atlassian.bandana.BandanaManager;
import com.atlassian.confluence.setup.bandana.ConfluenceBandanaContext;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import jakarta.annotation.Nullable;
import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@Named
public class SpaceMacroMigrationService {

    private final GroupHelper groupHelper;
    // Bandana
    @ComponentImport
    private final BandanaManager bandanaManager;
    // For user fetching
    @ComponentImport
    private final UserAccessor userAccessor;

    @Inject
    public SpaceMacroMigrationService(BandanaManager bandanaManager, UserAccessor userAccessor, GroupHelper groupHelper) {
        this.bandanaManager = bandanaManager;
        this.userAccessor = userAccessor;
        this.groupHelper = groupHelper;
    }


    /**
     * Boolean.parseBoolean treats a missing value as false and accepts only "true", ignoring case,
     * so any other stored text also disables the settings.
     */
    public boolean isSpaceSettingsEnabled(String spaceKey) {
        String value = getSpaceMacroValue(spaceKey, BandanaDataType.SHOW_MACRO);
        return Boolean.parseBoolean(value);
    }

    /**
     * Group names are split on commas without trimming. The size check runs before each group and
     * each member, so the result never exceeds limit. For example, with limit 5 and two groups of
     * 4, the method stops after the first member of the second group.
     */
    private Set<ConfluenceUser> getUsersFromGroup(String spaceKey, int limit) {
        Set<ConfluenceUser> users = new HashSet<>();
        String groupString = getSpaceMacroValue(spaceKey, BandanaDataType.APPROVAL_GROUP);
        if (groupString == null || groupString.isEmpty()) {
            return new HashSet<>();
        }
        for (String groupName : groupString.split(",")) {
            if (users.size() == limit) {
                return users;
            }
            List<ConfluenceUser> groupMembers = groupHelper.getGroupMembers(groupName, limit);
            for (ConfluenceUser user : groupMembers) {
                if (users.size() == limit) {
                    return users;
                }
                users.add(user);
            }
        }
        return users;
    }

    /**
     * Uses the comma-separated user list first and falls back to groups only when the list is
     * missing or empty. A null or empty space key yields an empty set before any storage read.
     */
    public Set<ConfluenceUser> getUsers(String spaceKey, int limit) {
        if (spaceKey == null || spaceKey.isEmpty()) {
            return new HashSet<>();
        }
        String usersString = getSpaceMacroValue(spaceKey, BandanaDataType.LIST_USERS);
        if (usersString == null || usersString.isEmpty()) {
            return getUsersFromGroup(spaceKey, limit);
        }
        Set<ConfluenceUser> users = new HashSet<>();
        // Spaces are stripped so that "alice, bob" splits into exact usernames. Names with no
        // matching user are skipped silently.
        usersString = usersString.replace(" ", "");
        for (String username : usersString.split(",")) {
            if (users.size() == limit) {
                return users;
            }
            ConfluenceUser user = userAccessor.getUserByName(username);
            if (user != null) {
                users.add(user);
            }
        }
        // Group members are fetched with the full limit, then trimmed to the room left. For
        // example, limit 20 with 3 named users leaves 17 slots. A user already in the set is not
        // added twice, so the result can hold fewer than limit.
        Set<ConfluenceUser> usersFromGroups = getUsersFromGroup(spaceKey, limit);
        int extraMembersAllowed = limit - users.size();


        // Which members fill the remaining slots depends on the set's iteration order, because the
        // set is copied to a list before subList.
        List<ConfluenceUser> additionalMembers = new ArrayList<>(usersFromGroups).subList(0, Math.min(extraMembersAllowed, usersFromGroups.size()));

        users.addAll(additionalMembers);

        return users;
    }

    public Set<ConfluenceUser> getUsers(String spaceKey) {
        return getUsers(spaceKey, ApprovalMigrationUtils.APPROVAL_MEMBER_MAX_SIZE);
    }

    /**
     * Integer.parseInt throws NumberFormatException for null as well as for non-numeric text, so
     * both cases become null here.
     */
    private Integer safeParseInt(String value) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    @Nullable
    public Date getExpiryDate(String spaceKey) {
        return getExpiryDate(new Date(), spaceKey);
    }

    @Nullable
    public Date getExpiryDate(Date dateMacroCreated, String spaceKey) {
        if (spaceKey == null || spaceKey.isEmpty()) {
            return null;
        }
        String monthProperty = getSpaceMacroValue(spaceKey, BandanaDataType.EXPIRY_MONTH);
        String dayProperty = getSpaceMacroValue(spaceKey, BandanaDataType.EXPIRY_DAY);
        String expireAfterProperty = getSpaceMacroValue(spaceKey, BandanaDataType.EXPIRY_AFTER);

        // A month or day, if either is present, takes precedence over the expire-after term. The
        // fixed-date path is also taken when the term is missing. With all three empty,
        // parseExpiryDate receives two nulls and returns null.
        if (!((monthProperty == null || monthProperty.isEmpty()) && (dayProperty == null || dayProperty.isEmpty())) || (expireAfterProperty == null || expireAfterProperty.isEmpty())) {
            return ApprovalMigrationUtils.parseExpiryDate(safeParseInt(monthProperty), safeParseInt(dayProperty));
        } else {
            // The term is measured from dateMacroCreated. The single-argument overload passes the
            // current time.
            return ApprovalMigrationUtils.parseExpireAfterTerm(dateMacroCreated, expireAfterProperty);
        }
    }


    // Get space macro using Bandana manager
    private String getSpaceMacroValue(String spaceKey, BandanaDataType bandanaDataType) {
        // The cast assumes the stored value is a String or null. Any other stored type throws
        // ClassCastException.
        return (String) bandanaManager.getValue(new ConfluenceBandanaContext(spaceKey), bandanaDataType.key);
    }
}
