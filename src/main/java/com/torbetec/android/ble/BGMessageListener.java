package com.torbetec.android.ble;

import com.torbetec.android.ble.data.BGData;

/**
 * Class to be implemented to receive messages and status changes directly
 */
public abstract class BGMessageListener {

    /**
     * Forward a new result of a handler call with the result code and a result. The results are not unique to a message
     *
     * @param result   result of handling request
     */
    public void onResult(int code, BGResult result, BGData action) {
    }

    /**
     * Received ready data message
     */
    public void onDataReceived(BGData action) {
    }

    /**
     * Successfully sent data message
     */
    public void onDataSent(BGData action) {
    }

    /**
     * A status change.
     */
    public void onStatusChanged(int status) {
    }
}
