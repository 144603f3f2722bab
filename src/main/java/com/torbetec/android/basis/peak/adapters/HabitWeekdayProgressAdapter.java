/*
 * BaseAdapter that lays out one row per weekday for a habit's week. Each row shows a bold weekday
 * initial, the day's value formatted for the habit type, and a bottom bar. Colours and bar come
 * from the day's Result, and from whether the habit's weekly quota is met, in which case
 * non-winning days share a week style. List positions map to Calendar day-of-week values starting
 * on Monday, and those values are the indices used into habit.getDays(). A single shared Calendar
 * is used first to name the weekday, then reset to weekStart so the row matching weekStart's
 * weekday gets the pointer triangle.
 */
package com.torbetec.android.basis.peak.adapters;

import android.content.res.Resources;
import android.graphics.Typeface;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.torbetec.android.basis.peak.R;
import com.torbetec.android.basis.peak.data.ui.Habit;
import com.torbetec.android.basis.peak.util.DateUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class HabitWeekdayProgressAdapter extends BaseAdapter
{
    private final LayoutInflater inflater;

    private Resources resources;
    private Habit habit;

    /**
     * Shared across getView calls and mutated by each one, so getView relies on the order of its
     * set calls. This instance must only be used from the thread that builds the rows.
     */
    private final Calendar calendar = GregorianCalendar.getInstance();

    /**
     * Only its day of week is read, to decide which row gets the pointer triangle.
     */
    private final Date weekStart;

    public HabitWeekdayProgressAdapter(LayoutInflater inflater, Habit habit, Resources resources, Date weekStart)
    {
        this.inflater = inflater;
        this.resources = resources;
        this.habit = habit;
        this.weekStart = weekStart;
    }

    /**
     * The count is the size of the days list, while getDay indexes that list by Calendar day value
     * rather than by position.
     */
    @Override
    public int getCount()
    {
        return habit.getDays().size();
    }

    @Override
    public Object getItem(int position)
    {
        return getDay(position);
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    /**
     * Converts the position to a Calendar day value (1 to 7) and uses it as the list index, so
     * position 0 reads index 2.
     */
    private Habit.Day getDay(int position)
    {
        int calendarDay = toCalendarDay(position);

        return habit.getDays().get(calendarDay);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        final ViewGroup rowView;

        // A missing convertView, or one that is not a ViewGroup, is inflated fresh and gets a
        // ViewHolder as its tag. Any other convertView is assumed to already carry that tag.
        if (convertView == null || !(convertView instanceof ViewGroup))
        {
            rowView = (ViewGroup) inflater.inflate(R.layout.habit_weekday_progress, parent, false);
            ViewHolder holder = new ViewHolder();

            holder.weekdayLetter = (TextView) rowView.findViewById(R.id.weekday_letter);
            holder.resultValue = (TextView) rowView.findViewById(R.id.result_value);
            holder.bottomBar = (ImageView) rowView.findViewById(R.id.bottom_bar);

            rowView.setTag(holder);
        }
        else
        {
            rowView = (ViewGroup) convertView;
        }

        ViewHolder holder = (ViewHolder) rowView.getTag();

        TextView weekdayLetter = holder.weekdayLetter;
        TextView resultValue = holder.resultValue;
        ImageView bottomBar = holder.bottomBar;

        int calendarDay = toCalendarDay(position);

        // Only the weekday of this date matters, for its initial. The date's week depends on what
        // the shared calendar held before, either its creation time or weekStart from an earlier
        // call.
        calendar.set(Calendar.DAY_OF_WEEK, calendarDay);

        weekdayLetter.setText(Html.fromHtml(resources.getString(R.string.html_bold_text, DateUtil.weekdayInitial(calendar.getTime()))));

        calendar.setTime(weekStart);

        Habit.Day day = getDay(position);
        Habit.Result result = day.getResult();
        // May be null, in which case every formatter below yields an empty string.
        final String actualValue = day.getActualValue();

        final String text = habit.getType().enumerate(new Habit.Type.Enumeration<String>()
        {
            @Override
            public String runClub()
            {
                return formatMinutesSeconds(actualValue);
            }

            @Override
            public String moreCalories()
            {
                // Grouped integer formatting: "12345" becomes "12,345" with the default locale's
                // separator. A non-integer string makes Integer.parseInt throw
                // NumberFormatException.
                return actualValue != null ? String.format("%,d", Integer.parseInt(actualValue)) : "";
            }

            @Override
            public String letsRide()
            {
                return formatMinutesSeconds(actualValue);
            }

            @Override
            public String eveningLap()
            {
                return actualValue != null ? String.format("%,d", Integer.parseInt(actualValue)) : "";
            }

            @Override
            public String afternoonLap()
            {
                return actualValue != null ? String.format("%,d", Integer.parseInt(actualValue)) : "";
            }

            @Override
            public String morningLap()
            {
                return actualValue != null ? String.format("%,d", Integer.parseInt(actualValue)) : "";
            }

            @Override
            public String stepItUp()
            {
                return actualValue != null ? String.format("%,d", Integer.parseInt(actualValue)) : "";
            }

            @Override
            public String regularRising()
            {
                // Both clock-time helpers turn a ParseException into an empty string, so an
                // unparsable time leaves the value blank instead of failing the row.
                return getClockTimeAlt();
            }

            @Override
            public String consistentBedtime()
            {
                return getClockTime();
            }

            @Override
            public String dontBeASitter()
            {
                return formatMinutesSeconds(actualValue);
            }

            @Override
            public String moveIt()
            {
                return formatMinutesSeconds(actualValue);
            }

            @Override
            public String getMoreSleep()
            {
                return formatMinutesSeconds(actualValue);
            }

            @Override
            public String wearIt()
            {
                return formatMinutesSeconds(actualValue);
            }


            private String getClockTime()
            {
                String clockTime = "";

                try
                {
                    clockTime = formatClockTime(actualValue);
                }
                catch (ParseException ignored)
                {

                }

                return clockTime;
            }

            private String getClockTimeAlt()
            {
                String clockTime = "";

                try
                {
                    clockTime = formatClockTime(actualValue);
                }
                catch (ParseException ignored)
                {

                }

                return clockTime;
            }
        });

        // With the quota met, every non-winning day gets the week-lose background regardless of
        // its own result. Only when the quota is not met does the per-result mapping apply.
        int backgroundColor = habit.isQuotaMet() && result != Habit.Result.WIN ? R.color.habit_week_lose_background : result.enumerate(new Habit.Result.Enumeration<Integer>()
        {
            @Override
            public Integer noData()
            {
                return android.R.color.transparent;
            }

            @Override
            public Integer lose()
            {
                return R.color.habit_day_lose_background;
            }

            @Override
            public Integer win()
            {
                return R.color.habit_day_win_background;
            }

            @Override
            public Integer inProgress()
            {
                return R.color.habit_day_in_progress_background;
            }
        });

        // With the quota met, every result except noData uses the win text colour and noData uses
        // the future colour. Otherwise each result has its own colour.
        int textColor = habit.isQuotaMet() ? result.enumerate(new Habit.Result.Enumeration<Integer>()
        {
            @Override
            public Integer noData()
            {
                return R.color.habit_week_future_text;
            }

            @Override
            public Integer lose()
            {
                return R.color.habit_day_win_text;
            }

            @Override
            public Integer win()
            {
                return R.color.habit_day_win_text;
            }

            @Override
            public Integer inProgress()
            {
                return R.color.habit_day_win_text;
            }
        }) : result.enumerate(new Habit.Result.Enumeration<Integer>()
        {
            @Override
            public Integer noData()
            {
                return R.color.habit_day_default_text;
            }

            @Override
            public Integer lose()
            {
                return R.color.habit_day_lose_text;

            }

            @Override
            public Integer win()
            {
                return R.color.habit_day_win_text;
            }

            @Override
            public Integer inProgress()
            {
                return R.color.habit_day_in_progress_text;
            }
        });

        // The value colour ignores the quota except for in-progress days, which switch to the lose
        // colour once the quota is met.
        int resultValueColor = result.enumerate(new Habit.Result.Enumeration<Integer>()
        {
            @Override
            public Integer noData()
            {
                return R.color.habit_day_default_text;
            }

            @Override
            public Integer lose()
            {
                return R.color.habit_day_lose_text;
            }

            @Override
            public Integer win()
            {
                return R.color.habit_week_future_text;
            }

            @Override
            public Integer inProgress()
            {
                return habit.isQuotaMet() ? R.color.habit_day_lose_text : R.color.habit_day_in_progress_text;
            }
        });

        // Follows the same rule as the background: quota met and not a win gives the week line,
        // otherwise the line matching the result.
        int lineDrawable = habit.isQuotaMet() && result != Habit.Result.WIN ? R.drawable.habit_win_week_line : result.enumerate(new Habit.Result.Enumeration<Integer>()
        {
            @Override
            public Integer noData()
            {
                return R.drawable.habit_default_line;
            }

            @Override
            public Integer lose()
            {
                return R.drawable.habit_lose_line;
            }

            @Override
            public Integer win()
            {
                return R.drawable.habit_win_line;
            }

            @Override
            public Integer inProgress()
            {
                return R.drawable.habit_in_progress_line;
            }

        });

        // Passing a null typeface keeps the default family in bold. The HTML bold wrapper on the
        // text sets bold as well.
        weekdayLetter.setTypeface(null, Typeface.BOLD);
        weekdayLetter.setBackgroundColor(resources.getColor(backgroundColor));
        resultValue.setTextColor(resources.getColor(resultValueColor));
        resultValue.setText(Html.fromHtml(resources.getString(R.string.html_bold_text, text)));
        weekdayLetter.setTextColor(resources.getColor(textColor));
        bottomBar.setImageDrawable(resources.getDrawable(lineDrawable));
        // calendar now holds weekStart, so only the row whose Calendar day equals weekStart's
        // weekday shows the pointer. Every other row gets a spacer drawable, so all rows keep the
        // same height.
        weekdayLetter.setCompoundDrawablesWithIntrinsicBounds(0, calendar.get(Calendar.DAY_OF_WEEK) == calendarDay ? R.drawable.pointer_triangle : R.drawable.habit_arrow_spacer, 0, 0);

        return rowView;
    }

    /**
     * Rounds the numeric string and splits it by 60 with a zero-padded remainder: "125.6" rounds
     * to 126, 126/60 = 2, 126 - 120 = 6, giving "2:06". Null gives "".
     */
    static String formatMinutesSeconds(String actualValue)
    {
        String minutesSeconds = "";

        if (actualValue != null)
        {
            // Float.valueOf throws NumberFormatException for a non-numeric string.
            int total = Math.round(Float.valueOf(actualValue));
            int minutes = total / 60;
            int seconds = total - minutes * 60;

            minutesSeconds = minutes + ":" + String.format("%02d", seconds);
        }

        return minutesSeconds;
    }

    /**
     * Parses a 24-hour "HH:mm" string such as "22:30" and reformats it through
     * DateUtil.formatTime. Null gives "". An unparsable string throws ParseException to the
     * caller.
     */
    static String formatClockTime(String actualValue) throws ParseException
    {
        String timeString = "";

        if (actualValue != null)
        {
            SimpleDateFormat timestampFormat = new SimpleDateFormat("HH:mm");
            Date date = timestampFormat.parse(actualValue);

            timeString = DateUtil.formatTime(date);
        }

        return timeString;
    }

    // Maps a list position to a Calendar day-of-week value, with the week starting on Monday.
    private static int toCalendarDay(int position)
    {
        // position 0 gives 1 % 7 + 1 = 2 (Calendar.MONDAY), position 5 gives 6 % 7 + 1 = 7
        // (SATURDAY), and position 6 gives 7 % 7 + 1 = 1 (SUNDAY).
        return (position + 1) % 7 + 1;
    }

    /**
     * Swaps the habit and calls notifyDataSetChanged, so the list re-reads the count and rebinds
     * every row from the new days. weekStart stays unchanged.
     */
    public final void setHabit(Habit habit)
    {
        this.habit = habit;
        notifyDataSetChanged();
    }

    /**
     * Stored as the row's tag so recycled rows skip findViewById.
     */
    static class ViewHolder
    {
        TextView weekdayLetter;
        TextView resultValue;
        ImageView bottomBar;
    }
}
