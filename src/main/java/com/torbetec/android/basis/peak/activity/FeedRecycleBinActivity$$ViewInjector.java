package com.torbetec.android.basis.peak.activity;

import android.view.View;

import butterknife.ButterKnife;

import com.torbetec.android.basis.peak.R;

/**
 * Binds the activity's recycler view; findRequiredView fails if deleted_feed_item_list is absent
 * from the layout.
 */
public class FeedRecycleBinActivity$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final com.torbetec.android.basis.peak.activity.FeedRecycleBinActivity target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.deleted_feed_item_list, "field 'mDeletedFeedItemRecyclerView'");
    target.recyclerView = (android.support.v7.widget.RecyclerView) view;
  }

  /**
   * Clears the reference so a destroyed layout's view is not kept.
   */
  public static void reset(com.torbetec.android.basis.peak.activity.FeedRecycleBinActivity target) {
    target.recyclerView = null;
  }
}
