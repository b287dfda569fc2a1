/*
 * Carries one approval member's vote to clients, combining the stored ApprovalMember row with the
 * current profile of the user it names. map looks the user up by key and fills display name,
 * username and avatar from that profile. It returns null when the key matches no user, and mapAll
 * applies map to an array, keeping only the non-null results. Fields are serialized directly, so
 * username appears in output even though it has no getter, and the private comment field is
 * included too.
 */
package co.uk.dralavan.approvals.json;

import co.uk.dralavan.approvals.ao.ApprovalMember;

import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.sal.api.user.UserKey;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class ApprovalMemberJson {

    @XmlElement(name = "approvalId")
    public Integer approvalId;

    @XmlElement(name = "userKey")
    public String userKey;

    @XmlElement(name = "status")
    public String status;

    @XmlElement(name = "date")
    public Date date;

    @XmlElement(name = "avatarUrl")
    public String avatarUrl;

    @XmlElement(name = "displayName")
    public String displayName;

    @XmlElement(name = "username")
    public String username;

    /**
     * Private but still serialized through field access. The seven-argument constructor leaves it
     * null.
     */
    @XmlElement(name = "comment")
    private String comment;

    /**
     * Leaves comment null; map uses the eight-argument form instead.
     */
    public ApprovalMemberJson(Integer approvalId, String userKey, String status, Date date, String avatarUrl, String displayName, String username) {
        this.approvalId = approvalId;
        this.userKey = userKey;
        this.status = status;
        this.date = date;
        this.avatarUrl = avatarUrl;
        this.displayName = displayName;
        this.username = username;
    }

    public ApprovalMemberJson(Integer approvalId, String userKey, String status, Date date, String avatarUrl, String displayName, String username, String comment) {
        this.approvalId = approvalId;
        this.userKey = userKey;
        this.status = status;
        this.date = date;
        this.avatarUrl = avatarUrl;
        this.displayName = displayName;
        this.username = username;
        this.comment = comment;
    }

    /**
     * A key with no matching user yields null instead of an entry. Display name, username and
     * avatar URL are read from the user's profile when map runs, not from the stored vote. The
     * approval id comes from the parent approval of the member row.
     */
    public static ApprovalMemberJson map(UserAccessor userAccessor, ApprovalMember approvalMember)
    {
        ConfluenceUser currentUser = userAccessor.getUserByKey(new UserKey(approvalMember.getUserKey()));

        if (currentUser == null)
            return null;

        String avatarUrl = userAccessor.getUserProfilePicture(currentUser).getUriReference();
        return new ApprovalMemberJson(
                approvalMember.getApproval().getID(),
                approvalMember.getUserKey(),
                approvalMember.getStatus(),
                approvalMember.getDate(),
                avatarUrl,
                currentUser.getFullName(),
                currentUser.getName(),
                approvalMember.getComment());
    }

    /**
     * Skipping null results keeps members without a user out of the list, so the output can be
     * shorter than the input. Four members with one unknown key give three entries. An empty array
     * gives an empty, modifiable list.
     */
    public static List<ApprovalMemberJson> mapAll(UserAccessor userAccessor, ApprovalMember[] approvalMembers)
    {
        List<ApprovalMemberJson> output = new ArrayList<>();
        for (ApprovalMember approvalMember: approvalMembers)
        {
            ApprovalMemberJson memberJson = ApprovalMemberJson.map(userAccessor, approvalMember);
            if (memberJson != null)
                output.add(memberJson);
        }
        return output;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }

    public Integer getApprovalId() {
        return approvalId;
    }

    public void setApprovalId(Integer approvalId) {
        this.approvalId = approvalId;
    }

    public String getUserKey() {
        return userKey;
    }

    public void setUserKey(String userKey) {
        this.userKey = userKey;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    /**
     * Two members are equal only when all eight fields match.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ApprovalMemberJson that = (ApprovalMemberJson) o;
        return Objects.equals(approvalId, that.approvalId) && userKey.equals(that.userKey) && status.equals(that.status) && Objects.equals(date, that.date) && Objects.equals(avatarUrl, that.avatarUrl) && Objects.equals(displayName, that.displayName) && Objects.equals(username, that.username) && Objects.equals(comment, that.comment);
    }

    /**
     * Hashes only approvalId and userKey, a subset of the fields that equals compares. Equal
     * objects therefore still share a hash, while members that differ only in status or date
     * collide.
     */
    @Override
    public int hashCode() {
        return Objects.hash(approvalId, userKey);
    }
}
