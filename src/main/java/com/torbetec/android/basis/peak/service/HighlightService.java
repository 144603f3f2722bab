/*
 * Fetches the activity highlight that starts at a given date, as a Promise.
 */
package com.torbetec.android.basis.peak.service;

import com.torbetec.android.basis.peak.data.ui.ActivityHighlight;
import com.torbetec.android.basis.peak.util.Promise;

import java.util.Date;

public interface HighlightService {
    Promise<ActivityHighlight> getHighlight(Date startDate);
}
