/*
 * Wraps an upload request, which is valid only when no payload was supplied.
 */
package com.torbetec.android.ble.data;

public class RecordedDataUploadRequestData extends BGData {
    public RecordedDataUploadRequestData(byte[] sliced) {
        super(sliced);
    }

    @Override
    public final boolean isValid() { return payload == null; }
}
