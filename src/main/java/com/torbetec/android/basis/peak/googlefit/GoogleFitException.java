/*
 * Checked exception for Google Fit failures, built from a message, a cause or an API Status.
 */
package com.torbetec.android.basis.peak.googlefit;

import com.google.android.gms.common.api.Status;

class GoogleFitException extends Exception {
    Status mStatus;

    GoogleFitException(String detailMessage) {
        super(detailMessage);
    }

    GoogleFitException(Throwable cause) {
        super(cause);
    }

    /**
     * Keeps the Status in mStatus and puts its code and message into the exception text.
     */
    GoogleFitException(Status status) {
        super("code=" + status.getStatusCode() + ", message=" + status.getStatusMessage());
        mStatus = status;
    }
}
