/*
 * Deletes every page-type approval of one page together with its member rows, all inside one
 * ActiveObjects transaction. Members are deleted before their approvals; any failure is logged
 * with the page id and not rethrown, so the caller cannot tell from the return whether rows were
 * removed.
 */
package co.uk.dralavan.approvals.service.migration;

import co.uk.dralavan.approvals.ao.Approval;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.util.Arrays;

import net.java.ao.Query;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Named("approvalAndApprovalMemberService")
public class ApprovalAndApprovalMemberService {

    @ComponentImport
    private final ActiveObjects activeObjects;
    private static final Logger logger = LoggerFactory.getLogger(ApprovalAndApprovalMemberService.class);

    @Inject
    public ApprovalAndApprovalMemberService(ActiveObjects activeObjects)
    {
        this.activeObjects = activeObjects;
    }

    public void deletePageApprovalsAndApprovalMembers(long pageId)
    {
        try {
            activeObjects.executeInTransaction(() -> {
                // Only approvals whose TYPE is "page" are matched; other approval types on the
                // same page stay.
                var approvals = activeObjects.find(Approval.class, Query.select().where("PAGE_ID = ? AND TYPE = ?", pageId, "page"));

                // For each approval, delete its members
                Arrays.stream(approvals).forEach((approval -> activeObjects.delete(approval.getMembers())));

                // Now delete the approvals
                activeObjects.delete(approvals);

                // Logged even when no approval matched, since an empty result is not treated as an
                // error.
                logger.info("Deleted old approvals for page {}", pageId);
                // The transaction callback must return a value; nothing is needed from it.
                return null;
            });
        } catch (Exception e) {
            // Swallowed after logging, so a failed delete never propagates to the caller.
            logger.error("Failed to delete old page approvals for page {}", pageId, e);
        }
    }
}
