/*
 * Classifies a points status into one of three states and reports how many points are still
 * missing only when the next habit's threshold has not been reached.
 */
package com.torbetec.android.basis.peak.data.transformer;

import com.torbetec.android.basis.peak.data.api.v2.Status;
import com.torbetec.android.basis.peak.data.ui.HabitPointsStatus;
import com.torbetec.android.basis.peak.util.Transformer;

public class StatusToHabitPointsStatusTransformer implements Transformer<Status, HabitPointsStatus> {

  @Override
  public HabitPointsStatus transform(final Status status) {
    final HabitPointsStatus.State state;
    Integer requiredPoints = 0;

    // A null threshold means all habits are unlocked. Example: 40 points with a threshold of 50
    // gives NEEDS_POINTS and 10, while 50 points gives HABITS_AVAILABLE and 0.
    if (status.content.next_habit_points == null) {
      state = HabitPointsStatus.State.ALL_HABITS_UNLOCKED;
    } else if (status.content.points < status.content.next_habit_points) {
      state = HabitPointsStatus.State.NEEDS_POINTS;
      requiredPoints = Math.max(0, status.content.next_habit_points - status.content.points);

    } else {
      state = HabitPointsStatus.State.HABITS_AVAILABLE;
    }

    return new HabitPointsStatus(state, status.content.points, requiredPoints);
  }
}
