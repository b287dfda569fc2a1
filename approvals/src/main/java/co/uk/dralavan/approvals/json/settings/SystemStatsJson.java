/*
 * Holds one snapshot's date with its pending, approved, rejected and expired counts plus a total.
 * The constructor sets all six fields, and JAXB writes them out from the public fields.
 */
package co.uk.dralavan.approvals.json.settings;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.Date;

/**
 * One stored statistics snapshot: its date and the counts taken then.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class SystemStatsJson {

    /**
     * The constructor stores the passed Date reference itself.
     */
    @XmlElement(name = "date")
    public Date date;

    @XmlElement(name = "pendingCount")
    public int pendingCount;

    @XmlElement(name = "approvedCount")
    public int approvedCount;

    @XmlElement(name = "rejectedCount")
    public int rejectedCount;

    @XmlElement(name = "expiredCount")
    public int expiredCount;

    /**
     * Passed in separately, not computed here, so nothing ties it to the sum of the four counts.
     */
    @XmlElement(name = "total")
    public int total;

    public SystemStatsJson(Date date, int pendingCount, int approvedCount, int rejectedCount, int expiredCount, int total) {
        this.date = date;
        this.pendingCount = pendingCount;
        this.approvedCount = approvedCount;
        this.rejectedCount = rejectedCount;
        this.expiredCount = expiredCount;
        this.total = total;
    }
}
