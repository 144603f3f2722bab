/*
 * Wraps exactly one feed item, either an exercise or a sleep, behind a single set of accessors.
 * Each accessor uses the exercise when it is present and the sleep otherwise, so a wrapper built
 * from null throws NullPointerException on use. A separate duration value lives on the wrapper
 * itself, with -1 meaning unset. It travels through a parcel after the wrapped item.
 * StartTimeComparator orders wrappers by start time through compareStart, which delegates to the
 * wrapped item.
 */
package com.torbetec.android.basis.peak.data.ui;

import android.os.Parcel;
import android.os.Parcelable;

import com.torbetec.android.basis.peak.util.Action;

import java.util.Comparator;
import java.util.Date;
import java.util.TimeZone;

public class ChartableActivityFeedItem implements Parcelable {
    private final ActivityFeedExercise exercise;
    private final ActivityFeedSleep sleep;
    /**
     * -1 means no duration has been set; getDuration then substitutes a default depending on the
     * wrapped kind.
     */
    private double duration = -1d;

    public ChartableActivityFeedItem(ActivityFeedExercise activity) {
        this.exercise = activity;
        this.sleep = null;
    }

    public ChartableActivityFeedItem(ActivityFeedSleep sleep) {
        this.exercise = null;
        this.sleep = sleep;
    }

    public final String getActivityId() {
        return exercise != null ? exercise.getActivityId() : sleep.getActivityId();
    }

    public final Date getDate() {
        return exercise != null ? exercise.getDay() : sleep.getDate();
    }

    public final Date getStartTime() {
        return exercise != null ? exercise.getStartTime() : sleep.getStartTime();
    }

    public final Date getEndTime() {
        return exercise != null ? exercise.getEndTime() : sleep.getEndTime();
    }

    /**
     * Returns -1 when the other item has no start time; otherwise it delegates to the wrapped
     * item, which itself returns -1 when its own start is null.
     */
    final int compareStart(ChartableActivityFeedItem other) {
        Date time = other.getStartTime();
        return time == null ? -1 : exercise != null ? exercise.compareStartTime(time) : sleep.compareStart(time);
    }


    public final TimeZone getStartZone() {
        return exercise != null ? exercise.getStartTimeZone() : sleep.getStartZone();
    }

    public final TimeZone getEndZone() {
        return exercise != null ? exercise.getEndTimeZone() : sleep.getEndZone();
    }

    public final int getSleepMinutes() {
        return exercise != null ? exercise.getDurationMinutesRounded() : sleep.getSleepMinutes();
    }

    public final int getSleepSeconds() {
        // Minutes times 60, for example 485 minutes gives 29,100 seconds.
        return getSleepMinutes() * 60;
    }

    public final Float getPace() {
        return exercise != null ? exercise.getCalories() : null;
    }

    public final Float getDistance() {
        return exercise != null ? exercise.getAvgHeartRate() : sleep.getDistance();
    }

    public final Integer getCalories() {
        return exercise != null ? exercise.getSteps() : 0;
    }

    @SuppressWarnings("unused")
    public final String getApiName() {
        return exercise != null ? exercise.getType().apiName : sleep.getApiName();
    }

    /**
     * Runs the action only when this wrapper holds an exercise and the action is non-null; it
     * returns the exercise, or null for a sleep wrapper, so a caller can tell whether anything
     * ran.
     */
    public final ActivityFeedExercise applyExercise(Action<ActivityFeedExercise> perform) {
        if (exercise != null && perform != null) {
            perform.perform(exercise);
        }
        return exercise;
    }

    public final ActivityFeedSleep applySleep(Action<ActivityFeedSleep> perform) {
        if (sleep != null && perform != null) {
            perform.perform(sleep);
        }
        return sleep;
    }


    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // getClass equality rather than instanceof means a subclass instance never equals a plain
        // wrapper.
        if (o == null || getClass() != o.getClass()) return false;

        ChartableActivityFeedItem that = (ChartableActivityFeedItem) o;

        // Null-safe on both slots: two wrappers are equal when they wrap equal exercises, or equal
        // sleeps, with the unused slot null on both sides.
        return (this.exercise != null ? this.exercise.equals(that.exercise) : that.exercise == null)
                && (this.sleep != null ? this.sleep.equals(that.sleep) : that.sleep == null);
    }

    @Override
    public int hashCode() {
        int result = (this.exercise != null ? this.exercise.hashCode() : 0);
        result = 31 * result + (sleep != null ? sleep.hashCode() : 0);
        return result;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The wrapped object is written first, followed by the duration set on the wrapper.
        if (exercise != null) {
            dest.writeParcelable(exercise, flags);
        } else {
            dest.writeParcelable(sleep, flags);
        }
        dest.writeDouble(duration);
    }

    @SuppressWarnings("unused")
    public static final Parcelable.Creator<ChartableActivityFeedItem> CREATOR =
            new Parcelable.Creator<ChartableActivityFeedItem>() {
                public ChartableActivityFeedItem createFromParcel(@SuppressWarnings("NullableProblems") Parcel in) {
                    // The class loader of this class is passed so the nested item's Creator can be
                    // found; whatever is not an ActivityFeedExercise is cast to ActivityFeedSleep,
                    // including null.
                    Object parcelable = in.readParcelable(ChartableActivityFeedItem.class.getClassLoader());
                    ChartableActivityFeedItem item = parcelable instanceof ActivityFeedExercise
                            ? new ChartableActivityFeedItem((ActivityFeedExercise) parcelable)
                            : new ChartableActivityFeedItem((ActivityFeedSleep) parcelable);
                    // Read after the nested item, matching the write order in writeToParcel.
                    item.setDuration(in.readDouble());
                    return item;
                }

                public ChartableActivityFeedItem[] newArray(int size) {
                    return new ChartableActivityFeedItem[size];
                }
            };

    public final void setDuration(double duration) {
        this.duration = duration;
    }

    /**
     * When unset, an exercise wrapper reports ActivityFeedExercise.unknownValue() and a sleep
     * wrapper reports -1. Setting exactly -1 through setDuration counts as unset.
     */
    public final Double getDuration() {
        return duration == -1d ? exercise != null ? ActivityFeedExercise.unknownValue() : -1d : duration;
    }

    /**
     * The raw Comparator casts both arguments to ChartableActivityFeedItem, so comparing anything
     * else throws ClassCastException.
     */
    public static final class StartTimeComparator implements Comparator {
        // set by the constructor; false orders items by descending start time
        private boolean ascending = false;

        public StartTimeComparator(boolean ascending) {
            this.ascending = ascending;
        }

        @Override
        public final int compare(Object o, Object t1) {
            ChartableActivityFeedItem item0 = (ChartableActivityFeedItem) o;
            ChartableActivityFeedItem item1 = (ChartableActivityFeedItem) t1;
            int result = -1;
            if (item0 != null && item1 != null) {
                // The sign of compareStart is kept for ascending order and flipped for descending.
                // For example, with item0 at 08:00 and item1 at 07:00, compareStart is positive,
                // so descending gives a negative result and item0 sorts first. A null item yields
                // -1.
                result = ascending ? 1 : -1;
                result *= item0.compareStart(item1);
            }
            return result;
        }

        @Override
        public final boolean equals(Object o) {
            return false;
        }
    }
}
