/*
 * Checked exception for bad JSON input; getMessage returns fixed text.
 */
package co.uk.dralavan.approvals.service.exception;

public class InvalidJsonException extends Exception
{
    @Override
    public String getMessage()
    {
        return "Invalid JSON Provided.";
    }
}
