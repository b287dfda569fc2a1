/*
 * Checked exception whose constructor sets a fixed message through super.
 */
package co.uk.dralavan.approvals.service.exception;

public class TeamNotFoundException extends Exception
{
    public TeamNotFoundException()
    {
        super("Approval Team not found");
    }
}
