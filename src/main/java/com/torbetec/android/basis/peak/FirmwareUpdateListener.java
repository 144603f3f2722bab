/*
 * Receives the events of a firmware update: start, progress counts, status responses, user info,
 * serial number, an error message and completion.
 */
package com.torbetec.android.basis.peak;

import com.torbetec.android.basis.peak.web.data.WebUserInfo;
import com.torbetec.android.ble.data.SerialNumberResponseData;

public interface FirmwareUpdateListener {

    void onUpdateStarted();

    /**
     * Progress is given as transfer steps done out of the total.
     */
    void onProgress(int numBytesRemaining, int totalNumBytes);

    void onStatus(FirmwareUpdateManager.ResponseStatus responseStatus);

    void onUserInfo(WebUserInfo userInfo);

    void onSerialNumber(SerialNumberResponseData serialNumberData);

    void onError(String errorMessage);

    void onComplete();
}
