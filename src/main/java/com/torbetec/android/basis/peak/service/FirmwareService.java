/*
 * Contract for starting a firmware update from a URL. The returned Future tracks the job, and
 * Callbacks reports start, status, a ready file and completion; the serial-number and message
 * callbacks are deprecated.
 */
package com.torbetec.android.basis.peak.service;

import com.torbetec.android.basis.peak.FirmwareUpdateManager;
import com.torbetec.android.ble.data.SerialNumberResponseData;

import java.io.File;
import java.util.concurrent.Future;

public interface FirmwareService {
    Future<Void> updateFirmware(String url, Callbacks callbacks);

    interface Callbacks {
        void onStart();

        void onStatus(FirmwareUpdateManager.ResponseStatus status);

        @Deprecated
        void onSerialNumber(SerialNumberResponseData sn);

        void onFileReady(File file);

        @Deprecated
        void onMessage(String message);

        void onComplete();
    }
}
