/*
 * Carries a space's approval settings as a JAXB-bound request body that also implements
 * Serializable. The group and team lists start as empty ArrayLists, so an instance created by the
 * no-arg constructor holds empty lists, not null, when the input omits them. ConsolidatedJson.map
 * reads these getters to build its own object, so the values held here pass straight into it.
 */
package co.uk.dralavan.approvals.json.request;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class SpaceSettingsCreationJson implements Serializable {

    @XmlElement(name = "spaceId")
    public Long spaceId;
    @XmlElement(name = "enabled")
    public Boolean enabled;
    /**
     * The element is named "override" while the field is overrideWording.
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
    /**
     * The empty default avoids null when the element is absent, but the setter or the full
     * constructor can still replace it with null.
     */
    @XmlElement(name = "createApprovalGroups")
    public List<String> createApprovalGroups = new ArrayList<>();
    @XmlElement(name = "teams")
    public List<TeamCreationJson> teams = new ArrayList<>();


    public SpaceSettingsCreationJson() {
    }

    /**
     * The lists passed in replace the empty defaults as they are, so passing null leaves the field
     * null.
     */
    public SpaceSettingsCreationJson(Long spaceId, boolean enabled, boolean overrideWording, String pendingText, String approvedText, String rejectedText, String expiredText, List<String> createApprovalGroups, List<TeamCreationJson> teams) {
        this.spaceId = spaceId;
        this.enabled = enabled;
        this.overrideWording = overrideWording;
        this.pendingText = pendingText;
        this.approvedText = approvedText;
        this.rejectedText = rejectedText;
        this.expiredText = expiredText;
        this.createApprovalGroups = createApprovalGroups;
        this.teams = teams;
    }

    public Long getSpaceId() {
        return spaceId;
    }

    public void setSpaceId(Long spaceId) {
        this.spaceId = spaceId;
    }

    /**
     * May return null, and ConsolidatedJson.map unboxes this value, so a null here throws there.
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

    public List<TeamCreationJson> getTeams() {
        return teams;
    }

    public void setTeams(List<TeamCreationJson> teams) {
        this.teams = teams;
    }

    /**
     * Also passed through unboxing in ConsolidatedJson.map, so a null here fails in the same way.
     */
    public Boolean isOverrideWording() {
        return overrideWording;
    }

    public void setOverrideWording(Boolean overrideWording) {
        this.overrideWording = overrideWording;
    }
}
