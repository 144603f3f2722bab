/*
 * Delivers BLE message outcomes to registered BGMessageListener objects on a background
 * HandlerThread. Each of the four post methods wraps its arguments in a Runnable and queues it on
 * that thread, so callbacks run in post order and off the caller's thread. Each Runnable turns
 * BGMessage objects into BGData and, for requests and responses, builds a BGResult from status,
 * error, the current GATT state and the start and end times. It then calls a synchronized notify
 * method that walks a snapshot of the listener set, which is the only state shared between
 * threads.
 */
package com.torbetec.android.ble.message;

import android.os.Handler;
import android.os.HandlerThread;

import com.torbetec.android.ble.BGMessageListener;
import com.torbetec.android.ble.BGResult;
import com.torbetec.android.ble.data.BGData;
import com.torbetec.android.ble.gatt.Global;
import com.torbetec.android.ble.gatt.IGattClient;
import com.torbetec.android.core.Log;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class MessageListenerHandler {
    /**
     * A HashSet, so adding the same listener twice registers it once and it gets one callback per
     * dispatch; equality follows the listener's equals and hashCode.
     */
    private final Set<BGMessageListener> listeners = new HashSet<BGMessageListener>();

    /**
     * Bound to the looper of the thread started in the constructor; all four post methods queue
     * here, so dispatch is serialized in post order.
     */
    private Handler handler;

    public MessageListenerHandler() {
        // The second argument is the thread priority given to the looper thread.
        HandlerThread notifyThread = new HandlerThread("NotifyThread", 10);
        // The thread must be started before getLooper, which waits until the looper has been
        // prepared.
        notifyThread.start();
        handler = new Handler(notifyThread.getLooper());
    }

    /**
     * Synchronized with the notify methods, so a registration from another thread waits until any
     * running dispatch finishes; null throws IllegalArgumentException.
     */
    public final synchronized void addListener(BGMessageListener listener) {
        if (listener == null) {
            throw new IllegalArgumentException();
        }
        this.listeners.add(listener);
    }

    /**
     * Removing a listener that is not registered changes nothing; a listener removed from inside
     * another listener's callback still gets the rest of that dispatch, because the loop runs over
     * a copy.
     */
    public final synchronized void removeListener(BGMessageListener listener) {
        if (listener == null) {
            throw new IllegalArgumentException();
        }
        this.listeners.remove(listener);
    }

    /**
     * Either message may be null; the runnable derives status and error from which of them is
     * present and drops the post only when both are null.
     */
    public final void postResponse(BGMessage requestMsg, BGMessage responseMsg, long startMs, long endMs) {
        handler.post(new NotifyMessageResponseRunnable(requestMsg, responseMsg, startMs, endMs));
    }

    /**
     * Listeners receive this through onDataReceived with the message's command and payload.
     */
    public final void postRequest(BGMessage message, long startMs, long endMs) {
        handler.post(new NotifyMessageRequestRunnable(message, startMs, endMs));
    }

    /**
     * Listeners receive this through onDataSent; no BGResult is built for events.
     */
    public final void postEvent(BGMessage message) {
        handler.post(new NotifyMessageEventRunnable(message));
    }

    /**
     * The code reaches onStatusChanged unchanged.
     */
    public final void postSent(int sentCode) {
        handler.post(new NotifyMessageSentRunnable(sentCode));
    }

    /**
     * Holding the lock while calling listeners means a listener that calls addListener or
     * removeListener from inside its callback re-enters on the same thread; the loops run over a
     * copy, so the set may change without disturbing the current dispatch.
     */
    private synchronized void notifyResponse(int messageId, BGResult result, BGData data) {
        // Listeners are called in HashSet iteration order, which need not match registration
        // order.
        for (BGMessageListener listener : new ArrayList<BGMessageListener>(this.listeners)) {
            listener.onResult(messageId, result, data);
        }
    }

    /**
     * Only the data reaches listeners; the result is built and logged by the caller.
     */
    private synchronized void notifyRequest(BGResult result, BGData data) {
        for (BGMessageListener listener : new ArrayList<BGMessageListener>(this.listeners)) {
            listener.onDataReceived(data);
        }
    }

    private synchronized void notifyEvent(BGData data) {
        for (BGMessageListener listener : new ArrayList<BGMessageListener>(this.listeners)) {
            listener.onDataSent(data);
        }
    }

    private synchronized void notifySent(int eventCode) {
        for (BGMessageListener listener : new ArrayList<BGMessageListener>(this.listeners)) {
            listener.onStatusChanged(eventCode);
        }
    }

    private class NotifyMessageSentRunnable implements Runnable {
        /**
         * Explicit handle on the enclosing handler, used to reach its private notify methods.
         */
        private MessageListenerHandler outer = MessageListenerHandler.this;
        private int sentCode;

        public NotifyMessageSentRunnable(int sentCode) {
            this.sentCode = sentCode;
        }

        @Override
        public void run() {
            outer.notifySent(this.sentCode);
        }
    }

    private class NotifyMessageEventRunnable implements Runnable {
        private MessageListenerHandler outer = MessageListenerHandler.this;
        private BGMessage message;

        public NotifyMessageEventRunnable(BGMessage message) {
            this.message = message;
        }

        @Override
        public void run() {
            // A null message is logged and dropped, so listeners get no callback for it.
            if (this.message == null) {
                Log.error("MessageListenerHandler", "notifyMessageRequest called with null message?");
            }
            else {
                outer.notifyEvent(BGData.create(this.message.getCommand(), message.getPayload()));
            }
        }
    }

    private class NotifyMessageRequestRunnable implements Runnable {
        private MessageListenerHandler outer = MessageListenerHandler.this;
        private BGMessage message;
        private long startMs;
        private long endMs;

        public NotifyMessageRequestRunnable(BGMessage message, long startMs, long endMs) {
            this.message = message;
            this.startMs = startMs;
            this.endMs = endMs;
        }

        @Override
        public void run() {
            if (this.message == null) {
                Log.error("MessageListenerHandler", "notifyMessageRequest called with null message?");
            }
            else {
                // Requests always report status 0 and error 0; the GATT state is read when the
                // runnable runs on the notify thread, not when postRequest was called.
                BGResult result = new BGResult(0, 0, Global.INSTANCE.gatt.getState(), this.startMs, this.endMs);
                Log.info("MessageListenerHandler", result.toString());
                byte[] data = this.message != null ? this.message.getPayload() : null;
                short command = this.message.getCommand();
                BGData bgData = BGData.create(command, data);

                outer.notifyRequest(result, bgData);
            }
        }
    }
    private class NotifyMessageResponseRunnable implements Runnable {
        private MessageListenerHandler outer = MessageListenerHandler.this;
        private BGMessage requestMessage;
        private BGMessage responseMessage;
        private long startMs;
        private long endMs;

        public NotifyMessageResponseRunnable(BGMessage requestMessage, BGMessage responseMessage, long startMs, long endMs) {
            this.requestMessage = requestMessage;
            this.responseMessage = responseMessage;
            this.startMs = startMs;
            this.endMs = endMs;
        }

        @Override
        public void run() {
            // Nothing to report when both are missing; this also ensures the command lookup below
            // has at least one message to read.
            if (this.responseMessage == null && this.requestMessage == null) {
                return;
            }

            int status = 0;
            int error = 0;

            // if null, ACK or NAK message are not received within timeout
            if (this.responseMessage == null) {
                // Timeout case separates a dropped link from a connected peer that never answered.
                // Example: STATE_DISCONNECTED gives status 3 and error 5002, while any other state
                // gives status 5 and error 5003.
                int connectionState = Global.INSTANCE.gatt.getState();
                if (connectionState == IGattClient.STATE_DISCONNECTED) {
                    status = 3;
                    error = 5002;
                }
                else {
                    status = 5;
                    error = 5003;
                }
            }
            else if (MessageCommands.isAck(this.responseMessage.getCommand())) {
                status = 0;
                error = 0;
            }
            else if (MessageCommands.isNak(this.responseMessage.getCommand())) {
                // NAK with a one-byte payload maps that byte through BGResult.getErrorCode with
                // first argument 1; a missing payload or any other length falls back to error
                // 1001.
                status = 3;

                byte[] message = this.responseMessage.getPayload();
                if (message != null && message.length == 1) {
                    error = BGResult.getErrorCode(1, message[0]);
                }
                else {
                    error = 1001;
                }
            }
            else {
                // A response that is neither ACK nor NAK gives status 2 and error 5000.
                status = 2;
                error = 5000;
            }

            // The connection state is read again here, so it can differ from the value read in the
            // timeout branch.
            BGResult result = new BGResult(status, error, Global.INSTANCE.gatt.getState(), this.startMs, this.endMs);
            Log.info("MessageListenerHandler", result.toString());

            // The payload always comes from the response, so a timed-out request is reported with
            // null data.
            byte[] data = this.responseMessage != null ? this.responseMessage.getPayload() : null;
            short command = this.requestMessage != null ? this.requestMessage.getCommand() : MessageCommands.clearActionBits(this.responseMessage.getCommand()); // remove action bits from requests only Ack and Nak are responses to requests
            // A response with no matching request is reported with message id 0.
            int messageId = this.requestMessage != null ? this.requestMessage.messageId : 0;
            outer.notifyResponse(messageId, result, BGData.create(command, data));
        }
    }
}
