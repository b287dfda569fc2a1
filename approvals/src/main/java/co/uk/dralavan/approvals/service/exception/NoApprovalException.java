/*
 * Checked exception when a macro has no approval; message is fixed.
 */
package co.uk.dralavan.approvals.service.exception;

public class NoApprovalException extends Exception
{
    @Override
    public String getMessage()
    {
        return "No Approval exists for this Macro.";
    }
}
