/*
 * A RelativeLayout row of the activity feed whose child views are public fields, assigned by
 * ActivityFeedCell$$ViewInjector.inject from the inflated layout and set back to null by its
 * reset. It also holds the ChartableActivityFeedItem it currently shows, which setFeedItem
 * replaces and getFeedItem returns without any copy or check.
 */
package com.torbetec.android.basis.peak.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torbetec.android.basis.peak.data.ui.ChartableActivityFeedItem;

public class ActivityFeedCell extends RelativeLayout {

	public BasisCondensedTextView activityHighlightLabel;
	public TextView activityType;
	public BasisMediumTextView activityDistance;
	public BasisTextView activityTime;
	public ActivityFeedDualChartView dualChartView;
	public View spacer;

	/**
	 * Null until setFeedItem is first called.
	 */
	private ChartableActivityFeedItem feedItem;
	
	public ActivityFeedCell(Context context) {
		super(context);
	}

	public ActivityFeedCell(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ActivityFeedCell(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public final void setFeedItem(ChartableActivityFeedItem feedItem) {
		this.feedItem = feedItem;
	}
	
	public final ChartableActivityFeedItem getFeedItem() {
		return feedItem;
	}
}
