/*
 * Contract for activity data: a day's feed, or one sleep or exercise record by id, each returned
 * as a Promise. Sleep can also be fetched through a callback.
 */
package com.torbetec.android.basis.peak.service;

import com.torbetec.android.basis.peak.data.ui.ActivityExercise;
import com.torbetec.android.basis.peak.data.ui.ActivityFeedDay;
import com.torbetec.android.basis.peak.data.ui.ActivitySleep;
import com.torbetec.android.basis.peak.util.Promise;

import java.io.IOException;
import java.util.Date;

public interface ActivityService {
    Promise<ActivityFeedDay> getFeedDay(Date day);
    Promise<ActivitySleep> getSleep(String id);
    Promise<ActivityExercise> getExercise(String id);

    /**
     * The handler receives either the sleep record or an IOException.
     */
    void getSleepAsync(String id, CompletionHandler<ActivitySleep, IOException> completionHandler);
}
