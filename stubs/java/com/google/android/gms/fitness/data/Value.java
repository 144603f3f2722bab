// Stand-in for Google Play services (com.google.android.gms): the client library needs the Play
// services app, which is absent on a desktop JVM; this plain stand-in lets the app run as if it
// were there.
package com.google.android.gms.fitness.data;

/** The value of one field of a data point. */
public final class Value {
    private final int format;
    private boolean set;
    private int intValue;
    private float floatValue;
    private String activity;

    Value(int format) {
        this.format = format;
    }

    public boolean isSet() {
        return set;
    }

    public void setInt(int value) {
        set = true;
        intValue = value;
        floatValue = value;
    }

    public void setFloat(float value) {
        set = true;
        floatValue = value;
        intValue = (int) value;
    }

    /** Sets an activity field to one of the FitnessActivities names. */
    public void setActivity(String activity) {
        set = true;
        this.activity = activity;
    }

    public int asInt() {
        return intValue;
    }

    public float asFloat() {
        return floatValue;
    }

    public String asActivity() {
        return activity;
    }

    @Override
    public String toString() {
        if (!set) {
            return "unset";
        }
        if (activity != null) {
            return activity;
        }
        return format == Field.FORMAT_INT32 ? Integer.toString(intValue) : Float.toString(floatValue);
    }
}
