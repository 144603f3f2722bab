/*
 * Binds twelve views of the update screen to fields of MIGUpdateActivity through ButterKnife.
 * inject runs after the activity has set its layout, and reset drops the references again. Every
 * lookup is required, so a layout without one of these ids fails at inject time with an exception.
 * Its message quotes the name given in the third argument, and that name appears only in that
 * error text.
 */
package com.torbetec.android.basis.peak.activity;

import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.torbetec.android.basis.peak.R;
import com.torbetec.android.basis.peak.view.SetupErrorLayout;

/**
 * View injector for {@link MIGUpdateActivity} views.
 */
public class MIGUpdateActivity$$ViewInjector<T extends MIGUpdateActivity> implements ButterKnife.Injector<T> {

  /**
   * Looks up the required views in {@code source} and assigns them to the fields of {@code target}.
   */
  @Override public void inject(ButterKnife.Finder finder, final T target, Object source) {
    // findRequiredView throws when source has no view with this id. The cast assumes the layout
    // declares each id on a view of the matching class.
    target.progressBar = (ProgressBar) finder.findRequiredView(source, R.id.progress, "field 'mProgressBar'");
    target.progressLayout = (RelativeLayout) finder.findRequiredView(source, R.id.progress_layout, "field 'progressLayout'");
    target.debugLayout = (LinearLayout) finder.findRequiredView(source, R.id.debug_layout, "field 'mDebugLayout'");
    target.loadingSpinner = (ProgressBar) finder.findRequiredView(source, R.id.loading_spinner, "field 'mLoadingSpinner'");
    // The error panel is the app's own SetupErrorLayout view, so the layout must use that custom
    // view for this id or the cast fails.
    target.errorLayout = (SetupErrorLayout) finder.findRequiredView(source, R.id.setup_error_custom_layout, "field 'errorLayout'");
    target.headerText = (TextView) finder.findRequiredView(source, R.id.header_txt, "field 'mHeaderTxt'");
    target.subHeaderText = (TextView) finder.findRequiredView(source, R.id.sub_header_txt, "field 'mSubHeaderTxt'");
    target.imageView = (ImageView) finder.findRequiredView(source, R.id.mig_img, "field 'mImgView'");
    target.learnMoreButton = (Button) finder.findRequiredView(source, R.id.learn_more_about_peak_btn, "field 'mLearnAboutPeakBtn'");
    target.nextButton = (Button) finder.findRequiredView(source, R.id.next_btn, "field 'mNextBtn'");
    target.progressText = (TextView) finder.findRequiredView(source, R.id.progress_text, "field 'mProgressTextView'");
    target.keepCloseText = (TextView) finder.findRequiredView(source, R.id.keep_close_text, "field 'mKeepClose'");
  }

  /**
   * Clears the injected view fields of {@code target}.
   */
  @Override public void reset(T target) {
    // After reset every bound field is null, so code that touches these views must only run while
    // the views are injected.
    target.progressBar = null;
    target.progressLayout = null;
    target.debugLayout = null;
    target.loadingSpinner = null;
    target.errorLayout = null;
    target.headerText = null;
    target.subHeaderText = null;
    target.imageView = null;
    target.learnMoreButton = null;
    target.nextButton = null;
    target.progressText = null;
    target.keepCloseText = null;
  }
}
