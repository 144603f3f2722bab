package com.torbetec.android.ble.data;

import com.torbetec.android.ble.util.ByteUtils;

/**
 * Retransmit segment event data.
 * @see com.torbetec.android.ble.data.BGData
 */
public class RetransmitSegmentEventData extends BGData {
    /**
     * Constructs the underlying BGData object
     *
     * @param payload
     *         the payload
     */
    public RetransmitSegmentEventData(byte[] payload) {
        super(payload);
    }

    /**
     * Checks if it is valid.
     * @see com.torbetec.android.ble.data.BGData#isValid()
     */
    @Override
    public final boolean isValid() {
        return (payload != null && payload.length == 2);
    }

    /**
     * Gets the segment.
     *
     * @return the segment
     */
    public final Short getSegment() {
        // The two bytes are read little-endian, so a payload of 0x05 0x01 gives segment 261.
        // Returns null unless the payload holds exactly two bytes.
        return (isValid()) ? Short.valueOf(ByteUtils.getShortLittleEndian(payload, 0)) : null;
    }
}
