/*
 * Contract for loading the habit points status asynchronously as a Promise.
 */
package com.torbetec.android.basis.peak.service;

import com.torbetec.android.basis.peak.data.ui.HabitPointsStatus;
import com.torbetec.android.basis.peak.util.Promise;

public interface StatusService {
    Promise<HabitPointsStatus> getStatus();
}
