/*
 * BGMessage subclass for outbound messages; adds only a package-private time field that neither
 * constructor sets.
 */
package com.torbetec.android.ble.message;

public class OutgoingMessage extends BGMessage {

    long time;

    public OutgoingMessage(short command, byte[] payload) {
        super(command, payload);
    }

    public OutgoingMessage(short what, byte command) {
        super(what, command);
    }

}
