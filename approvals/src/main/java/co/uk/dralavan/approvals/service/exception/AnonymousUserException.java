/*
 * Checked exception for anonymous access; getMessage always returns fixed text.
 */
package co.uk.dralavan.approvals.service.exception;

public class AnonymousUserException extends Exception
{
    @Override
    public String getMessage()
    {
        return "You cannot access this anonymously.";
    }
}
