/*
 * Holds the same approval-creation fields as ApprovalCreationJson and binds them through JAXB in
 * the same way. It differs in keeping the expiry date as an unparsed String and in having no
 * constructor that copies from an ApprovalJson. It can be filled through the no-arg constructor,
 * through either of two partial constructors, or field by field through the setters.
 */
package co.uk.dralavan.approvals.json.request;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.List;

/**
 * Public fields are bound directly because of FIELD access. Each element name matches its field
 * name, and both must change together.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class ApprovalCreationPageJson {
    @XmlElement(name = "title")
    public String title;
    @XmlElement(name = "type")
    public String type;

    @XmlElement(name = "creatorUsername")
    public String creatorUsername;
    @XmlElement(name = "pageId")
    public Long pageId;
    /**
     * A null macroId is written as an explicit nil element in XML rather than being omitted.
     */
    @XmlElement(name = "macroId", nillable = true)
    public String macroId;
    @XmlElement(name = "expireOnEdit")
    public Boolean expireOnEdit;
    /**
     * The text is stored exactly as received. Nothing in this class checks or parses its format,
     * so whoever turns it into a date must handle a bad or null value.
     */
    @XmlElement(name = "expiryDate")
    public String expiryDate;
    @XmlElement(name = "quorumSize")
    public Integer quorumSize;

    @XmlElement(name = "postCommentsEnabled")
    public Boolean postCommentsEnabled;
    @XmlElement(name = "requestNotificationsEnabled")
    public Boolean requestNotificationsEnabled;
    @XmlElement(name = "statusNotificationsEnabled")
    public Boolean statusNotificationsEnabled;
    @XmlElement(name = "members")
    public List<String> members;
    @XmlElement(name = "uuid")
    public String uuid;
    /**
     * Primitive int, so a missing version element yields 0 rather than null.
     */
    @XmlElement(name = "version")
    public int version;

    /**
     * Required by JAXB, which creates the instance first and then fills its fields.
     */
    public ApprovalCreationPageJson(){}


    /**
     * Leaves title, expiry, quorum, flags, members and uuid null.
     */
    public ApprovalCreationPageJson(String type, String creatorUsername, Long pageId, String macroId, int version) {
        this.type = type;
        this.creatorUsername = creatorUsername;
        this.pageId = pageId;
        this.macroId = macroId;
        this.version = version;
    }

    /**
     * Sets everything except creatorUsername. The members list is stored by reference, so later
     * changes to the caller's list show up here.
     */
    public ApprovalCreationPageJson(String type, String title, Long pageId, String macroId, Boolean expireOnEdit, String expiryDate, Integer quorumSize, Boolean postCommentsEnabled, List<String> members, Boolean requestNotificationsEnabled, Boolean statusNotificationsEnabled, String uuid, int version) {
        this.type = type;
        this.title = title;
        this.pageId = pageId;
        this.macroId = macroId;
        this.expireOnEdit = expireOnEdit;
        this.expiryDate = expiryDate;
        this.quorumSize = quorumSize;
        this.postCommentsEnabled = postCommentsEnabled;
        this.members = members;
        this.requestNotificationsEnabled = requestNotificationsEnabled;
        this.statusNotificationsEnabled = statusNotificationsEnabled;
        this.uuid = uuid;
        this.version = version;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Long getPageId() {
        return pageId;
    }

    public void setPageId(Long pageId) {
        this.pageId = pageId;
    }

    public String getMacroId() {
        return macroId;
    }

    public void setMacroId(String macroId) {
        this.macroId = macroId;
    }

    public Boolean getExpireOnEdit() {
        return expireOnEdit;
    }

    public void setExpireOnEdit(Boolean expireOnEdit) {
        this.expireOnEdit = expireOnEdit;
    }

    public String getExpiryDate() {
        return expiryDate;
    }

    public void setExpiryDate(String expiryDate) {
        this.expiryDate = expiryDate;
    }

    public Integer getQuorumSize() {
        return quorumSize;
    }

    public void setQuorumSize(Integer quorumSize) {
        this.quorumSize = quorumSize;
    }

    public Boolean getPostCommentsEnabled() {
        return postCommentsEnabled;
    }

    public void setPostCommentsEnabled(Boolean postCommentsEnabled) {
        this.postCommentsEnabled = postCommentsEnabled;
    }

    /**
     * Returns the live list rather than a copy.
     */
    public List<String> getMembers() {
        return members;
    }

    public void setMembers(List<String> members) {
        this.members = members;
    }

    public String getCreatorUsername() {
        return creatorUsername;
    }

    public void setCreatorUsername(String creatorUsername) {
        this.creatorUsername = creatorUsername;
    }

    public Boolean getRequestNotificationsEnabled() {
        return requestNotificationsEnabled;
    }

    public void setRequestNotificationsEnabled(Boolean requestNotificationsEnabled) {
        this.requestNotificationsEnabled = requestNotificationsEnabled;
    }

    public Boolean getStatusNotificationsEnabled() {
        return statusNotificationsEnabled;
    }

    public void setStatusNotificationsEnabled(Boolean statusNotificationsEnabled) {
        this.statusNotificationsEnabled = statusNotificationsEnabled;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }
}
