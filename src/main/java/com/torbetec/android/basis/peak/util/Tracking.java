/*
 * Sends analytics events, user profile properties and super properties through the shared mixPanel
 * client held on Global.INSTANCE. Each helper builds a JSONObject from its arguments and passes it
 * to a single call on that client. If building the JSON throws JSONException, the error is logged
 * and nothing is sent. The class also keeps a fixed table that maps exercise types to the short
 * names used as property values.
 */
package com.torbetec.android.basis.peak.util;

import android.util.Pair;

import com.torbetec.android.basis.peak.Global;
import com.torbetec.android.basis.peak.data.ui.ExerciseType;
import com.torbetec.android.core.Log;

import java.util.EnumMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Tracking {
    /**
     * An EnumMap filled once in the static initializer and never changed afterwards; only the five
     * listed types have names.
     */
    private static final Map<ExerciseType, String> exerciseNames = new EnumMap<>(ExerciseType.class);
    
    static {
        exerciseNames.put(ExerciseType.BIKING, "Bike");
        exerciseNames.put(ExerciseType.RUNNING, "Run");
        exerciseNames.put(ExerciseType.WALKING, "Walk");
        exerciseNames.put(ExerciseType.ACTIVE, "Activity");
        exerciseNames.put(ExerciseType.MANUAL, "Manual");
    }
    
    /**
     * Sends the event with null properties, so it carries only what the client adds itself, such
     * as registered super properties.
     */
    public static void trackEvent(String event){
        Global.INSTANCE.mixPanel.track(event, null);
    }
    
    public static void trackEventProperty(String event, String property, String propertyValue){
        try {
            JSONObject properties = new JSONObject();
            properties.put(property, propertyValue);
            Global.INSTANCE.mixPanel.track(event, properties);
        } catch(JSONException ex){
            Log.error("Tracking", "JSONException: " + ex.getMessage(), ex);
        }
    }
    
    /**
     * The boolean is recorded as the string "yes" or "no", not as a JSON boolean; for example,
     * enabled=false sends {property: "no"}.
     */
    public static void trackEventFlag(String event, String property, boolean enabled){
        try {
            JSONObject properties = new JSONObject();
            if(enabled) {
                properties.put(property, "yes");
            } else {
                properties.put(property, "no");
            }
            Global.INSTANCE.mixPanel.track(event, properties);
        } catch(JSONException ex){
            Log.error("Tracking", "JSONException: " + ex.getMessage(), ex);
        }
    }

    /**
     * If key1 equals key2, the second put replaces the first value, so only value2 is sent.
     */
    public static void trackEventProperties(String event, String key1, String value1, String key2, String value2){
        try {
            JSONObject properties = new JSONObject();
            properties.put(key1, value1);
            properties.put(key2, value2);
            Global.INSTANCE.mixPanel.track(event, properties);
        } catch(JSONException ex){
            Log.error("Tracking", "JSONException: " + ex.getMessage(), ex);
        }
    }

    public static void trackEventJson(String event, JSONObject properties){
		Global.INSTANCE.mixPanel.track(event, properties);
	}

    /**
     * Returns null for any ExerciseType that has no entry in the table.
     */
    public static String getExerciseName(ExerciseType type){
        return exerciseNames.get(type);
    }

    /**
     * Every pair must share one value type T, so properties of mixed types need Pair<String,
     * Object>, as createPair produces. Pairs are applied in order, so a repeated key keeps its
     * last value.
     */
    @SafeVarargs
    public static <T> void trackEventPairs(String eventName, Pair<String, T>... props){
        try {
            JSONObject j = new JSONObject();
            for (Pair<String, T> v : props) {
                j.put(v.first, v.second);
            }
            Global.INSTANCE.mixPanel.track(eventName, j);
        } catch (JSONException e) {
            // The error is logged with a null message, so only the exception itself describes the
            // failure.
            Log.error("Tracking", null, e);
        }
    }

    @SafeVarargs
    public static <T> void setPeopleProperties(Pair<String, T>... props){
        try {
            JSONObject j = new JSONObject();
            for (Pair<String, T> v : props) {
                j.put(v.first, v.second);
            }
            Global.INSTANCE.mixPanel.getPeople().set(j);
        } catch (JSONException e) {
            Log.error("Tracking", null, e);
        }
    }

    @SafeVarargs
    public static <T> void registerSuperProperties(Pair<String, T>... props){
        try {
            JSONObject j = new JSONObject();
            for (Pair<String, T> v : props) {
                j.put(v.first, v.second);
            }
            Global.INSTANCE.mixPanel.registerSuperProperties(j);
        } catch (JSONException e) {
            Log.error("Tracking", null, e);
        }
    }

    /**
     * Returns Pair<String, Object>, which lets values of different types be passed together to the
     * varargs helpers above.
     */
    @Deprecated
    public static Pair<String, Object> createPair(String key, Object value){
        return Pair.create(key, value);
    }
}
