package co.uk.dralavan.approvals.utils;

import jakarta.annotation.Nullable;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Static helpers that turn a space's expiry settings into a concrete date. Not instantiable.
 */
public class ApprovalMigrationUtils {
    public static final int APPROVAL_MEMBER_MAX_SIZE = 20;
    private ApprovalMigrationUtils() {
    }

    // month is zero-based; the listed months are the ones with fewer than 31 days
    private static boolean doesMonthHave31Days(Integer month) {
        return !Arrays.asList(1, 3, 5, 8, 10).contains(month);
    }

    private static boolean isMonthInRange(int month) {
        return 1 <= month && month <= 12;
    }

    private static boolean isDayInRange(int day) {
        return 1 <= day && day <= 31;
    }

    /**
     * Here month is 1-based (1 to 12). A lone day or a lone month only needs to be in range. Day
     * 31 must fall in a 31-day month, and day 30 is rejected only for February.
     */
    private static boolean isExpiryDayAndMonthValid(Integer month, Integer day) {
        if (month == null && day == null) return false;
        if (month == null) return isDayInRange(day);
        if (day == null) return isMonthInRange(month);

        if (!(isDayInRange(day) && isMonthInRange(month))) {
            return false;
        }
        if (day == 31) {
            return doesMonthHave31Days(month-1);
        }
        if (day == 30) {
            return month != 2;
        }
        return true;
    }

    /**
     * Months are zero-based. A day later than today stays in this month, while today or an earlier
     * day moves on. Day 30 skips February: in February, or in January once the 30th has passed,
     * March (2) is returned.
     */
    private static int getNextMonth(int currMonth, int currDay, int day) {
        if (day > currDay) {
            if (day == 30 && currMonth == 1) return 2;
            if (day == 31) {
                return doesMonthHave31Days(currMonth) ? currMonth : getNextMonthWith31Days(currMonth);
            }
            return currMonth;
        }
        if (day == 30 && currMonth == 0) return 2;
        if (day == 31) return getNextMonthWith31Days(currMonth);

        // For December this gives 12, which the lenient Calendar reads as January of the next
        // year.
        return currMonth + 1;
    }

    /**
     * Returns the first later month with 31 days, e.g. April (3) gives May (4). From December it
     * returns 12 straight away.
     */
    private static int getNextMonthWith31Days(int currMonth) {
        for (int m = currMonth+1; m != currMonth; m = (m + 1) % 12) {
            if (doesMonthHave31Days(m)) return m;
        }
        return currMonth;
    }

    // Without a month, a day has been chosen which appears every month, so the next matching month is used.
    private static int getMonth(int currMonth, int currDay, Integer month, int day) {
        if (month == null) {
            return getNextMonth(currMonth, currDay, day);
        }
        return month - 1;
    }

    @Nullable
    public static Date parseExpiryDate(Date currDate, Integer month, Integer day) {
        if (!isExpiryDayAndMonthValid(month, day)) return null;

        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        calendar.setTime(currDate);
        int currYear = calendar.get(Calendar.YEAR);
        int currMonth = calendar.get(Calendar.MONTH);
        int currDay = calendar.get(Calendar.DAY_OF_MONTH);
        // With only a month set, the first of that month is used.
        int actualDay = (day == null ? 1 : day);
        int actualMonth = getMonth(currMonth, currDay, month, actualDay);


        // The time is fixed at noon UTC. E.g. on 10 June with month 3 and day 5, 5 March at noon
        // has passed, so 5 March of the next year is returned.
        calendar.set(currYear, actualMonth, actualDay, 12, 0, 0);
        // Without a month, a 29th that this year's February lacks moves on to the 29th of March.
        if (month == null && calendar.get(Calendar.DAY_OF_MONTH) != actualDay) {
            calendar.set(currYear, actualMonth + 1, actualDay, 12, 0, 0);
        }
        // If date set to some date in the past then set it to next year
        if (calendar.getTime().compareTo(currDate) < 0) {
            calendar.set(currYear+1, actualMonth, actualDay, 12, 0, 0);
        }
        return calendar.getTime();
    }

    /**
     * @param timePeriod, time period format has ABC where A is some number, B is the time type, and C contains an optional 's' letter at the end
     */
    public static Date parseExpireAfterTerm(Date currDate, String timePeriod) {
        if (currDate == null) {
            return null;
        }
        int timeValue = 0;
        String timeType = "";
        // Spaces and every "s" are removed, so "2 Days" becomes "2day" and matches a case below.
        // No match, or an unknown unit, returns null.
        String preprocess = timePeriod.toLowerCase().replace(" ", "").replace("s", "");
        Pattern pattern = Pattern.compile("^(\\d+)(\\w+)");
        Matcher matcher = pattern.matcher(preprocess);
        if (matcher.find()) {
            timeValue = Integer.parseInt(matcher.group(1));
            timeType = matcher.group(2);
        }
        // Day, month and year terms count from midnight GMT, and only hours count from the exact
        // time. E.g. from 10:30, "3 hours" gives 13:30, while "2 days" gives midnight two days on.
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        cal.setTime(currDate);

        // round current date to the start of the day
        cal.set(Calendar.MILLISECOND, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.HOUR, 0);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        switch (timeType) {
            case "hour":
                cal.setTime(currDate); //set to current date (with seconds, and minutes)
                cal.add(Calendar.HOUR_OF_DAY, timeValue);
                break;
            case "day":
                cal.add(Calendar.DATE, timeValue);
                break;
            case "month":
                cal.add(Calendar.MONTH, timeValue);
                break;
            case "year":
                cal.add(Calendar.YEAR, timeValue);
                break;
            default:
                return null;
        }
        return cal.getTime();
    }

    public static Date parseExpiryDate(Integer month, Integer day) {
        return parseExpiryDate(new Date(), month, day);
    }



}
