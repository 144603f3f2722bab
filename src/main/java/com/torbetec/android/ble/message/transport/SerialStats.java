/*
 * Process-wide packet counters for the serial transport, held in one enum instance and incremented
 * directly by the sender and receiver. reset zeroes every counter and restamps startLoggingMs with
 * the current time. toString formats the six counts for logging. The fields are plain ints with no
 * synchronization.
 */
package com.torbetec.android.ble.message.transport;

import android.annotation.SuppressLint;

import java.util.Date;

public enum SerialStats {
    INSTANCE;

    public int sentPktCt = 0;
    public int resentPktCt = 0;
    public int resendRequestsReceivedCt = 0;
    public int receivedProcessedPktCt = 0;
    public int receivedIgnoredPacketCt = 0;
    public int resendRequestsSentCt = 0;
    /**
     * Stays 0 until setStartTime runs, directly or through reset.
     */
    public long startLoggingMs;

    public final void reset() {
        this.sentPktCt = 0;
        this.resentPktCt = 0;
        this.resendRequestsReceivedCt = 0;
        this.receivedProcessedPktCt = 0;
        this.receivedIgnoredPacketCt = 0;
        this.resendRequestsSentCt = 0;
        this.setStartTime();
    }

    public final void setStartTime() {
        this.startLoggingMs = (new Date()).getTime();
    }

    @Override
    @SuppressLint("DefaultLocale")
    public final String toString() {
        // Arguments are ordered to match the labels, not the order the fields are declared.
        return String.format("Sent packets: %d Resend packet requests received: %d Resent packets: %d Received packets processed: %d Resend packet requests send: %d Received packets ignored: %d ", this.sentPktCt, this.resendRequestsReceivedCt, this.resentPktCt, this.receivedProcessedPktCt, this.resendRequestsSentCt, this.receivedIgnoredPacketCt);
    }
}
