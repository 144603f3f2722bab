/*
 * Supplies the Dagger object graph with transformers that turn v1 and v2 API response types into
 * UI data types, plus an ExerciseType-to-String transformer and a String-to-Habit.Type lookup.
 * Every method builds a new transformer on each call and none is scoped, so each injection gets
 * its own instance. Three methods take dependencies from the graph: one takes Resources, and the
 * two habit methods take the Transformer<String, Habit.Type> that
 * habitIdStringToHabitTypeTransformer supplies when the graph resolves that key here.
 */
package com.torbetec.android.basis.peak;

import android.content.res.Resources;

import com.torbetec.android.basis.peak.data.api.v1.ActivityFeedItem;
import com.torbetec.android.basis.peak.data.api.v1.SleepFeedItem;
import com.torbetec.android.basis.peak.data.api.v2.DayResponse;
import com.torbetec.android.basis.peak.data.api.v2.HabitTemplate;
import com.torbetec.android.basis.peak.data.api.v2.HabitsWeek;
import com.torbetec.android.basis.peak.data.api.v2.Highlight;
import com.torbetec.android.basis.peak.data.api.v2.Status;
import com.torbetec.android.basis.peak.data.transformer.ActivityFeedExerciseTypeToStringTransformer;
import com.torbetec.android.basis.peak.data.transformer.ActivityFeedItemToActivityFeedExerciseTypeTransformer;
import com.torbetec.android.basis.peak.data.transformer.DayResponseToActivityFeedDayTransformer;
import com.torbetec.android.basis.peak.data.transformer.HabitIdStringToHabitTypeTransformer;
import com.torbetec.android.basis.peak.data.transformer.HabitTemplateToHabitTransformer;
import com.torbetec.android.basis.peak.data.transformer.HabitTransformer;
import com.torbetec.android.basis.peak.data.transformer.HighlightTransformer;
import com.torbetec.android.basis.peak.data.transformer.SleepFeedItemToActivityFeedSleepTransformer;
import com.torbetec.android.basis.peak.data.transformer.StatusToHabitPointsStatusTransformer;
import com.torbetec.android.basis.peak.data.ui.ActivityFeedDay;
import com.torbetec.android.basis.peak.data.ui.ActivityFeedSleep;
import com.torbetec.android.basis.peak.data.ui.ActivityHighlight;
import com.torbetec.android.basis.peak.data.ui.ExerciseType;
import com.torbetec.android.basis.peak.data.ui.Habit;
import com.torbetec.android.basis.peak.data.ui.HabitPointsStatus;
import com.torbetec.android.basis.peak.util.CheckedTransformer;
import com.torbetec.android.basis.peak.util.Transformer;

import dagger.Module;
import dagger.Provides;

import java.text.ParseException;

@Module
public class ApiDataTransformerModule {

    @Provides
    Transformer<ActivityFeedItem, ExerciseType> activityFeedItemTypeTransformer() {
        return new ActivityFeedItemToActivityFeedExerciseTypeTransformer();
    }

    @Provides
    Transformer<SleepFeedItem, ActivityFeedSleep> sleepFeedItemToActivityFeedSleepTransformer() {
        return new SleepFeedItemToActivityFeedSleepTransformer();
    }

    @Provides
    Transformer<DayResponse, ActivityFeedDay> dayResponseToActivityFeedDayTransformer() {
        return new DayResponseToActivityFeedDayTransformer();
    }

    /**
     * Resources is resolved from the graph rather than built here, and it is handed to the
     * transformer's constructor.
     */
    @Provides
    Transformer<ExerciseType, String> activityFeedItemStringTransformer(Resources resources) {
        return new ActivityFeedExerciseTypeToStringTransformer(resources);
    }

    /**
     * Maps a single Highlight to a single ActivityHighlight.
     */
    @Provides
    Transformer<Highlight, ActivityHighlight> highlightListReducer() {
        return new HighlightTransformer();
    }

    @Provides
    Transformer<String, Habit.Type> habitIdStringToHabitTypeTransformer() {
        return new HabitIdStringToHabitTypeTransformer();
    }

    /**
     * The parameter is resolved by its type key, Transformer<String, Habit.Type>, not by its name.
     * The HabitTransformer it builds has a conversion that declares ParseException.
     */
    @Provides
    CheckedTransformer<HabitsWeek.Content.Habit, Habit, ParseException> habitNouveauToHabitTransformer(
            Transformer<String, Habit.Type> habitOldIdToHabitTypeTransformer) {
        return new HabitTransformer(habitOldIdToHabitTypeTransformer);
    }

    /**
     * Shares the String-to-Habit.Type dependency type with habitNouveauToHabitTransformer, but
     * each method receives a separately constructed instance.
     */
    @Provides
    Transformer<HabitTemplate, Habit> habitTemplateToHabitTransformer(Transformer<String,
            Habit.Type> habitIdStringToHabitTypeTransformer) {
        return new HabitTemplateToHabitTransformer(habitIdStringToHabitTypeTransformer);
    }

    @Provides
    Transformer<Status, HabitPointsStatus> statusTransformer() {
        return new StatusToHabitPointsStatusTransformer();
    }
}
