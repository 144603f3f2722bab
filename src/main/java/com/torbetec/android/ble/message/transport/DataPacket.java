/*
 * Pairs one framed transport packet with the id of its message.
 */
package com.torbetec.android.ble.message.transport;

public class DataPacket {

    final int messageId;
    final byte[] data;


    DataPacket(int messageId, byte[] data) {
        this.messageId = messageId;
        this.data = data;
    }
}
