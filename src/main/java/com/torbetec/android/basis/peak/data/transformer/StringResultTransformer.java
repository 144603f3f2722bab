/*
 * Maps a habit result string from the API to a Habit.Result.
 */
package com.torbetec.android.basis.peak.data.transformer;

import com.torbetec.android.basis.peak.data.ui.Habit;
import com.torbetec.android.basis.peak.util.Transformer;

public class StringResultTransformer implements Transformer<String, Habit.Result> {

  @Override
  public Habit.Result transform(final String result) {
    final Habit.Result stringResult;

    // Matching is case-sensitive, so any other string, such as "WIN", becomes NODATA. A null
    // result throws NullPointerException from the String switch.
    switch (result) {
      case ("lose"):
        stringResult = Habit.Result.LOSE;
        break;

      case ("in_progress"):
        stringResult = Habit.Result.IN_PROGRESS;
        break;

      case ("win"):
        stringResult = Habit.Result.WIN;
        break;

      default:
        stringResult = Habit.Result.NODATA;
        break;
    }

    return stringResult;
  }
}
