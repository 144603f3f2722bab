/*
 * Holds the full detail of one sleep activity: times and zone names, stage minutes and
 * percentages, quality, heart rate average, and lists of sleep stages and events. It is built
 * either from explicit values or by copying the content of an API SleepActivity, which also
 * converts the nested API stage and event objects. The two lists are private, and their getters
 * hand out fresh copies, so callers cannot change them. Static helpers format a timestamp as a
 * month-day-year string and describe an instance for logs.
 */
package com.torbetec.android.basis.peak.data.ui;

import com.torbetec.android.basis.peak.data.api.v2.SleepActivity;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ActivitySleep {
    public final int actualSeconds;
    public final float calories;
    public final String date;
    public final long startTime;
    public final String startZoneName;
    public final long endTime;
    public final String endZoneName;
    public final boolean sealed;
    public final String type;
    public final String id;
    public final int deepMinutes;
    public final float deepPercent;
    public final int interruptionMinutes;
    public final int lightMinutes;
    public final float lightPercent;
    public final int quality;
    public final int remMinutes;
    public final float remPercent;
    public final int tossAndTurn;
    public final int unknownMinutes;
    public final float unknownPercent;
    public final float avgHeartRate;

    /**
     * Start empty; a constructor fills them only when it is given a non-null source list, so a
     * missing list leaves them empty rather than null.
     */
    private final ArrayList<SleepStage> stages = new ArrayList<SleepStage>();
    private final ArrayList<SleepEvent> events = new ArrayList<SleepEvent>();

    public ActivitySleep(
            int actualSeconds,
            int calories,
            String date,
            long startTime,
            String startZoneName,
            long endTime,
            String endZoneName,
            String id,
            boolean sealed,
            String type,
            String internalId,
            int deepMinutes,
            float deepPercent,
            int interruptionMinutes,
            int awakeMinutes,
            int lightMinutes,
            float lightPercent,
            int quality,
            int remMinutes,
            float remPercent,
            int tossAndTurn,
            int unknownMinutes,
            float unknownPercent,
            float avgHeartRate,
            float maxHeartRate,
            float minHeartRate,
            int recovery,
            List<SleepEvent> events,
            List<SleepStage> stages
    ) {
        this.actualSeconds = actualSeconds;
        // The int calories argument is widened into the float field.
        this.calories = calories;
        this.date = date;
        this.startTime = startTime;
        this.startZoneName = startZoneName;
        this.endTime = endTime;
        this.endZoneName = endZoneName;
        // Stored as passed in.
        this.sealed = sealed;
        this.type = type;
        this.id = internalId;
        this.deepMinutes = deepMinutes;
        this.deepPercent = deepPercent;
        this.interruptionMinutes = interruptionMinutes;
        this.lightMinutes = lightMinutes;
        this.lightPercent = lightPercent;
        this.quality = quality;
        this.remMinutes = remMinutes;
        this.remPercent = remPercent;
        this.tossAndTurn = tossAndTurn;
        this.unknownMinutes = unknownMinutes;
        this.unknownPercent = unknownPercent;

        this.avgHeartRate = avgHeartRate;
        // Copies the elements into this object's own list, so later changes to the caller's list
        // do not affect this one, although the elements themselves are shared.
        if (stages != null) {
            this.stages.clear();
            this.stages.addAll(stages);
        }
        if (events != null) {
            this.events.clear();
            this.events.addAll(events);
        }
    }


    /**
     * Every object on the path to each copied value must be present, including start_time,
     * end_time and their time_zone objects, sleep and heart_rate; a null anywhere throws
     * NullPointerException. Only stages and events may be null, and then the lists stay empty.
     */
    public ActivitySleep(SleepActivity sleep) {
        this.actualSeconds = sleep.content.actual_seconds;
        this.calories = sleep.content.calories;
        this.date = sleep.content.date;
        this.startTime = sleep.content.start_time.timestamp;
        this.startZoneName = sleep.content.start_time.time_zone.name;
        this.endTime = sleep.content.end_time.timestamp;
        this.endZoneName = sleep.content.end_time.time_zone.name;
        this.sealed = sleep.content.sealed;
        this.type = sleep.content.type;
        this.id = sleep.content.id;

        this.deepMinutes = sleep.content.sleep.deep_minutes;
        this.deepPercent = sleep.content.sleep.deep_percent;
        this.interruptionMinutes = sleep.content.sleep.interruption_minutes;
        this.lightMinutes = sleep.content.sleep.light_minutes;
        this.lightPercent = sleep.content.sleep.light_percent;
        this.quality = sleep.content.sleep.quality;
        this.remMinutes = sleep.content.sleep.rem_minutes;
        this.remPercent = sleep.content.sleep.rem_percent;
        this.tossAndTurn = sleep.content.sleep.toss_and_turn;
        this.unknownMinutes = sleep.content.sleep.unknown_minutes;
        this.unknownPercent = sleep.content.sleep.unknown_percent;

        this.avgHeartRate = sleep.content.heart_rate.avg;
        if (sleep.content.stages != null) {
            this.stages.clear();
            // Each API stage is converted into the nested SleepStage so this class keeps no
            // reference to the API objects.
            for (SleepActivity.Content.SleepStage stage : sleep.content.stages) {
                this.stages.add(new SleepStage(stage));
            }
        }
        if (sleep.content.events != null) {
            this.events.clear();
            for (SleepActivity.Content.SleepEvent event : sleep.content.events) {
                this.events.add(new SleepEvent(event));
            }
        }
    }

    /**
     * Copies one API event's instant, zone name and type; e.time and its time_zone must be
     * non-null.
     */
    public static class SleepEvent {
        public final long timestamp;
        public final String timeZoneName;
        public final String type;

        public SleepEvent(SleepActivity.Content.SleepEvent e) {
            this.timestamp = e.time.timestamp;
            this.timeZoneName = e.time.time_zone.name;
            this.type = e.type;
        }
    }

    /**
     * Copies one API stage's type and its start and end instants and zone names; both time objects
     * and their zones must be non-null.
     */
    public static class SleepStage {
        public final String type;
        public final long startTime;
        public final String startZoneName;
        public final long endTime;
        public final String endZoneName;

        public SleepStage(SleepActivity.Content.SleepStage stage) {
            this.type = stage.type;
            this.startTime = stage.start_time.timestamp;
            this.startZoneName = stage.start_time.time_zone.name;
            this.endTime = stage.end_time.timestamp;
            this.endZoneName = stage.end_time.time_zone.name;
        }
    }


    /**
     * Returns null instead of throwing if formatting fails. For example, 0 gives "01-01-1970" in a
     * UTC default zone and "12-31-1969" in a zone west of UTC.
     */
    public static String formatTimestamp(long timestamp) {
        String formatted = null;
        try {
            formatted = formatDate(new Date(timestamp));
        } catch (Exception ignored) {
        }
        return formatted;
    }


    private static String formatDate(Date date) {
        //format has no time zone; the date is rendered in the default (local) time zone
        DateFormat formatter = new SimpleDateFormat("MM-dd-yyyy");
        String formatted = null;
        try {
            formatted = formatter.format(date);
        } catch (Exception ignored) {
        }
        return formatted;
    }


    /**
     * An empty placeholder: all numbers are 0, strings are empty, sealed is true and both lists
     * are empty.
     */
    public ActivitySleep() {
        this(
                0, 0, "", 0, "", 0, "", "", true, "", "",
                0, 0, 0,
                0, 0, 0, 0,
                0, 0, 0, 0,
                0, 0, 0, 0,
                0,
                new ArrayList<SleepEvent>(),
                new ArrayList<SleepStage>());
    }


    /**
     * Returns a new list on each call; adding to or removing from it leaves this object's events
     * unchanged.
     */
    public final List<SleepEvent> getEvents() {
        return new ArrayList<SleepEvent>(events);
    }

    public final List<SleepStage> getStages() {
        return new ArrayList<SleepStage>(stages);
    }


    /**
     * Returns "?" for a null item and shows "?" in place of a null id.
     */
    @SuppressWarnings("unused")
    public static String describe(ActivitySleep item) {
        return item == null ? "?" : ActivitySleep.class.getSimpleName() + "::activityId=" + (item.id == null ? "?" : item.id);
    }

}
