/*
 * Finds approvals that concern one user and returns them as search result JSON, either approvals
 * the user created or last updated, or approvals where the user has a member row. Both public
 * methods work the same way: they resolve the target user key, falling back to the caller, turn an
 * optional space key into a space id, and pick one of four ActiveObjects queries depending on
 * whether a status and a space were given. Superseded approvals are excluded in every query. The
 * rows are then passed through filterApprovals so that only approvals on existing, non-draft,
 * latest pages the caller may see remain. The query runs when the method is called, but the
 * permission checks and JSON mapping run only as the returned stream is consumed.
 */
package co.uk.dralavan.approvals.service;

import co.uk.dralavan.approvals.ao.Approval;
import co.uk.dralavan.approvals.ao.ApprovalMember;
import co.uk.dralavan.approvals.json.search.ApprovalSearchResultJson;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.confluence.core.ContentPermissionManager;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.security.SpacePermissionManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.util.Arrays;
import java.util.stream.Stream;

import net.java.ao.Query;

@Named("approvalSearchService")
public class ApprovalSearchService{

    /**
     * Source of the Approval and ApprovalMember rows; every query here joins the two tables under
     * the aliases a and am.
     */
    @ComponentImport
    private final ActiveObjects activeObjects;

    @ComponentImport
    private final ContentPermissionManager contentPermissionManager;

    @ComponentImport
    private final PageManager pageManager;

    @ComponentImport
    private final UserAccessor userAccessor;

    @ComponentImport
    private final SpaceManager spaceManager;

    @ComponentImport
    private final SpacePermissionManager spacePermissionManager;

    @Inject
    public ApprovalSearchService(final ActiveObjects activeObjects,
                                 final ContentPermissionManager contentPermissionManager,
                                 final PageManager pageManager, final UserAccessor userAccessor,
                                 final SpaceManager spaceManager, final SpacePermissionManager spacePermissionManager) {
        this.activeObjects = activeObjects;
        this.pageManager = pageManager;
        this.contentPermissionManager = contentPermissionManager;
        this.userAccessor = userAccessor;
        this.spaceManager = spaceManager;
        this.spacePermissionManager = spacePermissionManager;
    }

    /**
     * Keeps an approval only when its page still exists, is not a draft, is the latest version,
     * and the calling user may view its space and the page. A missing page gives false rather
     * than an error, so approvals of deleted pages drop out of results.
     */
    private boolean filterApprovals(final ConfluenceUser user, final Approval approval){
        // The page is looked up afresh for each approval, so each result costs one page lookup
        // plus up to two permission checks.
        final Page page = pageManager.getPage(approval.getPageId());

        if(page != null && !page.isDraft() && page.isLatestVersion()) {
            // Both checks must pass: space-level VIEWSPACE, then page-level View, so a restricted
            // page inside a visible space is still dropped.
            return spacePermissionManager.hasPermission("VIEWSPACE", page.getSpace(), user)
                    && contentPermissionManager.hasContentLevelPermission(user, "View", page);
        }
        return false;
    }



    /**
     * Matches approvals whose CREATOR or UPDATOR equals the user key, optionally narrowed by the
     * approval's own STATUS and by space. Each query joins the member table, so an approval can
     * only match if it has at least one member row, and distinct() collapses the one row per
     * member back to one row per approval.
     */
    public Stream<ApprovalSearchResultJson> searchApprovalCreatorUpdator(final ConfluenceUser user,
                                                                         final String userKey,
                                                                         final String status,
                                                                         final String spaceKey){

        // A null userKey means the caller's own key; any other value, including an empty string,
        // is searched as given.
        String userSearch = userKey;
        if(userKey == null){
            userSearch = user.getKey().getStringValue();
        }

        Long searchSpace = null;

        // The key is upper-cased before lookup, so "dev" finds space "DEV". An unknown key leaves
        // searchSpace null, and the search then covers all spaces instead of failing.
        if(spaceKey != null){
            Space space = spaceManager.getSpace(spaceKey.toUpperCase());
            if(space != null){
                searchSpace = space.getId();
            }
        }

        // The four branches differ only in extra WHERE clauses, and in every branch the bound
        // values must stay in the same order as the ? placeholders.
        if(status == null){
            if(searchSpace == null){
                // No status and no space: the user key is bound twice, once for CREATOR and once
                // for UPDATOR.
                return Arrays.stream(activeObjects.find(Approval.class,
                                Query.select().alias(ApprovalMember.class, "am").alias(Approval.class, "a").join(ApprovalMember.class,
                                        "am.APPROVAL_ID = a.ID").where("a.SUPERSEDED = ? AND (a.CREATOR = ? OR a.UPDATOR = ?)",
                                        false, userSearch, userSearch).distinct()))
                        .filter(approval -> filterApprovals(user, approval))
                        .map(approval -> ApprovalSearchResultJson.map(approval, userAccessor, pageManager));
            } else {

                // The SPACE_ID placeholder is split across two string pieces, and searchSpace is
                // bound last to match it.
                Stream<Approval> stream = Arrays.stream(activeObjects.find(Approval.class,
                        Query.select().alias(ApprovalMember.class, "am").alias(Approval.class, "a").join(ApprovalMember.class, "am" +
                                ".APPROVAL_ID = a.ID").where("a.SUPERSEDED = ? AND (a.CREATOR = ? OR a.UPDATOR = ?) AND a.SPACE_ID = " +
                                "?",  false, userSearch, userSearch, searchSpace).distinct()));
                return stream.filter(approval -> filterApprovals(user, approval))
                        .map(approval -> ApprovalSearchResultJson.map(approval, userAccessor, pageManager));
            }

        } else {

            if(searchSpace != null){
                // The status is compared with a.STATUS, the approval's overall status, not any
                // member's status.
                return Arrays.stream(activeObjects.find(Approval.class,
                                Query.select().alias(ApprovalMember.class, "am").alias(Approval.class, "a").join(ApprovalMember.class, "am" +
                                        ".APPROVAL_ID = a.ID").where("a.SUPERSEDED = ? AND a.STATUS = ? AND " +
                                        "(a.CREATOR = ? OR a.UPDATOR = ?) AND a.SPACE_ID = ?", false, status, userSearch, userSearch,
                                searchSpace).distinct()))
                        .filter(approval -> filterApprovals(user, approval))
                        .map(approval -> ApprovalSearchResultJson.map(approval, userAccessor, pageManager));
            } else {

                // Status given but no space resolved, so approvals in every space are matched.
                return Arrays.stream(activeObjects.find(Approval.class,
                                Query.select().alias(ApprovalMember.class, "am").alias(Approval.class, "a").join(ApprovalMember.class, "am" +
                                        ".APPROVAL_ID = a.ID").where("a.SUPERSEDED = ? AND a.STATUS = ? AND " +
                                        "(a.CREATOR = ? OR a.UPDATOR = ?)", false, status, userSearch, userSearch).distinct()))
                        .filter(approval -> filterApprovals(user, approval))
                        .map(approval -> ApprovalSearchResultJson.map(approval, userAccessor, pageManager));
            }
        }
    }

    /**
     * Matches approvals through the user's own member row. Here the status filter applies to
     * am.STATUS, the member's status, rather than the approval's.
     */
    public Stream<ApprovalSearchResultJson> searchApprovalMembers(final ConfluenceUser user,
                                                                  final String userKey,
                                                                  final String status,
                                                                  final String spaceKey){


        // User and space are resolved exactly as in the creator search, including the widening to
        // all spaces for an unknown key.
        String userSearch = userKey;
        if(userKey == null){
            userSearch = user.getKey().getStringValue();
        }

        Long searchSpace = null;

        if(spaceKey != null){
            Space space = spaceManager.getSpace(spaceKey.toUpperCase());
            if(space != null){
                searchSpace = space.getId();
            }
        }

        // With no status, member rows whose status is "approved" or "rejected" are left out. So a
        // member row with "approved" is dropped here, but when status "approved" is passed it is
        // the only kind kept.
        if(status == null){
            if(searchSpace == null){
                // No space: the two excluded statuses are bound before the user key, in
                // placeholder order.
                return Arrays.stream(activeObjects.find(Approval.class,
                        Query.select().alias(ApprovalMember.class, "am").alias(Approval.class, "a").join(ApprovalMember.class,
                                "am.APPROVAL_ID = a.ID").where("a.SUPERSEDED = ? AND am.STATUS != ? AND am.STATUS != ? AND am" +
                                        ".USER_KEY = ?",  false, "approved","rejected", userSearch))).filter(approval -> filterApprovals(user, approval))
                        .map(approval -> ApprovalSearchResultJson.map(approval, userAccessor, pageManager));
            } else {
                // Same exclusion as above, with the space id bound last for a.SPACE_ID.
                Stream<Approval> stream = Arrays.stream(activeObjects.find(Approval.class,
                        Query.select().alias(ApprovalMember.class, "am").alias(Approval.class, "a").join(ApprovalMember.class, "am" +
                                ".APPROVAL_ID = a.ID").where("a.SUPERSEDED = ? AND am.STATUS != ? AND am.STATUS != ? AND am.USER_KEY " +
                                        "= ? AND a.SPACE_ID = ?", false, "approved","rejected", userSearch, searchSpace)));
                        return stream.filter(approval -> filterApprovals(user, approval))
                                .map(approval -> ApprovalSearchResultJson.map(approval, userAccessor, pageManager));
            }
        } else {

            if(searchSpace != null){
                // Explicit member status within one space; values are bound as status, user key,
                // space id.
                return Arrays.stream(activeObjects.find(Approval.class,
                        Query.select().alias(ApprovalMember.class, "am").alias(Approval.class, "a").join(ApprovalMember.class, "am" +
                                ".APPROVAL_ID = a.ID").where("a.SUPERSEDED = ? AND am.STATUS = ? AND am" +
                                ".USER_KEY = ? AND a.SPACE_ID = ?", false, status, userSearch, searchSpace))).filter(approval -> filterApprovals(user, approval))
                        .map(approval -> ApprovalSearchResultJson.map(approval, userAccessor, pageManager));
            } else {
                // Explicit member status across all spaces.
                return Arrays.stream(activeObjects.find(Approval.class,
                        Query.select().alias(ApprovalMember.class, "am").alias(Approval.class, "a").join(ApprovalMember.class, "am" +
                                ".APPROVAL_ID = a.ID").where("a.SUPERSEDED = ? AND am.STATUS = ? AND am.USER_KEY = ?", false, status, userSearch))).filter(approval -> filterApprovals(user, approval))
                        .map(approval -> ApprovalSearchResultJson.map(approval, userAccessor, pageManager));
            }

        }
    }
}
