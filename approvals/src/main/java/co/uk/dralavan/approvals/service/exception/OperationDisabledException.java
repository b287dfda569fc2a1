/*
 * Checked exception for a disabled operation; getMessage returns fixed text.
 */
package co.uk.dralavan.approvals.service.exception;

public class OperationDisabledException extends Exception
{
    @Override
    public String getMessage()
    {
        return "This Operation is disabled";
    }
}
