/*
 * Checked exception for invalid members; getMessage always returns fixed text.
 */
package co.uk.dralavan.approvals.service.exception;

public class InvalidMembersException extends Exception
{
    @Override
    public String getMessage()
    {
        return "One or more members are invalid.";
    }
}
