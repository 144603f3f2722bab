/*
 * Binds the scan screen's content view, progress spinner and cancel button into a MIGScanActivity
 * through ButterKnife. inject looks each view up by resource id and fails if one is missing. reset
 * sets all three to null so the activity drops its view references.
 */
package com.torbetec.android.basis.peak.activity;

import android.widget.Button;
import android.widget.ProgressBar;

import butterknife.ButterKnife;

import com.torbetec.android.basis.peak.R;

public class MIGScanActivity$$ViewInjector<T extends MIGScanActivity> implements ButterKnife.Injector<T> {
	@Override public void inject(ButterKnife.Finder finder, T target, Object source) {
		target.scanContentView = finder.findRequiredView(source, R.id.scan_content, "field 'scanContentView'");
		target.scanProgressBar = (ProgressBar) finder.findRequiredView(source, R.id.loading_spinner, "field 'scanProgressBar'");
		target.scanCancelButton = (Button) finder.findRequiredView(source, R.id.cancel_scan_button, "field 'scanCancelButton'");
	}

	@Override public void reset(T target) {
		target.scanContentView = null;
		target.scanProgressBar = null;
		target.scanCancelButton = null;
	}
}
