/*
 * Checked exception for a nonexistent page version; message is fixed.
 */
package co.uk.dralavan.approvals.service.exception;

public class NoPageVersionException extends Exception
{
    @Override
    public String getMessage()
    {
        return "The version specified does not exist.";
    }
}
