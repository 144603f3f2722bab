/*
 * Fills a reusable ActivityFeedCell from a ChartableActivityFeedItem. Fields common to every item
 * are set right away. Exercise or sleep details are then set through the item's applyExercise and
 * applySleep actions, and each of these starts an async fetch. When a fetch returns, its result is
 * posted through the handler and applied only if the cell still shows the same item. The services,
 * handler, resources and label transformer are shared by every bind call.
 */
package com.torbetec.android.basis.peak.presenters;

import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;

import com.torbetec.android.basis.peak.Global;
import com.torbetec.android.basis.peak.R;
import com.torbetec.android.basis.peak.data.ui.ActivityFeedExercise;
import com.torbetec.android.basis.peak.data.ui.ActivityFeedSleep;
import com.torbetec.android.basis.peak.data.ui.ActivitySleep;
import com.torbetec.android.basis.peak.data.ui.ChartableActivityFeedItem;
import com.torbetec.android.basis.peak.data.ui.ExerciseType;
import com.torbetec.android.basis.peak.data.ui.WorkoutType;
import com.torbetec.android.basis.peak.service.ActivityService;
import com.torbetec.android.basis.peak.service.ChartDataService;
import com.torbetec.android.basis.peak.service.CompletionHandler;
import com.torbetec.android.basis.peak.util.Action;
import com.torbetec.android.basis.peak.util.DateUtil;
import com.torbetec.android.basis.peak.util.MapUtil;
import com.torbetec.android.basis.peak.util.Transformer;
import com.torbetec.android.basis.peak.view.ActivityFeedCell;
import com.torbetec.android.basis.peak.web.data.WebChartData;
import com.torbetec.android.core.Log;

import java.io.IOException;

public class ChartableActivityFeedItemPresenter {

  static final String logTag = ChartableActivityFeedItemPresenter.class.getName();

  final ActivityService activityService;
  final ChartDataService chartDataService;
  final Handler handler;
  final Resources resources;
  /**
   * Supplies the exercise label only when the exercise has neither a subtitle nor a workout type.
   */
  final Transformer<ExerciseType, String> exerciseLabelTransformer;

  public ChartableActivityFeedItemPresenter(
      Resources resources,
      Handler handler,
      ChartDataService chartDataService,
      ActivityService activityService,
      Transformer<ExerciseType, String> exerciseLabelTransformer) {
    this.resources = resources;
    this.handler = handler;
    this.chartDataService = chartDataService;
    this.activityService = activityService;
    this.exerciseLabelTransformer = exerciseLabelTransformer;
  }

  /**
   * Returns the same cell it was given. setFeedItem must run first, because the async callbacks
   * compare the cell's current item against this one before drawing.
   */
  public final ActivityFeedCell bind(
      final ChartableActivityFeedItem chartableActivityFeedItem,
      final ActivityFeedCell feedCell) {

    feedCell.setFeedItem(chartableActivityFeedItem);
    // Keeps the current typeface family but resets the style to normal, so a style left by an
    // earlier item bound to this cell does not carry over.
    feedCell.activityType.setTypeface(feedCell.activityType.getTypeface(), Typeface.NORMAL);

    // Default bar count is the sleep minutes. The sleep action then limits it to the range 30 to
    // 60: 90 becomes 60, 20 becomes 30, and 45 stays 45.
    feedCell.dualChartView.setBarCount(chartableActivityFeedItem.getSleepMinutes());

    feedCell.activityTime.setText(String.format(
        feedCell.getContext().getString(R.string.start_time_and_duration),
        DateUtil.formatTime(chartableActivityFeedItem.getStartTime()),
        DateUtil.formatDurationWithResources(chartableActivityFeedItem.getSleepMinutes(), feedCell.getContext().getResources())
    ));

    // The item decides whether to run this action and passes it its exercise.
    chartableActivityFeedItem.applyExercise(new Action<ActivityFeedExercise>() {
      @Override public void perform(final ActivityFeedExercise exercise) {

        String exerciseSubtitle = exercise.getSubtitle();
        WorkoutType workoutType = exercise.getWorkoutType();
        // Label precedence: a non-empty subtitle, then the workout type's label resource, then the
        // transformer applied to the exercise type.
        if (TextUtils.isEmpty(exerciseSubtitle)) {
          if (workoutType != null) {
            exerciseSubtitle = resources.getString(workoutType.mLabel);
          } else {
            exerciseSubtitle = exerciseLabelTransformer.transform(exercise.getType());
          }
        }
        feedCell.activityType.setText(exerciseSubtitle);
        // Colour is applied only when the persistent preference allows it. View type 0 is red, 1
        // is green, and 2 or any other value is black.
        if (Global.INSTANCE.persistent.showFeedItemColors()) {
          Resources res = feedCell.getResources();
          int color;

          switch (exercise.getViewType()) {
            case 0:
              color = res.getColor(R.color.basis_red);
              break;
            case 1:
              color = res.getColor(R.color.basis_green);
              break;
            case 2:
            default:
              color = res.getColor(R.color.basis_black);
              break;
          }
          feedCell.activityType.setTextColor(color);
        }

        // Clears the chart before the fetch so the cell does not show the previous item's chart
        // while data loads.
        feedCell.dualChartView.bindExercise(null, null);
        // A workout type's feed icon takes priority. Otherwise the exercise type is enumerated to
        // pick its walking, cycling, running, activity or workout drawable.
        feedCell.dualChartView.getActivityIcon().setImageDrawable(exercise.getWorkoutType() != null ?
            resources.getDrawable(exercise.getWorkoutType().mIconFeed) :
            exercise.getType().enumerate(new ExerciseType.Enumeration<Drawable>() {
              @Override public Drawable onWalking() {
                return resources.getDrawable(R.drawable.feed_walking);
              }

              @Override public Drawable onBiking() {
                return resources.getDrawable(R.drawable.feed_cycling);
              }

              @Override public Drawable onRunning() {
                return resources.getDrawable(R.drawable.feed_running);
              }

              @Override public Drawable onActive() {
                return resources.getDrawable(R.drawable.feed_activity);
              }

              @Override public Drawable onManual() {
                return resources.getDrawable(R.drawable.feed_workout);
              }
            })
        );

        // Requests chart data for the exercise's own start-to-end window.
        chartDataService.getChartDataAsync(
            exercise.getStartTime(),
            exercise.getEndTime(),
            new CompletionHandler<WebChartData, IOException>() {
              @Override public void onResult(final WebChartData data) {
                // With the geo preference on, the median location for the data's time span
                // replaces the data's latitude and longitude, taken from index 0 and index 1 of
                // the result. This runs in the callback before the post to the handler.
                if (Global.INSTANCE.persistent.isGeoPrefEnabled()) {
                  double[] result = MapUtil.getMedianLocation(feedCell.getContext(), data.starttime, data.endtime);
                  data.latitude = result[0];
                  data.longitude = result[1];
                }

                // View changes are posted to the handler, so they run on the handler's thread
                // rather than on the callback's thread.
                handler.post(new Runnable() {
                  @Override public void run() {
                    // The cell may have been rebound to another item while the fetch ran. Drawing
                    // is skipped in that case, so stale data never lands on the wrong row.
                    if (feedCell.getFeedItem().equals(chartableActivityFeedItem)) {
                      feedCell.dualChartView.bindExercise(exercise, data);
                    }
                  }
                });
              }

              // Failures are only logged, and the chart stays in the cleared state set above.
              @Override public void onError(IOException thrown) {
                Log.error(logTag, "Exception fetching chart data:", thrown);
              }
            }
        );
      }
    });

    chartableActivityFeedItem.applySleep(new Action<ActivityFeedSleep>() {
      @Override public void perform(final ActivityFeedSleep sleep) {
        if (chartableActivityFeedItem.getSleepMinutes() > 60) {
          feedCell.dualChartView.setBarCount(60);
        } else if (chartableActivityFeedItem.getSleepMinutes() < 30) {
          feedCell.dualChartView.setBarCount(30);
        }

        String sleepSubtitle = sleep.getSubtitle();
        WorkoutType sleepWorkoutType = sleep.getWorkoutType();
        // Same label precedence as for exercise, with a generic sleep string as the last fallback.
        if (TextUtils.isEmpty(sleepSubtitle)) {
          if (sleepWorkoutType != null) {
            sleepSubtitle = resources.getString(sleepWorkoutType.mLabel);
          } else {
            sleepSubtitle = resources.getString(R.string.sleep_feed_item);
          }
        }
        feedCell.activityType.setText(sleepSubtitle);

        if (Global.INSTANCE.persistent.showFeedItemColors()) {
          Resources res = feedCell.getResources();
          int color;

          switch (sleep.getViewType()) {
            case 0:
              color = res.getColor(R.color.basis_red);
              break;
            case 1:
              color = res.getColor(R.color.basis_green);
              break;
            case 2:
            default:
              color = res.getColor(R.color.basis_black);
              break;
          }
          feedCell.activityType.setTextColor(color);
        }

        // Initialize chart
        feedCell.dualChartView.bindSleep((ActivitySleep) null);
        feedCell.dualChartView.getActivityIcon().setImageDrawable(resources.getDrawable(R.drawable.feed_sleep));

        // Sleep items show no distance, so that view is hidden.
        feedCell.activityDistance.setVisibility(View.GONE);

        // Sleep details are fetched by the activity id, not by a time range.
        activityService.getSleepAsync(
            sleep.getActivityId(),
            new CompletionHandler<ActivitySleep, IOException>() {
              @Override public void onResult(final ActivitySleep value) {
                if (Global.INSTANCE.persistent.isGeoPrefEnabled()) {
                  MapUtil.getMedianLocation(feedCell.getContext(), sleep.getStartTime(), sleep.getEndTime());
                }

                handler.post(new Runnable() {
                  @Override public void run() {
                    // Same stale-cell guard as in the exercise branch.
                    if (feedCell.getFeedItem().equals(chartableActivityFeedItem)) {
                      feedCell.dualChartView.bindSleep(value);
                    }
                  }
                });
              }

              // On error the chart keeps the empty sleep state bound above.
              @Override public void onError(IOException thrown) {
                Log.error(logTag, "Exception fetching sleep data:", thrown);
              }
            }
        );
      }
    });

    return feedCell;
  }
}
