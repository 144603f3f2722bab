package com.torbetec.android.ble.data;

/**
 * The Class UpdateCompleteRequestData.
 * @see com.torbetec.android.ble.data.BGData
 */
public class UpdateCompleteRequestData extends BGData {
    /**
     * Constructs the underlying BGData object
     *
     * @param payload
     *         the payload
     */
    public UpdateCompleteRequestData(byte[] payload) {
        super(payload);
    }

    /**
     * Checks if is valid.
     * @see com.torbetec.android.ble.data.BGData#isValid()
     */
    @Override
    public final boolean isValid() {
        // An update complete request carries exactly one result byte.
        return (payload != null && payload.length == 1);
    }

    /**
     * Checks if is successful.
     *
     * @return true, if is successful
     */
    public final boolean isSuccessful() {
        // Zero in the only byte means success; an invalid payload never counts as successful.
        return (isValid() && payload[0] == 0);
    }
}
