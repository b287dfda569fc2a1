/*
 * Distinguishes a first approval request from a request to reapprove.
 */
package co.uk.dralavan.approvals.service.enumerator;

public enum ApproverType
{
    APPROVAL,
    REAPPROVAL
}
