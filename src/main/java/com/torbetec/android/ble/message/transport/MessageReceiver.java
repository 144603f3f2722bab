package com.torbetec.android.ble.message.transport;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.torbetec.android.ble.gatt.Global;
import com.torbetec.android.ble.gatt.IGattClient;
import com.torbetec.android.ble.message.IncomingMessage;
import com.torbetec.android.ble.util.ByteUtils;
import com.torbetec.android.core.Log;

import java.util.Date;

/**
 * Reassembles incoming serial packets into messages; each packet header holds a 7-bit counter in
 * its low bits.
 */
public class MessageReceiver {

	private Handler handler;

	private IncomingMessage message;

	// 0: receiving, 1: waiting for a resent packet
	private int state = 0;
	/**
	 * Next packet counter expected, kept in the range 0 to 127.
	 */
	private int expectedCounter = 0;

	private static int sequence = 0;

	private long startTimeMs;

	public MessageReceiver(Handler handler) {
		this.handler = handler;
	}

	/**
	 * Also cancels any pending resend request, so no stale request fires after a reset.
	 */
	public final void reset() {
		this.expectedCounter = 0;
		this.message = null;
		this.state = 0;
		this.cancelResend();
	}

	public final void processDataReceived(byte[] responseMessage) {

		int counter = responseMessage[0] & 0x7F;
		new StringBuilder("serial packet header: ").append(ByteUtils.byteToHex(responseMessage[0]));
		String formatted = String.format("packet counter on watch is: %d our packet counter is: %d", new Object[]{counter, this.expectedCounter });

		switch (this.state) {
			case 0:

				// Any packet arriving while in the receiving state stops an earlier resend timer
				// first.
				this.cancelResend();

				if (counter == this.expectedCounter) {
					SerialStats.INSTANCE.receivedProcessedPktCt++;
					this.handlePacket(responseMessage);
				}
				else
				{
					//Waiting for a packet that has not yet been received
					// We have received an out of sequence packet
					// request the packet be re-sent
					this.state = 1;
					// increment ignored packet count
					SerialStats.INSTANCE.receivedIgnoredPacketCt++;
					// Asks for the counter we still expect; the out-of-sequence packet itself is
					// dropped, not buffered.
					this.resendRunnable = new RequestResendRunnable((byte) this.expectedCounter);
					// Resending more that once if enough time has elapsed may be a good option
					this.resendRunnable.start(true);
				}
				break;
			case 1:
				// While waiting, only the awaited counter moves on; anything else is acknowledged
				// and dropped so the sender's flow updates sooner.
				if (counter == this.expectedCounter) {
					//This is the packet we were waiting on
					//cancel the resend
					cancelResend();

					Log.info("MessageReceiver", "RECEIVER got packet we were waiting for packet: " + Integer.toString(counter));
					//reset our state m/c
					this.state = 0;
					SerialStats.INSTANCE.receivedProcessedPktCt++;
					this.handlePacket(responseMessage);
				}
				else//We should be maintaining a resend timer for this
				{
					//We received another packet that we are not waiting on
					// we can just ignore it and assume it will be re-sent
					// just to get flow control to happen faster than resend time
					// lets send an ACK
					Log.info("MessageReceiver", String.format("RECEIVER ignoring packet %d we are waiting for %d: ", new Object[]{counter, this.expectedCounter}));
					this.sendAck();
					SerialStats.INSTANCE.receivedIgnoredPacketCt++;
				}
				break;
			default:
				Log.info("MessageReceiver", "processDataReceived receiver in an unknown state: " + String.valueOf(this.state));
				this.sendAck();
				break;
		}
	}

	private void handlePacket(byte[] responseMessage) {
		// packet received is the current sequence we are looking for
		boolean last = (responseMessage[0] >> 8 & 0x1) != 0;
		boolean first = this.message == null;
		int counter = responseMessage[0] & 0x7F;

		// Flow Control
		if ((this.expectedCounter % 16) == 0) {
			ControlPacket controlPacket = new ControlPacket((byte) 1, (byte) ((counter + 1) % 128));
			Log.info("MessageReceiver", "RECEIVER Sending flow control packet: " + Integer.toString(counter));
			Global.INSTANCE.gatt.writeToService(IGattClient.serviceUuid, IGattClient.writeCharacteristicUuid, controlPacket.getData());
		}
		// wrap expected count
		this.expectedCounter = (this.expectedCounter + 1) % 128;
		// add the data received
		if (this.message == null) {
			this.message = new IncomingMessage(responseMessage);
			this.startTimeMs = new Date().getTime();
		}
		else {
			this.message.appendData(responseMessage);
		}

		// first is taken before the message is created, so one single-packet message sends both
		// type 5 and type 6.
		if (first) {
			// Capture Time Start
			this.sendToHandler(5);
			Log.info("MessageReceiver", "RECEIVER received new packet: " + this.message.toString());
		}
		if (last) {
			Log.info("MessageReceiver", "RECEIVER received full message: " + this.message.toString());
			// Publish Full Message To The Handler
			this.sendToHandler(6);
			// reset for the next message
			this.message = null;
		}
	}

	/**
	 * Must run while message is non-null; it is cleared only after the type 6 send.
	 */
	private void sendToHandler(int messageType) {
		Message message = new Message();
		message.what = messageType;
		Bundle bundle = new Bundle();
		bundle.putByteArray("msg_arg_message_data", this.message.getData());
		bundle.putLong("msg_arg_message_time_ms", this.startTimeMs);
		message.setData(bundle);
		this.handler.sendMessage(message);
	}

	private MessageReceiver.RequestResendRunnable resendRunnable;

	private class RequestResendRunnable implements Runnable {
		private MessageReceiver outer = MessageReceiver.this;

		/**
		 * Counts how often this one counter has been requested, for logging only.
		 */
		private int sendCount = 0;
		public boolean cancelled = false;
		private byte packetCounter;

		RequestResendRunnable(byte packetCounter)
		{
			this.packetCounter = packetCounter;
		}

		/**
		 * The immediate flag is ignored; the first request always goes out at once.
		 */
		public final void start(boolean immediate)
		{
			this.sendResendRequest();
		}

		private void sendResendRequest() {
			//
			//  Need a reschedule mechanism here
			// also when we re-send the flow we need to make sure
			// the subsequent flow requests are not processed by
			// the ControlPacket processor.
			if (this.cancelled != true)
			{
				ControlPacket controlPacket = new ControlPacket((byte) 0, packetCounter);
				Log.info("MessageReceiver", String.format("RECEIVER Sending resend control packet times sent: %d packet: '%s'", new Object[]{this.sendCount, ByteUtils.bytesToHex(controlPacket.getData())}));
				Global.INSTANCE.gatt.writeToService(IGattClient.serviceUuid, IGattClient.writeCharacteristicUuid, controlPacket.getData());
				SerialStats.INSTANCE.resendRequestsSentCt++;
				this.sendCount++;
				String formatted = String.format("RECEIVER asked for the same request to be sent %d times", new Object[]{this.sendCount});
				Log.info("MessageReceiver", formatted);
				// Reschedules itself every 2000 ms until cancelled or the receiver leaves the
				// waiting state.
				this.outer.handler.postDelayed(this, 2000L);
			}
		}

		public void run() {
			// queue a re-send only if we are still in a waiting state
			// this may also want to re-subscribe for the message.
			if (this.outer.state == 1 && this.cancelled != true)
				this.sendResendRequest();
		}

	}

	// tells the sender the counter we expect next, so its flow control moves on sooner
	private void sendAck() {
		ControlPacket controlPacket = new ControlPacket((byte) 1, (byte) this.expectedCounter);
		Global.INSTANCE.gatt.writeToService(IGattClient.serviceUuid, IGattClient.writeCharacteristicUuid, controlPacket.getData());
	}

	// stops any pending resend request
	private void cancelResend() {
		// Both removing the callback and setting the flag are needed: the flag stops a run that is
		// already executing from posting again.
		if (this.resendRunnable != null)
		{
			this.handler.removeCallbacks(resendRunnable);
			this.resendRunnable.cancelled = true;
			this.resendRunnable = null;
		}

	}
}
