package co.uk.dralavan.approvals.ao.settings;

import java.util.Date;

import net.java.ao.Entity;
import net.java.ao.Preload;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.Table;

/**
 * One stored snapshot of approval counts, taken on the given date. The total is kept in its own
 * column. This interface does not derive it from the pending, approved, rejected and expired
 * counts, so whoever writes a row must keep them consistent. All counts are primitive ints, so an
 * unset count reads as zero.
 */
@Table("SYSTEM_STATS")
@Preload
public interface SystemStats extends Entity {

    /**
     * Date the stats were added
     * @return date
     */
    @NotNull
    Date getDate();

    /**
     * Set date the stats were created
     * @param date date
     */
    void setDate(Date date);

    /**
     * Count of approvals with pending status
     * @return pending count
     */
    @NotNull
    int getPendingCount();

    /**
     * Count of approvals with pending status
     * @param pendingCount pending count
     */
    void setPendingCount(int pendingCount);

    /**
     * Count of approvals with approved status
     * @return approved count
     */
    @NotNull
    int getApprovedCount();

    /**
     * Count of approvals with approved status
     * @param approvedCount approved count
     */
    void setApprovedCount(int approvedCount);

    /**
     * Count of approvals with rejected status
     * @return rejected count
     */
    @NotNull
    int getRejectedCount();

    /**
     * Count of approvals with rejected status
     * @param rejectedCount rejected count
     */
    void setRejectedCount(int rejectedCount);

    /**
     * Count of approvals with expired status
     * @return expired count
     */
    @NotNull
    int getExpiredCount();

    /**
     * Count of approvals with expired status
     * @param expiredCount expired count
     */
    void setExpiredCount(int expiredCount);

    /**
     * Total count of approvals
     * @return approval total count
     */
    @NotNull
    int getTotal();

    /**
     * Total count of approvals
     * @param approvalTotalCount approval total count
     */
    void setTotal(int approvalTotalCount);
}
