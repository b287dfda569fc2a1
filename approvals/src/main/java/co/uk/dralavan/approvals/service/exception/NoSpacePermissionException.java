/*
 * Checked exception for missing space edit permission; message is fixed.
 */
package co.uk.dralavan.approvals.service.exception;

public class NoSpacePermissionException extends Exception
{
    @Override
    public String getMessage()
    {
        return "No Permissions on this Space (EDIT).";
    }
}
