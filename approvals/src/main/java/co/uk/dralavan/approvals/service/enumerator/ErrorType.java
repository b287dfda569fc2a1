/*
 * Enumerates nine error categories, from anonymous access to unlicensed use.
 */
package co.uk.dralavan.approvals.service.enumerator;

public enum ErrorType
{
    ANONYMOUS,
    DISABLED,
    INVALIDJSON,
    INVALIDMEMBERS,
    INVALIDPAGEID,
    NOTFOUND,
    UNAUTHORIZEDPAGE,
    UNAUTHORIZEDSPACE,
    UNLICENSED
}
