/*
 * Holds a transport control packet as raw bytes: byte 0 is the type and byte 1 its value. The
 * two-byte constructor builds a packet to send, and the array constructor wraps received bytes as
 * given. getTypeName turns the type into a label for logging.
 */
package com.torbetec.android.ble.message.transport;

public class ControlPacket {
    private byte[] data;

    public ControlPacket(byte[] data) {
        this.data = data;
    }

    public ControlPacket(byte command, byte controlData) {
        this.data = new byte[2];
        this.data[0] = command;
        this.data[1] = controlData;
    }

    public final byte[] getData() {
        return this.data;
    }

    /**
     * Expects data to hold at least one byte; getValue below needs two.
     */
    public final byte getType() {
        return this.data[0];
    }
    public final byte getValue() {
        return this.data[1];
    }

    /**
     * Unlike the getters, this tolerates null data and returns empty; type bytes other than 0, 1
     * and 2 return unknown.
     */
    public final String getTypeName() {
        String returnValue = "unknown";
        if(this.data != null) {
            switch(this.data[0]) {
                case 0:
                    returnValue = "Resend";
                    break;
                case 1:
                    returnValue = "Flow";
                    break;
                case 2:
                    returnValue = "Error";
                    break;
            }
        }
        else
        {
            returnValue = "empty";
        }
        return returnValue;
    }
}
