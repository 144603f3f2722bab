package com.torbetec.android.basis.peak.activity;

import butterknife.ButterKnife;

import com.torbetec.android.basis.peak.R;

public class AddHabitActivity$$ViewInjector {

  public static void inject(ButterKnife.Finder finder,final com.torbetec.android.basis.peak.activity.AddHabitActivity target, Object source) {
    // findRequiredView fails, naming the field, if the layout has no habits_list_view.
    target.habitsListView = (android.widget.ListView) finder.findRequiredView(source, R.id.habits_list_view, "field 'habitsListView'");
  }

  public static void reset(com.torbetec.android.basis.peak.activity.AddHabitActivity target) {
    // Clears the reference so the view is not held after the activity is torn down.
    target.habitsListView = null;
  }
}
