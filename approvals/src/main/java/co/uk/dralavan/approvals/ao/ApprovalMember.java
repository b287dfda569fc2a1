package co.uk.dralavan.approvals.ao;

import java.util.Date;

import net.java.ao.Entity;
import net.java.ao.Preload;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.Table;

/**
 * One approver's row within an Approval, linked by getApproval, which the approval's getMembers
 * reads in reverse. Status is an unchecked string that should stay 'approved', 'rejected' or
 * 'pending'. Date, notification ID and comment carry no NotNull, so a member who has not responded
 * may have none. Nothing here stops two rows with the same user key on one approval.
 */
@Table("APPROVAL_MEMBER")
@Preload
public interface ApprovalMember extends Entity {

    /**
     * The approval which the approval member is contributing to
     * @return approval
     */
    @NotNull
    Approval getApproval();

    /**
     * Set the approval the approval member is contributing to
     * @param approval approval
     */
    void setApproval(Approval approval);

    /**
     * The user key of the approver
     * @return user key
     */
    @NotNull
    String getUserKey();

    /**
     * Set the user key of the approver
     * @param userKey user key
     */
    void setUserKey(String userKey);

    /**
     * Status / response of the approval. Either 'approved', 'rejected' or 'pending'
     * @return response
     */
    @NotNull
    String getStatus();

    /**
     * Set the status of the approver
     * @param status either 'approved', 'rejected', or 'pending'
     */
    void setStatus(String status);

    /**
     * The time the user responded to the request
     * @return response date
     */
    Date getDate();

    /**
     * Set the date the user responded to the request
     * @param date response date
     */
    void setDate(Date date);

    /**
     * The notification ID of the notification portal item sent to the user
     * @return notification ID
     */
    Long getNotificationId();

    /**
     * Set the notification ID of the notification portal item sent to the user
     * @param notificationId notification ID
     */
    void setNotificationId(Long notificationId);

    /**
     * The member's comments on the approval request or response
     * @return comment
     */
    String getComment();

    /**
     * Set the member's comments on the approval request or response
     * @param comment comment
     */
    void setComment(String comment);
}
