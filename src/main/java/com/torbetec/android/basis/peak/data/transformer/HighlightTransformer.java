package com.torbetec.android.basis.peak.data.transformer;

import com.torbetec.android.basis.peak.data.api.v2.Highlight;
import com.torbetec.android.basis.peak.data.ui.ActivityFeedExercise;
import com.torbetec.android.basis.peak.data.ui.ActivityFeedSleep;
import com.torbetec.android.basis.peak.data.ui.ActivityHighlight;
import com.torbetec.android.basis.peak.data.ui.ExerciseType;
import com.torbetec.android.basis.peak.util.DateUtil;
import com.torbetec.android.basis.peak.util.Transformer;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.SimpleTimeZone;
import java.util.concurrent.TimeUnit;

/**
 * Builds a highlight from an optional sleep and an optional activity; either one may come out
 * null.
 */
public class HighlightTransformer implements Transformer<Highlight, ActivityHighlight> {

  @Override public ActivityHighlight transform(final Highlight value) {
    final Highlight.Content.Sleep sleep = value.content.sleep;
    ActivityFeedSleep activityFeedSleep = null;
    // A sleep without start, end and id is treated as absent
    if (!(sleep.start_time == null && sleep.end_time == null && sleep.id == null)) {
      // API timestamps are in seconds; Date takes milliseconds.
      final Date startTime = new Date(TimeUnit.SECONDS.toMillis(sleep.start_time.timestamp));
      final Date endTime = new Date(TimeUnit.SECONDS.toMillis(sleep.end_time.timestamp));
      // Offsets are in minutes, so an offset of -480 gives a zone of -28,800,000 ms.
      final SimpleTimeZone startTimeZone =
          new SimpleTimeZone((int) TimeUnit.MINUTES.toMillis(sleep.start_time.time_zone.offset),
              "tz");
      final SimpleTimeZone endTimeZone =
          new SimpleTimeZone((int) TimeUnit.MINUTES.toMillis(sleep.end_time.time_zone.offset),
              "tz");

      // The start day is computed in the sleep's own offset, not the device's default zone.
      final Calendar startDay = GregorianCalendar.getInstance(startTimeZone);
      startDay.setTime(startTime);
      GregorianCalendar.getInstance().setTime(endTime);
      // Sleep starting before 5 AM belongs to the previous day
      if (startDay.get(Calendar.HOUR_OF_DAY) < 5) {
        // For example, a sleep starting at 02:00 on the 10th counts toward the 9th.
        startDay.add(Calendar.DAY_OF_YEAR, -1);
      }
      // The day is read back in the device's zone (e.g. the sleep screen's date), so the sleep's
      // own wall-clock date and time are carried over to a device-zone Date.
      final Calendar localDay = GregorianCalendar.getInstance();
      localDay.clear();
      localDay.set(startDay.get(Calendar.YEAR), startDay.get(Calendar.MONTH), startDay.get(Calendar.DAY_OF_MONTH),
          startDay.get(Calendar.HOUR_OF_DAY), startDay.get(Calendar.MINUTE), startDay.get(Calendar.SECOND));

      // The two time zones are kept separately because a sleep may cross an offset change.
      activityFeedSleep = new ActivityFeedSleep(
          startTime,
          endTime,
          startTimeZone,
          endTimeZone,
          null,
          sleep.sleep.interruption_minutes,
          sleep.id,
          localDay.getTime(),
          null,
          null,
          sleep.sleep.interruptions,
          sleep.sleep.rem_percent,
          sleep.sleep.deep_percent,
          sleep.sleep.light_percent,
          sleep.sleep.quality);
    }

    final Highlight.Content.Activity activity = value.content.activity;
    ActivityFeedExercise activityFeedExercise = null;
    // An activity without start, end, type and calories is treated as absent
    if (!(activity.start_time == null && activity.end_time == null && activity.type == null
        && activity.calories == 0.0F)) {
      final Date startTime = new Date(TimeUnit.SECONDS.toMillis(activity.start_time.timestamp));

      activityFeedExercise = new ActivityFeedExercise(
          activity.id,
          DateUtil.startOfDay(startTime),
          startTime,
          new Date(TimeUnit.SECONDS.toMillis(activity.end_time.timestamp)),
          new SimpleTimeZone(
              (int) TimeUnit.MINUTES.toMillis(activity.start_time.time_zone.offset),
              "tz"),
          new SimpleTimeZone(
              (int) TimeUnit.MINUTES.toMillis(activity.end_time.time_zone.offset),
              "tz"),
          ExerciseType.fromApiName(activity.type),
          Float.valueOf(activity.calories),
          activity.heart_rate.avg,
          activity.steps);
    }

    return new ActivityHighlight(activityFeedSleep, activityFeedExercise);
  }
}
