/*
 * Stand-in for the Confluence host, written from the plugin's calls: only the members that the
 * plugin and the stand-in runner use.
 */
package com.atlassian.confluence.core;

import com.atlassian.confluence.api.model.content.ContentStatus;
import com.atlassian.confluence.api.model.content.id.ContentId;
import com.atlassian.confluence.content.ContentProperties;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.core.bean.EntityObject;

import java.util.Date;

/**
 * A version of some content. The current version keeps its id across edits; each older version
 * is its own object with its own id, whose original version is the current one.
 */
public class ContentEntityObject extends EntityObject {
    private String title;
    private String bodyAsString;
    private int version;
    private ContentEntityObject originalVersion;
    private ContentStatus contentStatus = ContentStatus.CURRENT;
    private ConfluenceUser creator;
    private ConfluenceUser lastModifier;
    private Date creationDate;
    private Date lastModificationDate;
    /**
     * Properties live only in this object's map in this stub, so each version object has its own
     * and nothing outlasts the process, whereas Confluence stores content properties in its
     * database.
     */
    private final ContentProperties properties = new ContentProperties();

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDisplayTitle() {
        return title;
    }

    public String getBodyAsString() {
        return bodyAsString;
    }

    public void setBodyAsString(String bodyAsString) {
        this.bodyAsString = bodyAsString;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public void setOriginalVersion(ContentEntityObject originalVersion) {
        this.originalVersion = originalVersion;
    }

    public ContentEntityObject getLatestVersion() {
        return originalVersion == null ? this : originalVersion;
    }

    public long getLatestVersionId() {
        return getLatestVersion().getId();
    }

    public boolean isLatestVersion() {
        return originalVersion == null;
    }

    public boolean isCurrent() {
        return isLatestVersion() && contentStatus == ContentStatus.CURRENT;
    }

    public boolean isDraft() {
        return contentStatus == ContentStatus.DRAFT;
    }

    public ContentStatus getContentStatusObject() {
        return contentStatus;
    }

    public void setContentStatus(ContentStatus contentStatus) {
        this.contentStatus = contentStatus;
    }

    public ContentId getContentId() {
        return new ContentId(getId());
    }

    public ConfluenceUser getCreator() {
        return creator;
    }

    public void setCreator(ConfluenceUser creator) {
        this.creator = creator;
    }

    public ConfluenceUser getLastModifier() {
        return lastModifier;
    }

    public void setLastModifier(ConfluenceUser lastModifier) {
        this.lastModifier = lastModifier;
    }

    public Date getCreationDate() {
        return creationDate;
    }

    public void setCreationDate(Date creationDate) {
        this.creationDate = creationDate;
    }

    public Date getLastModificationDate() {
        return lastModificationDate;
    }

    public void setLastModificationDate(Date lastModificationDate) {
        this.lastModificationDate = lastModificationDate;
    }

    public ContentProperties getProperties() {
        return properties;
    }
}
