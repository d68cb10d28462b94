package kd.epm.eb.common.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Date conversions. Date cells and date literals of rules hold the OLE Automation date: days
 * since 1899-12-30 (local time), the fraction being the time of day; 2024-01-31 is 45322.
 */
public class ConvertUtils {

    private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;

    /** Date text (yyyy-MM-dd, yyyy/MM/dd, optionally with HH:mm:ss) to a date; null when it is none. */
    public static Date toDate(String text) {
        return parse(text, "yyyy-MM-dd HH:mm:ss", "yyyy/MM/dd HH:mm:ss", "yyyy-MM-dd", "yyyy/MM/dd");
    }

    /** Date text as a rule writes it (yyyy-MM-dd, yyyy/MM/dd, yyyyMMdd) to a date; null when it is none. */
    public static Date formatDate2Rule(String text) {
        return parse(text, "yyyy-MM-dd", "yyyy/MM/dd", "yyyyMMdd");
    }

    /** The OLE Automation date of a date, without trailing zeros. */
    public static String convertToOADate(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        // Moves UTC millis to local wall-clock millis, because OA days count local dates.
        long local = date.getTime() + cal.get(Calendar.ZONE_OFFSET) + cal.get(Calendar.DST_OFFSET);
        // Ten decimal places keep the time of day well below a millisecond (a day is 86,400,000
        // ms). Local noon of 2024-01-31 gives 45322.5.
        BigDecimal days = BigDecimal.valueOf(local - oaEpochUtc()).divide(BigDecimal.valueOf(DAY_MILLIS), 10, RoundingMode.HALF_UP);
        // Local midnight comes out whole: 45322, not 45322.0000000000.
        return days.stripTrailingZeros().toPlainString();
    }

    /** A cell value to a date: an OLE Automation date number or date text; null when it is neither. */
    public static Date from(String value) {
        if (value == null || value.trim().isEmpty()) {
            return null;
        }
        BigDecimal days;
        try {
            // Text that reads as a number is an OA date; any other text is tried as date text.
            days = new BigDecimal(value.trim());
        } catch (NumberFormatException e) {
            return toDate(value.trim());
        }
        // Days become millis rounded to the whole millisecond, taken as local wall-clock time.
        long local = oaEpochUtc() + days.multiply(BigDecimal.valueOf(DAY_MILLIS)).setScale(0, RoundingMode.HALF_UP).longValue();
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(local);
        // Subtracts the offsets in force at that wall time to get back the instant.
        return new Date(local - cal.get(Calendar.ZONE_OFFSET) - cal.get(Calendar.DST_OFFSET));
    }

    /** yyyy-MM-dd text of a date; null for null. */
    public static String toDateString(Date date) {
        // SimpleDateFormat is not thread-safe, so each call makes its own.
        return date == null ? null : new SimpleDateFormat("yyyy-MM-dd").format(date);
    }

    private static long oaEpochUtc() {
        Calendar cal = Calendar.getInstance(java.util.TimeZone.getTimeZone("UTC"));
        // Clears the current time of day, so the epoch is exactly midnight UTC.
        cal.clear();
        cal.set(1899, Calendar.DECEMBER, 30);
        return cal.getTimeInMillis();
    }

    private static Date parse(String text, String... patterns) {
        if (text == null) {
            return null;
        }
        String value = text.trim();
        for (String pattern : patterns) {
            // DateFormat.parse ignores trailing text, so only a pattern of the same length is
            // tried. "2024-01-31 08:00" (no seconds) matches none and gives null.
            if (value.length() != pattern.length()) {
                continue;
            }
            SimpleDateFormat format = new SimpleDateFormat(pattern);
            // Strict parsing rejects out-of-range fields such as month 13 rather than rolling them
            // over.
            format.setLenient(false);
            try {
                return format.parse(value);
            } catch (ParseException e) {
                // try the next pattern
            }
        }
        return null;
    }
}
