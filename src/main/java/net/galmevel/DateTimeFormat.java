package net.galmevel;

import android.content.Context;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * Utility class to format date and time
 */
public class DateTimeFormat {
    /**
     * Fixed-width, zero-padded fields (19 characters), so within one time zone the text order
     * matches the time order.
     */
    private static final String FORMAT_DB_TST = "yyyy-MM-dd_HH:mm:ss";
    private static final String FORMAT_DAY_IN_CURRENT_WEEK = "EEEE";
    private static final String FORMAT_MONTH_IN_CURRENT_YEAR_US = "MMMM-dd";
    private static final String FORMAT_PAST = "MMMM yyyy";
    private static final String FORMAT_PAST_DAY = "yyyy, MMM-dd";
    //formats
    private static SimpleDateFormat format_DB_TST = new SimpleDateFormat(FORMAT_DB_TST);
    /**
     * Same pattern as the database format, but switched to UTC by the static block; the database
     * format keeps the device's default zone.
     */
    private static SimpleDateFormat format_UTC_TST = new SimpleDateFormat(FORMAT_DB_TST);
    private static SimpleDateFormat format_FORMAT_DAY_IN_CURRENT_WEEK = new SimpleDateFormat(FORMAT_DAY_IN_CURRENT_WEEK);
    /**
     * SHORT style follows the device locale, including 12- or 24-hour clock.
     */
    private static DateFormat format_FORMAT_TIME_IN_DAY = DateFormat.getTimeInstance(DateFormat.SHORT);
    private static SimpleDateFormat format_FORMAT_MONTH_IN_CURRENT_YEAR = new SimpleDateFormat(FORMAT_MONTH_IN_CURRENT_YEAR_US);
    private static SimpleDateFormat format_FORMAT_PAST = new SimpleDateFormat(FORMAT_PAST);
    private static SimpleDateFormat format_FORMAT_PAST_DAY = new SimpleDateFormat(FORMAT_PAST_DAY);
    /**
     * The no-argument constructor takes the default locale's default date and time pattern.
     */
    private static SimpleDateFormat format_FORMAT_BACKUPDATE = new SimpleDateFormat();
    static {
        // Must run before any UTC format or parse call, which is why it sits in the static
        // initializer.
        format_UTC_TST.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    /**
     * Format date for database. Seconds and milliseconds are set to zero.
     *
     * @param year   year
     * @param month  month
     * @param day    day of month
     * @param hour   hour of day
     * @param minute minute
     * @return time in DB format
     */

    public static String formatDbTst(int year, int month, int day, int hour, int minute) {
        // Starts at the current instant in the default zone; every shown field is then
        // overwritten. MONTH is zero-based, so January is 0.
        GregorianCalendar cal = new GregorianCalendar();
        cal.set(GregorianCalendar.YEAR, year);
        cal.set(GregorianCalendar.MONTH, month);
        cal.set(GregorianCalendar.DAY_OF_MONTH, day);
        cal.set(GregorianCalendar.HOUR_OF_DAY, hour);
        cal.set(GregorianCalendar.MINUTE, minute);
        // Without clearing seconds, those of the current clock would leak into the formatted
        // string.
        cal.set(GregorianCalendar.SECOND, 0);
        cal.set(GregorianCalendar.MILLISECOND, 0);
        return format(DateTimeFormat.format_DB_TST, cal.getTime());
    }

    /**
     * Format date for database.
     *
     * @param date date to be formatted
     * @return time in DB format
     */

    public static String formatDbTst(Date date) {
        return format(DateTimeFormat.format_DB_TST, date);
    }

    /**
     * Parse "yyyy-MM-dd_HH:mm:ss" format
     *
     * @param string DB format string
     * @return Date
     */

    public static Date parseDbTst(String string) {
        try {
            // Parsing is lenient by default, so an out-of-range field such as month 13 rolls into
            // the next year instead of failing.
            return DateTimeFormat.format_DB_TST.parse(string);
        } catch (ParseException e) {
            // Unparseable text yields null, and callers must check for it; a null argument throws
            // instead.
            return null;
        }
    }

    /**
     * Format date and time in UTC timezone
     *
     * @param date date to be formatted
     * @return time in UTC
     */

    public static String formatUTCTst(Date date) {
        return format(DateTimeFormat.format_UTC_TST, date);
    }

    /**
     * Parse "yyyy-MM-dd_HH:mm:ss" format in UTC timezone
     *
     * @param string UTC format string
     * @return Date
     */

    public static Date parseUTCTst(String string) {
        try {
            return DateTimeFormat.format_UTC_TST.parse(string);
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * Format date and time in the default locale pattern
     *
     * @param date date to be formatted
     * @return formatted date and time
     */
    public static String formatBackupDate(Date date) {
        return format(DateTimeFormat.format_FORMAT_BACKUPDATE, date);
    }

    /**
     * Format only date, not time. Without workday
     *
     * @param date date to be formatted
     * @return yyyy, MMM-dd
     */
    public static String formatShortDate(Date date) {
        return format(DateTimeFormat.format_FORMAT_PAST_DAY, date);
    }

    /**
     * Checks run from the nearest day outward: today, yesterday, this week, this year, older.
     * Yesterday usually lies in the current week too, so the week test must come after it.
     */
    public static String formatFromDate(Context context, long tst) {
        GregorianCalendar cal_now = new GregorianCalendar();
        cal_now.setTime(new Date());
        GregorianCalendar cal = new GregorianCalendar();
        cal.setTime(new Date(tst));
        //today
        if (cal_now.get(Calendar.YEAR) == cal.get(Calendar.YEAR) && cal_now.get(Calendar.DAY_OF_YEAR) == cal.get(Calendar.DAY_OF_YEAR))
            return context.getResources().getString(R.string.from_today) + " " + DateTimeFormat.format(DateTimeFormat.format_FORMAT_TIME_IN_DAY, cal.getTime());
        //yesterday
        cal.setTime(new Date(tst));
        // Shifting one day forward and matching today detects yesterday across year ends as well:
        // the last day of a year plus one is day 1 of the next.
        cal.add(Calendar.DATE, 1);
        if (cal_now.get(Calendar.YEAR) == cal.get(Calendar.YEAR) && cal_now.get(Calendar.DAY_OF_YEAR) == cal.get(Calendar.DAY_OF_YEAR))
            return context.getResources().getString(R.string.from_yesterday);
        //a day in current week
        cal.setTime(new Date(tst));
        // WEEK_OF_YEAR depends on the locale's first day of week. Days of week 1 that fall in the
        // previous year fail the YEAR test and drop to the older branch.
        if (cal_now.get(Calendar.YEAR) == cal.get(Calendar.YEAR) && cal_now.get(Calendar.WEEK_OF_YEAR) == cal.get(Calendar.WEEK_OF_YEAR)) {
            return context.getResources().getString(R.string.from) + " " + DateTimeFormat.format(DateTimeFormat.format_FORMAT_DAY_IN_CURRENT_WEEK, cal.getTime());
        }
        //a month in current year
        cal.setTime(new Date(tst));
        if (cal_now.get(Calendar.YEAR) == cal.get(Calendar.YEAR))
            return context.getResources().getString(R.string.from) + " " + DateTimeFormat.format(DateTimeFormat.format_FORMAT_MONTH_IN_CURRENT_YEAR, cal.getTime());
        //some time in past - just a month
        return context.getResources().getString(R.string.from) +" "+ DateTimeFormat.format(DateTimeFormat.format_FORMAT_PAST, cal.getTime());
    }

    /**
     * Return date for a note based on closest past
     *
     * @param context context
     * @param tst     note time
     * @return note time in human readable format
     */
    public static String formatOnDate(Context context, long tst) {
        // Same order of checks as formatFromDate, but without the leading words.
        GregorianCalendar cal_now = new GregorianCalendar();
        cal_now.setTime(new Date());
        GregorianCalendar cal = new GregorianCalendar();
        cal.setTime(new Date(tst));
        //today
        if (cal_now.get(Calendar.YEAR) == cal.get(Calendar.YEAR) && cal_now.get(Calendar.DAY_OF_YEAR) == cal.get(Calendar.DAY_OF_YEAR))
            return DateTimeFormat.format(DateTimeFormat.format_FORMAT_TIME_IN_DAY, cal.getTime());
        //yesterday
        cal.setTime(new Date(tst));
        cal.add(Calendar.DATE, 1);
        if (cal_now.get(Calendar.YEAR) == cal.get(Calendar.YEAR) && cal_now.get(Calendar.DAY_OF_YEAR) == cal.get(Calendar.DAY_OF_YEAR))
            return context.getResources().getString(R.string.reminder_yesterday);
        //a day in current week
        cal.setTime(new Date(tst));
        if (cal_now.get(Calendar.YEAR) == cal.get(Calendar.YEAR) && cal_now.get(Calendar.WEEK_OF_YEAR) == cal.get(Calendar.WEEK_OF_YEAR)) {
            return DateTimeFormat.format(DateTimeFormat.format_FORMAT_DAY_IN_CURRENT_WEEK, cal.getTime());
        }
        //a month in current year
        cal.setTime(new Date(tst));
        if (cal_now.get(Calendar.YEAR) == cal.get(Calendar.YEAR))
            return DateTimeFormat.format(DateTimeFormat.format_FORMAT_MONTH_IN_CURRENT_YEAR, cal.getTime());
        //some time in past - just a month
        return DateTimeFormat.format(DateTimeFormat.format_FORMAT_PAST, cal.getTime());
    }

    /**
     * Format reminder date relative to today
     *
     * @param context context
     * @param tst     reminder time
     * @return reminder time in human readable format
     */
    public static String formatReminderDate(Context context, long tst) {
        GregorianCalendar cal_now = new GregorianCalendar();
        cal_now.setTime(new Date());
        GregorianCalendar cal = new GregorianCalendar();
        cal.setTime(new Date(tst));
        String timeText = "";
        // A reminder at exactly 00:00 is treated as date-only, so no time is appended.
        if (cal.get(Calendar.HOUR_OF_DAY) != 0 || cal.get(Calendar.MINUTE) != 0)
            timeText = " " + DateTimeFormat.format(DateTimeFormat.format_FORMAT_TIME_IN_DAY, cal.getTime());
        //today
        cal.setTime(new Date(tst));
        if (cal_now.get(Calendar.YEAR) == cal.get(Calendar.YEAR) && cal_now.get(Calendar.DAY_OF_YEAR) == cal.get(Calendar.DAY_OF_YEAR))
            return context.getResources().getString(R.string.reminder_today) + timeText;
        //yesterday
        cal.setTime(new Date(tst));
        cal.add(Calendar.DATE, 1);
        if (cal_now.get(Calendar.YEAR) == cal.get(Calendar.YEAR) && cal_now.get(Calendar.DAY_OF_YEAR) == cal.get(Calendar.DAY_OF_YEAR))
            return context.getResources().getString(R.string.reminder_yesterday) + timeText;
        //tomorrow
        cal.setTime(new Date(tst));
        // Shifting one day back and matching today detects tomorrow.
        cal.add(Calendar.DATE, -1);
        if (cal_now.get(Calendar.YEAR) == cal.get(Calendar.YEAR) && cal_now.get(Calendar.DAY_OF_YEAR) == cal.get(Calendar.DAY_OF_YEAR))
            return context.getResources().getString(R.string.reminder_tomorrow) + timeText;
        //a day in current week
        cal.setTime(new Date(tst));
        // Comes after the tomorrow test, so tomorrow shows the word rather than a weekday name.
        if (cal_now.get(Calendar.YEAR) == cal.get(Calendar.YEAR) && cal_now.get(Calendar.WEEK_OF_YEAR) == cal.get(Calendar.WEEK_OF_YEAR)) {
            return DateTimeFormat.format(DateTimeFormat.format_FORMAT_DAY_IN_CURRENT_WEEK, cal.getTime()) + timeText;
        }
        //a month in current year
        cal.setTime(new Date(tst));
        if (cal_now.get(Calendar.YEAR) == cal.get(Calendar.YEAR))
            return DateTimeFormat.format(DateTimeFormat.format_FORMAT_MONTH_IN_CURRENT_YEAR, cal.getTime()) + timeText;
        //some time in past - year and day
        return DateTimeFormat.format(DateTimeFormat.format_FORMAT_PAST_DAY, cal.getTime()) + timeText;
    }

    /**
     * Single path for all formatting; a null date throws.
     */
    private static String format(DateFormat df, Date d) {
        return df.format(d);
    }
}
