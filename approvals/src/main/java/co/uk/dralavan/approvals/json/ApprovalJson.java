/*
 * Carries one approval to REST clients, serialized directly from its fields because field access
 * is configured. The static map methods copy an Approval record into it. They turn that record's
 * members into ApprovalMemberJson entries, which need a UserAccessor to fill in names and avatars.
 * The second map and the longer constructor also carry lastApprovedVersion, which is otherwise
 * left null. pageTitle is never set by map or any constructor, so a caller must set it afterwards
 * if clients need it.
 */
package co.uk.dralavan.approvals.json;

import co.uk.dralavan.approvals.ao.Approval;

import com.atlassian.confluence.user.UserAccessor;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.Date;
import java.util.List;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class ApprovalJson {

    @XmlElement(name = "type")
    public String type;

    @XmlElement(name = "status")
    public String status;

    /**
     * nillable makes a null spaceId appear as an explicit nil element in XML output instead of
     * being left out.
     */
    @XmlElement(name = "spaceId", nillable = true)
    public Long spaceId;

    @XmlElement(name = "creatorUsername")
    public String creatorUsername;

    @XmlElement(name = "pageId")
    public Long pageId;

    /**
     * Only setPageTitle fills this field.
     */
    @XmlElement(name = "pageTitle")
    public String pageTitle;

    @XmlElement(name = "macroId")
    public String macroId;

    @XmlElement(name = "title")
    public String title;

    /**
     * The two notification flags are primitives, so they serialize as false when unset, unlike the
     * Boolean options below, which can be null.
     */
    @XmlElement(name = "requestNotifications")
    public boolean requestNotifications;

    @XmlElement(name = "statusNotifications")
    public boolean statusNotifications;

    @XmlElement(name = "expireOnEdit")
    public Boolean expireOnEdit;

    @XmlElement(name = "expiryDate")
    public Date expiryDate;

    @XmlElement(name = "quorumSize")
    public Integer quorumSize;

    @XmlElement(name = "postCommentsEnabled")
    public Boolean postCommentsEnabled;

    /**
     * Holds only members whose user key still resolves to a user, because mapAll drops the rest.
     * Three stored members, one of whose users can't be found, give two entries.
     */
    @XmlElement(name = "members")
    public List<ApprovalMemberJson> members;

    /**
     * Primitive, so it serializes as 0 when never set.
     */
    @XmlElement(name = "version")
    public int version;

    @XmlElement(name = "uuid")
    public String uuid;

    @XmlElement(name = "superseded")
    public Boolean superseded;

    @XmlElement(name = "created")
    public Date created;

    @XmlElement(name = "updated")
    public Date updated;

    /**
     * Private, unlike the other fields, but still serialized because field access covers
     * non-public fields. It stays null unless the three-argument map, the longer constructor or
     * the setter supplies it.
     */
    @XmlElement(name = "lastApprovedVersion")
    private Integer lastApprovedVersion;

    /**
     * Copies the Approval field by field into the nineteen-argument constructor, so
     * lastApprovedVersion stays null. Members are resolved through userAccessor at this point, so
     * names and avatars reflect the users as they are when map runs.
     */
    public static ApprovalJson map(UserAccessor userAccessor, Approval approval) {
        return new ApprovalJson(
                approval.getType(),
                approval.getCreator(),
                approval.getPageId(),
                approval.getMacroId(),
                approval.getTitle(),
                approval.isRequestNotificationEnabled(),
                approval.isStatusNotificationEnabled(),
                approval.isExpireOnEdit(),
                approval.getExpiryDate(),
                approval.getQuorumSize(),
                approval.isPostCommentsEnabled(),
                ApprovalMemberJson.mapAll(userAccessor, approval.getMembers()),
                approval.getVersion(),
                approval.getUuid(),
                approval.getSuperseded(),
                approval.getStatus(),
                approval.getSpaceId(),
                approval.getCreationDate(),
                approval.getUpdateDate()
        );
    }

    /**
     * Same copy as the two-argument map, with lastApprovedVersion attached. Passing null gives the
     * same result as that overload.
     */
    public static ApprovalJson map(UserAccessor userAccessor, Approval approval, Integer lastApprovedVersion) {
        return new ApprovalJson(
                approval.getType(),
                approval.getCreator(),
                approval.getPageId(),
                approval.getMacroId(),
                approval.getTitle(),
                approval.isRequestNotificationEnabled(),
                approval.isStatusNotificationEnabled(),
                approval.isExpireOnEdit(),
                approval.getExpiryDate(),
                approval.getQuorumSize(),
                approval.isPostCommentsEnabled(),
                ApprovalMemberJson.mapAll(userAccessor, approval.getMembers()),
                approval.getVersion(),
                approval.getUuid(),
                approval.getSuperseded(),
                approval.getStatus(),
                approval.getSpaceId(),
                approval.getCreationDate(),
                approval.getUpdateDate(),
                lastApprovedVersion
        );
    }

    /**
     * Needed for JAXB unmarshalling. Every field keeps its default, so members is null here.
     */
    public ApprovalJson() {
    }


    /**
     * Arguments follow neither the field order nor the XML order, so the positional calls in both
     * map methods must stay in step with this list. pageTitle and lastApprovedVersion are not set
     * here, and superseded is taken as a primitive, so it is never null on objects built through
     * this constructor.
     */
    public ApprovalJson(String type, String creatorUsername, Long pageId, String macroId, String title, boolean requestNotifications, boolean statusNotifications, Boolean expireOnEdit, Date expiryDate, Integer quorumSize, Boolean postCommentsEnabled, List<ApprovalMemberJson> members, int version, String uuid, boolean superseded, String status, Long spaceId, Date created, Date updated) {
        this.type = type;
        this.creatorUsername = creatorUsername;
        this.pageId = pageId;
        this.macroId = macroId;
        this.title = title;
        this.requestNotifications = requestNotifications;
        this.statusNotifications = statusNotifications;
        this.expireOnEdit = expireOnEdit;
        this.expiryDate = expiryDate;
        this.quorumSize = quorumSize;
        this.postCommentsEnabled = postCommentsEnabled;
        this.members = members;
        this.version = version;
        this.uuid = uuid;
        this.superseded = superseded;
        this.status = status;
        this.spaceId = spaceId;
        this.created = created;
        this.updated = updated;
    }

    /**
     * Delegates to the shorter constructor for the shared fields and only then sets
     * lastApprovedVersion, so the two constructors can't drift apart on the common fields.
     */
    public ApprovalJson(String type, String creatorUsername, Long pageId, String macroId, String title, boolean requestNotifications, boolean statusNotifications, Boolean expireOnEdit, Date expiryDate, Integer quorumSize, Boolean postCommentsEnabled, List<ApprovalMemberJson> members, int version, String uuid, boolean superseded, String status, Long spaceId, Date created, Date updated, Integer lastApprovedVersion) {
        this(type,
            creatorUsername,
            pageId,
            macroId,
            title,
            requestNotifications,
            statusNotifications,
            expireOnEdit,
            expiryDate,
            quorumSize,
            postCommentsEnabled,
            members,
            version,
            uuid,
            superseded,
            status,
            spaceId,
            created,
            updated);

        this.lastApprovedVersion = lastApprovedVersion;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getCreatorUsername() {
        return creatorUsername;
    }

    public void setCreatorUsername(String creatorUsername) {
        this.creatorUsername = creatorUsername;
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

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public boolean isRequestNotifications() {
        return requestNotifications;
    }

    public void setRequestNotifications(boolean requestNotifications) {
        this.requestNotifications = requestNotifications;
    }

    public boolean isStatusNotifications() {
        return statusNotifications;
    }

    public void setStatusNotifications(boolean statusNotifications) {
        this.statusNotifications = statusNotifications;
    }

    /**
     * Returns null after the no-arg constructor unless a setter filled it, so callers that unbox
     * it should check first.
     */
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

    public List<ApprovalMemberJson> getMembers() {
        return members;
    }

    public void setMembers(List<ApprovalMemberJson> members) {
        this.members = members;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    /**
     * Returns the boxed field. After either field constructor it is non-null, but after the no-arg
     * constructor or setSuperseded(null) it can be null.
     */
    public Boolean getSuperseded() {
        return superseded;
    }

    public void setSuperseded(Boolean superseded) {
        this.superseded = superseded;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getPageTitle() {
        return pageTitle;
    }

    public void setPageTitle(String pageTitle) {
        this.pageTitle = pageTitle;
    }

    public Date getCreated() {
        return created;
    }

    public void setCreated(Date created) {
        this.created = created;
    }

    public Date getUpdated() {
        return updated;
    }

    public void setUpdated(Date updated) {
        this.updated = updated;
    }

    /**
     * Appends to the list held in members, so members must be non-null first. After the no-arg
     * constructor it is null until setMembers is called. A list built by mapAll is an ArrayList
     * and accepts additions.
     */
    public void addMember(ApprovalMemberJson member) {
        this.members.add(member);
    }

    public Long getSpaceId() {
        return spaceId;
    }

    public void setSpaceId(Long spaceId) {
        this.spaceId = spaceId;
    }

    /**
     * Null when the approval was mapped without a last approved version.
     */
    public Integer getLastApprovedVersion() {
        return lastApprovedVersion;
    }

    public void setLastApprovedVersion(Integer lastApprovedVersion) {
        this.lastApprovedVersion = lastApprovedVersion;
    }
}
