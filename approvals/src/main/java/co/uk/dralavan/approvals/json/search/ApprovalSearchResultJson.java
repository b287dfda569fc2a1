/*
 * Builds the flat record returned for one approval in search results. map takes an Approval, looks
 * up its creator and updater through the UserAccessor and its page through the PageManager, then
 * copies the approval's own values and those lookups into the public fields. mapAll applies map to
 * each approval in a stream. Field access binding means the serializer reads the annotated fields
 * directly, not the getters. When a user or page is not found, placeholder text stands in for the
 * looked-up values, so each approval still yields a result.
 */
package co.uk.dralavan.approvals.json.search;

import co.uk.dralavan.approvals.ao.Approval;
import co.uk.dralavan.approvals.json.ApprovalMemberJson;

import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.sal.api.user.UserKey;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.Date;
import java.util.List;
import java.util.stream.Stream;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class ApprovalSearchResultJson
{
    @XmlElement(name = "type")
    public String type;
    @XmlElement(name = "title")
    public String title;
    @XmlElement(name = "spaceKey")
    public String spaceKey;
    @XmlElement(name = "status")
    public String status;
    @XmlElement(name = "createdOn")
    public Date createdOn;
    @XmlElement(name = "updatedOn")
    public Date updatedOn;
    /**
     * Raw user key string stored on the approval, the same value map wraps in a UserKey to find
     * the user; it is copied even when that lookup finds nobody.
     */
    @XmlElement(name = "creator")
    public String creator;
    @XmlElement(name = "creatorDisplayName")
    public String creatorDisplayName;
    @XmlElement(name = "creatorProfilePicture")
    public String creatorProfilePicture;
    @XmlElement(name = "updator")
    public String updator;
    @XmlElement(name = "updatorDisplayName")
    public String updatorDisplayName;
    @XmlElement(name = "updatorProfilePicture")
    public String updatorProfilePicture;
    @XmlElement(name = "members")
    public List<ApprovalMemberJson> members;
    /**
     * Copied from the approval even when the page cannot be loaded, so a client still gets the id
     * while pageTitle reads "Unknown".
     */
    @XmlElement(name = "pageId")
    public long pageId;
    @XmlElement(name = "pageTitle")
    public String pageTitle;
    /**
     * Stays 0 when the page lookup returns null.
     */
    @XmlElement(name = "pageVersion")
    public int pageVersion;

    /**
     * Login name from getName, not the key in creator; "Unknown" when the user lookup returns
     * null. Like updatorUsername, it has no getter or setter, but field binding still writes it
     * out.
     */
    @XmlElement(name = "creatorUsername")
    public String creatorUsername;
    @XmlElement(name = "updatorUsername")
    public String updatorUsername;

    @XmlElement(name = "expiryDate")
    public Date expiryDate;

    /**
     * Each approval costs two user lookups, one page lookup, up to two profile picture lookups,
     * plus whatever the member mapping does. Every looked-up value has a fallback, so a deleted
     * page or user changes text rather than dropping the row.
     */
    public static ApprovalSearchResultJson map(Approval approval, UserAccessor userAccessor, PageManager pageManager)
    {
        // Each user is fetched once here and reused for display name, picture and username below.
        ConfluenceUser creator = userAccessor.getUserByKey(new UserKey(approval.getCreator()));
        ConfluenceUser updator = userAccessor.getUserByKey(new UserKey(approval.getUpdator()));

        // Example: if getPage returns null, the result carries pageTitle "Unknown", pageVersion 0
        // and spaceKey "?". Otherwise all three come from the loaded page.
        Page page = pageManager.getPage(approval.getPageId());
        String pageTitle = page == null ? "Unknown" : page.getTitle();
        int pageVersion = page == null ? 0 : page.getVersion();
        String spaceKey = page == null ? "?" : page.getSpaceKey();
        // The constructor takes the updator's username before the creator's
        return new ApprovalSearchResultJson(approval.getType(), approval.getTitle(), approval.getStatus(), approval.getCreationDate(), approval.getUpdateDate(),
                approval.getCreator(), approval.getUpdator(), ApprovalMemberJson.mapAll(userAccessor, approval.getMembers()), approval.getPageId(),
                pageTitle,
                pageVersion,
                spaceKey,
                creator== null ? "Unknown" : creator.getFullName(),
                creator==null ? "" : userAccessor.getUserProfilePicture(creator).getUriReference(),
                updator==null ? "Unknown" : updator.getFullName(),
                updator==null ? "" : userAccessor.getUserProfilePicture(updator).getUriReference(),
                updator==null ? "Unknown" : updator.getName(),
                creator==null ? "Unknown" : creator.getName(),
                approval.getExpiryDate());
    }

    /**
     * Takes pageManager before userAccessor, the reverse of map's order. Because Stream.map is
     * lazy, no lookups run until the caller consumes the returned stream.
     */
    public static Stream<ApprovalSearchResultJson> mapAll(PageManager pageManager, UserAccessor userAccessor, Stream<Approval> approvals)
    {
        return approvals.map(approval -> map(approval, userAccessor, pageManager));
    }

    /**
     * Needed by JAXB, which creates the object empty and then fills its fields.
     */
    public ApprovalSearchResultJson() {}

    /**
     * The four display fields run creator, creator, updator, updator, but the two usernames that
     * follow are updator first. Positional callers must match this order or the usernames swap.
     */
    public ApprovalSearchResultJson(String type, String title, String status, Date createdOn, Date updatedOn, String creator, String updator, List<ApprovalMemberJson> members, long pageId,
                                    String pageTitle, int pageVersion, String spaceKey, String creatorDisplayName, String creatorProfilePicture,
                                    String updatorDisplayName, String updatorProfilePicture,
                                    String updatorUsername, String creatorUsername,
                                    Date expiryDate)
    {
        this.type = type;
        this.title = title;
        this.status = status;
        this.createdOn = createdOn;
        this.updatedOn = updatedOn;
        this.creator = creator;
        this.updator = updator;
        this.members = members;
        this.pageId = pageId;
        this.pageTitle = pageTitle;
        this.pageVersion = pageVersion;
        this.spaceKey = spaceKey;
        this.creatorDisplayName = creatorDisplayName;
        this.creatorProfilePicture = creatorProfilePicture;
        this.updatorDisplayName = updatorDisplayName;
        this.updatorProfilePicture = updatorProfilePicture;
        // Assigned by parameter name, so each username lands in its matching field despite the
        // parameter order.
        this.creatorUsername = creatorUsername;
        this.updatorUsername = updatorUsername;
        this.expiryDate = expiryDate;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public Date getCreatedOn() {
        return createdOn;
    }

    public void setCreatedOn(Date createdOn) {
        this.createdOn = createdOn;
    }

    public Date getUpdatedOn() {
        return updatedOn;
    }

    public void setUpdatedOn(Date updatedOn) {
        this.updatedOn = updatedOn;
    }

    public String getCreator() {
        return creator;
    }

    public void setCreator(String creator) {
        this.creator = creator;
    }

    public String getUpdator() {
        return updator;
    }

    public void setUpdator(String updator) {
        this.updator = updator;
    }

    public List<ApprovalMemberJson> getMembers() {
        return members;
    }

    public void setMembers(List<ApprovalMemberJson> members) {
        this.members = members;
    }

    public long getPageId() {
        return pageId;
    }

    public void setPageId(long pageId) {
        this.pageId = pageId;
    }

    public String getPageTitle() {
        return pageTitle;
    }

    public void setPageTitle(String pageTitle) {
        this.pageTitle = pageTitle;
    }

    public int getPageVersion() {
        return pageVersion;
    }

    public void setPageVersion(int pageVersion) {
        this.pageVersion = pageVersion;
    }

    public String getSpaceKey() {
        return spaceKey;
    }

    public void setSpaceKey(String spaceKey) {
        this.spaceKey = spaceKey;
    }

    public String getCreatorDisplayName() {
        return creatorDisplayName;
    }

    public void setCreatorDisplayName(String creatorDisplayName) {
        this.creatorDisplayName = creatorDisplayName;
    }

    public String getCreatorProfilePicture() {
        return creatorProfilePicture;
    }

    public void setCreatorProfilePicture(String creatorProfilePicture) {
        this.creatorProfilePicture = creatorProfilePicture;
    }

    public String getUpdatorDisplayName() {
        return updatorDisplayName;
    }

    public void setUpdatorDisplayName(String updatorDisplayName) {
        this.updatorDisplayName = updatorDisplayName;
    }

    public String getUpdatorProfilePicture() {
        return updatorProfilePicture;
    }

    public void setUpdatorProfilePicture(String updatorProfilePicture) {
        this.updatorProfilePicture = updatorProfilePicture;
    }
}
