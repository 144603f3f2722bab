/*
 * Describes stored recording ranges. Byte 0 holds the range count N, followed by N pairs of
 * little-endian 16-bit start and end indexes, four bytes per range. Ranges are numbered from 1,
 * and the index getters return null for an invalid payload or an out-of-bounds range.
 */
package com.torbetec.android.ble.data;

import com.torbetec.android.ble.util.ByteUtils;

public class RecordedDataInfo extends BGData {
    public RecordedDataInfo(byte[] sliced) {
        super(sliced);
    }

    public final Byte getRangeCount() {
        return isValid() ? payload[0] : null;
    }

    public final Short getStartIndex(byte range) {
        // Short.SIZE / 8 * 2 is four bytes per range, so range r starts at offset 4(r-1)+1; for
        // range 2 that is offset 5, and getEndIndex reads offset 7.
        return isValid() && range > 0 && range <= payload[0]
               ? ByteUtils.getShortLittleEndian(payload, (range - 1) * Short.SIZE / 8 * 2 + 1)
               : null;
    }

    public final Short getEndIndex(byte range) {
        return isValid() && range > 0 && range <= payload[0]
               ? ByteUtils.getShortLittleEndian(payload, (range - 1) * Short.SIZE / 8 * 2 + 3)
               : null;
    }

    @Override
    public final boolean isValid() {
        // The length must be exactly 1 + 4N, so N = 2 needs 9 bytes. A count of 0 with a one-byte
        // payload is valid and has no ranges.
        return payload != null && payload.length > 0 &&
               (payload[0] * Short.SIZE / 8 * 2) + 1 == payload.length;
    }


    /**
     * Call this only when isValid holds, because otherwise getRangeCount is null and unboxing it
     * in the loop condition throws NullPointerException. It adds end minus start for each range.
     */
    public final int getTotalSectors() {
        int sectorCount = 0;
        for (byte i = 1; i <= getRangeCount(); ++i) {
            sectorCount += getEndIndex(i) - getStartIndex(i);
        }
        return sectorCount;
    }

    @Override
    public String toString() {
        if (!isValid()) {
            return "invalid data";
        }

        Byte rangeCount = getRangeCount();

        if (rangeCount == null) {
            return "no ranges";
        }

        StringBuilder result = new StringBuilder();
        for (byte i = 1; i <= rangeCount; ++i) {
            short startIndex = getStartIndex(i);
            short endIndex = getEndIndex(i);
            // The sector count printed here includes both ends, so start 3 and end 7 gives 5.
            result.append(" range: ").append(i).append(" start index: ").append(startIndex)
                    .append(" end index: ").append(endIndex).append(" number of sectors: ")
                    .append((endIndex - startIndex) + 1);
        }

        return result.toString();
    }
}
