/*
 * Binds the recycle-bin activity's list view: inject looks up the required RecyclerView by id in
 * the given source and stores it on the target, and reset clears that reference again.
 */
package com.torbetec.android.basis.peak.activity;

import android.view.View;

import butterknife.ButterKnife;

import com.torbetec.android.basis.peak.R;

public class FeedRecycleBinActivity$$ViewInjector<T extends com.torbetec.android.basis.peak.activity.FeedRecycleBinActivity> implements ButterKnife.Injector<T> {
  @Override public void inject(ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.deleted_feed_item_list, "field 'mDeletedFeedItemRecyclerView'");
    target.recyclerView = (android.support.v7.widget.RecyclerView) view;
  }

  @Override public void reset(T target) {
    target.recyclerView = null;
  }
}
