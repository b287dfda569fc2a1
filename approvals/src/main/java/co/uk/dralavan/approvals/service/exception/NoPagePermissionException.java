/*
 * Checked exception for missing page permission; getMessage returns fixed text.
 */
package co.uk.dralavan.approvals.service.exception;

public class NoPagePermissionException extends Exception
{
    @Override
    public String getMessage()
    {
        return "No Permission on this Page";
    }
}
