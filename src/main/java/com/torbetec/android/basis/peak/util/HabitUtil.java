/*
 * Display helpers for habits: maps a habit key to its notification icon, supplies a dash
 * placeholder, and enlarges chosen substrings of a text with a condensed extra-light typeface.
 */
package com.torbetec.android.basis.peak.util;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;

import com.torbetec.android.basis.peak.R;
import com.torbetec.android.basis.peak.TypefaceSpan;

public class HabitUtil {

    /**
     * Known keys map to fixed drawables, with two keys sharing the step icon, and any other key
     * gets the default drawable. A switch on a String throws NullPointerException for a null key.
     */
    public static int habitIconResource(String habitKey) {
        int resource;

        switch (habitKey) {
            case "steps_per_day":
            case "new_habit_walk":
                resource = R.drawable.notification_step_it_up;
                break;
            case "morning_stroll":
                resource = R.drawable.notification_morning_lap;
                break;
            case "evening_stroll":
                resource = R.drawable.notification_evening_lap;
                break;
            case "afternoon_stroll":
                resource = R.drawable.notification_afternoon_lap;
                break;
            case "regular_rising":
                resource = R.drawable.notification_regular_rising;
                break;
            case "consistent_bedtime":
                resource = R.drawable.notification_consistent_bedtime;
                break;
            case "wear_and_sync_full_time":
                resource = R.drawable.notification_wear_it;
                break;
            case "more_day_activity":
                resource = R.drawable.notification_move_it;
                break;
            case "more_night_sleep":
                resource = R.drawable.notification_get_more_sleep;
                break;
            case "reduce_inactivity":
                resource = R.drawable.notificaiton_dont_be_a_sitter;
                break;
            case "burn_more_calories":
                resource = R.drawable.notification_torch_more_calories;
                break;
            case "bike_ride":
                resource = R.drawable.notification_bike_club;
                break;
            case "run":
                resource = R.drawable.notification_run_club;
                break;
            default:
                resource = R.drawable.default_habit_drawable;
        }
        return resource;
    }

    public static String dashPlaceholder() {
        // A single em dash character.
        return "—";
    }

    /**
     * Spans are searched in array order, each search starting after the end of the previous match,
     * so they must appear in the text in that order; a span that is not found gets no styling.
     * Each span that is found is scaled to 1.57 times the surrounding text size and given the
     * condensed extra-light font.
     */
    public static SpannableString highlightSpans(String text, String[] highlightedSpans, Context context) {
        SpannableString spannable = new SpannableString(text);
        int searchPosition = 0;
        for (String content : highlightedSpans) {
            int indexOfSpan = text.indexOf(content, searchPosition);
            int endOfSpan = indexOfSpan + content.length();
            searchPosition = indexOfSpan != -1 ? endOfSpan : searchPosition;
            if (indexOfSpan != -1 && endOfSpan != -1) {
                spannable.setSpan(new RelativeSizeSpan(1.57f), indexOfSpan, endOfSpan, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannable.setSpan(new TypefaceSpan(context, TypefaceUtil.condExtraLightFontFile), indexOfSpan, endOfSpan, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }

        return spannable;
    }
}
