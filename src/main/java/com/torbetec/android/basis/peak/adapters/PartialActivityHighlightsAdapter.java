/*
 * Builds an ActivityHighlightsAdapter once the highlight it shows is known.
 */
package com.torbetec.android.basis.peak.adapters;

import com.torbetec.android.basis.peak.data.ui.ActivityHighlight;

public interface PartialActivityHighlightsAdapter {
    public ActivityHighlightsAdapter create(ActivityHighlight activityHighlight);
}
