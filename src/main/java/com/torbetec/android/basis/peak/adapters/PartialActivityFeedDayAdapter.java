/*
 * Builds an ActivityFeedDayAdapter for a given list of feed days once they are known.
 */
package com.torbetec.android.basis.peak.adapters;

import com.torbetec.android.basis.peak.data.ui.ActivityFeedDay;

import java.util.List;

public interface PartialActivityFeedDayAdapter {
    public ActivityFeedDayAdapter create(List<ActivityFeedDay> days);
}
