/*
 * Converts between Calendar objects and fixed-pattern strings, either date only or date with time,
 * and compares calendar days while ignoring the time of day. Each parse and format call builds its
 * own SimpleDateFormat with the US locale, so no formatter is shared between calls. Parse failures
 * surface as IllegalArgumentException wrapping the ParseException. Parsed values land in a
 * Calendar from Calendar.getInstance, so the default time zone applies.
 */
package com.mobile.bizo.fiszki;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

public class CalendarHelper {
    // date without time component
    public static final String DATE_FORMAT = "yyyy-MM-dd";
    // date with time component
    public static final String DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";
    // formats are locale sensitive, so a fixed locale is used for parsing and formatting
    public static final Locale DEFAULT_LOCALE = Locale.US;

    // 60 seconds x 60 minutes x 24 hours
    public static final int DAY_TO_SECONDS = 60 * 60 * 24;

    /**
     * A parsed date-only string yields that day at midnight. DateFormat.parse reads only from the
     * start of the text, so trailing characters after a valid date are ignored, while text that
     * does not start with a date throws.
     */
    public static Calendar dateFromString(String dateString) throws IllegalArgumentException {
        Calendar calendar = Calendar.getInstance();
        try {
            SimpleDateFormat dateFormat = new SimpleDateFormat(DATE_FORMAT, DEFAULT_LOCALE);
            Date date = dateFormat.parse(dateString);
            calendar.setTime(date);
        } catch (ParseException e) {
            throw new IllegalArgumentException("Wrong date: " + dateString + ". Exception: " + e, e);
        }
        return calendar;
    }

    public static String dateAsString(Calendar calendar) {
        SimpleDateFormat dateFormat = new SimpleDateFormat(DATE_FORMAT, DEFAULT_LOCALE);
        return dateFormat.format(calendar.getTime());
    }

    /**
     * The month is zero-based as in GregorianCalendar, so month 0 is January. The calendar is
     * lenient by default, so out-of-range values roll over: day 32 of month 0 formats as the first
     * of February.
     */
    public static String dateAsString(int day, int month, int year) {
        SimpleDateFormat dateFormat = new SimpleDateFormat(DATE_FORMAT, DEFAULT_LOCALE);
        Calendar calendar = new GregorianCalendar(year, month, day);
        return dateFormat.format(calendar.getTime());
    }

    public static Calendar dateTimeFromString(String dateTimeString) throws IllegalArgumentException {
        Calendar calendar = Calendar.getInstance();
        try {
            SimpleDateFormat dateFormat = new SimpleDateFormat(DATE_TIME_FORMAT, DEFAULT_LOCALE);
            Date date = dateFormat.parse(dateTimeString);
            calendar.setTime(date);
        } catch (ParseException e) {
            throw new IllegalArgumentException("Wrong datetime: " + dateTimeString + ". Exception: " + e, e);
        }
        return calendar;
    }

    public static String dateTimeAsString(Calendar calendar) {
        SimpleDateFormat dateFormat = new SimpleDateFormat(DATE_TIME_FORMAT, DEFAULT_LOCALE);
        return dateFormat.format(calendar.getTime());
    }

    public static Calendar getCurrentDate() {
        // init date to current date
        return Calendar.getInstance();
    }

    /**
     * True only when year, month and day of month all match. Each field is read in its own
     * calendar's time zone, and hours and minutes are never compared.
     */
    public static boolean isDatesSame(Calendar c1, Calendar c2) {
        return c1.get(Calendar.YEAR) == c2.get(Calendar.YEAR) && c1.get(Calendar.MONTH) == c2.get(Calendar.MONTH)
                && c1.get(Calendar.DATE) == c2.get(Calendar.DATE);
    }

    /**
     * Compares year, month and day of month.
     */
    public static int compareDatesWithoutTime(Calendar lhs, Calendar rhs) {
        Comparator<Calendar> comparator = new TimeIgnoringComparator();
        return comparator.compare(lhs, rhs);
    }

    public static int getCurrentYear() {
        Calendar date = getCurrentDate();
        return date.get(Calendar.YEAR);
    }

    /**
     * Orders by year, then month, then day, returning a field difference whose sign alone matters:
     * months 2 and 5 of the same year give -3.
     */
    private static class TimeIgnoringComparator implements Comparator<Calendar> {
        public int compare(Calendar c1, Calendar c2) {
            if (c1.get(Calendar.YEAR) != c2.get(Calendar.YEAR))
                return c1.get(Calendar.YEAR) - c2.get(Calendar.YEAR);
            if (c1.get(Calendar.MONTH) != c2.get(Calendar.MONTH))
                return c1.get(Calendar.MONTH) - c2.get(Calendar.MONTH);
            return c1.get(Calendar.DAY_OF_MONTH) - c2.get(Calendar.DAY_OF_MONTH);
        }
    }
}
