/*
 * Binds a recycle-bin row holder to its row views. inject looks up four required views by id
 * (three text views and the undo image) and casts them into the holder's fields. reset nulls all
 * four, so the holder no longer references the row.
 */
package com.torbetec.android.basis.peak.activity;

import android.view.View;

import butterknife.ButterKnife;

import com.torbetec.android.basis.peak.R;

public class FeedRecycleBinActivity$DeletedFeedItemAdapter$ViewHolder$$ViewInjector<T extends com.torbetec.android.basis.peak.activity.FeedRecycleBinActivity.DeletedFeedItemAdapter.ViewHolder> implements ButterKnife.Injector<T> {
  @Override public void inject(ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // Each findRequiredView call is given a field description, which the finder uses when it
    // reports that the id is missing from the source view.
    view = finder.findRequiredView(source, R.id.type_name, "field 'mTypeNameTextView'");
    target.typeName = (android.widget.TextView) view;
    view = finder.findRequiredView(source, R.id.start_time, "field 'mStartTimeTextView'");
    target.startTime = (android.widget.TextView) view;
    view = finder.findRequiredView(source, R.id.updated_time, "field 'mUpdatedTimeTextView'");
    target.updatedTime = (android.widget.TextView) view;
    view = finder.findRequiredView(source, R.id.undo_delete, "field 'mUndoDeleteImage'");
    target.undoDelete = (android.widget.ImageView) view;
  }

  @Override public void reset(T target) {
    target.typeName = null;
    target.startTime = null;
    target.updatedTime = null;
    target.undoDelete = null;
  }
}
