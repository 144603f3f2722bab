package com.torbetec.android.ble.message;

import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.Process;

import com.torbetec.android.ble.BGMessageListener;
import com.torbetec.android.ble.gatt.Global;
import com.torbetec.android.ble.gatt.IGattClient;
import com.torbetec.android.ble.message.transport.ControlPacket;
import com.torbetec.android.ble.message.transport.MessageReceiver;
import com.torbetec.android.ble.message.transport.MessageSender;
import com.torbetec.android.ble.util.ByteUtils;
import com.torbetec.android.core.Log;

import java.util.Date;
import java.util.Iterator;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * This controller class is responsible for queuing outgoing messages and controlling the
 * transmission and receipt of packets to and from the peripheral.
 *
 */
public class MessageController {
    private static final String TAG = "MessageController";

    /**
     * A request still pending after this long is failed with a null reply. Checks run at the same
     * interval, so failure comes between 10 and 20 seconds after sending.
     */
    private static final int MESSAGE_PENDING_TIMEOUT_MS = 10000;

    private final ConcurrentLinkedQueue<OutgoingMessage> outgoingQueue =
            new ConcurrentLinkedQueue<>();
    private final ConcurrentLinkedQueue<OutgoingMessage> pendingMessages =
            new ConcurrentLinkedQueue<>();
    private final ConcurrentLinkedQueue<byte[]> incomingPackets =
            new ConcurrentLinkedQueue<>();
    private final ConcurrentLinkedQueue<byte[]> incomingControlPackets =
            new ConcurrentLinkedQueue<>();

    /**
     * Handler must be instantiated associated with the communication thread, so that any callbacks
     * will execute on that thread, thus allowing all message possessing and transmission processing
     * to execute on that thread.
     */
    private Handler handler;
    private CommunicationThreadCallbacks callbacks;
    private MessageListenerHandler mMessageListenerHandler;

    /**
     * Holds a runnable used to check frequently to see if a message has been waiting for an Ack too
     * long
     */
    MessageTimeoutRunnable timeoutRunnable;

    /**
     * This runs on the communication thread. It reschedules itself while any message is pending,
     * and clears itself so that processNextOutgoing starts a new one.
     */
    private class MessageTimeoutRunnable implements Runnable {

        private MessageController mController = MessageController.this;

        @Override
        public void run() {
            Log.info(TAG, "Checking for timed out messages");
            final Date d = new Date();

            for (Iterator<OutgoingMessage> iter = mController.pendingMessages.iterator();
                    iter.hasNext();)
            {

                final OutgoingMessage message = iter.next();
                // If the message has exceeded the timeout period without a response, remove it
                // from the pending messages and notify the listeners that the message has failed
                final long elapsed = d.getTime() - message.time;
                if (elapsed > MESSAGE_PENDING_TIMEOUT_MS) {
                    Log.info(TAG, "Message timed out setting as failed: " + message.toString());

                    // A null reply tells listeners the message failed.
                    mController.mMessageListenerHandler.postResponse(message, null, message.time, d.getTime());
                    iter.remove();
                }
            }
            // This nudges the queue, in case a send was held back while replies were outstanding.
            mController.handler.sendEmptyMessage(SM_PROCESS_OUTGOING);

            if (mController.pendingMessages.size() > 0) {
                Log.info(TAG, "Have processing messages resetting timeout runnable");
                mController.handler.postDelayed(mController.timeoutRunnable, MESSAGE_PENDING_TIMEOUT_MS);

            } else {
                Log.info(TAG, "No processing messages cancelling timeout runnable");
                mController.timeoutRunnable = null;
            }
        }

    }

    /**
     * Initializes the controller and hooks up all necessary listeners for intercepting
     * communication with the peripheral device.
     */
    public MessageController(IGattClient gatt) {
        // Create the Handler thread for this controller which is responsible for processing
        // incoming and outgoing data and control packets
        HandlerThread thread = new HandlerThread("CommunicationThread", Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();

        // Initialize a callback handler that the Handler object will use to call callback functions
        // to interact with the MessageReceiver and MessageSender. This callback handler will offer
        // a safe way for the receiver and sender class to interact with the Handler
        callbacks = new CommunicationThreadCallbacks();

        // Create the Handler for this controller using the communication thread of the controller
        handler = new Handler(thread.getLooper(), callbacks);

        // Initialize the callback handler parameters to the provide calling thread via the Handler
        callbacks.initialize(handler);

        mMessageListenerHandler = new MessageListenerHandler();

        final gattListener listener = new gattListener();
        gatt.addBasisServiceListener(listener);

        final connectionStateListener connectionListener = new connectionStateListener();
        gatt.addConnectionStateListener(connectionListener);
    }

    private class connectionStateListener implements IGattClient.ConnectionStateListener
    {
                private MessageController mController = MessageController.this;

				/** Called back when the GATT client has changed its Bluetooth connection status. */
				@Override
				public final void onConnectionStateChanged(final int newState) {
                    // State 1 means the peripheral has disconnected
                    if (newState == IGattClient.STATE_DISCONNECTED) {
                        handleDisconnect();
                    }
                    Global.INSTANCE.broadcastStateChange(newState);
                }
                
	}
    
    private class gattListener implements IGattClient.BasisServiceListener
    {
        private MessageController mController = MessageController.this;


		@Override
		public final void onDataReceived(final byte[] characteristicValue) {
			if (characteristicValue == null) {
				Log.info(TAG, "Received null data from the Gatt client");
    		} else {
    			mController.incomingPackets.add(characteristicValue);
    			// SM_DATA_RECEIVED and SM_DATA_CONTROL_RECEIVED each poll their own queue, so a
    			// handler only takes packets of its own kind.
    			handler.sendEmptyMessage(SM_DATA_RECEIVED);
    			handler.sendEmptyMessage(SM_PROCESS_OUTGOING);
    		}
		}

		@Override
		public final void onResponseReceived(final byte[] characteristicValue) {
			if (characteristicValue == null) {
				Log.info(TAG, "Received null control from the Gatt client");
    		} else {
    			mController.incomingControlPackets.add(characteristicValue);
    			handler.sendEmptyMessage(SM_DATA_CONTROL_RECEIVED);
    		}			
		}
    }
    
    private class CommunicationThreadCallbacks implements Handler.Callback {

        private MessageController mController = MessageController.this;

        private MessageReceiver receiver;
        private MessageSender sender;

        final void initialize(Handler handler) {
            sender = new MessageSender();
            receiver = new MessageReceiver(handler);
        }

        @Override
        public final boolean handleMessage(Message msg) {
            boolean result = true;
            switch(msg.what) {
                // Processes any message data passed in a manner entirely contained within the
                // Handler and this communication thread.  No thread safety is required of any
                // data processed here.
                case SM_DATA_RECEIVED:

                    byte[] recievedByteArray = mController.incomingPackets.poll();
                    // This builds a string and throws it away, so it has no effect.
                    new StringBuilder().append("DATA_RECEIVED queue size is: ").append(String.valueOf(mController.incomingPackets.size()));
                    if (recievedByteArray == null) {
                        Log.error(TAG, "DATA_RECEIVED mIncomingPacket queue was empty?");
                    } else {
                        receiver.processDataReceived(recievedByteArray);
                    }
                    processNextOutgoing();
                    break;
                case SM_DATA_CONTROL_RECEIVED:
                    byte[] packet = mController.incomingControlPackets.poll();
                    if (packet == null) {
                        Log.error(TAG, "DATA_CONTROL_RECIEVED mIncomingPacket queue was empty?");
                    } else {
                        sender.handleControlPacket(new ControlPacket(packet));
                    }
                    processNextOutgoing();

                    break;
                case SM_PROCESS_OUTGOING:
                    processNextOutgoing();
                    break;
                case SM_HANDLE_DISCONNECT:
                    // On disconnect every pending message is failed here
                {
                    Log.info(TAG, "Handling disconnect");
                    final Date d = new Date();

                    for (Iterator<OutgoingMessage> iter = mController.pendingMessages.iterator();
                         iter.hasNext();) {

                        final OutgoingMessage message = iter.next();
                        // Remove the message from the pending messages and notify the listeners
                        // that the message has failed
                        Log.info(TAG, "Message timed out setting as failed: " + message.toString());

                        mMessageListenerHandler.postResponse(message, null, message.time, d.getTime());
                        iter.remove();
                    }

                    sender.reset();
                    receiver.reset();
                }
                    break;
                case SM_DATA_RECEIVED_REPORT:
                    byte[] messageData = msg.getData().getByteArray(ARG_MESSAGE_DATA);

                    final BGMessage message = new BGMessage(messageData);
                    final short command = message.getCommand();
                    new StringBuilder().append("Data received: ").append(command).append(" >>>>>> ")
                            .append(MessageCommands.getGroup(command)).append("-")
                            .append(MessageCommands.getAction(command)).append("-")
                            .append(MessageCommands.getType(command)).append("    payload - ")
                            .append(ByteUtils.bytesToHex(message.getPayload()));

                    // Unrecognized requests are answered with a Nak once, when the full message
                    // arrives (SM_REPORT_MESSAGE_RECEIVED).
                    result = true;

                    break;
                case SM_REPORT_MESSAGE_RECEIVED:
                    // A new message has been gathered from the transport packet(s)
                    final Bundle b = msg.getData();
                    final byte[] incomingMessageData = b.getByteArray(ARG_MESSAGE_DATA);

                    // Capture the time of the message
                    final Date d = new Date();
                    final long messageStartTime = b.getLong(ARG_MESSAGE_START_TIME_MS, d.getTime());
                    final BGMessage decodedMessage = new BGMessage(incomingMessageData);
                    final long now = d.getTime();

                    final short cmd = decodedMessage.getCommand();

                    // If message is a request, auto format a Nak if command is not known
                    if (MessageCommands.isRequest(cmd)) {
                        Log.info(TAG, "received request from peripheral: " + decodedMessage.toString());
                        if (MessageCommands.isRecognized(cmd)) {
                            // Request received for command app is handling
                            mController.mMessageListenerHandler.postRequest(decodedMessage, messageStartTime, now);
                        } else {
                            // If we can, respond with a Nak if the command was not known
                            final byte[] nak = { 0x04 };
                            final OutgoingMessage nakCommand = new OutgoingMessage(MessageCommands.withNakFlag(decodedMessage.getCommand()), nak);
                            mController.send(nakCommand);
                        }
                    } else if (MessageCommands.isAck(cmd) || MessageCommands.isNak(cmd)) {

                        Log.info(TAG, "received ack or nak from peripheral: " + decodedMessage.toString());
                        // Only the oldest pending message is checked. Replies are expected in the
                        // order the requests were sent, and a reply that does not match is
                        // reported on its own.
                        final OutgoingMessage pending = mController.pendingMessages.peek();

                        if (pending != null) {
                            if (MessageCommands.isMatchingReply(pending.getCommand(),
                                    cmd)) {

                                mController.pendingMessages.poll();

                                mController.mMessageListenerHandler.postResponse(pending,
                                        decodedMessage, pending.time, now);
                            } else {

                                mController.mMessageListenerHandler.postResponse(null,
                                        decodedMessage,
                                        messageStartTime, now);
                            }
                            processNextOutgoing();
                        } else {
                            // Report message with nothing pending
                            Log.error(TAG, "Ack or Nak for message which was not pending: " + decodedMessage.toString());

                            mController.mMessageListenerHandler.postResponse(null,
                                    decodedMessage,
                                    messageStartTime, now);
                        }
                    } else if (MessageCommands.isEvent(cmd)) {
                        Log.info(TAG, "received event from peripheral: " + decodedMessage.toString());
                        mController.mMessageListenerHandler.postEvent(decodedMessage);
                    } else {
                        Log.error(TAG, "Bad message: " + decodedMessage.toString());
                    }

                    processNextOutgoing();
                    break;
                default:
                    // This should never happen
                    Log.info(TAG, "handler called with unknown message: " + String.valueOf(msg.what));
                    result = false;
                    break;
            }

            return result;
        }


        /**
         * Process the next queued outgoing message
         */
        private void processNextOutgoing() {

            // Obtain the GATT client and verify that a connection exists (state 7)
            final IGattClient gatt = Global.INSTANCE.gatt;
            final boolean gattIsConnected = gatt.getState() == IGattClient.STATE_CONNECTION_ENABLED;

            // Verify connection
            if (gattIsConnected) {
                // Attempt to extract message from the queue
                OutgoingMessage message = null;
                try {
                    // ConcurrentLinkedQueue.peek does not throw on an empty queue; it returns
                    // null.
                    message = mController.outgoingQueue.peek();
                } catch ( NullPointerException e) {

                }
                if (message != null) {
                    // If so, pass to sender to transmit
                    if (sender.sendMessage(message)) {
                        mController.outgoingQueue.poll();
                        // Only requests wait for a reply. Acks, naks and events are done once
                        // sent.
                        if (MessageCommands.isRequest(message.getCommand())) {
                            message.time = new Date().getTime();
                            mController.pendingMessages.add(message);
                        }
                        mController.mMessageListenerHandler.postSent(message.messageId);

                        // If timeout runnable is not processing, start it now
                        if (mController.timeoutRunnable == null) {
                            mController.timeoutRunnable = mController.new MessageTimeoutRunnable();
                            handler.postDelayed(mController.timeoutRunnable, MESSAGE_PENDING_TIMEOUT_MS);
                        }
                    }
                }
            }


        }
    }

    /**
     * This removes the first pending message with the given id, without notifying listeners. It
     * returns false if no message has that id.
     */
    public final boolean removePendingById(int messageId)
    {
        boolean result = false;
        for (Iterator<OutgoingMessage> iter = pendingMessages.iterator(); iter.hasNext();) {
            if (iter.next().messageId == messageId) {
                iter.remove();
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * This removes every queued message with the given command. It always returns false, even when
     * messages were removed.
     */
    public final boolean removeQueuedCommand(short commandId)
    {
        boolean result = false;

        for (Iterator<OutgoingMessage> iter = outgoingQueue.iterator(); iter.hasNext();) {
            if (iter.next().getCommand() == commandId)
                iter.remove();
        }

    	return result;
    }

    /**
     * Used to send messages to the peripheral device.
     *
     * @param message Message to be queued for transport.
     */
    public final void send(final OutgoingMessage message)
    {
        // Verify connection (state 7) before sending message
        if (Global.INSTANCE.gatt.getState() != IGattClient.STATE_CONNECTION_ENABLED) {
            // While not connected, the message fails at once with a null reply and is not queued.
            final Date d = new Date();
            message.time = d.getTime();
            mMessageListenerHandler.postResponse(message, null, message.time, d.getTime());
        } else {
            outgoingQueue.add(message);
            handler.sendEmptyMessage(SM_PROCESS_OUTGOING);
        }
    }

    public final void handleDisconnect() {
        handler.sendEmptyMessage(SM_HANDLE_DISCONNECT);
    }

    /**
     * Drops queued messages, fails pending ones and resets the packet counters, so that the next
     * connection starts in step with the peripheral.
     */
    public final void clear() {
        outgoingQueue.clear();
        handleDisconnect();
    }

    private static final int SM_PROCESS_OUTGOING = 1;
    private static final int SM_DATA_RECEIVED = 2;
    private static final int SM_DATA_CONTROL_RECEIVED = 3;
    private static final int SM_HANDLE_DISCONNECT = 4;

    /**
     * Reports the first packet of a received message
     */
    private static final int SM_DATA_RECEIVED_REPORT = 5;
    /**
     * Instructs the state machine to that a new message has been received and processed
     */
    private static final int SM_REPORT_MESSAGE_RECEIVED = 6;

    /* Bundle keys of the message arguments */
    private static final String ARG_MESSAGE_DATA = "msg_arg_message_data";
    private static final String ARG_MESSAGE_START_TIME_MS = "msg_arg_message_time_ms";

    public final synchronized void addListener(BGMessageListener listener) {
        mMessageListenerHandler.addListener(listener);
    }

    public final synchronized void removeListener(BGMessageListener listener) {
        mMessageListenerHandler.removeListener(listener);
    }

}
