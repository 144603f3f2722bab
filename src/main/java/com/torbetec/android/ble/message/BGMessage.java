package com.torbetec.android.ble.message;

import com.torbetec.android.ble.util.ByteUtils;

/**
 * This class is an abstraction of one unit of communication with the peripheral. A message
 * supports being converted to a byte array for transmission and reading attributes of the
 * message.
 */
public class BGMessage {

    /**
     * The last sequence value is never read or written by the code shown; only the message counter
     * below drives messageId.
     */
    private static int sLastSequence = 0;
    private static int sMessageCounter = 0;

    protected byte[] data;

    /**
     * Packet counter identifying this message for the associated communication transaction.
     */
    public final int messageId;

    public BGMessage(final short command, final byte sub) {
         this(command, new byte[] { sub });
    }

    /**
     * This constructor builds the message byte array
     *
     * @param command Command.
     * @param payload Payload, can be null.
     */
    public BGMessage(final short command, final byte[] payload) {
        // The counter is static and not synchronized, so ids are unique only while messages are
        // built on one thread. On overflow it wraps to negative values and then skips zero.
        if ((++sMessageCounter) == 0)
            ++sMessageCounter; // zero is left to messages built from raw data, so skip it
        this.messageId = sMessageCounter;

        // The header holds the command and the payload length, two bytes each, followed by the
        // payload.
        this.data = new byte[payload != null ? payload.length + 4 : 4];

        // Command
        ByteUtils.putShortLittleEndian(command, this.data, 0);

        if (payload != null) {
            // Payload Size
            final int payloadLength = payload.length;
            // The length is written as two little-endian bytes, so a payload over 65535 bytes
            // would have its length truncated in the header.
            ByteUtils.putShortLittleEndian(payloadLength, this.data, 2);

            // Payload
            System.arraycopy(payload, 0, this.data, 4, payloadLength);
        } else {
            // These bytes are already zero from array creation. Setting them only spells out the
            // zero payload length.
            this.data[3] = 0;
            this.data[2] = 0;
        }
    }

    /**
     * This constructor instantiates a BGMessage from the byte array data
     *
     * @param data
     */
    public BGMessage(final byte[] data) {
        // Zero marks a message built from raw bytes. Constructed messages skip zero, so any id of
        // zero came from this constructor.
        messageId = 0;
        // The array is kept, not copied, so later changes by the caller show through getData and
        // getPayload.
        this.data = data;
    }

    /**
     * This method returns data byte array
     *
     * @return byte[] data
     */
    public byte[] getData() {
        return this.data;
    }

    /**
     * This method returns the payload of the message if present or null if no data payload is
     * present.
     *
     * @return byte[] data
     */
    public byte[] getPayload() {
        final int Offset = 4;

        final byte[] payload;
        // This uses the array length, not the length field in the header. A header-only or shorter
        // array yields null, never an empty array.
        final int length = this.data.length - Offset;

        if (length > 0) {
            payload = new byte[length];
            System.arraycopy(this.data, Offset, payload, 0, length);
        } else {
            payload = null;
        }
        return payload;
    }

    /**
     * This method returns packet count for the BGMessage.
     * <p>
     * Each packet carries up to 19 bytes of the message.
     *
     * @param headerOffset This value is ignored by this class.
     * @return the number of packets necessary to send this message to the destination.
     */
    public int packetCount(final int headerOffset) {
        int packetCount = 0;
        if (data != null) {
            // Calculate the number of packets needed by the destination buffer
            final int quotient = data.length / 19;
            final int remainder = data.length % 19;
            // This is a ceiling division. For example, a 40-byte message needs 40 / 19 = 2 full
            // packets plus 1 for the remaining 2 bytes, so 3 packets.
            packetCount = quotient + (remainder > 0 ? 1 : 0);
        }
        return packetCount;
    }

    /**
     * This method extract and returns command from data array.
     *
     * @return short command
     */
    public final short getCommand() {
        // A null data array yields command 0, which describe() reports as a group 0 'test'
        // command.
        return data != null ? ByteUtils.getShortLittleEndian(data, 0) : (short) 0;
    }

    /**
     * Description of BGMessage for logging and testing purposes.
     *
     * @see Object#toString()
     */
    @Override
    public String toString() {
        final String result;
        if (data != null) {
            final StringBuilder builder = new StringBuilder();
            builder.append(MessageCommands.describe(getCommand()));
            builder.append("Payload: ");
            final byte[] payload = getPayload();
            if (payload != null) {
                builder.append(ByteUtils.bytesToHex(payload));
            }

            result = builder.toString();
        } else {
            result = "Empty Message";
        }
        return result;
    }
}
