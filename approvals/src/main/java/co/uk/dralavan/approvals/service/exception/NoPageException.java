/*
 * Checked exception when no page matches an ID; message fixed.
 */
package co.uk.dralavan.approvals.service.exception;

public class NoPageException extends Exception
{
    @Override
    public String getMessage()
    {
        return "No Page Found with this ID.";
    }
}
