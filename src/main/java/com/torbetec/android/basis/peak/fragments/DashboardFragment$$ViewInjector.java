/*
 * Binds the dashboard layout's views to the fragment's public view fields through Butter Knife.
 * inject looks up each view by resource id in source and casts it to the field's type. reset sets
 * the same ten fields back to null. inject must run on an inflated dashboard layout, as
 * onCreateView does, before any of these fields are read.
 */
package com.torbetec.android.basis.peak.fragments;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.torbetec.android.basis.peak.R;
import com.torbetec.android.basis.peak.view.PseudoListView;

/**
 * Bounded by DashboardFragment, so it also works for subclasses that keep the same fields.
 */
public class DashboardFragment$$ViewInjector<T extends com.torbetec.android.basis.peak.fragments.DashboardFragment> implements ButterKnife.Injector<T> {
  /**
   * findRequiredView fails instead of returning null when the id is missing, so a layout without
   * one of these ids stops injection at that view.
   */
  @Override public void inject(ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // The third argument names the target field, so a failure message identifies which field
    // lacked its view.
    view = finder.findRequiredView(source, R.id.day_heartrate_summary, "field 'heartrateSummary'");
    target.heartrateSummary = (TextView) view;
    view = finder.findRequiredView(source, R.id.day_steps_summary, "field 'stepsSummary'");
    target.stepsSummary = (TextView) view;
    view = finder.findRequiredView(source, R.id.day_calories_summary, "field 'caloriesSummary'");
    target.caloriesSummary = (TextView) view;
    view = finder.findRequiredView(source, R.id.dashboard_habit_pager, "field 'habitPager'");
    // The cast throws if the layout declares a different widget type under this id.
    target.habitPager = (android.support.v7.widget.RecyclerView) view;
    view = finder.findRequiredView(source, R.id.sync_status_progress_bar, "field 'syncStatusProgressBar'");
    target.syncStatusProgressBar = (android.widget.ProgressBar) view;
    view = finder.findRequiredView(source, R.id.activity_highlights_view, "field 'activityHighlightsView'");
    target.activityHighlightsView = (com.torbetec.android.basis.peak.view.PseudoListView) view;
    view = finder.findRequiredView(source, R.id.dashboard_habit_tutorial, "field 'dashboardHabitTutorial'");
    target.dashboardHabitTutorial = (android.widget.LinearLayout) view;
    view = finder.findRequiredView(source, R.id.tutorial_title, "field 'tutorialTitle'");
    target.tutorialTitle = (TextView) view;
    view = finder.findRequiredView(source, R.id.dashboard_date, "field 'dashboardDate'");
    target.dashboardDate = (TextView) view;
    view = finder.findRequiredView(source, R.id.tutorial_close_button, "field 'tutorialCloseButton'");
    target.tutorialCloseButton = (ImageView) view;
  }

  /**
   * Clears exactly the fields inject sets, so the fragment no longer holds references to the
   * views.
   */
  @Override public void reset(T target) {
    target.heartrateSummary = null;
    target.stepsSummary = null;
    target.caloriesSummary = null;
    target.habitPager = null;
    target.syncStatusProgressBar = null;
    target.activityHighlightsView = null;
    target.dashboardHabitTutorial = null;
    target.tutorialTitle = null;
    target.dashboardDate = null;
    target.tutorialCloseButton = null;
  }
}
