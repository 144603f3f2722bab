/*
 * Builds a MEDIA_UPDATE_ATTRIB payload from a flags byte and up to three track attributes. Each
 * attribute is tagged with a type byte and followed by a null-terminated UTF-8 string of at most
 * 45 bytes. The bytes are built in createMessage, so each call rebuilds them from the current
 * fields.
 */
package com.torbetec.android.ble.requests;

import android.text.TextUtils;

import com.torbetec.android.ble.message.MessageCommands;
import com.torbetec.android.ble.message.OutgoingMessage;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class MediaUpdateAttribRequest extends Request {
	private static String TAG = MediaUpdateAttribRequest.class.getSimpleName();
	
	private byte flags = 0;
	private String artistName = null;
	private String albumName = null;
	private String trackName = null;
	
	@SuppressWarnings("unused")
	private MediaUpdateAttribRequest() {
		// private constructor to prevent use.
	}
	

	public MediaUpdateAttribRequest(
		byte flags, String artistName, String albumName, String trackName) {
		this.flags = flags;
		this.artistName = artistName;
		this.albumName = albumName;
		this.trackName = trackName;
	}
	
	@Override
	protected final OutgoingMessage createMessage() {
		// At most 2 + 3 × (1 + 45) = 140 bytes are written, well within the 1000 allocated.
		ByteBuffer bb = ByteBuffer.allocate(1000);
        bb.order(ByteOrder.LITTLE_ENDIAN);
        bb.put((byte)0);
        bb.put(flags); // flags
        
        // Null or empty attributes are left out entirely; for the artist "AB" alone the payload is
        // 00, flags, 02, 41, 42, 00.
        if (!TextUtils.isEmpty(artistName)) {
        	bb.put((byte)0x02); // attribute type 2: artist name 
            bb.put(Request.toNullTerminated(artistName, 45));
        }
        if (!TextUtils.isEmpty(albumName)) {
        	bb.put((byte)0x03); // attribute type 3: album name 
            bb.put(Request.toNullTerminated(albumName, 45));
        }
        if (!TextUtils.isEmpty(trackName)) {
        	bb.put((byte)0x09); // attribute type 9: track name 
            bb.put(Request.toNullTerminated(trackName, 45));
        }
        
        byte[] tmpData = new byte[bb.position()];
        bb.flip();
        bb.get(tmpData);

		return new OutgoingMessage(MessageCommands.MEDIA_UPDATE_ATTRIB, tmpData);
	}
}
