package co.uk.dralavan.approvals.ao.settings;

import net.java.ao.Entity;
import net.java.ao.OneToMany;
import net.java.ao.Preload;
import net.java.ao.schema.Default;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.Table;

/**
 * Entity containing system settings information and holding a 1..* relationship with space settings and groups.
 */
@Table("SYSTEM_SETTINGS")
@Preload
public interface SystemSettings extends Entity {

    /**
     * If the Approval Macro is globally controlled or not
     * @return if global is controlled
     */
    @NotNull @Default("false")
    Boolean isGloballyControlled();

    /**
     * Set if the approval macro is globally controlled
     * @param enabledGlobally enable global control
     */
    void setGloballyControlled(Boolean enabledGlobally);

    /**
     * Enabled, if global control is disabled then approval macro is enabled by default
     * @return true if enabled
     */
    @NotNull @Default("true")
    Boolean isDefaultEnabled();

    /**
     * Set enabled, if global control is disabled, set approval macro default to enabled
     * @param enabled
     */
    void setDefaultEnabled(Boolean enabled);

    /**
     * Whether the macro is enabled or not, if enabled, space is controlled on a space level
     * @return if enabled
     */
    @NotNull
    Boolean isEnabled();

    /**
     * Set the macro to be enabled or disabled, if enabled, space is controlled on a space level
     * @param enabled enable the macro
     */
    void setEnabled(Boolean enabled);

    /**
     * System setting to enable in app notifications
     * @return If in app notifications are enabled
     */
    @NotNull
    Boolean isNotificationsInApp();

    /**
     * Set enable in app notifications
     * @param notificationsInApp enabled
     */
    void setNotificationsInApp(Boolean notificationsInApp);

    /**
     * Systeme setting to enable email notifications
     * @return if email notifications are enabled
     */
    @NotNull
    Boolean isNotificationsEmail();

    /**
     * Set enable notifications to be sent by email
     * @param notificationsEmail enable
     */
    void setNotificationsEmail(Boolean notificationsEmail);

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
    @OneToMany(reverse = "getSystemSettings")
    Group[] getCreateApprovalGroups();
}
