/*
 * Carries the system-wide approval settings as a serializable, XML/JSON-bound record: on/off
 * switches, notification channel flags, the four status label texts and the createApprovalGroups
 * list. It holds data only. No constructor, getter or setter checks or derives any value, so
 * validation must happen where these objects are read or written.
 */
package co.uk.dralavan.approvals.json.settings;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class SystemSettingsJson  implements Serializable {
    /**
     * Boolean wrappers, not primitives, so each flag can be null when absent from the input. Any
     * caller that unboxes one must handle null first.
     */
    @XmlElement(name = "globallyControlled")
    public Boolean globallyControlled;
    @XmlElement(name = "defaultEnabled")
    public Boolean defaultEnabled;
    @XmlElement(name = "enabled")
    public Boolean enabled;
    @XmlElement(name = "notificationsInApp")
    public Boolean notificationsInApp;
    @XmlElement(name = "notificationsEmail")
    public Boolean notificationsEmail;
    /**
     * The four label texts are passed through as given and may be null or empty.
     */
    @XmlElement(name = "pendingText")
    public String pendingText;
    @XmlElement(name = "approvedText")
    public String approvedText;
    @XmlElement(name = "rejectedText")
    public String rejectedText;
    @XmlElement(name = "expiredText")
    public String expiredText;
    /**
     * Starts as an empty list, so an instance built by the no-arg constructor during
     * deserialization has a list rather than null. The full constructor and setter can still set
     * null.
     */
    @XmlElement(name = "createApprovalGroups")
    public List<String> createApprovalGroups = new ArrayList<>();

    /**
     * Needed by JAXB, which creates the object empty before filling its fields.
     */
    public SystemSettingsJson() {
    }

    /**
     * Parameter order differs from field order: the two notification flags come last, after the
     * group list. Positional callers must follow this order, as all ten types are Boolean, String
     * or List and most mix-ups still compile.
     */
    public SystemSettingsJson(Boolean globallyControlled, Boolean defaultEnabled, Boolean enabled, String pendingText, String approvedText, String rejectedText, String expiredText, List<String> createApprovalGroups, Boolean notificationsInApp, Boolean notificationsEmail) {
        this.globallyControlled = globallyControlled;
        this.defaultEnabled = defaultEnabled;
        this.enabled = enabled;
        this.pendingText = pendingText;
        this.approvedText = approvedText;
        this.rejectedText = rejectedText;
        this.expiredText = expiredText;
        // The list is stored by reference, so later changes the caller makes to it show up here.
        this.createApprovalGroups = createApprovalGroups;
        this.notificationsInApp = notificationsInApp;
        this.notificationsEmail = notificationsEmail;
    }

    public Boolean getGloballyControlled() {
        return globallyControlled;
    }

    public void setGloballyControlled(Boolean globallyControlled) {
        this.globallyControlled = globallyControlled;
    }

    public Boolean getDefaultEnabled() {
        return defaultEnabled;
    }

    public void setDefaultEnabled(Boolean defaultEnabled) {
        this.defaultEnabled = defaultEnabled;
    }

    public Boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(Boolean enabled) {
        this.enabled = enabled;
    }

    public String getPendingText() {
        return pendingText;
    }

    public void setPendingText(String pendingText) {
        this.pendingText = pendingText;
    }

    public String getApprovedText() {
        return approvedText;
    }

    public void setApprovedText(String approvedText) {
        this.approvedText = approvedText;
    }

    public String getRejectedText() {
        return rejectedText;
    }

    public void setRejectedText(String rejectedText) {
        this.rejectedText = rejectedText;
    }

    public String getExpiredText() {
        return expiredText;
    }

    public void setExpiredText(String expiredText) {
        this.expiredText = expiredText;
    }

    /**
     * Returns the stored list itself, so changes made through it change this object.
     */
    public List<String> getCreateApprovalGroups() {
        return createApprovalGroups;
    }

    public void setCreateApprovalGroups(List<String> createApprovalGroups) {
        this.createApprovalGroups = createApprovalGroups;
    }

    public Boolean getNotificationsInApp() {
        return notificationsInApp;
    }

    public void setNotificationsInApp(Boolean notificationsInApp) {
        this.notificationsInApp = notificationsInApp;
    }

    public Boolean getNotificationsEmail() {
        return notificationsEmail;
    }

    public void setNotificationsEmail(Boolean notificationsEmail) {
        this.notificationsEmail = notificationsEmail;
    }
}
