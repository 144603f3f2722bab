package com.torbetec.android.ble.data;

/**
 * Serial number response data.
 * @see com.torbetec.android.ble.data.BGData
 */
public class SerialNumberResponseData extends BGData {
    /**
     * Constructs the underlying BGData object
     *
     * @param payload
     *         the payload
     */
    public SerialNumberResponseData(byte[] payload) {
        super(payload);
    }

    /**
     * Checks if is valid.
     * @see com.torbetec.android.ble.data.BGData#isValid()
     */
    @Override
    public final boolean isValid() {
        // A serial number payload must be 13 to 16 bytes long; anything outside that range is
        // rejected.
        return (payload != null && payload.length > 12 && payload.length <= 16);
    }

    /**
     * Gets the serial character.
     *
     * @return the serial character
     */
    public final Character getSerialCharacter() {
        // The character at offset 10 is returned as a raw byte cast to char.
        return (isValid()) ? Character.valueOf((char) payload[10]) : null;
    }

    /**
     * Gets the serial number.
     *
     * @return the serial number
     */
    public final String getSerialNumber() {
        if (isValid()) {
            int chars = 0;
            // The text ends at the first zero byte, which is not included.
            for (int c = 0; c < payload.length; c++) {
                if (payload[c] == 0) {
                    chars = c;
                    break;
                }
            }
            // If the payload has no zero byte, chars stays 0 and the result is an empty string.
            return new String(payload).substring(0, chars);
        }

        return null;
    }
}
