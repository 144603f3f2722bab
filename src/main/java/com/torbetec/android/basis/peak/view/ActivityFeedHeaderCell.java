/*
 * A LinearLayout header whose public fields hold a day-of-week label and heart-rate, steps and
 * calories summary labels. Nothing here assigns these fields;
 * ActivityFeedHeaderCell$$ViewInjector.inject binds them after inflation.
 */
package com.torbetec.android.basis.peak.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class ActivityFeedHeaderCell extends LinearLayout {

	public BasisCondensedTextView feedHeaderDayOfWeek;
	public BasisCondensedTextView heartrateSummary;
	public BasisCondensedTextView stepsSummary;
	public BasisCondensedTextView caloriesSummary;

	public ActivityFeedHeaderCell(Context context) {
		super(context);
	}

	public ActivityFeedHeaderCell(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ActivityFeedHeaderCell(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
