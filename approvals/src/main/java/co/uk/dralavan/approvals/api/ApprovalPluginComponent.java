/*
 * Contract for looking up an approval as ApprovalJson for a user, either for a whole page version
 * or for one macro on a page version.
 */
package co.uk.dralavan.approvals.api;

import co.uk.dralavan.approvals.json.ApprovalJson;
import co.uk.dralavan.approvals.service.exception.NoApprovalException;
import co.uk.dralavan.approvals.service.exception.NoPageException;
import co.uk.dralavan.approvals.service.exception.NoPagePermissionException;
import co.uk.dralavan.approvals.service.exception.NoPageVersionException;
import co.uk.dralavan.approvals.service.exception.NoSpacePermissionException;

import com.atlassian.confluence.user.ConfluenceUser;

public interface ApprovalPluginComponent
{
    String getName();

    ApprovalJson getPageApproval(ConfluenceUser user, long pageId, int version);

    /**
     * Unlike the page lookup, declares checked exceptions for a missing page, version or approval
     * and for missing space or page permission.
     */
    ApprovalJson getMacroApproval(ConfluenceUser user, long pageId, String macroId, String uuid, int version) throws NoPageException, NoSpacePermissionException, NoPagePermissionException, NoPageVersionException, NoApprovalException;

}
