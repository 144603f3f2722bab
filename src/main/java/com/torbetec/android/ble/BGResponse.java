/*
 * Holds one request's outcome: a BGResult and optional decoded BGData, set together by
 * setResultAndData. Success means a result exists and its resultCode is 0.
 */
package com.torbetec.android.ble;

import com.torbetec.android.ble.data.BGData;

public class BGResponse {
    private BGResult result;
    private BGData data;

    public final void setResultAndData(BGResult result, BGData data) {
        this.result = result;
        this.data = data;
    }

    public final boolean isSuccess() {
        return this.result != null && this.result.resultCode == 0;
    }

    public final BGResult getResult() {
        return this.result;
    }

    public final BGData getData() {
        return this.data;
    }
}
