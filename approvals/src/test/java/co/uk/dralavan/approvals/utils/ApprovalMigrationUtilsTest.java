/*
 * Checks the date rules ApprovalMigrationUtils applies to old expiry settings. parseExpiryDate
 * takes a reference time plus an optional month and day. It returns the next matching date at
 * 12:00 UTC, or null when a value is out of range, the day does not exist in that month, or both
 * are missing. parseExpireAfterTerm adds days, months or years to the reference day's midnight and
 * adds hours to the exact time. It returns null for weeks, a term without a count, or a null time.
 */
package co.uk.dralavan.approvals.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.time.Instant;
import java.util.Date;

import org.junit.jupiter.api.Test;

class ApprovalMigrationUtilsTest {

    private static Date at(String instant) {
        // Parses an ISO instant such as 2025-06-10T08:00:00Z into a Date.
        return Date.from(Instant.parse(instant));
    }

    private static Date expiry(String now, Integer month, Integer day) {
        // month and day are boxed Integers so that either may be passed as null.
        return ApprovalMigrationUtils.parseExpiryDate(at(now), month, day);
    }

    @Test
    void expiryDateRejectsDaysAMonthDoesNotHave() {
        String now = "2025-06-10T08:00:00Z";
        assertNull(expiry(now, null, null));
        // February never has a 30th, whatever the year, so no next year is tried.
        assertNull(expiry(now, 2, 30));
        assertNull(expiry(now, 4, 31));
        assertNull(expiry(now, 11, 31));
        // Months outside 1 to 12 and days outside 1 to 31 give null, with or without a month.
        assertNull(expiry(now, 13, 1));
        assertNull(expiry(now, 0, 1));
        assertNull(expiry(now, null, 32));
        assertNull(expiry(now, null, 0));
        assertEquals(at("2025-07-31T12:00:00Z"), expiry(now, 7, 31));
        // From a June reference, January 31 has passed this year, so it falls in the next year.
        assertEquals(at("2026-01-31T12:00:00Z"), expiry(now, 1, 31));
        assertEquals(at("2025-12-31T12:00:00Z"), expiry(now, 12, 31));
        assertEquals(at("2025-08-30T12:00:00Z"), expiry(now, 8, 30));
    }

    @Test
    void expiryDateWithMonthIsTheNextSuchDateAtNoon() {
        String now = "2025-06-10T08:00:00Z";
        assertEquals(at("2025-08-01T12:00:00Z"), expiry(now, 8, 1));
        // At 08:00 on June 10, the same day's noon is still ahead and is returned. At 13:00 that
        // noon has passed, so the next line gets the next year.
        assertEquals(at("2025-06-10T12:00:00Z"), expiry(now, 6, 10));
        // Passed this year: next year.
        assertEquals(at("2026-03-05T12:00:00Z"), expiry(now, 3, 5));
        assertEquals(at("2026-06-10T12:00:00Z"), expiry("2025-06-10T13:00:00Z", 6, 10));
        // A month alone means its first day.
        assertEquals(at("2025-09-01T12:00:00Z"), expiry(now, 9, null));
        assertEquals(at("2026-02-01T12:00:00Z"), expiry(now, 2, null));
    }

    @Test
    void expiryDayWithoutMonthIsInTheNextMonthHavingIt() {
        String now = "2025-06-10T08:00:00Z";
        // A day without a month falls in the current month if still ahead, otherwise the next
        // month.
        assertEquals(at("2025-06-20T12:00:00Z"), expiry(now, null, 20));
        assertEquals(at("2025-07-05T12:00:00Z"), expiry(now, null, 5));
        // Day 10 at 08:00 on June 10 gives July 10, unlike month 6 with day 10, which gives the
        // same day.
        assertEquals(at("2025-07-10T12:00:00Z"), expiry(now, null, 10));
        // June has no 31st; July has.
        assertEquals(at("2025-07-31T12:00:00Z"), expiry(now, null, 31));
        // April has no 31st, so from April 2 the result is May 31.
        assertEquals(at("2025-05-31T12:00:00Z"), expiry("2025-04-02T08:00:00Z", null, 31));
        // From January 31 after noon, February lacks a 31st, so March 31 follows.
        assertEquals(at("2025-03-31T12:00:00Z"), expiry("2025-01-31T13:00:00Z", null, 31));
        // February has no 30th.
        assertEquals(at("2025-03-30T12:00:00Z"), expiry("2025-02-10T08:00:00Z", null, 30));
        assertEquals(at("2025-03-30T12:00:00Z"), expiry("2025-01-30T13:00:00Z", null, 30));
        // Nor a 29th outside leap years.
        assertEquals(at("2025-03-29T12:00:00Z"), expiry("2025-02-10T08:00:00Z", null, 29));
        assertEquals(at("2025-03-29T12:00:00Z"), expiry("2025-01-30T13:00:00Z", null, 29));
        // A leap year has a 29th of February, so no month is skipped.
        assertEquals(at("2028-02-29T12:00:00Z"), expiry("2028-02-10T08:00:00Z", null, 29));
        // December moves on to January of the next year.
        assertEquals(at("2026-01-05T12:00:00Z"), expiry("2025-12-20T08:00:00Z", null, 5));
        // From December 31 after noon, the next month with a 31st is January of the next year.
        assertEquals(at("2026-01-31T12:00:00Z"), expiry("2025-12-31T13:00:00Z", null, 31));
    }

    @Test
    void expireAfterTermCountsFromMidnightExceptHours() {
        Date now = at("2025-06-10T10:30:15Z");
        // 2 days from 10:30:15 on the 10th counts from that day's midnight and gives 00:00 on the
        // 12th.
        assertEquals(at("2025-06-12T00:00:00Z"), ApprovalMigrationUtils.parseExpireAfterTerm(now, "2 days"));
        assertEquals(at("2025-06-11T00:00:00Z"), ApprovalMigrationUtils.parseExpireAfterTerm(now, "1 Day"));
        // Hours are added to the exact time: 10:30:15 plus 3 hours is 13:30:15.
        assertEquals(at("2025-06-10T13:30:15Z"), ApprovalMigrationUtils.parseExpireAfterTerm(now, "3 hours"));
        // The unit may follow the count without a space, and its case does not matter, as "1 Day"
        // shows.
        assertEquals(at("2025-08-10T00:00:00Z"), ApprovalMigrationUtils.parseExpireAfterTerm(now, "2months"));
        assertEquals(at("2026-06-10T00:00:00Z"), ApprovalMigrationUtils.parseExpireAfterTerm(now, "1 year"));
        assertNull(ApprovalMigrationUtils.parseExpireAfterTerm(now, "2 weeks"));
        assertNull(ApprovalMigrationUtils.parseExpireAfterTerm(now, "days"));
        assertNull(ApprovalMigrationUtils.parseExpireAfterTerm(null, "2 days"));
    }
}
