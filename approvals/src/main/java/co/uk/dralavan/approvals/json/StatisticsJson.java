/*
 * Carries approval counts to clients as two groups of five integers, one prefixed total and one
 * prefixed current. Each group has an overall count and a count each for pending, approved,
 * rejected and expired. Every count is a primitive int serialized directly from its field, so an
 * unset count appears as 0 rather than being left out. Nothing here relates the two groups or
 * checks that a group's parts add up to its overall count; whoever fills the object sets those
 * values.
 */
package co.uk.dralavan.approvals.json;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class StatisticsJson {

    @XmlElement(name = "total")
    public int total;

    @XmlElement(name = "totalPending")
    public int totalPending;

    @XmlElement(name = "totalApproved")
    public int totalApproved;

    @XmlElement(name = "totalRejected")
    public int totalRejected;

    @XmlElement(name = "totalExpired")
    public int totalExpired;


    /**
     * Starts the current group, laid out exactly like the total group above.
     */
    @XmlElement(name = "current")
    public int current;

    @XmlElement(name = "currentPending")
    public int currentPending;

    @XmlElement(name = "currentApproved")
    public int currentApproved;

    @XmlElement(name = "currentRejected")
    public int currentRejected;

    @XmlElement(name = "currentExpired")
    public int currentExpired;

    /**
     * Needed for JAXB unmarshalling. All counts start at 0 and are filled through setters or field
     * access.
     */
    public StatisticsJson() {

    }

    /**
     * All ten arguments are ints in field order, total group first, so swapping two of them still
     * compiles and only shows up as wrong numbers. For example, passing 5, 2, 2, 1, 0 as the first
     * five gives total 5 with 2 pending, 2 approved, 1 rejected and 0 expired.
     */
    public StatisticsJson(int total, int totalPending, int totalApproved, int totalRejected, int totalExpired,
                          int current, int currentPending, int currentApproved, int currentRejected, int currentExpired) {
        this.total = total;
        this.totalPending = totalPending;
        this.totalApproved = totalApproved;
        this.totalRejected = totalRejected;
        this.totalExpired = totalExpired;
        this.current = current;
        this.currentPending = currentPending;
        this.currentApproved = currentApproved;
        this.currentRejected = currentRejected;
        this.currentExpired = currentExpired;
    }

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public int getTotalPending() {
        return totalPending;
    }

    public void setTotalPending(int totalPending) {
        this.totalPending = totalPending;
    }

    public int getTotalApproved() {
        return totalApproved;
    }

    public void setTotalApproved(int totalApproved) {
        this.totalApproved = totalApproved;
    }

    public int getTotalRejected() {
        return totalRejected;
    }

    public void setTotalRejected(int totalRejected) {
        this.totalRejected = totalRejected;
    }

    public int getTotalExpired() {
        return totalExpired;
    }

    public void setTotalExpired(int totalExpired) {
        this.totalExpired = totalExpired;
    }

    public int getCurrent() {
        return current;
    }

    public void setCurrent(int current) {
        this.current = current;
    }

    public int getCurrentPending() {
        return currentPending;
    }

    public void setCurrentPending(int currentPending) {
        this.currentPending = currentPending;
    }

    public int getCurrentApproved() {
        return currentApproved;
    }

    public void setCurrentApproved(int currentApproved) {
        this.currentApproved = currentApproved;
    }

    public int getCurrentRejected() {
        return currentRejected;
    }

    public void setCurrentRejected(int currentRejected) {
        this.currentRejected = currentRejected;
    }

    public int getCurrentExpired() {
        return currentExpired;
    }

    public void setCurrentExpired(int currentExpired) {
        this.currentExpired = currentExpired;
    }
}
