/*
 * Pulls recorded data from a connected device over BLE: it asks for the recorded-data info, then
 * for each recorded range sends a pull request and collects the streamed segments until the device
 * marks one as last. Segments reach the request through a listener registered on the shared
 * message controller, which pushes them onto a blocking queue that the calling thread drains in
 * receiveSegments. Out-of-order or late segments trigger retransmit requests, and each pull ends
 * with a stop-transfer message whose code comes from how the receive loop ended. Byte and time
 * totals, the pulled sector spans and the link state go into the result returned by sendAndWait,
 * and cancel can be called from another thread to stop the transfer.
 */
package com.torbetec.android.ble.requests.largedata;

import android.util.Pair;

import com.crashlytics.android.Crashlytics;
import com.torbetec.android.ble.BGMessageListener;
import com.torbetec.android.ble.BGRequestManager;
import com.torbetec.android.ble.BGResponse;
import com.torbetec.android.ble.BGResult;
import com.torbetec.android.ble.data.BGData;
import com.torbetec.android.ble.data.RecordedDataInfo;
import com.torbetec.android.ble.data.RecordedDataSegment;
import com.torbetec.android.ble.gatt.Global;
import com.torbetec.android.ble.gatt.IGattClient;
import com.torbetec.android.ble.message.MessageCommands;
import com.torbetec.android.ble.message.OutgoingMessage;
import com.torbetec.android.ble.requests.Request;
import com.torbetec.android.ble.util.ByteUtils;
import com.torbetec.android.core.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Methods and interface for sending read recorded data messages to a device
 * and receiving recorded data segments.
 *
 */
public class ReadRecordedDataRequest extends Request {


    //maximum number of sectors to read, 0 or less reads all
    private short sectorLimit;

    /**
     * Receives each completed sector; when null, segments are only counted and never buffered or
     * written.
     */
    private OutputStream outputStream;
    /**
     * Optional; when non-null it gets onStart once the info reply is usable and onProgress after
     * each in-order segment.
     */
    private BGRequestManager.ReadRecordedDataListener listener;
    /**
     * Sum of wall-clock milliseconds spent receiving segments over all pulls, reported as
     * largeDataDurationMs.
     */
    private AtomicInteger totalPullTimeMs;
    /**
     * Bytes written to the output stream, or with no stream the summed segment data lengths;
     * reported as largeDataAmount.
     */
    private AtomicInteger bytesTransferred;
    /**
     * Retransmit requests allowed in a row without an in-order segment before a pull gives up with
     * 5003.
     */
    private static int maxRetransmits = 3;

    /**
     * Thread that ran sendAndWait, kept so cancel can interrupt it while it blocks on the segment
     * queue.
     */
    private Thread transferThread;
    /**
     * Set by cancel and checked before each retransmit, so a cancelled pull stops instead of
     * asking the device again.
     */
    private AtomicBoolean cancelled;

    public ReadRecordedDataRequest(OutputStream outputStream, short sectorLimit, BGRequestManager.ReadRecordedDataListener listener) {
        super();
        this.sectorLimit = sectorLimit;
        this.outputStream = outputStream;
        this.listener = listener;
        this.totalPullTimeMs = new AtomicInteger(0);
        this.bytesTransferred = new AtomicInteger(0);
        this.cancelled = new AtomicBoolean(false);
    }

    @Override
    protected final OutgoingMessage createMessage() {
        // this load is irregular, multiple messages are sent
        // and received depending on how much data needs to be pulled
        // from the device, so they are all handled in sendAndWait
        return null;
    }

    /**
     * Marks the request cancelled; if sendAndWait has started, it sends a stop transfer with code
     * 1 while the link is not disconnected and interrupts the transfer thread, whose queue poll
     * then throws and ends the loop with 5005. Calling it before sendAndWait only sets the flag,
     * which takes effect at the first retransmit.
     */
    public final void cancel() {
        // A second call only adds this log line; the stop message and interrupt are still
        // repeated.
        if (cancelled.get()) {
            Log.error("ReadRecordedDataRequest", "cancel: already cancelled!");
        }
        cancelled.set(true);
        Log.info("ReadRecordedDataRequest", "Cancelling Read Recorded Data request");
        if (transferThread != null) {
            Log.info("ReadRecordedDataRequest", "Sending stop transfer and interrupting thread");
            if (Global.INSTANCE.gatt.getState() != IGattClient.STATE_DISCONNECTED) {
                sendStopTransfer((byte) 1);
            }
            transferThread.interrupt();
        }
    }

    /**
     * Handoff from the message listener to receiveSegments; it is unbounded and is not cleared
     * between pulls.
     */
    private final BlockingQueue<RecordedDataSegment> segmentQueue = new LinkedBlockingQueue<>();

    /**
     * Passes every RecordedDataSegment the controller delivers into segmentQueue and ignores other
     * data types.
     */
    private class MessageListener extends BGMessageListener {
        @Override
        public final void onDataSent(BGData data) {
            if (data == null) {
                Log.error("ReadRecordedDataRequest", "onMessageEvent data is null???");
            } else if (data instanceof RecordedDataSegment) {
                Log.error("ReadRecordedDataRequest", "MessageListener onMessageEvent received data");
                segmentQueue.add((RecordedDataSegment) data);
            }
        }
    }

    @Override
    public final BGResponse sendAndWait() {
        Log.info("ReadRecordedDataRequest", "makeRequestAndWait: starting");

        // Recorded so cancel can interrupt this thread while it waits for segments.
        this.transferThread = Thread.currentThread();

        MessageListener messageListener = new MessageListener();
        // Registered before any request is sent so no segment is missed, and removed only after
        // all pulls.
        Global.INSTANCE.messageController.addListener(messageListener);
        //list of start and end indexes of the pulled ranges
        ArrayList<Pair<Short, Short>> pulledRanges = new ArrayList<>();


        //creating Outgoing message for recorded data info
        OutgoingMessage recDataInfoMsg = new OutgoingMessage(MessageCommands.REC_DATA_INFO, null);

        // Sectors pulled so far across all ranges, used to trim later ranges to sectorLimit.
        short rangesPulled = 0;

        //Sending message to request the recorded data info
        BGResponse response = sendMessage(recDataInfoMsg, 0, 120000L);
        // The result object from the info reply is reused as the final result, so its fields are
        // overwritten below even when no range was pulled.
        BGResult result = response.getResult();
        RecordedDataInfo recordedInfo = (RecordedDataInfo) response.getData();

        // Pulls run only when the info request succeeded and reported at least one range;
        // otherwise the result gets zero totals and an empty range list.
        if (response.isSuccess() && recordedInfo.isValid()
                && recordedInfo.getRangeCount() != null && recordedInfo.getRangeCount() > 0) {
            Log.info("ReadRecordedDataRequest", "Recorded Info Range Info: " + recordedInfo.toString());
            logSectorList(recordedInfo);
            int numSectorsToRead = sectorLimit > 0 ?
                    Math.min(recordedInfo.getTotalSectors(), sectorLimit) : recordedInfo.getTotalSectors();
            // Eight progress steps per sector plus one extra sector's worth; for example 10
            // sectors give (10 + 1) << 3 = 88.
            int maxProgress = ((numSectorsToRead + 1) << 3);

            if (listener != null) {
                listener.onStart();
            }

            // Ranges are numbered from 1 up to getRangeCount inclusive.
            for (byte recordedIndex = 1; recordedIndex <= recordedInfo.getRangeCount(); recordedIndex++) {
                byte[] pullRequest = new byte[4];
                short startIndex = recordedInfo.getStartIndex(recordedIndex);
                short endIndex = recordedInfo.getEndIndex(recordedIndex);
                // The distance between the range's indexes, not a byte count; the requested span
                // is start to start plus this value, inclusive.
                short bytesToPull = (short) (endIndex - startIndex);
                if (sectorLimit > 0) {
                    // Keeps the running total within sectorLimit: with a limit of 5, 0 sectors
                    // pulled and a range 10..30, this gives min(4, 20) = 4, so sectors 10..14 are
                    // requested.
                    bytesToPull = (short) Math.min(sectorLimit - rangesPulled - 1, bytesToPull);
                }
                // Negative once the limit is used up, which skips all remaining ranges.
                if (bytesToPull < 0) {
                    Log.info("ReadRecordedDataRequest", "we're done calculated sectorLimit is less then 0 " + bytesToPull);
                    break;
                }
                short pullEndIndex = (short) (startIndex + bytesToPull);

                int preByes = this.bytesTransferred.get();
                OutgoingMessage recPullMsg;
                Log.info("ReadRecordedDataRequest", String.format("making pull request for startIndex: %d endIndex: %d", startIndex, pullEndIndex));
                // The pull payload is the start and end index, each as a little-endian short.
                ByteUtils.putShortLittleEndian(startIndex, pullRequest, 0);
                ByteUtils.putShortLittleEndian(pullEndIndex, pullRequest, 2);
                byte[] msgContents = pullRequest;
                recPullMsg = new OutgoingMessage(MessageCommands.REC_DATA_PULL, msgContents);
                // One-element array so receiveSegments can hand back the count of completed
                // sectors alongside its return code.
                int rangesRead[] = new int[1];
                // If the pull request itself fails, this range is passed over and the loop moves
                // to the next one.
                if (sendMessage(recPullMsg, 0, 30000L).isSuccess()) {
                    Date startTime = new Date();
                    int events = receiveSegments(maxProgress, rangesRead);
                    Date endTime = new Date();
                    this.totalPullTimeMs.addAndGet((int) (endTime.getTime() - startTime.getTime()));
                    // Stop code from the receive result: 0 gives 0, 5003 (retransmits exhausted)
                    // gives 3, 5004 (stream write failed) gives 2, and anything else, such as 5005
                    // on interrupt or cancel, gives 1.
                    sendStopTransfer(events == 0 ?
                            (byte) 0 :
                            events == 5003 ?
                                    (byte) 3 :
                                    events == 5004 ?
                                            (byte) 2 :
                                            (byte) 1);

                    result.errorType = events;

                    // Result code is 0 on success, 1 after an interrupt or cancel (5005) and 3 for
                    // any other error.
                    result.resultCode = events == 0 ?
                            0 :
                            events == 5005 ?
                                    1 : 3;

                    Log.info("ReadRecordedDataRequest", String.format("Pulled %d ranges from Start Index: %d", rangesRead[0], startIndex));

                    Log.error("ReadRecordedDataRequest", "Ended with error code: " + events + " - " + BGResult.getErrorDescription(events));


                    // Records the inclusive span of whole sectors received; start 10 with 3
                    // sectors adds the pair (10, 12).
                    if (rangesRead[0] > 0) {
                        int postBytes = this.bytesTransferred.get();
                        int endIndex1 = startIndex + rangesRead[0] - 1; //minus 1 for 0 indexing
                        int bytesDownloaded = postBytes - preByes;

                        skipRange(
                                startIndex + rangesRead[0],
                                endIndex,
                                1);

                        updateRange(
                                startIndex + rangesRead[0],
                                endIndex,
                                1);
                        rangesPulled += rangesRead[0];
                        pulledRanges.add(new Pair(startIndex, (short) (startIndex + rangesRead[0] - 1)));
                    } else {
                        skipRange(
                                startIndex,
                                endIndex,
                                1);
                        updateRange(
                                startIndex + rangesRead[0],
                                endIndex,
                                1);
                    }
                    // Any error stops the whole transfer, so later ranges are not requested.
                    if (events != 0) {
                        Log.error("ReadRecordedDataRequest", "Pull ended with error.  aborting the rest of the transfer.");
                        break;
                    }
                }
            }
        }

        // Totals are filled in on every path, including when no range was pulled.
        result.largeDataAmount = this.bytesTransferred.get();
        result.largeDataDurationMs = this.totalPullTimeMs.get();
        result.pulledRanges = pulledRanges;
        // Reports the link state at the end, which shows whether receiveSegments disconnected
        // after a repeated sync error.
        result.deviceState = Global.INSTANCE.gatt.getState();

        // Unregistered before returning so later messages no longer feed this request's queue.
        Global.INSTANCE.messageController.removeListener(messageListener);
        response.setResultAndData(result, null);
        Log.info("ReadRecordedDataRequest", "Returning from read recorded data result: " + result.toString());


        return response;
    }

    /**
     * Drains segmentQueue for one pull until a segment is marked last, returning 0 on success,
     * 5003 when retransmits run out, 5004 when writing to the output stream fails, or 5005 when
     * interrupted or cancelled. Segments must arrive in sequence from 0; each eight make one
     * sector, which is written and counted in rangesPulled[0].
     */
    private int receiveSegments(int maxProgress, int[] rangesPulled) {
        short segmentIndex = 0;
        int numRetransmits = 0;
        boolean isLastSegment = false;
        boolean sentRetransmit;
        ByteBuffer buf = null;
        int errorCode = 0;

        if (outputStream != null) {
            // Holds the segments of the current sector until the eighth arrives.
            buf = ByteBuffer.allocate(BGRequestManager.dataFlagMask);
            buf.order(ByteOrder.LITTLE_ENDIAN);
        }

        while (!isLastSegment) {
            sentRetransmit = false;
            try {
                // Waits up to 30 seconds; a timeout is handled like a lost segment and asks for a
                // retransmit.
                RecordedDataSegment segmentData = segmentQueue.poll(30L, TimeUnit.SECONDS);
                if (segmentData == null) {
                    Log.info("ReadRecordedDataRequest", "timed-out the segment data is null");
                    sentRetransmit = true;//initiate retransmission
                } else {
                    Short index = segmentData.getSequence();
                    // Only the expected sequence number is accepted; duplicates and gaps fall to
                    // the retransmit branch.
                    if (index != null && segmentIndex == index) {
                        if (segmentData.getDataLength() > 0) {
                            if (buf == null) {
                                // With no output stream the byte count grows per segment; with one
                                // it grows per written sector.
                                this.bytesTransferred.addAndGet(segmentData.getDataLength());
                            } else {
                                buf.put(segmentData.getData());
                            }
                        }
                        isLastSegment = segmentData.isLastSegment();
                        // Sequences 7, 15, 23 and so on close a sector.
                        boolean isLastSegmentInSector = ((segmentIndex + 1) % 8 == 0);
                        wrongSyncPending = false;//a segment arrived in order, so clear the wrongSyncPending flag
                        if (buf != null) {
                            Log.info("ReadRecordedDataRequest",
                                    String.format("segmentIndex: %d isLastInSector: %s isLastSegment: %s buffer position %d total rangesRead %d",
                                            segmentIndex,
                                            String.valueOf(isLastSegmentInSector),
                                            String.valueOf(isLastSegment),
                                            buf.position(),//current position of the buffer
                                            rangesPulled[0]));
                        }


                        if (isLastSegmentInSector) {
                            if (buf != null) {
                                ((Buffer) buf).flip();
                                if (buf.limit() > 0) {
                                    byte[] segmentArray = new byte[buf.limit()];
                                    try {
                                        buf.get(segmentArray);
                                        outputStream.write(segmentArray);
                                        this.bytesTransferred.addAndGet(segmentArray.length);
                                        Log.info("ReadRecordedDataRequest", String.format("Wrote data sector size: %d, total written %d", segmentArray.length, this.bytesTransferred.get()));
                                    } catch (IOException e) {
                                        // A write failure ends the loop without counting this
                                        // sector.
                                        errorCode = 5004;
                                        break;
                                    }
                                }
                                ((Buffer) buf).clear();
                            }
                            // Increase the rangesRead
                            rangesPulled[0]++;
                        }

                        segmentIndex++;
                        // Eight steps per finished sector plus the segments of the current one:
                        // after segment 11 arrives, segmentIndex is 12 and one sector is done,
                        // giving 12 % 8 + 8 = 12.
                        int progressIncrement = segmentIndex % 8 + (rangesPulled[0] << 3);
                        Log.info("ReadRecordedDataRequest", String.format("Progress step %d of %d", (progressIncrement), maxProgress));

                        if (listener != null) {
                            listener.onProgress(progressIncrement, maxProgress);
                        }
                        // The retransmit budget restarts after each in-order segment.
                        numRetransmits = 0;
                    } else {
                        Log.info("ReadRecordedDataRequest", "segment index is null or not what we expected");
                        // The first bad sequence only asks for a retransmit; a second one right
                        // after it disconnects the link and still asks again.
                        if (wrongSyncPending) {
                            wrongSyncPending = false;
                            //Send Log to crashlytics
                            Log.error("ReadRecordedDataRequest", "Wrong sync index, so, the app will disconnect to restart the index");
                            Crashlytics.logException(new IllegalStateException("Wrong sync index, so, the app will disconnect to restart the index"));
                            Global.INSTANCE.gatt.disconnect();
                            sentRetransmit = true;
                        } else {
                            wrongSyncPending = true;
                            sentRetransmit = true; //initiate retransmission
                        }
                    }
                }
            } catch (InterruptedException ie) {
                // Raised when cancel interrupts the wait; the loop ends after this pass.
                errorCode = 5005;
                Log.error("ReadRecordedDataRequest", "ReadRecordedDataRequest is interrupted!");
                isLastSegment = true; //exit the while loop
            }
            if (sentRetransmit) {
                sentRetransmit = false;

                // Cancellation is noticed here, so a cancelled pull never sends another
                // retransmit.
                if (cancelled.get()) {
                    errorCode = 5005;
                    break;
                }
                // After three retransmits with no in-order segment between them, the pull gives
                // up.
                if (numRetransmits >= maxRetransmits) {
                    errorCode = 5003;
                    break;
                }
                // If we're within the number of allowed retransmits send it.
                numRetransmits++;

                // Send retransmit message.
                byte[] msgContents = new byte[2];
                Log.info("ReadRecordedDataRequest", "Sending Retransmit Segment: " + String.valueOf(segmentIndex));
                // Asks the device to resend from the expected sequence number, as a little-endian
                // short.
                ByteUtils.putShortLittleEndian(segmentIndex, msgContents, 0);
                OutgoingMessage recDataRetransmitInfoMsg = new OutgoingMessage(MessageCommands.REC_DATA_RETRANSMIT, msgContents);
                Global.INSTANCE.messageController.send(recDataRetransmitInfoMsg);
            }
        }

        return errorCode;
    }


    private static void updateRange(int start, int end, int skip) {
    }

    private static void skipRange(int start, int end, int skip) {
    }

    /**
     * Sends REC_DATA_STOP_TRANSFER with a one-byte code and returns without waiting for a reply.
     */
    private static void sendStopTransfer(byte error) {
        Log.info("ReadRecordedDataRequest", "sendStopTransferEvent");
        OutgoingMessage stopTransferInfoMsg = new OutgoingMessage(MessageCommands.REC_DATA_STOP_TRANSFER, error);
        Global.INSTANCE.messageController.send(stopTransferInfoMsg);
        return;
    }

    /**
     * Any exception while walking the ranges is logged as a warning rather than thrown.
     */
    private static void logSectorList(RecordedDataInfo recordedInfo) {
        try {
            for (byte i = 1; i <= recordedInfo.getRangeCount(); i++) {
                for (
                        short ix = recordedInfo.getStartIndex(i);
                        ix <= recordedInfo.getEndIndex(i);
                        ix++) {
                    /* intentionally empty */
                }
            }
        } catch (Exception exp) {
            Log.warn("ReadRecordedDataRequest", "Exception while writing list of found sectors", exp);
        }
        return;
    }

    /**
     * Set by the first out-of-sequence segment and cleared by the next in-order one; as an
     * instance field it carries over between pulls.
     */
    private boolean wrongSyncPending = false;


}
