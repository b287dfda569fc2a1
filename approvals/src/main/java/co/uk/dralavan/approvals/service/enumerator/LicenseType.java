/*
 * Three license states, declared in order: none, evaluation, then full.
 */
package co.uk.dralavan.approvals.service.enumerator;

public enum LicenseType
{
    NO_LICENSE,
    EVAL_LICENSE,
    FULL_LICENSE
}
