/*
 * Realm-stored record of one workout, held as plain fields behind getters and setters that only
 * read and write them. The copy constructor reads every value through another instance's getters
 * into a new instance that Realm does not manage. Any rules on the values, such as the day format
 * or the source codes, are kept by the callers, not checked here. toString prints the identity,
 * timing and sync fields, and leaves out the name, description, time zones, calories, heart rate,
 * steps and createDate.
 */
package com.torbetec.android.basis.peak.realm;

import java.util.Date;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * A workout entered or edited by hand, synced with the server by the sync adapter. day is the
 * local date as yyyyMMdd; source 0 is a new manual workout, 1 an edited server activity; deleted
 * workouts stay until the server has the deletion.
 */
public class Workout extends RealmObject {

    /**
     * Realm keeps at most one stored workout per id, so ids must be unique across all workouts.
     */
    @PrimaryKey
    private String id;
    private int day;
    private String name;
    private String description;
    /**
     * A Date holds only an instant, so the zone at start and at end is stored in its own string
     * field beside it.
     */
    private Date startTime;
    private Date endTime;
    private String startTimeZone;
    private String endTimeZone;
    private String type;
    private float calories;
    private float avgHeartRate;
    private int steps;
    private boolean deleted;
    private int source;
    private Date createDate;
    private Date updateDate;
    private String activityId;
    private Date serverUpdateDate;

    /**
     * Realm needs a public no-argument constructor to create instances itself.
     */
    public Workout() {
    }

    /**
     * An unmanaged copy of the workout's values.
     */
    public Workout(Workout other) {
        // The values are read through the getters, not from other's fields, because a
        // Realm-managed instance keeps its values in the database rather than in its Java fields.
        this.id = other.getId();
        this.day = other.getDay();
        this.name = other.getName();
        this.description = other.getDescription();
        this.startTime = other.getStartTime();
        this.endTime = other.getEndTime();
        this.startTimeZone = other.getStartTimeZone();
        this.endTimeZone = other.getEndTimeZone();
        this.type = other.getType();
        this.calories = other.getCalories();
        this.avgHeartRate = other.getAvgHeartRate();
        this.steps = other.getSteps();
        // Copying deleted and source as well means the copy has the same sync state as the
        // original.
        this.deleted = other.isDeleted();
        this.source = other.getSource();
        this.createDate = other.getCreateDate();
        this.updateDate = other.getUpdateDate();
        this.activityId = other.getActivityId();
        this.serverUpdateDate = other.getServerUpdateDate();
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public int getDay() {
        return day;
    }

    public void setDay(int day) {
        this.day = day;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Date getStartTime() {
        return startTime;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    public Date getEndTime() {
        return endTime;
    }

    public void setEndTime(Date endTime) {
        this.endTime = endTime;
    }

    public String getStartTimeZone() {
        return startTimeZone;
    }

    public void setStartTimeZone(String startTimeZone) {
        this.startTimeZone = startTimeZone;
    }

    public String getEndTimeZone() {
        return endTimeZone;
    }

    public void setEndTimeZone(String endTimeZone) {
        this.endTimeZone = endTimeZone;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public float getCalories() {
        return calories;
    }

    public void setCalories(float calories) {
        this.calories = calories;
    }

    public float getAvgHeartRate() {
        return avgHeartRate;
    }

    public void setAvgHeartRate(float avgHeartRate) {
        this.avgHeartRate = avgHeartRate;
    }

    public int getSteps() {
        return steps;
    }

    public void setSteps(int steps) {
        this.steps = steps;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    public int getSource() {
        return source;
    }

    public void setSource(int source) {
        this.source = source;
    }

    public Date getCreateDate() {
        return createDate;
    }

    public void setCreateDate(Date createDate) {
        this.createDate = createDate;
    }

    public Date getUpdateDate() {
        return updateDate;
    }

    public void setUpdateDate(Date updateDate) {
        this.updateDate = updateDate;
    }

    public String getActivityId() {
        return activityId;
    }

    public void setActivityId(String activityId) {
        this.activityId = activityId;
    }

    public Date getServerUpdateDate() {
        return serverUpdateDate;
    }

    public void setServerUpdateDate(Date serverUpdateDate) {
        this.serverUpdateDate = serverUpdateDate;
    }

    @Override
    public String toString() {
        // The getters are used here for the same reason as in the copy constructor, so a managed
        // instance prints its stored values.
        return "Workout{id=" + getId() + ", activityId=" + getActivityId() + ", type=" + getType()
                + ", day=" + getDay() + ", startTime=" + getStartTime() + ", endTime=" + getEndTime()
                + ", source=" + getSource() + ", deleted=" + isDeleted() + ", updateDate=" + getUpdateDate()
                + ", serverUpdateDate=" + getServerUpdateDate() + "}";
    }
}
