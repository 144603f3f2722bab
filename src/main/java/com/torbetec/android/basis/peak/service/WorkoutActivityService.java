/*
 * ActivityService that passes sleep and exercise lookups straight to a wrapped service and reworks
 * each day's feed. getFeedDay runs on the given executor and loads the day from the wrapped
 * service. When manual workouts are enabled, it merges that day's Realm workouts into the feed and
 * drops feed items they duplicate. Workouts with zero calories get heart rate, calories and steps
 * from chart data, written back in one Realm transaction. sortFeedItems then removes overlaps,
 * letting manual exercises win, and leaves the list newest first.
 */
package com.torbetec.android.basis.peak.service;

import android.text.TextUtils;

import com.crashlytics.android.Crashlytics;
import com.torbetec.android.basis.peak.Global;
import com.torbetec.android.basis.peak.data.ui.ActivityExercise;
import com.torbetec.android.basis.peak.data.ui.ActivityFeedDay;
import com.torbetec.android.basis.peak.data.ui.ActivityFeedExercise;
import com.torbetec.android.basis.peak.data.ui.ActivityFeedSleep;
import com.torbetec.android.basis.peak.data.ui.ActivitySleep;
import com.torbetec.android.basis.peak.data.ui.ChartableActivityFeedItem;
import com.torbetec.android.basis.peak.data.ui.ExerciseType;
import com.torbetec.android.basis.peak.manager.PlaygroundManager;
import com.torbetec.android.basis.peak.realm.Workout;
import com.torbetec.android.basis.peak.util.FutureTaskPromise;
import com.torbetec.android.basis.peak.util.Promise;
import com.torbetec.android.basis.peak.web.data.WebChartData;
import com.torbetec.android.core.Log;

import io.realm.Realm;
import io.realm.RealmResults;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;

public class WorkoutActivityService implements ActivityService {
	private ExecutorService executor;

	private final ActivityService activityService;
	private final ChartDataService chartDataService;
	private PlaygroundManager playgroundManager;

	public WorkoutActivityService(
			ExecutorService executorService,
			ActivityService activityService,
			ChartDataService chartDataService,
			PlaygroundManager playgroundManager) {

		this.executor = executorService;
		this.activityService = activityService;
		this.chartDataService = chartDataService;
		this.playgroundManager = playgroundManager;
	}

	@Override
	public final void getSleepAsync(String activityId, CompletionHandler<ActivitySleep, IOException> callback) {
		activityService.getSleepAsync(activityId, callback);
	}

	@Override
	public final Promise<ActivityExercise> getExercise(String activityId) {
		return activityService.getExercise(activityId);
	}

	@Override
	public final Promise<ActivitySleep> getSleep(String activityId) {
		return activityService.getSleep(activityId);
	}

	@Override
	public final Promise<ActivityFeedDay> getFeedDay(final Date date) {
		final WorkoutActivityService service = this;
		// The callable blocks on the wrapped service's promise, so it runs on the executor. A null
		// day is passed through as null.
		return new FutureTaskPromise<>(executor, new Callable() {
			@Override
			public Object call() throws InterruptedException, ExecutionException {
				ActivityFeedDay feedDay = service.activityService.getFeedDay(date).get();
				if (feedDay == null) return null;
				if (!service.playgroundManager.isManualWorkoutEnabled(Global.INSTANCE.appContext())) {
					sortFeedItems(feedDay);
					return feedDay;
				}

				List<ChartableActivityFeedItem> feedItems = feedDay.getItems();

				Realm realm = PlaygroundManager.getRealm(Global.INSTANCE.appContext());
				try {
				RealmResults<Workout> workouts;
				DateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
				// The date is formatted as yyyyMMdd in the default time zone and parsed to an int
				// to match the Workout day field.
				int dayInt = Integer.parseInt(dateFormat.format(feedDay.getDate()));
				workouts = realm.where(Workout.class).equalTo("day", dayInt).findAll();

				// Remove any overlaps from activity sleep feed
				// Map workout IDs and activity IDs to their workout objects
				int size = workouts.size();
				Set<String> activityIds = new HashSet<>(size);
				Map<String, Workout> workoutIdMap = new HashMap<>(size);
				Map<String, Workout> activityIdMap = new HashMap<>(size);
				// Workouts with an empty activity id go only into workoutIdMap. The others are
				// also indexed by activity id, so feed items for the same activity can be matched
				// against them.
				for (Workout w : workouts) {
					String activityId = w.getActivityId();
					if (!TextUtils.isEmpty(activityId)) {
						activityIds.add(activityId);
						activityIdMap.put(activityId, w);
					}
					workoutIdMap.put(w.getId(), w);
				}
				// Remove any items that have the same activity ID as the workout
				for (Iterator<ChartableActivityFeedItem> it = feedItems.iterator(); it.hasNext(); ) {
					ChartableActivityFeedItem item = it.next();
					ActivityFeedExercise exercise = item.applyExercise(null);
					// An exercise linked to any stored workout is removed, because non-deleted
					// workouts are appended again below. A linked sleep item is removed only when
					// its workout is marked deleted.
					if (exercise != null && activityIds.contains(exercise.getId())) {
						it.remove();
						continue;
					}
					ActivityFeedSleep sleep = item.applySleep(null);
					if (sleep != null && activityIds.contains(sleep.getActivityId())) {
						Workout workout = activityIdMap.get(sleep.getActivityId());
						if (workout.isDeleted()) {
							it.remove();
							continue;
						}
					}
				}

				// For workouts missing timeseries data, fetch it once and cache
				Map<String, WebChartData.AllMetrics> metricsMap = new HashMap<>(size);
				// Only non-deleted workouts with zero calories trigger a chart data fetch over
				// their start-to-end time. If the fetch fails, the error is logged and the workout
				// keeps its stored values.
				for (int i = 0; i < size; i++) {
					Workout workout = workouts.get(i);
					if (!workout.isDeleted()) {
						if (workout.getCalories() == 0) {
							try {
								WebChartData chartData;
								chartData = service.chartDataService.getChartData(workout.getStartTime(), workout.getEndTime()).get();
								metricsMap.put(workout.getId(), chartData.getAllMetrics());
							} catch (ExecutionException | InterruptedException e) {
								Log.warn("WorkoutActivityService", null, e);
							}
						}
						if (workout.getDay() <= 0) {
							Crashlytics.log(android.util.Log.WARN, "WorkoutActivityService", "workout.getDay() has an invalid value");
						}
					}
				}
				// Write timeseries data to database
				if (metricsMap.size() > 0) {
					// All updates share one transaction. If a setter throws, the finally block
					// cancels the open transaction before closing the realm.
					realm.beginTransaction();
					for (String workoutId : metricsMap.keySet()) {
						Workout workout = workoutIdMap.get(workoutId);
						WebChartData.AllMetrics metrics = metricsMap.get(workoutId);
						if (metrics != null) {
							if (metrics.heartrate != null) {
								workout.setAvgHeartRate(metrics.heartrate.avg);
							} else {
								workout.setAvgHeartRate(0);
							}
							if (metrics.calories != null) {
								workout.setCalories(metrics.calories.sum);
							} else {
								workout.setCalories(0);
							}
							if (metrics.steps != null) {
								workout.setSteps((int) metrics.steps.sum);
							} else {
								workout.setSteps(0);
							}
						}
					}
					realm.commitTransaction();
				}

				// Each non-deleted workout becomes a new exercise item appended to the feed, so
				// the overlap pass sees these items together with the remaining server items.
				for (int i = 0; i < size; i++) {
					Workout workout = workouts.get(i);
					if (!workout.isDeleted()) {
						feedItems.add(new ChartableActivityFeedItem(new ActivityFeedExercise(workout)));
					}
				}

				} finally {
					// This runs whether or not the body threw, so the realm is always closed and
					// never left in the middle of a transaction.
					if (realm.isInTransaction()) {
						realm.cancelTransaction();
					}
					realm.close();
				}

				sortFeedItems(feedDay);
				return feedDay;
			}
		});
	}

	protected static void sortFeedItems(ActivityFeedDay feedDay) {
		List<ChartableActivityFeedItem> feedItems = feedDay.getItems();
		// Sorts by ascending start time, and for equal starts puts the later end first. The
		// overlap pass therefore meets the longer of two same-start items first and keeps it.
		Collections.sort(feedItems, new Comparator() {
			@Override
			public int compare(Object lhs, Object rhs) {
				ChartableActivityFeedItem left = (ChartableActivityFeedItem)lhs;
				ChartableActivityFeedItem right = (ChartableActivityFeedItem)rhs;
				int compareStart = left.getStartTime().compareTo(right.getStartTime());
				if (compareStart == 0) {
					return right.getEndTime().compareTo(left.getEndTime());
				}
				return compareStart;
			}
		});
		// Resolve overlaps.
		ChartableActivityFeedItem lastItem = null;
		// i advances only when an item is kept. Removing the item at i, or removing lastItem
		// (which sits at i-1), shifts the list so that i already points at the next item. An item
		// that starts exactly when the previous one ends counts as overlapping. Example: if A runs
		// 9:00–10:00 and B runs 9:30–9:45, B is dropped, unless B is a manual exercise, in which
		// case A is removed and B becomes lastItem.
		for (int i = 0; i < feedItems.size(); ) {
			ChartableActivityFeedItem item = feedItems.get(i);
			if (lastItem == null ||
					item.getStartTime().getTime() > lastItem.getEndTime().getTime()) {
				// Keep this one.
				lastItem = item;
				i++;
				continue;
			} else {
				ActivityFeedExercise exercise = item.applyExercise(null);
				if (exercise != null &&
						exercise.getType() == ExerciseType.MANUAL) {

					// A manual workout replaces the item it overlaps.
					feedItems.remove(lastItem);
					lastItem = item;
					continue;
				}
				feedItems.remove(i);
			}
		}
		// The final order is by start time, newest first.
		Collections.sort(feedDay.getItems(), new Comparator() {
			@Override
			public int compare(Object lhs, Object rhs) {
				ChartableActivityFeedItem left = (ChartableActivityFeedItem)lhs;
				ChartableActivityFeedItem right = (ChartableActivityFeedItem)rhs;
				return left.getStartTime().compareTo(right.getStartTime()) * -1;
			}
		});
	}
}
