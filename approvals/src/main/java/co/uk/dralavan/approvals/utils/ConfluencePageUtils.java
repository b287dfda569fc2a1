/*
 * Loads a Confluence page for a given user, checking access before returning content. Checks run
 * in a fixed order: the page must exist, the user must hold VIEWSPACE on its space, and the user
 * must hold page-level View. Only then is a specific version looked up; otherwise the latest
 * version is returned.
 */
package co.uk.dralavan.approvals.utils;

import co.uk.dralavan.approvals.service.exception.NoPageException;
import co.uk.dralavan.approvals.service.exception.NoPagePermissionException;
import co.uk.dralavan.approvals.service.exception.NoPageVersionException;
import co.uk.dralavan.approvals.service.exception.NoSpacePermissionException;

import com.atlassian.confluence.core.ContentPermissionManager;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.security.SpacePermissionManager;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import jakarta.inject.Inject;
import jakarta.inject.Named;

/**
 * Confluence service utils. These are common functions used across confluence entities
 */
@Named("confluenceServiceUtils")
public class ConfluencePageUtils {

    @ComponentImport
    private final PageManager pageManager;

    @ComponentImport
    private final SpacePermissionManager spacePermissionManager;

    @ComponentImport
    private final ContentPermissionManager contentPermissionManager;

    @Inject
    public ConfluencePageUtils (
            PageManager pageManager,
            SpacePermissionManager spacePermissionManager,
            ContentPermissionManager contentPermissionManager) {

        this.pageManager = pageManager;
        this.spacePermissionManager = spacePermissionManager;
        this.contentPermissionManager = contentPermissionManager;
    }

    /**
     * Each failure throws its own exception type, so callers can tell a missing page from a
     * missing permission or a missing version.
     */
    public AbstractPage getConfluencePage(ConfluenceUser user, long pageId, final Integer version) throws NoPageException, NoPagePermissionException, NoSpacePermissionException, NoPageVersionException {
        Page page = pageManager.getPage(pageId);
        if (page == null) {
            throw new NoPageException();
        }
        // Permissions are checked before any version lookup, so a user without access gets a
        // permission exception whatever version was requested.
        if (!spacePermissionManager.hasPermission("VIEWSPACE", page.getSpace(), user)) {
            throw new NoSpacePermissionException();
        }
        if (!contentPermissionManager.hasContentLevelPermission(user, "View", page)) {
            throw new NoPagePermissionException();
        }

        // Both null and 0 mean no specific version, so they fall through to the latest version.
        if (version != null && version != 0) {
            AbstractPage pageByVersion = pageManager.getPageByVersion(page, version);
            if (pageByVersion == null) {
                throw new NoPageVersionException();
            }
            return pageByVersion;
        }

        return page.getLatestVersion();
    }
}
