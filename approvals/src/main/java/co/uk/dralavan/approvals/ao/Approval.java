package co.uk.dralavan.approvals.ao;

import java.util.Date;

import net.java.ao.Entity;
import net.java.ao.OneToMany;
import net.java.ao.schema.NotNull;

/**
 * Active Objects entity for one approval request on a page version. Type and status are plain
 * strings. This interface does not check them, so callers must keep type to 'macro' or 'page' and
 * status to 'pending', 'approved', 'rejected' or 'expired'. Quorum size uses 1 or 2 for a number
 * of people and 3 for a whole team. The boxed Boolean and Integer getters are marked NotNull, so
 * each must be set before the row is saved. MacroId, uuid and expiryDate carry no NotNull and may
 * be absent, for example on a 'page' type request. Members have no setter here. They are the
 * ApprovalMember rows whose getApproval points back at this entity, so a member is added or moved
 * by setting the approval on the member. Superseded is a primitive boolean with no NotNull, so it
 * reads false when never set. SpaceId is required alongside pageId even though the page already
 * implies a space.
 */
public interface Approval extends Entity {

    /**
     * Type of approval request, can either be 'macro' or 'page'. Page type is used for out-of-macro approvals.
     * @return macro type
     */
    @NotNull
    String getType();
    /**
     * Set type of approval request
     * @param type type of approval must be either 'page' or 'macro'.
     */
    void setType(String type);

    /**
     * Approval status, can be either 'pending', 'approved', 'rejected' or 'expired'
     * @return approval status
     */
    @NotNull
    String getStatus();

    /**
     * Set status, must be either 'pending', 'approved', 'rejected' or 'expired'.
     * @param status approval status
     */
    void setStatus(String status);

    /**
     * Id of page approval macro resides on
     * @return page id
     */
    @NotNull
    long getPageId();

    /**
     * Set id of page approval macro resides on
     * @param pageId id of page
     */
    void setPageId(long pageId);

    /**
     * Version number of page on which approval request was made
     * @return version number
     */
    @NotNull
    int getVersion();

    /**
     * Set version number of page on which approval request was made
     * @param version version number of page
     */
    void setVersion(int version);

    /**
     * Global Macro Id if request from globally controlled macro
     * @return macro id
     */
    String getMacroId();

    /**
     * Set Global Macro Id if request from globally controlled macro
     * @param macroId macro id
     */
    void setMacroId(String macroId);

    /**
     * Title of the approval request
     * @return approval title
     */
    @NotNull
    String getTitle();

    /**
     * Set title of the approval request
     * @param title approval title
     */
    void setTitle(String title);

    /**
     * Expire approval request on subsequent page edits
     * @return expired on edit enabled
     */
    @NotNull
    Boolean isExpireOnEdit();

    /**
     * Set the expire on edit setting
     * @param expireOnEdit true to enable
     */
    void setExpireOnEdit(Boolean expireOnEdit);

    /**
     * Expiry date of the approval request, if any
     * @return expiry date
     */
    Date getExpiryDate();

    /**
     * Set expiry date of approval request
     * @param expiryDate Date approval expired if any
     */
    void setExpiryDate(Date expiryDate);

    /**
     * Minimum number of required members to approve, either 1, 2 or 1 team/all members.
     * 1, 2 correspond to people, 3 corresponds to team
     * @return quorum size
     */
    @NotNull
    Integer getQuorumSize();

    /**
     * Set minimum required approving members required to approve the request
     * @param quorumSize Minimum number of required members (1 or 2), 3 for team/all required
     */
    void setQuorumSize(Integer quorumSize);

    /**
     * Post a comment to the page when request is approved or rejected
     * @return if a comment isposted
     */
    @NotNull
    Boolean isPostCommentsEnabled();

    /**
     * Post a confluence comment when request status is changed
     * @param postCommentsEnabled true to enable
     */
    void setPostCommentsEnabled(Boolean postCommentsEnabled);

    /**
     * Send an email to the requested approver groups on approval request submission
     * @return request notification is sent
     */
    @NotNull
    Boolean isRequestNotificationEnabled();

    /**
     * Enable or disable notification of new requests
     * @param requestNotificationEnabled true to enable
     */
    void setRequestNotificationEnabled(Boolean requestNotificationEnabled);

    /**
     * Send an email to the requestor and requested approver groups on approval status update (e.g. on response)
     * @return status notifications enabled
     */
    @NotNull
    Boolean isStatusNotificationEnabled();

    /**
     * Enable or disable email status notifications
     * @param statusNotificationEnabled true to enable
     */
    void setStatusNotificationEnabled(Boolean statusNotificationEnabled);

    /**
     * The date the approval was created
     * @return approval creation date
     */
    @NotNull
    Date getCreationDate();

    /**
     * Set the date approval was created
     * @param creationDate approval creation date
     */
    void setCreationDate(Date creationDate);

    /**
     * The date the approval was updated
     * @return approval update date
     */
    @NotNull
    Date getUpdateDate();

    /**
     * The date the approval was updated
     * @param updateDate approval update date
     */
    void setUpdateDate(Date updateDate);

    /**
     * The username of the approval creator
     * @return username of approval creator
     */
    @NotNull
    String getCreator();

    /**
     * Set the username of the approval creator
     * @param creator username of approval creator
     */
    void setCreator(String creator);

    /**
     * The username of the last person to update the approval
     * @return username
     */
    @NotNull
    String getUpdator();

    /**
     * Set the username of the last updator
     * @param updator username of kast person to update approval
     */
    void setUpdator(String updator);

    /**
     * The members who are responsible for the approval
     * @return array of approval users
     */
    @OneToMany(reverse = "getApproval")
    ApprovalMember[] getMembers();

    /**
     * The macro uuid that containing the approval macro
     * @return macro uuid
     */
    String getUuid();

    /**
     * Set the macro uuid hosting the approval
     * @param uuid macro uuid
     */
    void setUuid(String uuid);

    /**
     * If the approval was superseded by a subsequent approval
     * @return superseded
     */
    boolean getSuperseded();

    /**
     * Set if the approval was superseded
     * @param isSuperseded
     */
    void setSuperseded(boolean isSuperseded);

    /**
     * Sets the space ID in which the approval resides
     * @param spaceId
     */
    void setSpaceId(long spaceId);

    /**
     * The space In which the approval resides
     * @return SpaceId
     */
    @NotNull long getSpaceId();
}
