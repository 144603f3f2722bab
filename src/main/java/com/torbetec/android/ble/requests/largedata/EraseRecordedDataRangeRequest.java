/*
 * Builds the command message that asks for a range of recorded data to be erased, carrying the
 * start and end indices as two shorts in a 4-byte payload.
 */
package com.torbetec.android.ble.requests.largedata;

import com.torbetec.android.ble.message.MessageCommands;
import com.torbetec.android.ble.message.OutgoingMessage;
import com.torbetec.android.ble.requests.Request;
import com.torbetec.android.ble.util.ByteUtils;

public class EraseRecordedDataRangeRequest extends Request {

  private short startIndex;

  private short endIndex;

  public EraseRecordedDataRangeRequest(short startIndex, short endIndex) {
    this.startIndex = startIndex;
    this.endIndex = endIndex;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected final OutgoingMessage createMessage() {
    // Each short takes two bytes: startIndex goes at offset 0 and endIndex at offset 2, which
    // fills the buffer exactly.
    byte[] data = new byte[4];
    ByteUtils.putShortLittleEndian(startIndex, data, 0);
    ByteUtils.putShortLittleEndian(endIndex, data, 2);
    return new OutgoingMessage(MessageCommands.ERASE_RECORDED_DATA_RANGE, data);
  }

}
