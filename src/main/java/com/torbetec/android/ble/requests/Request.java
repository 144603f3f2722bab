/*
 * Base for device requests: each subclass supplies createMessage, and this class hands the message
 * to the shared Global message controller. The message is either sent without waiting (enqueue) or
 * sent and waited for until a result with the same message id arrives (sendAndWait through
 * sendMessage). Waiting registers a listener that releases a latch, waits with a timeout, and
 * creates a timeout result if nothing came. toNullTerminated is the string encoder used by the
 * subclass payload builders.
 */
package com.torbetec.android.ble.requests;

import com.torbetec.android.ble.BGMessageListener;
import com.torbetec.android.ble.BGResponse;
import com.torbetec.android.ble.BGResult;
import com.torbetec.android.ble.data.BGData;
import com.torbetec.android.ble.gatt.Global;
import com.torbetec.android.ble.message.OutgoingMessage;
import com.torbetec.android.core.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.util.Date;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public abstract class Request {
	private static final Charset UTF8_CHARSET = Charset.forName("UTF-8");

	private static String TAG = "BLERequest";

	protected abstract OutgoingMessage createMessage();
	
	protected Request() {}
	
	/**
	 * Creates a fresh message on each call and waits once for up to 60 seconds.
	 */
	public BGResponse sendAndWait() {
		OutgoingMessage message = createMessage();
		return sendMessage(message, 1, 60000);
		
	}
	
	/**
	 * Returns without waiting; the returned id is the messageID that listeners receive for this
	 * message's result.
	 */
	public final int enqueue() {
		OutgoingMessage message = createMessage();
		Global.INSTANCE.messageController.send(message);
		return message.messageId;	
	}
	
	/**
	 * Returns the UTF-8 bytes plus a trailing zero, at most maxLength bytes in all; null or empty
	 * input gives one zero byte, and any exception is logged and gives null.
	 */
	public static byte[] toNullTerminated(String str, int maxLength) {
		byte[] returnVal = null;
		try {
			if (str == null || str.length() == 0) {
				byte[] tmpData = new byte[1];
				tmpData[0] = 0;
				return tmpData;
			}
			String tmpStr = null;
			// Truncation decodes at most the first maxLength - 1 UTF-8 bytes back to a String. The
			// cut is moved back to a character boundary so the re-encoded length stays within it.
			if (str.getBytes().length > maxLength - 1) {
				byte[] utf8 = str.getBytes("UTF-8");
				int cut = maxLength - 1;
				// For maxLength 5 and "abcé" (61 62 63 C3 A9), cut drops from 4 to 3 and the
				// result is 61 62 63 00.
				while (cut > 0 && (utf8[cut] & 0xC0) == 0x80) {
					cut--;
				}
				tmpStr = new String(utf8, 0, cut, "UTF-8");
			} else {
				tmpStr = str;
			}
			ByteBuffer bb = ByteBuffer.allocate(tmpStr.getBytes().length);
	        bb.order(ByteOrder.LITTLE_ENDIAN);
	        bb.put(tmpStr.getBytes(UTF8_CHARSET));
	        
	        byte[] tmpData = new byte[tmpStr.getBytes().length + 1];
	        bb.flip();	        
	        bb.get(tmpData, 0, tmpStr.getBytes().length);
	        tmpData[tmpStr.getBytes().length] = '\0';
	        returnVal = tmpData;
		} catch (Exception ex) {
			Log.error("NotificationHandler", "Error creating null terminated string:" + ex);			
		}
		return returnVal;
		
	}

	protected final BGResponse sendMessage(final OutgoingMessage message, int retries, long millisTimeout) {
	
		final BGResponse response = new BGResponse();
		final CountDownLatch latch = new CountDownLatch(1);
		Date startDate = new  Date();
		BGMessageListener listener = new BGMessageListener() {			
			@Override
			public final void onResult(int messageID, BGResult result, BGData data) {
				if (messageID == message.messageId) {
					response.setResultAndData(result, data);
					Log.info(TAG, "Got a response for message id: " + String.valueOf(message.messageId));
					latch.countDown();
				}				
			}
		};
		
		// The listener is added before sending so that a result arriving at once is not missed.
		Global.INSTANCE.messageController.addListener(listener);
		Global.INSTANCE.messageController.send(message);
		
		Date sentDate = new Date();
		
		// Since i starts at retries, the body runs once for the call from sendAndWait.
		int i = retries;
		while (i <= retries) {
			Log.info(TAG, String.format("queued message: %d try no: %d waiting for it to finish", message.messageId, i));
			i++;
			try {
				if (millisTimeout > 0) {
					latch.await(millisTimeout, TimeUnit.MILLISECONDS);
				} else {
					latch.await();
				}
				
			} catch (InterruptedException e) {
				// An interrupted wait stores a result built from codes 4 and 2 and the current
				// gatt state.
				Date stopDate = new Date();
				response.setResultAndData(new BGResult(4, 2, Global.INSTANCE.gatt.getState(), sentDate.getTime(), stopDate.getTime()), null);
				new StringBuilder("Interrupted but don't know why message id: ").append(String.valueOf(message.messageId));
			}		
			
			// A stored result with errorType 5003 does not end the loop; any other stored result
			// does.
			if (response.getResult() != null && response.getResult().errorType != 5003) {
				break;
			}
		}
		// No result by this point means the wait ran out: the pending message is dropped and a
		// result with codes 5 and 5003 is stored, so the log line and the caller see a non-null
		// result.
		if (response.getResult() == null) {
			// we ain't heard back.
			Global.INSTANCE.messageController.removePendingById(message.messageId);
			Date stopDate = new Date();
			BGResult result = new BGResult(5, 5003, Global.INSTANCE.gatt.getState(), sentDate.getTime(), stopDate.getTime());
			// endTime takes the startTime the constructor set, and startTime becomes the time
			// taken before the listener was added.
			result.endTime = result.startTime;
			result.startTime = startDate.getTime();
			response.setResultAndData(result, null);
		}
		
		Log.info(TAG, String.format("finished message: %d retires %d error code is: %s", message.messageId, i - 1, BGResult.getErrorDescription(response.getResult().errorType)));
		// Removing the listener here keeps repeated calls from piling up listeners on the
		// controller.
		Global.INSTANCE.messageController.removeListener(listener);			
		
		return response;
	}
}
