package com.torbetec.android.ble.message;

import com.crashlytics.android.Crashlytics;
import com.torbetec.android.ble.util.ByteUtils;

import java.util.Arrays;

public class IncomingMessage extends BGMessage {

    private int writtenLength;

    public IncomingMessage(final byte[] firstPacket) {
        // The fixed 608-byte buffer bounds the size of a reassembled message. appendData drops any
        // packet that would exceed this size.
        super(new byte[608]);

        // Byte 0 of every packet is skipped and not stored. If the first packet is empty, the
        // length becomes -1 and arraycopy throws.
        System.arraycopy(firstPacket, 1, this.data, writtenLength, firstPacket.length - 1);
        writtenLength = firstPacket.length - 1;
    }

    @Override
    public final byte[] getData() {
        final byte[] data;
        // Only the bytes written so far are returned, as a copy of the buffer. An empty buffer
        // gives null, not an empty array.
        final int length = writtenLength;
        if (length > 0) {
            data = new byte[length];
            System.arraycopy(this.data, 0, data, 0, length);
        } else {
            data = null;
        }

        return data;
    }

    @Override
    public final byte[] getPayload() {
        final int Offset = 4;

        final byte[] payload;
        final int length = writtenLength - Offset;

        if (length > 0) {
            payload = new byte[length];

            System.arraycopy(this.data, Offset, payload, 0, length);
        } else {
            payload = null;
        }
        return payload;
    }

    public final void appendData(final byte[] data) {
        final int payloadLen = data.length - 1;
        // A packet that exactly fills the buffer is accepted. An overflowing packet is
        // logged with the full buffer and dropped, not truncated.
        if (writtenLength + payloadLen <= this.data.length) {
            System.arraycopy(data, 1, this.data, writtenLength, payloadLen);
            writtenLength += payloadLen;
        } else {
            Crashlytics.logException(new IndexOutOfBoundsException("bufferOffset: " + Integer.toString(writtenLength) +
               " message: " + Arrays.toString(this.data) +
               " data: " + Arrays.toString(data)));
        }

    }

    @Override
    public final int packetCount(final int headerOffset) {
        int packetCount = 0;


        // This reads the inherited buffer field, not getData(). That field is always the 608-byte
        // array, so the inner checks always pass.
        if (data != null) {
            // Calculate the number of packets needed, 19 bytes per packet
            final int length;
            if (data != null && data.length >= 4)
                length = ByteUtils.getShortLittleEndian(data, 2);
            else
                length = 0;
            // The header length field plus the 4-byte header gives the full message size. For
            // example, a field of 30 gives 34 bytes, which is 2 packets of 19.
            final int quotient = (length + 4) / 19;
            final int remainder = (length + 4) % 19;
            packetCount = quotient + (remainder > 0 ? 1 : 0);

        }
        return packetCount;
    }

}
