/*
 * Checked exception for acting on an outdated page; message fixed.
 */
package co.uk.dralavan.approvals.service.exception;

public class OutdatedApprovalException extends Exception
{
    @Override
    public String getMessage()
    {
        return "You can't action a Page from the past.";
    }
}
