/*
 * Static helpers that turn Date, Calendar, epoch and integer date values into display strings, and
 * compare or shift them by calendar day, week and hour. Most date formatting goes through
 * formatWithBestPattern, which lets the platform reorder a skeleton for the supported locale.
 * Time-of-day methods check the device's 24-hour setting and cut 12-hour output down to a short
 * lowercase marker. Week math shares startOfWeekCalendar, which gives a midnight calendar whose
 * weeks start on Monday. Calendar work uses the default zone unless a zone ID is passed, and
 * several methods read the application context through Global.INSTANCE.
 */
package com.torbetec.android.basis.peak.util;

import android.content.Context;
import android.content.res.Resources;
import android.text.format.DateFormat;

import com.crashlytics.android.Crashlytics;
import com.torbetec.android.basis.peak.Global;
import com.torbetec.android.basis.peak.R;
import com.torbetec.android.core.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

public class DateUtil {

    private static final SimpleDateFormat dayMonthYearFormat = new SimpleDateFormat("_dd_MM_yyyy");
    /**
     * Shared instance used by formatUnderscoreDate; it formats month, day and four-digit year
     * joined by underscores, in the default locale and zone.
     */
    private static final SimpleDateFormat monthDayYearFormat = new SimpleDateFormat("MM_dd_yyyy");

    public static String formatMonthDay(Date date) {
        String monthDayPattern = "MMM d";
        return formatWithBestPattern(monthDayPattern, date);
    }

    public static String formatTime(Date date) {
        String time = DateFormat.getTimeFormat(Global.INSTANCE.appContext()).format(date);
        if (!DateFormat.is24HourFormat(Global.INSTANCE.appContext())) {
            // In 12-hour mode the last character is dropped, the rest is lowercased and spaces are
            // removed, so a locale form like "3:05 PM" becomes "3:05p"; 24-hour output is returned
            // as the platform gives it.
            time = time.substring(0, time.length() - 1).toLowerCase().replace(" ", "");
        }

        return time;
    }

    public static String formatWeekdayMonthDay(Date date) {
        String monthDayDayPattern = "EEEE, MMM d";
        return formatWithBestPattern(monthDayDayPattern, date);
    }

    public static String formatDateSlashes(Date date) {
        String slashDatePattern = "dd/MM/yyyy";
        // The slash skeleton is handed to formatWithBestPattern, so the locale may reorder day,
        // month and year and choose its own separators.
        return formatWithBestPattern(slashDatePattern, date);
    }

    public static String formatUnderscoreDate(Date date, boolean monthFirst) {
        SimpleDateFormat format = monthFirst ? monthDayYearFormat : dayMonthYearFormat;
        synchronized (format) {
            return format.format(date);
        }
    }

    public static String formatMonthDayYear(Date date) {
        String fullDatePattern = "MMM d, yyyy";
        return formatWithBestPattern(fullDatePattern, date);
    }

    /**
     * Builds a default-zone calendar at midnight of the given day with Monday as the first day of
     * the week. Callers then set DAY_OF_WEEK to MONDAY; because Monday is first, a Sunday stays in
     * the week that ends on it, so the result moves back six days rather than forward one.
     */
    private static Calendar startOfWeekCalendar(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setFirstDayOfWeek(Calendar.MONDAY);
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        // forces the calendar to recompute its fields
        calendar.get(Calendar.DAY_OF_WEEK);

        return calendar;
    }

    public static Date previousHour(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.add(Calendar.HOUR_OF_DAY, -1);
        return c.getTime();
    }

    public static Date nextDay(Date date) {
        Calendar calendar = startOfWeekCalendar(date);
        // setTime replaces the midnight time from startOfWeekCalendar with the original instant,
        // so the result is one calendar day later at the same clock time; adding to DAY_OF_YEAR
        // rolls over month and year ends.
        calendar.setTime(date);
        calendar.add(Calendar.DAY_OF_YEAR, 1);
        return calendar.getTime();
    }

    public static Date startOfPreviousWeek(Date date) {
        Calendar calendar = startOfWeekCalendar(date);
        calendar.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
        // Taking seven days off this week's Monday midnight gives the previous Monday at midnight.
        calendar.add(Calendar.DAY_OF_YEAR, -7);
        return calendar.getTime();
    }

    /**
     * Returns Monday 00:00 of the week that contains date, in the default zone.
     */
    public static Date startOfWeek(Date date) {
        Calendar calendar = startOfWeekCalendar(date);
        calendar.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
        return calendar.getTime();
    }

    public static Date now() {
        Date result;
        // With the fake clock enabled, the time comes from a cached value in epoch seconds, scaled
        // to milliseconds; if reading it fails for any reason, the method logs and falls back to
        // the device clock.
        if (Global.INSTANCE.persistent.isFakeClockEnabled()) {
            try {
                long epoch = Global.INSTANCE.web.newCallerWithFlags(8).getServerTime();
                result = new Date(epoch * 1000);

            } catch (Exception e) {
                Log.error("DateUtil", "The fake clock time should already be cached, but isn't");
                result = new Date();
            }
        } else {
            result = new Date();
        }

        return result;
    }

    public static String formatNextWeekMonday(Date date) {
        Calendar calendar = startOfWeekCalendar(date);
        calendar.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
        // Adding seven days to this week's Monday gives next Monday, formatted with the
        // weekday-month-day skeleton.
        calendar.add(Calendar.DAY_OF_YEAR, 7);
        String nextMonday = formatWithBestPattern("EEEE, MMM d", calendar.getTime());
        return nextMonday;
    }

    public static Date endOfWeek(Date date) {
        Calendar calendar = startOfWeekCalendar(date);
        calendar.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
        // Monday plus six days is Sunday, still at midnight, so the returned instant is the start
        // of Sunday rather than its last millisecond.
        calendar.add(Calendar.DAY_OF_YEAR, 6);
        return calendar.getTime();
    }

    public static String formatHourMinute(Date date) {
        final String hourMinutePattern = "h:mma";
        final String time = DateFormat.format(hourMinutePattern, date.getTime()).toString();
        // The fixed "h:mma" pattern gives e.g. "3:05PM"; dropping the final character and
        // lowercasing yields "3:05p".
        return time.substring(0, time.length() - 1).toLowerCase();
    }

    /**
     * Parses a string in "HH:mm" form, such as "14:30", and reformats it to match the device
     * setting: "14:30" in 24-hour mode or "2:30p" in 12-hour mode. On a parse failure, both
     * branches log, report the exception to Crashlytics and return the missing_data string instead
     * of throwing.
     */
    public static String formatTimeString(String timeString) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm");
        SimpleDateFormat outputDateFormat24H = new SimpleDateFormat("H:mm");
        SimpleDateFormat outputDateFormat12H = new SimpleDateFormat("h:mma");

        String hour = "";
        if(DateFormat.is24HourFormat(Global.INSTANCE.appContext())) {
            try {
                hour = outputDateFormat24H.format(simpleDateFormat.parse(timeString));
            } catch (ParseException e) {
                Log.error("DateUtil", "Error fetching 24 Hour Time, Error: " + e);
                Crashlytics.logException(new Exception("Error parsing: " + timeString, e));
                hour = Global.INSTANCE.appContext().getString(R.string.missing_data);
            }
        } else {
            try {
                hour = outputDateFormat12H.format(simpleDateFormat.parse(timeString));
                hour = hour.substring(0, hour.length() - 1).toLowerCase();
            } catch (ParseException e) {
                Log.error("DateUtil", "Error fetching 12 Hour Time, Error: " + e);
                Crashlytics.logException(new Exception("Error parsing: " + timeString, e));
                hour = Global.INSTANCE.appContext().getString(R.string.missing_data);
            }
        }

        return hour;
    }

    /**
     * Formats only the hour in the named zone. In 24-hour mode ":00" is added to a two-digit hour,
     * e.g. "09:00"; in 12-hour mode "9AM" becomes "9a". TimeZone.getTimeZone falls back to GMT for
     * an ID it does not recognize.
     */
    public static String formatHourInZone(Date date, String timeZoneAbbrev) {
        SimpleDateFormat outputDateFormat;
        String hourInZone, amPmIndicator;
        if (DateFormat.is24HourFormat(Global.INSTANCE.appContext())) {
            outputDateFormat = new SimpleDateFormat("HH", i18nUtil.getSupportedLocale());
            outputDateFormat.setTimeZone(TimeZone.getTimeZone(timeZoneAbbrev));
            hourInZone = outputDateFormat.format(date);
            hourInZone += ":00";
        } else {
            outputDateFormat = new SimpleDateFormat("ha", i18nUtil.getSupportedLocale());
            outputDateFormat.setTimeZone(TimeZone.getTimeZone(timeZoneAbbrev));
            amPmIndicator = outputDateFormat.format(date);

            hourInZone = amPmIndicator.substring(0, amPmIndicator.length() - 1).toLowerCase();
        }
        return hourInZone;
    }

    public static String formatTimeInZone(long epochSeconds, String timeZoneAbbrev) {
        return formatTimeOfDay(epochSeconds, TimeZone.getTimeZone(timeZoneAbbrev));
    }

    public static String formatCalendarTime(Calendar date) {
        long epochSeconds = date.getTime().getTime();
        TimeZone timezone = date.getTimeZone();
        return formatTimeOfDay(epochSeconds, timezone);
    }

    /**
     * Shared by formatTimeInZone and formatCalendarTime; formats the value in the given zone and
     * supported locale as "HH:mm", or in 12-hour mode as "h:mma" cut down to e.g. "7:45p".
     */
    private static String formatTimeOfDay(long epochSeconds, TimeZone timeZone) {
        SimpleDateFormat outputDateFormat;
        String timeOfDay, amPmIndicator;
        if (DateFormat.is24HourFormat(Global.INSTANCE.appContext())) {
            outputDateFormat = new SimpleDateFormat("HH:mm", i18nUtil.getSupportedLocale());
            outputDateFormat.setTimeZone(timeZone);
            timeOfDay = outputDateFormat.format(epochSeconds);
        } else {
            outputDateFormat = new SimpleDateFormat("h:mma", i18nUtil.getSupportedLocale());
            outputDateFormat.setTimeZone(timeZone);
            amPmIndicator = outputDateFormat.format(epochSeconds);

            timeOfDay = amPmIndicator.substring(0, amPmIndicator.length() - 1).toLowerCase();
        }
        return timeOfDay;
    }

    /**
     * Because new Date takes milliseconds, epoch is treated as milliseconds. The offset is scaled
     * by the 3,600,000 held in secsInHr, added to epoch, and the result is formatted in GMT to
     * give the short weekday at that offset. For example, offsetHours -8 subtracts 28,800,000 and
     * -5.5 subtracts 19,800,000.
     */
    public static String formatWeekdayWithOffset(long epoch, double offsetHours) {
        final int secsInHr = 60 * 60 * 1000;
        final long offetEpoch = (long) (epoch + offsetHours * secsInHr);

        Date offsetDate = new Date(offetEpoch);
        SimpleDateFormat formatter = new SimpleDateFormat("EEE", i18nUtil.getSupportedLocale());
        formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
        return formatter.format(offsetDate);
    }

    /**
     * Treats duration as minutes. 135 gives the hours plural for 2, then a space, then
     * duration_minutes for 15; 120 gives only the hours part, and 45 gives only the minutes part.
     * Zero is formatted explicitly as zero minutes, while a negative value matches no branch and
     * yields an empty string.
     */
    public static String formatDurationWithResources(long duration, Resources resources) {
        if (duration == 0) {
            return String.format(resources.getString(R.string.duration_minutes), 0);
        } else {
            long hours = duration / 60;
            long minutes = duration % 60;

            StringBuilder builder = new StringBuilder();
            if (hours > 0) {
                builder.append(resources.getQuantityString(R.plurals.hours, (int) hours, (int) hours));
                if (minutes > 0) {
                    builder.append(String.format(" " + resources.getString(R.string.duration_minutes), minutes));
                }
            } else {
                if (minutes > 0) {
                    builder.append(String.format(resources.getString(R.string.duration_minutes), minutes));
                }
            }
            return builder.toString();
        }

    }
    /**
     * Splits the value the same way as formatDurationWithResources, but uses the duration_min
     * string and resources from the application context.
     */
    public static String formatDuration(long duration) {
        Context ctx = Global.INSTANCE.appContext();
        if (duration == 0) {
            return String.format(ctx.getString(R.string.duration_min), 0);
        } else {
            long hours = duration / 60;
            long minutes = duration % 60;

            StringBuilder builder = new StringBuilder();
            if (hours > 0) {
                builder.append(ctx.getResources().getQuantityString(R.plurals.hours, (int) hours, (int) hours));
                if (minutes > 0) {
                    builder.append(String.format(" " + ctx.getString(R.string.duration_min), minutes));
                }
            } else {
                if (minutes > 0) {
                    builder.append(String.format(ctx.getString(R.string.duration_min), minutes));
                }
            }
            return builder.toString();
        }

    }

    /**
     * Compares against the device clock, not now(), so the fake clock does not affect it.
     */
    public static boolean isToday(Date date) {
        return isSameDay(new Date(), date);
    }

    /**
     * Two instants match when their year and day of year agree in the default zone, so the time of
     * day is ignored.
     */
    public static boolean isSameDay(Date d1, Date d2) {
        Calendar cal1 = Calendar.getInstance();
        cal1.setTime(d1);

        Calendar cal2 = Calendar.getInstance();
        cal2.setTime(d2);

        return cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR)
                && cal1.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR);
    }

    public static boolean isWithinOneHour(long start, long stop) {
        // When start and stop are in seconds, dividing by 60 gives whole minutes. The division
        // truncates, so a gap of 3659 seconds counts as 60 minutes and passes, 3660 does not, and
        // any negative gap passes.
        long min = (stop - start) / 60;
        return min <= 60;
    }

    public static boolean isInMorningWindow(long epochSeconds, String timezoneId) {
        Date date = new Date(epochSeconds * 1000L); // Seconds to MS
        // The calendar uses the named zone, so the hours set below are local hours there; an
        // unrecognized ID falls back to GMT.
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone(timezoneId));
        cal.setTime(date);

        // 5am
        cal.set(Calendar.HOUR_OF_DAY, 5);
        Date start = cal.getTime();

        // 6am
        cal.set(Calendar.HOUR_OF_DAY, 6);
        Date end = cal.getTime();

        // Both boundaries count as inside the window.
        return (date.after(start) && date.before(end)) || date.equals(start) || date.equals(end);
    }

    /**
     * Weeks here follow the default locale's first day of the week, not the Monday start used by
     * startOfWeekCalendar.
     */
    public static boolean isSameWeek(Date d1, Date d2) {
        Calendar cal1 = Calendar.getInstance();
        cal1.setTime(d1);

        Calendar cal2 = Calendar.getInstance();
        cal2.setTime(d2);

        return cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR)
                && cal1.get(Calendar.WEEK_OF_YEAR) == cal2.get(Calendar.WEEK_OF_YEAR);
    }

    /**
     * True when test falls on a later calendar day than remove. A later year wins outright;
     * otherwise the day of year decides. Equal days give false whatever the time of day.
     */
    public static boolean isAfterDay(Date test, Date remove) {
        Calendar testCal = Calendar.getInstance();
        testCal.setTime(test);

        Calendar removeCal = Calendar.getInstance();
        removeCal.setTime(remove);

        return testCal.get(Calendar.YEAR) > removeCal.get(Calendar.YEAR)
                || (testCal.get(Calendar.YEAR) == removeCal.get(Calendar.YEAR)
                && testCal.get(Calendar.DAY_OF_YEAR) > removeCal.get(Calendar.DAY_OF_YEAR));
    }

    public static boolean isSameOrAfterDay(Date test, Date remove) {
        return isAfterDay(test, remove) || isSameDay(test, remove);
    }

    public static boolean isSameOrBeforeDay(Date test, Date remove) {
        Calendar testCal = Calendar.getInstance();
        testCal.setTime(test);

        Calendar removeCal = Calendar.getInstance();
        removeCal.setTime(remove);

        // The negated part means "test is on the same day or later", so its negation means test is
        // on an earlier day; the isSameDay term then adds equal days.
        return !(testCal.get(Calendar.YEAR) >= removeCal.get(Calendar.YEAR)
                && (testCal.get(Calendar.YEAR) != removeCal.get(Calendar.YEAR)
                || testCal.get(Calendar.DAY_OF_YEAR) >= removeCal.get(Calendar.DAY_OF_YEAR)))
                || isSameDay(test, remove);
    }

    public static boolean isAfterPreviousHour(Date d1, Date d2) {
        // Moves d1 through previousHour before the day comparison with d2.
        return isAfterDay(previousHour(d1), d2);
    }

    public static int ageInYears(long birthEpochSeconds) {
        Calendar today = Calendar.getInstance();
        today.setTime(new Date());

        Calendar birthday = Calendar.getInstance();
        Date databaseDate = new Date(birthEpochSeconds * 1000);
        birthday.setTime(databaseDate);

        // Counts calendar years, then subtracts one if today's month and day come before the birth
        // month and day; e.g. a year gap of 30 with today on April 10 and birth on July 19 gives 29.
        // Uses the device clock, not now().
        int age = today.get(Calendar.YEAR) - birthday.get(Calendar.YEAR);
        if (today.get(Calendar.MONTH) < birthday.get(Calendar.MONTH)
                || (today.get(Calendar.MONTH) == birthday.get(Calendar.MONTH)
                && today.get(Calendar.DAY_OF_MONTH) < birthday.get(Calendar.DAY_OF_MONTH))){
            age--;
        }
        return age;
    }

    public static int hoursBetween(Date start, Date end) {
        Calendar startDate = Calendar.getInstance();
        startDate.setTime(start);
        int startHour = startDate.get(Calendar.HOUR_OF_DAY);

        Calendar endDate = Calendar.getInstance();
        endDate.setTime(end);
        int endHour = endDate.get(Calendar.HOUR_OF_DAY);

        // Only the hour fields are used. When end's hour is earlier, the count wraps past
        // midnight; e.g. start 22 and end 3 gives 24 - 22 + 3 = 5 before the final addition.
        int hours = endHour - startHour;
        if (hours < 0) {
            hours = 24 - startHour + endHour;
        }
        hours += 2;
        return hours;
    }

    /**
     * Capitalizes the first letter of the weekday name. After 19:00:01 on now's day, or whenever
     * now is on a later day than labelDate, the label is the weekday, a space and age, e.g.
     * "Tuesday " plus age at 20:00. Otherwise the weekday is formatted into the weekday string
     * resource.
     */
    public static String formatWeekdayLabel(Date now, Date labelDate, String age) {
        String weekdayeee = DateFormat.format("EEEE", labelDate).toString();
        String weekday = weekdayeee.substring(0, 1).toUpperCase() + weekdayeee.substring(1);

        StringBuilder recommendationsKey = new StringBuilder();
        Calendar recommendationsBoundary = Calendar.getInstance();
        recommendationsBoundary.setTime(now);
        recommendationsBoundary.set(Calendar.HOUR_OF_DAY, 19);
        recommendationsBoundary.set(Calendar.MINUTE, 0);
        recommendationsBoundary.set(Calendar.SECOND, 1);
        recommendationsBoundary.set(Calendar.MILLISECOND, 0);
        if (now.getTime() > recommendationsBoundary.getTimeInMillis()
                || isAfterDay(now, labelDate)) {
            recommendationsKey.append(weekday);
            recommendationsKey.append(" ");
            recommendationsKey.append(age);
        } else {
            recommendationsKey.append(
                    String.format(Global.INSTANCE.appContext().getString(R.string.weekday), weekday));
        }

        return recommendationsKey.toString();
    }

    public static String formatWeekdayName(Date date) {
        // Uses the default locale, unlike the supported locale used by formatWithBestPattern.
        SimpleDateFormat dffe = new SimpleDateFormat("EEEE");
        String weekdayeee = dffe.format(date);
        String weekday = weekdayeee.substring(0, 1).toUpperCase() + weekdayeee.substring(1);
        weekday = String.format(Global.INSTANCE.appContext().getString(R.string.weekday), weekday);
        return weekday;
    }

    public static String weekdayInitial(Date date) {
        SimpleDateFormat dffe = new SimpleDateFormat("EE");
        String weekdayNotCap = dffe.format(date);
        // Keeps only the first character of the short weekday name in the default locale.
        String weekday = weekdayNotCap.substring(0, 1);
        return weekday;
    }

    /**
     * Returns midnight of date's day in the default zone.
     */
    public static Date startOfDay(Date date) {
        Calendar calendar = new GregorianCalendar();

        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        return calendar.getTime();
    }

    public static Date endOfDay(Date date) {
        Calendar calendar = new GregorianCalendar();

        calendar.setTime(date);
        // Sets the last millisecond of the day, 23:59:59.999, so the inclusive range startOfDay to
        // endOfDay covers the whole day.
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 59);
        calendar.set(Calendar.MILLISECOND, 999);

        return calendar.getTime();
    }

    public static Date addMinutes(Date date, int minutes) {
        return addField(date, Calendar.MINUTE, minutes);
    }

    public static Date addHours(Date date, int hours) {
        return addField(date, Calendar.HOUR, hours);
    }

    private static Date addField(Date date, int field, int value) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);

        // Calendar.add carries into larger fields, so adding 90 minutes to 23:00 gives 00:30 on
        // the next day.
        cal.add(field, value);
        return cal.getTime();
    }

    public static long truncateToSecond(long ms) {
        // Drops the part below one second: 1234567 becomes 1234000. For negative input the
        // remainder is negative, so -1500 becomes -1000, rounding toward zero.
        return ms - ms % 1000;
    }

    /**
     * Automatically finds the best locale related pattern from the skeleton string. See
     * {@link DateFormat#getBestDateTimePattern(Locale, String)} for details.
     */
    private static String formatWithBestPattern(String skeleton, Date date) {
        Locale locale = i18nUtil.getSupportedLocale();
        // The skeleton only names the fields; the platform returns a pattern with the locale's own
        // order and punctuation, so the same skeleton may print month before or after day.
        String pattern = DateFormat.getBestDateTimePattern(locale, skeleton);
        SimpleDateFormat format = new SimpleDateFormat(pattern, locale);
        return format.format(date).toString();
    }

    /**
     * Splits a yyyyMMdd integer by decimal digits: the last two are the day, the next two the
     * month and the leading four the year. Month is reduced by one because Calendar months start
     * at zero, and the result is midnight in the default zone. Calendar is lenient by default, so
     * out-of-range parts roll over instead of failing.
     */
    public static Date dateFromInt(int date) {
        Calendar cal = Calendar.getInstance();
        int day = date % 100;
        int month = ((date - day) / 100) % 100;
        int year = ((date - 100 * month -  day) / 10000) % 10000;
        cal.set(year, month - 1, day, 0, 0, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTime();
    }

    public static int toIntDate(Calendar calendar) {
        // Inverse of dateFromInt: adds one to the zero-based month and packs year, month and day
        // into yyyyMMdd decimal form.
        return 10000 * calendar.get(Calendar.YEAR) + 100 * (calendar.get(Calendar.MONTH) +1) + calendar.get(Calendar.DAY_OF_MONTH);
    }

    public static String formatIsoDate(int yyyyMMdd) {
        Date date = dateFromInt(yyyyMMdd);
        // Locale.US keeps ASCII digits and the fixed order whatever the device locale.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        return formatter.format(date);
    }
    
    public static int parseIsoDateToInt(String dateStr) {
        // Stays 0 if parsing fails, after logging and reporting to Crashlytics, so callers get 0
        // instead of an exception.
        int dateToUse = 0;
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        try {
            Date date = formatter.parse(dateStr);
            Calendar cal = Calendar.getInstance();
            cal.setTime(date);
            dateToUse = DateUtil.toIntDate(cal);
        } catch (ParseException e) {
            Log.error("DateUtil", null, e);
            Crashlytics.logException(e);
        }
        return dateToUse;
    }
}
