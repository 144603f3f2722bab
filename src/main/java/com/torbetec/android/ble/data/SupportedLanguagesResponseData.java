package com.torbetec.android.ble.data;

/**
 * Supported languages response data.
 * @see com.torbetec.android.ble.data.BGData
 */
public class SupportedLanguagesResponseData extends BGData {
    /**
     * Constructs the underlying BGData object
     *
     * @param payload
     *         the payload
     */
    public SupportedLanguagesResponseData(byte[] payload) {
        super(payload);
    }

    /**
     * Checks if is valid.
     * @see com.torbetec.android.ble.data.BGData#isValid()
     */
    @Override
    public final boolean isValid() {
        // The first byte must be positive and at least one byte must follow the two-byte header.
        return (payload != null && payload.length > 2 && payload[0] > 0);
    }

    /**
     * Gets the supported language codes.
     *
     * @return the language codes
     */
    public final int[] getLanguageCodes() {
        // Codes start after a two-byte header and take two bytes each, so a 6-byte payload yields
        // 2 codes.
        int[] languages = isValid() ? new int[(payload.length - 2) / 2] : new int[0];
        if (isValid()) {
            int lang = 0;

            for (int codes = 2; codes + 1 < payload.length; codes += 2) {
                // Each code is the low byte plus the next byte shifted left by 8.
                languages[lang++] = codes < (payload.length) ? ((payload[codes] & 0xFF) + (payload[codes + 1] << 8)) : 0;
            }
        } else {
            languages = new int[0];
        }

        return languages;
    }
}
