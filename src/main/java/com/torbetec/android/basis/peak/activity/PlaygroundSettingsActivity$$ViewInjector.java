/*
 * Binds the activity's @InjectView fields to views found by id. inject asks the Finder for each
 * required view under source and assigns it, casting to TextView or ImageButton where the field
 * has that type, and reset nulls the same fields so the activity no longer holds those views. Each
 * lookup's string argument describes the field for the failure message when the id is missing.
 */
package com.torbetec.android.basis.peak.activity;

import butterknife.ButterKnife;

import com.torbetec.android.basis.peak.R;

public class PlaygroundSettingsActivity$$ViewInjector<T extends com.torbetec.android.basis.peak.activity.PlaygroundSettingsActivity> implements ButterKnife.Injector<T> {
  /**
   * All fourteen lookups are required: a missing id fails inside findRequiredView, and a view of a
   * different class fails at the cast with ClassCastException.
   */
  @Override public void inject(ButterKnife.Finder finder, final T target, Object source) {
    target.playgroundHeader = finder.findRequiredView(source, R.id.playground_header, "field 'mPlaygroundHeader'");
    target.playgroundTitle = (android.widget.TextView) finder.findRequiredView(source, R.id.playground_title, "field 'mPlaygroundTitle'");
    target.playgroundSubTitle = (android.widget.TextView) finder.findRequiredView(source, R.id.playground_sub_title, "field 'mPlaygroundSubTitle'");
    target.selfieItem = finder.findRequiredView(source, R.id.selfie_item, "field 'mSelfieItem'");
    target.distanceItem = finder.findRequiredView(source, R.id.distance_item, "field 'mDistanceItem'");
    target.mediaControlItem = finder.findRequiredView(source, R.id.media_control_item, "field 'mMediaControlItem'");
    target.manualWorkoutItem = finder.findRequiredView(source, R.id.manual_workout_item, "field 'mManualWorkoutItem'");
    target.instantMessageNotificationItem = finder.findRequiredView(source, R.id.instant_message_notification_item, "field 'mInstantMessageNotificationItem'");
    target.otherNotificationItem = finder.findRequiredView(source, R.id.other_notification_item, "field 'mOtherNotificationItem'");
    target.dataManagementSection = finder.findRequiredView(source, R.id.data_management_item, "field 'mDataManagementSection'");
    target.dataManagementSeparator = finder.findRequiredView(source, R.id.data_management_separator, "field 'mDataManagementSeparator'");
    target.importButton = (android.widget.ImageButton) finder.findRequiredView(source, R.id.import_button, "field 'mImportButton'");
    target.deleteButton = (android.widget.ImageButton) finder.findRequiredView(source, R.id.delete_button, "field 'mDeleteButton'");
    target.exportButton = (android.widget.ImageButton) finder.findRequiredView(source, R.id.export_button, "field 'mExportButton'");
  }

  /**
   * Clears only the fields set in inject; the switch fields that onCreate assigns are left as they
   * are.
   */
  @Override public void reset(T target) {
    target.playgroundHeader = null;
    target.playgroundTitle = null;
    target.playgroundSubTitle = null;
    target.selfieItem = null;
    target.distanceItem = null;
    target.mediaControlItem = null;
    target.manualWorkoutItem = null;
    target.instantMessageNotificationItem = null;
    target.otherNotificationItem = null;
    target.dataManagementSection = null;
    target.dataManagementSeparator = null;
    target.importButton = null;
    target.deleteButton = null;
    target.exportButton = null;
  }
}
