/*
 * Carries the fields needed to create an approval and binds them to and from the wire format
 * through JAXB annotations on public fields. There are three ways to fill it: the no-arg
 * constructor for the binder, a copy from an ApprovalJson that reduces each member to its user
 * key, and two partial constructors for callers that set only some fields. The expiry is held as a
 * java.util.Date. Getters and setters only read and write the fields, so an instance holds no
 * state beyond them.
 */
package co.uk.dralavan.approvals.json.request;

import co.uk.dralavan.approvals.json.ApprovalJson;
import co.uk.dralavan.approvals.json.ApprovalMemberJson;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

/**
 * FIELD access makes JAXB bind the public fields directly rather than the getter and setter pairs,
 * so each explicit element name must be kept in step with the wire format when a field is renamed.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class ApprovalCreationJson {
    @XmlElement(name = "title")
    public String title;
    @XmlElement(name = "type")
    public String type;

    @XmlElement(name = "creatorUsername")
    public String creatorUsername;
    @XmlElement(name = "pageId")
    public Long pageId;
    /**
     * With nillable set, a null macroId is written as an explicit nil element in XML instead of
     * being left out.
     */
    @XmlElement(name = "macroId", nillable = true)
    public String macroId;
    @XmlElement(name = "expireOnEdit")
    public Boolean expireOnEdit;
    @XmlElement(name = "expiryDate")
    public Date expiryDate;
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
     * Unlike the wrapper-typed fields, this primitive cannot be null, so an input without a
     * version element leaves it at 0.
     */
    @XmlElement(name = "version")
    public int version;

    /**
     * JAXB needs this no-arg constructor to create the instance before it assigns the bound
     * fields.
     */
    public ApprovalCreationJson(){}

    /**
     * Copies every field from the given approval. Both the argument and its member list must be
     * non-null, or a NullPointerException follows. The two notification flags come from the
     * is-prefixed accessors rather than get-prefixed ones.
     */
    public ApprovalCreationJson(ApprovalJson approvalJson) {
        this.title = approvalJson.getTitle();
        this.type = approvalJson.getType();
        this.creatorUsername = approvalJson.getCreatorUsername();
        this.pageId = approvalJson.getPageId();
        this.macroId = approvalJson.getMacroId();
        this.expireOnEdit = approvalJson.getExpireOnEdit();
        this.expiryDate = approvalJson.getExpiryDate();
        this.quorumSize = approvalJson.getQuorumSize();
        this.postCommentsEnabled = approvalJson.getPostCommentsEnabled();
        this.requestNotificationsEnabled = approvalJson.isRequestNotifications();
        this.statusNotificationsEnabled = approvalJson.isStatusNotifications();
        // Builds a new list of user keys in member order, so members with keys "a" and "b" become
        // ["a", "b"], and later changes to the source member list do not reach this one.
        this.members = approvalJson.getMembers().stream().map(ApprovalMemberJson::getUserKey).collect(Collectors.toList());
        this.uuid = approvalJson.getUuid();
        this.version = approvalJson.getVersion();
    }

    /**
     * Sets only identity and placement fields; title, expiry, quorum, flags, members and uuid stay
     * null.
     */
    public ApprovalCreationJson(String type, String creatorUsername, Long pageId, String macroId, int version) {
        this.type = type;
        this.creatorUsername = creatorUsername;
        this.pageId = pageId;
        this.macroId = macroId;
        this.version = version;
    }

    /**
     * Sets every field except creatorUsername, which stays null; the members list is kept by
     * reference, not copied.
     */
    public ApprovalCreationJson(String type, String title, Long pageId, String macroId, Boolean expireOnEdit, Date expiryDate, Integer quorumSize, Boolean postCommentsEnabled, List<String> members, Boolean requestNotificationsEnabled, Boolean statusNotificationsEnabled, String uuid, int version) {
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

    public Date getExpiryDate() {
        return expiryDate;
    }

    public void setExpiryDate(Date expiryDate) {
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
     * Returns the stored list itself, so a caller that changes it changes this object.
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
