/*
 * Finds the habits ListView in an AddHabitActivity by its layout id and assigns it to the target's
 * field, then nulls that field again on reset.
 */
package com.torbetec.android.basis.peak.activity;

import butterknife.ButterKnife;

import com.torbetec.android.basis.peak.R;

public class AddHabitActivity$$ViewInjector<T extends com.torbetec.android.basis.peak.activity.AddHabitActivity> implements ButterKnife.Injector<T> {

  @Override public void inject(ButterKnife.Finder finder, final T target, Object source) {
    // findRequiredView fails with the quoted field description if the layout has no view with this
    // id.
    target.habitsListView = (android.widget.ListView) finder.findRequiredView(source, R.id.habits_list_view, "field 'habitsListView'");
  }

  @Override public void reset(T target) {
    target.habitsListView = null;
  }
}
