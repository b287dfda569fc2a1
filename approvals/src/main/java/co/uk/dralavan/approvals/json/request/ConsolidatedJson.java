/*
 * Holds a space's approval settings together with a flag telling whether the caller may edit them,
 * and binds them through JAXB. The static map method builds one from a SpaceSettingsCreationJson
 * plus that flag, copying each setting and sharing the two lists with the source. Accessors read
 * and write the fields, and two fields each have both an is-prefixed and a get-prefixed getter.
 */
package co.uk.dralavan.approvals.json.request;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.List;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class ConsolidatedJson {

    @XmlElement(name = "spaceId")
    public Long spaceId;
    @XmlElement(name = "enabled")
    public Boolean enabled;
    /**
     * The wire name "override" differs from the field name, so a lookup by field name will not
     * match the element.
     */
    @XmlElement(name = "override")
    public Boolean overrideWording;
    @XmlElement(name = "pendingText")
    public String pendingText;
    @XmlElement(name = "approvedText")
    public String approvedText;
    @XmlElement(name = "rejectedText")
    public String rejectedText;
    @XmlElement(name = "expiredText")
    public String expiredText;
    @XmlElement(name = "createApprovalGroups")
    public List<String> createApprovalGroups;
    @XmlElement(name = "teams")
    public List<TeamCreationJson> teams;
    /**
     * Primitive boolean, so an input without this element leaves it false.
     */
    @XmlElement(name = "permission")
    public boolean permission;

    public ConsolidatedJson() {
    }

    /**
     * The source's Boolean enabled and override values are unboxed into the constructor's boolean
     * parameters, so a null in either throws NullPointerException. The group and team lists are
     * shared with the source, not copied, and shouldEditSettings becomes permission.
     */
    public static ConsolidatedJson map(SpaceSettingsCreationJson spaceSettingsJson, boolean shouldEditSettings){
        return new ConsolidatedJson(spaceSettingsJson.getSpaceId(), spaceSettingsJson.isEnabled(), spaceSettingsJson.isOverrideWording(), spaceSettingsJson.getPendingText(), spaceSettingsJson.getApprovedText(), spaceSettingsJson.getRejectedText(), spaceSettingsJson.getExpiredText(), spaceSettingsJson.getCreateApprovalGroups(), spaceSettingsJson.getTeams(), shouldEditSettings);
    }

    /**
     * The primitive flags are boxed into the Boolean fields, so an object built here never holds
     * null for enabled or overrideWording; one built by the binder can.
     */
    public ConsolidatedJson(Long spaceId, boolean enabled, boolean overrideWording, String pendingText, String approvedText, String rejectedText, String expiredText, List<String> createApprovalGroups, List<TeamCreationJson> teams, boolean permission) {
        this.spaceId = spaceId;
        this.enabled = enabled;
        this.overrideWording = overrideWording;
        this.pendingText = pendingText;
        this.approvedText = approvedText;
        this.rejectedText = rejectedText;
        this.expiredText = expiredText;
        this.createApprovalGroups = createApprovalGroups;
        this.teams = teams;
        this.permission = permission;
    }

    public Long getSpaceId() {
        return spaceId;
    }

    public void setSpaceId(Long spaceId) {
        this.spaceId = spaceId;
    }

    /**
     * Reads the same field as getEnabled below, and may return null when the binder supplied no
     * value.
     */
    public Boolean isEnabled() {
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

    public List<String> getCreateApprovalGroups() {
        return createApprovalGroups;
    }

    public void setCreateApprovalGroups(List<String> createApprovalGroups) {
        this.createApprovalGroups = createApprovalGroups;
    }

    /**
     * Returns the stored list, which after map is the same instance as the source settings' list.
     */
    public List<TeamCreationJson> getTeams() {
        return teams;
    }

    public void setTeams(List<TeamCreationJson> teams) {
        this.teams = teams;
    }

    public Boolean isOverrideWording() {
        return overrideWording;
    }

    public void setOverrideWording(Boolean overrideWording) {
        this.overrideWording = overrideWording;
    }

    /**
     * A second name for the same value as isEnabled.
     */
    public Boolean getEnabled() {
        return enabled;
    }

    /**
     * A second name for the same value as isOverrideWording.
     */
    public Boolean getOverrideWording() {
        return overrideWording;
    }

    public boolean isPermission() {
        return permission;
    }

    public void setPermission(boolean permission) {
        this.permission = permission;
    }
}
