/*
 * Holds one sleep period for the activity feed: its start and end instants and zones, minutes
 * awake, an id, a feed day and optional distance, speed, calorie, heart rate and recovery figures.
 * Either constructor fills the fields once, and they never change afterwards. Only the inherited
 * viewType, workoutType, subtitle and description fields are set from outside. These inherited
 * fields take part in equals and in the cached hashCode. writeToParcel and CREATOR must write and
 * read the same values in the same order, or a parcel round trip shifts every later field.
 * getDurationMinutes and getSleepMinutes turn the time span into whole minutes.
 */
package com.torbetec.android.basis.peak.data.ui;

import android.os.Parcel;
import android.os.Parcelable;

import com.torbetec.android.basis.peak.util.DateUtil;

import java.util.Date;
import java.util.TimeZone;

public class ActivityFeedSleep extends ActivityFeedItem implements Parcelable {
    /**
     * Subtracted from the start-to-end span by getSleepMinutes; also compared in equals and mixed
     * into hashCode.
     */
    private final int awakeMinutes;
    private final Date startTime;
    private final Date endTime;
    private final TimeZone startZone;
    private final TimeZone endZone;
    /**
     * This field and the three heart rate fields and recovery are null when the shorter
     * constructor is used; the getters and writeToParcel turn null into 0, so after a parcel round
     * trip they come back as 0 rather than null.
     */
    private final Integer calories;
    private final Float avgHeartRate;
    private final Float maxHeartRate;
    private final Float minHeartRate;
    private final Integer recovery;


    private final String activityId;
    private final Date date;
    private final Float distance;
    private final Float averageSpeed;
    private final String apiName;
    /**
     * Null until the first hashCode call, which stores the result here; later calls return the
     * stored value without recomputing it.
     */
    private Integer cachedHashCode;

    /**
     * Leaves calories, heart rates and recovery null, so their getters report 0 for items built
     * this way.
     */
    public ActivityFeedSleep(Date startTime, Date endTime,
                             TimeZone startZone, TimeZone endZone,
                             String apiName, int awakeMinutes,
                             String activityId, Date date,
                             Float distance, Float averageSpeed) {
        this.startTime = startTime;
        this.endTime = endTime;
        this.startZone = startZone;
        this.endZone = endZone;
        this.apiName = apiName;
        this.awakeMinutes = awakeMinutes;
        this.activityId = activityId;
        // A null date falls back to DateUtil.startOfDay(startTime), so the feed day of a sleep
        // that crosses midnight follows its start, not its end.
        this.date = date != null ? date : DateUtil.startOfDay(startTime);
        this.distance = distance;
        this.averageSpeed = averageSpeed;
        this.calories = null;
        this.avgHeartRate = null;
        this.maxHeartRate = null;
        this.minHeartRate = null;
        this.recovery = null;
    }

    /**
     * The metric parameters are primitives, so after this constructor the boxed metric fields are
     * never null.
     */
    public ActivityFeedSleep(Date startTime, Date endTime,
                             TimeZone startZone, TimeZone endZone,
                             String apiName, int awakeMinutes,
                             String activityId, Date date,
                             Float distance, Float averageSpeed,
                             int calories, float avgHeartRate,
                             float maxHeartRate, float minHeartRate,
                             int recovery) {
        this.startTime = startTime;
        this.endTime = endTime;
        this.startZone = startZone;
        this.endZone = endZone;
        this.apiName = apiName;
        this.awakeMinutes = awakeMinutes;
        this.activityId = activityId;
        this.date = date != null ? date : DateUtil.startOfDay(startTime);
        this.distance = distance;
        this.averageSpeed = averageSpeed;
        this.calories = calories;
        this.avgHeartRate = avgHeartRate;
        this.maxHeartRate = maxHeartRate;
        this.minHeartRate = minHeartRate;
        this.recovery = recovery;
    }

    public final Date getStartTime() {
        return startTime;
    }

    public final Date getEndTime() {
        return endTime;
    }

    public final TimeZone getStartZone() {
        return startZone;
    }

    public final TimeZone getEndZone() {
        return endZone;
    }

    /**
     * Returns 0 for a missing value, so a caller cannot tell an absent figure from a measured 0;
     * the heart rate and recovery getters below work the same way.
     */
    public final int getCalories() {
        return calories == null ? 0 : calories;
    }


    public final float getAvgHeartRate() {
        return avgHeartRate == null ? 0 : avgHeartRate;
    }

    public final float getMaxHeartRate() {
        return maxHeartRate == null ? 0 : maxHeartRate;
    }

    public final float getMinHeartRate() {
        return minHeartRate == null ? 0 : minHeartRate;
    }

    public final int getRecovery() {
        return recovery == null ? 0 : recovery;
    }

    public final String getActivityId() {
        return activityId;
    }

    public final Date getDate() {
        return date;
    }

    public final Float getDistance() {
        return distance;
    }


    public final String getApiName() {
        return apiName;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ActivityFeedSleep)) return false;

        ActivityFeedSleep that = (ActivityFeedSleep) o;

        // Each `!(a != null ? !a.equals(b) : b != null)` term holds when both sides are null or
        // both are equal. Calories, heart rates, recovery, distance and averageSpeed are not
        // compared, so two items that differ only in those are equal.
        return awakeMinutes == that.awakeMinutes
                && !(activityId != null ? !activityId.equals(that.activityId) : that.activityId != null)
                && !(date != null ? !date.equals(that.date) : that.date != null)
                && !(endTime != null ? !endTime.equals(that.endTime) : that.endTime != null)
                && !(startTime != null ? !startTime.equals(that.startTime) : that.startTime != null)
                && !(startZone != null ? !startZone.equals(that.startZone) : that.startZone != null)
                && !(endZone != null ? !endZone.equals(that.endZone) : that.endZone != null)
                && !(apiName != null ? !apiName.equals(that.apiName) : that.apiName != null)
                && viewType == that.viewType
                && workoutType == that.workoutType
                && !(subtitle != null ? !subtitle.equals(that.subtitle) : that.subtitle != null)
                && !(description != null ? !description.equals(that.description) : that.description != null);

    }

    @Override
    public int hashCode() {
        // The first call fixes the value from the same fields that equals compares. The inherited
        // fields are assigned after construction (see createFromParcel), so they must be set
        // before hashCode or describe is first called, or the stored value will not reflect them.
        if (cachedHashCode == null) {
            int result = (startTime != null ? startTime.hashCode() : 0);
            result = 31 * result + (endTime != null ? endTime.hashCode() : 0);
            result = 31 * result + (startZone != null ? startZone.hashCode() : 0);
            result = 31 * result + (endZone != null ? endZone.hashCode() : 0);
            result = 31 * result + (apiName != null ? apiName.hashCode() : 0);
            result = 31 * result + (activityId != null ? activityId.hashCode() : 0);
            result = 31 * result + (date != null ? date.hashCode() : 0);
            result = 31 * result + awakeMinutes;
            result = 31 * result + viewType;
            result = 31 * result + (workoutType != null ? workoutType.hashCode() : 0);
            result = 31 * result + (subtitle != null ? subtitle.hashCode() : 0);
            result = 31 * result + (description != null ? description.hashCode() : 0);
            cachedHashCode = result;
        }
        return cachedHashCode;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // startTime, endTime and date must be non-null here, because getTime on null throws
        // NullPointerException; the order of writes below is exactly the order CREATOR reads.
        dest.writeLong(startTime.getTime());
        dest.writeLong(endTime.getTime());
        dest.writeSerializable(startZone);
        dest.writeSerializable(endZone);
        dest.writeString(apiName);
        dest.writeInt(awakeMinutes);
        dest.writeString(activityId);
        dest.writeLong(date.getTime());
        // -1 stands for a null distance or speed; the reader maps it back to null.
        dest.writeFloat(distance != null ? distance : -1f);
        dest.writeFloat(averageSpeed != null ? averageSpeed : -1f);
        dest.writeInt(calories == null ? 0 : calories);
        dest.writeFloat(avgHeartRate == null ? 0.0f : avgHeartRate);
        dest.writeFloat(maxHeartRate == null ? 0.0f : maxHeartRate);
        dest.writeFloat(minHeartRate == null ? 0.0f : minHeartRate);
        dest.writeInt(recovery == null ? 0 : recovery);
        dest.writeInt(viewType);
        // Stored as an ordinal, with -1 for null; the reader indexes WorkoutType.values() with it,
        // so writer and reader must share the same constant order.
        dest.writeInt(workoutType == null ? -1 : workoutType.ordinal());
        dest.writeString(subtitle);
        dest.writeString(description);

    }

    @SuppressWarnings("unused")
    public static final Parcelable.Creator<ActivityFeedSleep> CREATOR =
            new Parcelable.Creator<ActivityFeedSleep>() {
                public ActivityFeedSleep createFromParcel(@SuppressWarnings("NullableProblems") Parcel in) {
                    Date startTime = new Date(in.readLong());
                    Date endTime = new Date(in.readLong());

                    TimeZone startZone = (TimeZone) in.readSerializable();
                    TimeZone endZone = (TimeZone) in.readSerializable();

                    String apiName = in.readString();
                    int awakeMinutes = in.readInt();
                    String activityId = in.readString();
                    Date date = new Date(in.readLong());
                    float distanceFloat = in.readFloat();
                    // Only negative values become null, so a written distance of 0 comes back as
                    // 0.
                    Float distance = distanceFloat < 0 ? null : distanceFloat;
                    float averageSpeedFloat = in.readFloat();
                    // Zero or negative becomes null here, so a stored speed of 0 comes back as
                    // null.
                    Float averageSpeed = averageSpeedFloat <= 0 ? null : averageSpeedFloat;

                    int calories = in.readInt();
                    float heartRate = in.readFloat();
                    float maxHeartRate = in.readFloat();
                    float minHeartRate = in.readFloat();
                    // Heart rates, calories and recovery were written as 0 when null and go to the
                    // primitive constructor, so they return as 0.
                    int recovery = in.readInt();

                    int viewType = in.readInt();

                    ActivityFeedSleep a = new ActivityFeedSleep(startTime, endTime, startZone, endZone,
                            apiName, awakeMinutes,
                            activityId, date,
                            distance, averageSpeed,
                            calories, heartRate, maxHeartRate, minHeartRate, recovery);
                    // The constructor does not take the inherited fields, so they are set on the
                    // new object; reading the ordinal after viewType keeps the same order as
                    // writeToParcel.
                    a.viewType = viewType;
                    int wt = in.readInt();
                    if(wt != -1){
                        a.workoutType = WorkoutType.values()[wt];
                    } else {
                        a.workoutType = null;
                    }
                    a.subtitle = in.readString();
                    a.description = in.readString();
                    return a;
                }

                public ActivityFeedSleep[] newArray(int size) {
                    return new ActivityFeedSleep[size];
                }
            };


    /**
     * For example, a span of 22:00 to 06:30 is 30,600,000 ms, which is 510.0 minutes, so 510 is
     * returned. Math.round rounds a half minute up, so 90,000 ms gives 2.
     */
    public final int getDurationMinutes() {
        return Math.round(((endTime.getTime() - startTime.getTime()) / 60000.0f));
    }

    public final int getSleepMinutes() {
        // Awake minutes are subtracted before rounding: the 510-minute span above with 25 awake
        // minutes gives 485.
        return Math.round(((endTime.getTime() - startTime.getTime()) / 60000.0f) - awakeMinutes);
    }

    public final int compareStart(Date time) {
        // Returns -1 when either date is null, so a missing time always compares as earlier;
        // otherwise it returns the sign of Date.compareTo.
        return startTime != null && time != null ? startTime.compareTo(time) : -1;
    }

    /**
     * Returns "?" for null, so it can be used directly in log strings.
     */
    public static String describeOrNull(ActivityFeedSleep activity) {
        return activity == null ? "?" : activity.describe();
    }

    /**
     * Calls hashCode, so calling it also fixes the cached hash value.
     */
    public final String describe() {
        return ActivityFeedSleep.class.getSimpleName()
                + "::activityId=" + (activityId == null ? "?" : activityId)
                + ",hashCode=" + hashCode();
    }
}
