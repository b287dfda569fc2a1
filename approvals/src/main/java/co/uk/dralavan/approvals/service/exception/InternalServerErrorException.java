/*
 * Checked exception for internal failures; getMessage always returns fixed text.
 */
package co.uk.dralavan.approvals.service.exception;

public class InternalServerErrorException extends Exception
{
    @Override
    public String getMessage()
    {
        return "An Internal Server Error has occurred.";
    }
}
