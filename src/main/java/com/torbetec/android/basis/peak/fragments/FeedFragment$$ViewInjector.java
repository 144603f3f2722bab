package com.torbetec.android.basis.peak.fragments;

import butterknife.ButterKnife;

import com.torbetec.android.basis.peak.R;

/**
 * ButterKnife binder for FeedFragment. Every view is required; findRequiredView fails with the
 * quoted field name when an id is missing from the feed layout.
 */
public class FeedFragment$$ViewInjector<T extends com.torbetec.android.basis.peak.fragments.FeedFragment> implements ButterKnife.Injector<T> {
  @Override public void inject(ButterKnife.Finder finder, final T target, Object source) {
    target.contextBar = (android.view.ViewGroup) finder.findRequiredView(source, R.id.contextbar, "field 'contextBar'");
    target.emptyView = (android.view.ViewGroup) finder.findRequiredView(source, R.id.empty_view, "field 'emptyView'");
    target.addWorkoutFab = (com.melnykov.fab.FloatingActionButton) finder.findRequiredView(source, R.id.add_workout_fab, "field 'addWorkoutFab'");
    target.swipeRefreshLayout = (android.support.v4.widget.SwipeRefreshLayout) finder.findRequiredView(source, R.id.swipe_refresh_layout, "field 'swipeRefreshLayout'");
  }

  /**
   * Clears the bound views; they stay null until inject runs again.
   */
  @Override public void reset(T target) {
    target.contextBar = null;
    target.emptyView = null;
    target.addWorkoutFab = null;
    target.swipeRefreshLayout = null;
  }
}
