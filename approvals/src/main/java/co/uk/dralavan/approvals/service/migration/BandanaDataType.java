package co.uk.dralavan.approvals.service.migration;

/**
 * The space settings of the old page approval macro, each with the Bandana key it is stored under
 * in the space's context.
 */
public enum BandanaDataType {
    SHOW_MACRO("com.saikore.pageapprovalshowmacro"),
    APPROVAL_GROUP("com.saikore.pageapprovalapprovalgroup"),
    LIST_USERS("com.saikore.pageapprovallistusers"),
    EXPIRY_MONTH("com.saikore.pageapprovalexpirymonth"),
    EXPIRY_DAY("com.saikore.pageapprovalexpiryday"),
    EXPIRY_AFTER("com.saikore.pageapprovalexpireafter");

    public final String key;

    BandanaDataType(String key) {
        this.key = key;
    }
}
