/*
 * Maps a sleep-type key to display resources: color ids, titles, modal titles, refresh text,
 * bullet arrays, bullet titles, summaries, metric info, plus analytics event names. Every method
 * matches the same eight lowercase keys, "rem", "deep", "light", "unknown", "interruption",
 * "toss_and_turn", "modal_duration" and "modal_quality", but not every method covers all eight,
 * and a missing key falls to that method's default. The methods hold no state and do not call each
 * other, so each can be used on its own. A null key throws NullPointerException, because a Java
 * switch on a String and a call to equals both dereference the argument.
 */
package com.torbetec.android.basis.peak.util;

import android.content.Context;

import com.torbetec.android.basis.peak.R;

/**
 * All members are static; the class is only a set of lookup tables written as switch statements.
 */
public class SleepUtil {
    /**
     * Returns an R.color resource id, not a resolved color value, so the caller still has to
     * resolve it through Resources before painting.
     */
    public static int getSleepColor(String sleepTypeStr) {
        
        int toReturn;
        
        // A String switch matches with equals, so the match is exact and case-sensitive; "REM" or
        // " rem" goes to the default branch.
        switch(sleepTypeStr) {
            case "rem":                               toReturn = R.color.sleep_rem;
                                                      break;
            case "deep":                              toReturn = R.color.sleep_deep;
                                                      break;
            case "light":                             toReturn = R.color.sleep_light;
                                                      break;
            case "unknown":                           toReturn = R.color.sleep_unknown;
                                                      break;
            // The key is the singular "interruption", while the resource name is plural; other
            // methods in this class use the same singular key.
            case "interruption":                      toReturn = R.color.sleep_interruptions;
                                                      break;
            case "toss_and_turn":                     toReturn = R.color.sleep_tossturn;
                                                      break;
            case "modal_duration":                    toReturn = R.color.sleep_duration;
                                                      break;
            case "modal_quality":                     toReturn = R.color.sleep_quality;
                                                      break;
            // Any key outside the eight, including an empty string, gets the general orange color
            // rather than one of the sleep colors.
            default:                                  toReturn = R.color.basis_orange;
                                                      break;
        }
        
        return toReturn;
    }
    
    /**
     * Unlike the other lookups, this resolves the text at once through the given context and
     * returns the String itself rather than a resource id.
     */
    public static String getSleepTitle(String sleepTypeStr, Context context) {
        
        // There is an abundance of title constants for sleep
        String toReturn;
        
        switch(sleepTypeStr) {
            case "rem":                               toReturn = context.getString(R.string.sleep_rem);
                                                      break;
            case "deep":                              toReturn = context.getString(R.string.sleep_title_deep);
                                                      break;
            case "light":                             toReturn = context.getString(R.string.sleep_title_light);
                                                      break;
            // Only this branch is upper-cased, using the device's default locale, while the
            // default branch returns the same string unchanged. An unrecognized key such as "nap"
            // therefore shows the unknown text as stored, but "unknown" shows it in capitals.
            case "unknown":                           toReturn = context.getString(R.string.unknown).toUpperCase();
                                                      break;
            case "interruption":                      toReturn = context.getString(R.string.sleep_title_interruptions);
                                                      break;
            case "toss_and_turn":                     toReturn = context.getString(R.string.sleep_title_toss_turn);
                                                      break;
            case "modal_duration":                    toReturn = context.getString(R.string.sleep_duration);
                                                      break;
            case "modal_quality":                     toReturn = context.getString(R.string.sleep_score);
                                                      break;
            default:                                  toReturn = context.getString(R.string.unknown);
                                                      break;
        }
        
        return toReturn;
    }

    /**
     * Only the first four keys get titles made for the modal. The other four return the same
     * string ids that getSleepTitle resolves for those keys, and an unmatched key returns
     * R.string.unknown.
     */
    public static int getSleepModalTitle(String sleepTypeStr) {
        int toReturn;
        switch(sleepTypeStr) {
            case "rem":                               toReturn = R.string.sleep_modal_title_rem;
                                                      break;
            case "deep":                              toReturn = R.string.sleep_modal_title_deep;
                                                      break;
            case "light":                             toReturn = R.string.sleep_modal_title_light;
                                                      break;
            case "unknown":                           toReturn = R.string.sleep_modal_title_unknown;
                                                      break;
            case "interruption":                      toReturn = R.string.sleep_title_interruptions;
                                                      break;
            case "toss_and_turn":                     toReturn = R.string.sleep_title_toss_turn;
                                                      break;
            case "modal_duration":                    toReturn = R.string.sleep_duration;
                                                      break;
            case "modal_quality":                     toReturn = R.string.sleep_score;
                                                      break;
                default:                              toReturn = R.string.unknown;
                                                      break;
        }
        
        return toReturn;
    }

    /**
     * Returns the refresh text for a sleep type. These are NOT to be mixed up or combined with
     * the above getSleepTitle().
     */
    public static int getSleepRefreshText(String sleepTypeStr) {
        
        // Only five keys have refresh text. "unknown", "modal_duration" and "modal_quality" fall
        // to the default and return R.string.unknown, just like an unrecognized key.
        int toReturn;
        
        switch(sleepTypeStr) {
            case "rem":                               toReturn = R.string.sleep_mind_refresh;
                                                      break;
            case "deep":                              toReturn = R.string.sleep_body_refresh;
                                                      break;
            case "light":                             toReturn = R.string.sleep_transition_refresh;
                                                      break;
            case "interruption":                      toReturn = R.string.sleep_awake_refresh;
                                                      break;
            case "toss_and_turn":                     toReturn = R.string.sleep_movement_refresh;
                                                      break;
            default:                                  toReturn = R.string.unknown;
                                                      break;
        }
        
        return toReturn;
    }

	/**
	 * Returns false only for the three exact keys listed; every other string returns true,
	 * including one that matches no case anywhere in this class. For example, "rem" gives true,
	 * "modal_quality" gives false and "nap" gives true.
	 */
	public static boolean isRegularSleepType (String sleepTypeStr){
		return (!sleepTypeStr.equals("unknown") &&
		        !sleepTypeStr.equals("modal_duration") &&
		        !sleepTypeStr.equals("modal_quality"));
	}

    /**
     * Returns an R.array id, and all eight keys have their own array.
     */
    public static int getSleepBulletsArray(String sleepTypeStr) {
        
        int toReturn;
        
        switch(sleepTypeStr) {
            case "rem":                               toReturn = R.array.sleep_rem_bullets;
                                                      break;
            case "deep":                              toReturn = R.array.sleep_deep_bullets;
                                                      break;
            case "light":                             toReturn = R.array.sleep_light_bullets;
                                                      break;
            case "unknown":                           toReturn = R.array.sleep_unknown_bullets;
                                                      break;
            case "interruption":                      toReturn = R.array.sleep_interruptions_bullets;
                                                      break;
            case "toss_and_turn":                     toReturn = R.array.sleep_toss_turn_bullets;
                                                      break;
            case "modal_duration":                    toReturn = R.array.sleep_duration_bullets;
                                                      break;
            case "modal_quality":                     toReturn = R.array.sleep_quality_bullets;
                                                      break;
            // An unrecognized key returns the REM bullet array, not an unknown or empty one, so it
            // displays the REM bullets.
            default:                                  toReturn = R.array.sleep_rem_bullets;
                                                      break;
        }
        
        return toReturn;
    }
    
    /**
     * Returns a string id for the heading above the bullet list; all eight keys are covered, and
     * any other key returns R.string.unknown.
     */
    public static int getSleepBulletTitle(String sleepTypeStr) {
        
        int toReturn;
        
        switch(sleepTypeStr) {
            case "rem":                               toReturn = R.string.sleep_rem_bullet_title;
                                                      break;
            case "deep":                              toReturn = R.string.sleep_deep_bullet_title;
                                                      break;
            case "light":                             toReturn = R.string.sleep_light_bullet_title;
                                                      break;
            case "unknown":                           toReturn = R.string.sleep_unknown_bullet_title;
                                                      break;
            case "interruption":                      toReturn = R.string.sleep_interruptions_bullet_title;
                                                      break;
            case "toss_and_turn":                     toReturn = R.string.sleep_toss_turn_bullet_title;
                                                      break;
            case "modal_duration":                    toReturn = R.string.sleep_duration_bullet_title;
                                                      break;
            case "modal_quality":                     toReturn = R.string.sleep_quality_bullet_title;
                                                      break;
            default:                                  toReturn = R.string.unknown;
                                                      break;
        }
        
        return toReturn;
    }

    /**
     * Covers seven of the eight keys. "interruption" has no case here, so it returns
     * R.string.unknown, the same as an unrecognized key.
     */
    public static int getSleepSummary(String sleepTypeStr) {
        int toReturn;
        switch (sleepTypeStr) {
            case "rem":                               toReturn = R.string.sleep_rem_summary;
                                                      break;
            case "deep":                              toReturn = R.string.sleep_deep_summary;
                                                      break;
            case "light":                             toReturn = R.string.sleep_light_summary;
                                                      break;
            case "unknown":                           toReturn = R.string.sleep_unknown_summary;
                                                      break;
            case "toss_and_turn":                     toReturn = R.string.sleep_toss_turn_summary;
                                                      break;
            case "modal_duration":                    toReturn = R.string.sleep_duration_summary;
                                                      break;
            case "modal_quality":                     toReturn = R.string.sleep_quality_summary;
                                                      break;
            default:                                  toReturn = R.string.unknown;
                                                      break;
        }
        return toReturn;
    }

    /**
     * True for exactly the four keys that have their own case in getSleepMetricInfo. Checking this
     * first tells a caller whether getSleepMetricInfo will return real text instead of the
     * R.string.unknown fallback.
     */
    public static boolean hasMetricInfo(String sleepTypeStr) {
        return sleepTypeStr.equals("rem") ||
               sleepTypeStr.equals("deep") ||
               sleepTypeStr.equals("light") ||
               sleepTypeStr.equals("modal_duration");
    }

    /**
     * Every key other than the four accepted by hasMetricInfo, including "interruption" and
     * "modal_quality", returns R.string.unknown.
     */
    public static int getSleepMetricInfo(String sleepTypeStr) {
        int toReturn;
        switch (sleepTypeStr) {
            case "rem":                               toReturn = R.string.sleep_rem_metric_info;
                                                      break;
            case "deep":                              toReturn = R.string.sleep_deep_metric_info;
                                                      break;
            case "light":                             toReturn = R.string.sleep_light_metric_info;
                                                      break;
            case "modal_duration":                    toReturn = R.string.sleep_duration_metric_info;
                                                      break;
            default:                                  toReturn = R.string.unknown;
                                                      break;
        }
        return toReturn;
    }

    /**
     * Returns a literal event name string rather than a resource id, so the name stays the same
     * whatever the device language. Any key outside the eight returns "Undefined".
     */
    public static String getSleepHelpEvent(String sleepTypeStr) {
        String event;
        switch(sleepTypeStr) {
            case "rem":                               event = "ClickSleepRemHelp";
                                                      break;
            case "deep":                              event = "ClickSleepDeepHelp";
                                                      break;
            case "light":                             event = "ClickSleepLightHelp";
                                                      break;
            case "unknown":                           event = "ClickSleepUnknownHelp";
                                                      break;
            case "interruption":                      event = "ClickSleepInterruptHelp";
                                                      break;
            case "toss_and_turn":                     event = "ClickSleepTossTurnHelp";
                                                      break;
            case "modal_duration":                    event = "ClickSleepDurationHelp";
                                                      break;
            case "modal_quality":                     event = "ClickSleepScoreHelp";
                                                      break;
            default:                                  event = "Undefined";
                                                      break;
        }
        return event;
    }
}
