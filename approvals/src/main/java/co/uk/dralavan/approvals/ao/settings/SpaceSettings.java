package co.uk.dralavan.approvals.ao.settings;

import net.java.ao.Entity;
import net.java.ao.OneToMany;
import net.java.ao.Preload;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.Table;
import net.java.ao.schema.Unique;

/**
 * Entity containing space settings information, parent referencing SystemSettings.
 */
@Table("SPACE_SETTINGS")
@Preload
public interface SpaceSettings extends Entity {

    /**
     * Space Id of the Space
     * @return space ID
     */
    @Unique
    @NotNull
    Long getSpaceId();

    /**
     * Set Space id of the space to save settings for
     * @param spaceId space id
     */
    void setSpaceId(Long spaceId);

    /**
     * If the approval macros are enabled for this space
     * @return true if enabled
     */
    @NotNull
    Boolean isEnabled();

    /**
     * If macros are enabled, otherwise an error message to the user
     * @param enabled space enabled
     */
    void setEnabled(Boolean enabled);

    /**
     * If the system supplied approval wording is overriden
     * @return true if override
     */
    @NotNull
    Boolean isOverrideSystemWording();

    /**
     * If the system supplied approval wording is overriden - this means the system text will NOT be used for this space
     * @param overrideSystemWording true for override
     */
    void setOverrideSystemWording(Boolean overrideSystemWording);

    /**
     * Pending text to be display in the pending text button
     * @return pending text
     */
    @NotNull
    String getPendingText();

    /**
     * Set pending text to display to the user on pending approval macros
     * @param pendingText pending text
     */
    void setPendingText(String pendingText);

    /**
     * Approved text to be display in the approved text button
     * @return approved text
     */
    @NotNull
    String getApprovedText();

    /**
     * Set approved text to display to the user on approved approval macros
     * @param approvedText approved text
     */
    void setApprovedText(String approvedText);

    /**
     * Approved text to be display in the rejected text button
     * @return rejected text
     */
    @NotNull
    String getRejectedText();

    /**
     * Set rejected text to display to the user on rejected approval macros
     * @param rejectedText rejected text
     */
    void setRejectedText(String rejectedText);

    /**
     * Approved text to be display in the expired text button
     * @return expired text
     */
    @NotNull
    String getExpiredText();

    /**
     * Set expired text to display to the user on expired approval macros
     * @param expiredText expired text
     */
    void setExpiredText(String expiredText);

    /**
     * If the macro may only be added to a page by a user in a group
     * @return space restricted
     */
    @NotNull
    Boolean isCreateApprovalRestricted();

    /**
     * Set if the approval macro may only be added to a page by a user in a group
     * @param createApprovalRestricted space restricted
     */
    void setCreateApprovalRestricted(Boolean createApprovalRestricted);

    /**
     * The permitted groups for restricting approval macros to only certain users
     * @return array of groups that may restrict other user's use of approvals
     */
    @OneToMany(reverse = "getSpaceSettings")
    Group[] getCreateApprovalGroups();

    /**
     * Array of teams available for the space
     * @return array of teams
     */
    @OneToMany(reverse = "getSpaceSettings")
    Team[] getTeams();
}
