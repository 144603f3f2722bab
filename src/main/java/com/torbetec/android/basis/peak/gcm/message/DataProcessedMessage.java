/*
 * Plain holder of a processing status, start and end times and an upload MD5 sum, with a Guava
 * toString that lists all four fields for logging.
 */
package com.torbetec.android.basis.peak.gcm.message;

import com.google.common.base.MoreObjects;

public class DataProcessedMessage {
    public String status;
    public long start_time;
    public long end_time;
    public String upload_md5sum;

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("status", status)
                .add("start_time", start_time)
                .add("end_time", end_time)
                .add("upload_md5sum", upload_md5sum)
                .toString();
    }
}
