/*
 * Converts a v1 sleep feed item into an ActivityFeedSleep whose start and end share one
 * fixed-offset zone and whose day is set one calendar day before event_time.
 */
package com.torbetec.android.basis.peak.data.transformer;

import com.torbetec.android.basis.peak.data.api.v1.SleepFeedItem;
import com.torbetec.android.basis.peak.data.ui.ActivityFeedSleep;
import com.torbetec.android.basis.peak.util.Transformer;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.SimpleTimeZone;
import java.util.concurrent.TimeUnit;

public class SleepFeedItemToActivityFeedSleepTransformer
    implements Transformer<SleepFeedItem, ActivityFeedSleep> {

  @Override
  public ActivityFeedSleep transform(final SleepFeedItem sleepFeedItem) {
    // tzoffset is in hours, so 2.0 gives 7,200,000 ms; fractions of an hour are kept, so 5.5
    // gives 19,800,000 ms.
    final SimpleTimeZone timeZone = new SimpleTimeZone(
        (int) Math.round(sleepFeedItem.tzoffset * (double) TimeUnit.HOURS.toMillis(1)), "");

    // The calendar uses the device's default zone, not the item's offset. Times are in seconds,
    // and 1000L keeps the millisecond product in long arithmetic. Example: an event_time of 01:00
    // on the 10th gives 01:00 on the 9th.
    final GregorianCalendar startDay = new GregorianCalendar();
    startDay.setTimeInMillis(sleepFeedItem.event_time * 1000L);
    startDay.add(Calendar.DAY_OF_YEAR, -1);

    return new ActivityFeedSleep(
        new Date(sleepFeedItem.startTimeSeconds * 1000L),
        new Date(sleepFeedItem.endTimeSeconds * 1000L),
        timeZone,
        timeZone,
        "sleep",
        sleepFeedItem.durationAwoken,
        sleepFeedItem.activityId,
        startDay.getTime(),
        null,
        null
    );
  }
}
