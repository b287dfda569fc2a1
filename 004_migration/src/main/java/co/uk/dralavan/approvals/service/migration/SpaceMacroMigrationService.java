package co.uk.dralavan.approvals.service.migration;

import co.uk.dralavan.approvals.helper.GroupHelper;
import co.uk.dralavan.approvals.utils.ApprovalMigrationUtils;

import com.atlassian.bandana.BandanaManager;
import com.atlassian.confluence.setup.bandana.ConfluenceBandanaContext;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;
import javax.inject.Inject;
import javax.inject.Named;

@Named
public class SpaceMacroMigrationService {

    @ComponentImport
    private final BandanaManager bandanaManager;
    @ComponentImport
    private final UserAccessor userAccessor;
    private final GroupHelper groupHelper;

    @Inject
    public SpaceMacroMigrationService(BandanaManager bandanaManager, UserAccessor userAccessor,
                                      GroupHelper groupHelper) {
        this.bandanaManager = bandanaManager;
        this.userAccessor = userAccessor;
        this.groupHelper = groupHelper;
    }

    public boolean isSpaceSettingsEnabled(String spaceKey) {
        String value = getSpaceMacroValue(spaceKey, BandanaDataType.SHOW_MACRO);
        // An unset value, or anything other than "true" in any case, means disabled.
        return Boolean.parseBoolean(value);
    }

    private Set<ConfluenceUser> getUsersFromGroup(String spaceKey, int limit) {
        Set<ConfluenceUser> users = new HashSet<>();
        String groupString = getSpaceMacroValue(spaceKey, BandanaDataType.APPROVAL_GROUP);

        if (groupString == null || groupString.isEmpty()) {
            return new HashSet<>();
        }

        // Group names are not trimmed, unlike the user list, so spaces around commas stay part of
        // the name.
        for (String groupName : groupString.split(",")) {
            // The equality check means a limit of zero returns an empty set, while a negative
            // limit never stops the loop.
            if (users.size() == limit) return users;

            List<ConfluenceUser> groupMembers = groupHelper.getGroupMembers(groupName, limit);
            for (ConfluenceUser user : groupMembers) {
                // A member shared by several groups is added once and does not use up the limit.
                if (users.size() == limit) return users;
                users.add(user);
            }
        }

        return users;
    }

    /**
     * Looks up the space macro and returns the configured users, topped up with members of the configured
     * groups, up to the given limit.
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
        // Spaces are removed before splitting, so "a, b" gives "a" and "b". Unknown names are
        // skipped and do not count toward the limit.
        usersString = usersString.replace(" ", "");
        for (String username : usersString.split(",")) {
            if (users.size() == limit) return users;
            ConfluenceUser user = userAccessor.getUserByName(username);
            if (user != null) {
                users.add(user);
            }
        }

        // add group members only up to the limit;
        // *users* take precedence over *group* users.
        Set<ConfluenceUser> usersFromGroups = getUsersFromGroup(spaceKey, limit);
        // For example, limit 20 with 15 named users leaves 5 slots. Group members already named
        // still take a slot, so the result can fall below the limit. Which members are picked
        // depends on set iteration order.
        int extraMembersAllowed = limit - users.size();
        List<ConfluenceUser> additionalMembers = new ArrayList<>(usersFromGroups)
                .subList(0, Math.min(extraMembersAllowed, usersFromGroups.size()));
        users.addAll(additionalMembers);

        return users;
    }

    public Set<ConfluenceUser> getUsers(String spaceKey) {
        // The default cap is 20 users.
        return getUsers(spaceKey, 20);
    }

    private Integer safeParseInt(String value) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            // Null marks an unset or non-numeric value for parseExpiryDate.
            return null;
        }
    }

    /**
     * Looks up the space macro and parses the expiry rules configured for the space
     *
     * @param spaceKey the activeSpace key to use as reference to the space configuration
     * @return the next dueDate based on the configuration in the space, or null if unknown
     */
    @Nullable
    public Date getExpiryDate(String spaceKey) {
        // An "expire after" term is counted from now.
        return getExpiryDate(new Date(), spaceKey);
    }

    /**
     * Looks up the space macro and parses the expiry rules configured for the space
     *
     * @param dateMacroCreated the date from which an "expire after" term is counted
     * @param spaceKey         the activeSpace key to use as reference to the space configuration
     * @return the next dueDate based on the configuration in the space, or null if unknown
     */
    @Nullable
    public Date getExpiryDate(Date dateMacroCreated, String spaceKey) {
        if (spaceKey == null || spaceKey.isEmpty()) { return null; }

        String monthProperty = getSpaceMacroValue(spaceKey, BandanaDataType.EXPIRY_MONTH);
        String dayProperty = getSpaceMacroValue(spaceKey, BandanaDataType.EXPIRY_DAY);
        String expireAfterProperty = getSpaceMacroValue(spaceKey, BandanaDataType.EXPIRY_AFTER);

        // The "expire after" term applies only when neither month nor day is set. Setting either
        // one switches to the fixed-date rule.
        if ((monthProperty == null || monthProperty.isEmpty()) &&
                (dayProperty == null || dayProperty.isEmpty()) &&
                (expireAfterProperty != null && !expireAfterProperty.isEmpty())) {

            return ApprovalMigrationUtils.parseExpireAfterTerm(dateMacroCreated, expireAfterProperty);
        }
        return ApprovalMigrationUtils.parseExpiryDate(safeParseInt(monthProperty), safeParseInt(dayProperty));
    }

    private String getSpaceMacroValue(String spaceKey, BandanaDataType bandanaDataType) {
        // Passing false reads only values stored in this space's context, not inherited global
        // ones. Stored values are assumed to be strings.
        return (String) bandanaManager.getValue(new ConfluenceBandanaContext(spaceKey), bandanaDataType.key, false);
    }
}
