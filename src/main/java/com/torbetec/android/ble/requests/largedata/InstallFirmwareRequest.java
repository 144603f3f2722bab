package com.torbetec.android.ble.requests.largedata;

import com.torbetec.android.ble.BGDeviceManager;
import com.torbetec.android.ble.BGMessageListener;
import com.torbetec.android.ble.BGRequestManager;
import com.torbetec.android.ble.BGResponse;
import com.torbetec.android.ble.BGResult;
import com.torbetec.android.ble.data.BGData;
import com.torbetec.android.ble.data.DownloadCompleteRequestData;
import com.torbetec.android.ble.data.PullSegmentRequestData;
import com.torbetec.android.ble.data.RetransmitSegmentEventData;
import com.torbetec.android.ble.data.StopTransferEventData;
import com.torbetec.android.ble.events.SendingFWUSegmentEvent;
import com.torbetec.android.ble.gatt.Global;
import com.torbetec.android.ble.gatt.IGattClient;
import com.torbetec.android.ble.message.MessageCommands;
import com.torbetec.android.ble.message.OutgoingMessage;
import com.torbetec.android.ble.message.transport.SerialStats;
import com.torbetec.android.ble.requests.Request;
import com.torbetec.android.core.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.ClosedByInterruptException;
import java.nio.channels.FileChannel;
import java.util.Date;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Transfers a firmware image file to the device, answering the device's pull segment requests until the device reports the
 * download as complete or the transfer stops.
 */
public class InstallFirmwareRequest extends Request {

  /**
   * Runs on the message controller's thread and feeds the queues and status fields that the
   * transfer thread reads, which is why they are concurrent types.
   */
  private class MessageListener extends BGMessageListener {

    public MessageListener() {
      super();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void onStatusChanged(int messageId) {
      // Only the delivery status of the most recently sent file segment advances the transfer; a
      // status for any other message id is ignored.
      if (lastMessageSequence.get() == messageId) {
        // Queues the index after the last one sent, so each segment is sent only after the one
        // before it has been delivered.
        segmentRequests.add((short) lastSegmentIndex.incrementAndGet());
      }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void onDataSent(BGData data) {
      if (data == null) {
        Log.error(TAG, "onMessageEvent data is null???");
        return;
      }

      if (data instanceof RetransmitSegmentEventData) {
        RetransmitSegmentEventData reSegEvent = (RetransmitSegmentEventData) data;
        Short seg = reSegEvent.getSegment();

        if (canceled.get()) {
          Log.info(TAG, "re-transmit segment we're canceled, ignoring");
          return;
        }

        if (seg == null) {
          Log.info(TAG, "re-transmit segment, segment size is bad ignoring");
          return;
        }

        Log.info(TAG, "re-transmit segment index: " + seg);

        // A retransmit request puts the device's index back on the queue, and that segment is then
        // sent again from the current pull range.
        segmentRequests.add(seg);
      } else if (data instanceof StopTransferEventData) {
        Log.info(TAG, "Received Firmware Stop transmit event");
        StopTransferEventData stopData = (StopTransferEventData) data;
        // Stores the stop status so that the result built in sendAndWait reports it once the
        // interrupted transfer loop returns.
        transferStatus.set(BGResult.getErrorCode(2, stopData.getStatus()));
        // transferThread should stop/exit
        transferThread.interrupt();
      }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void onDataReceived(BGData data) {
      if (data == null) {
        Log.error(TAG, "onMessageRequest with null data???");
        return;
      }

      if (data instanceof PullSegmentRequestData) {
        PullSegmentRequestData pullRequest = (PullSegmentRequestData) data;

        // In a pull request the transfer id arrives in the offset field, the start offset in the
        // length field and the byte count in the checksum field.
        if (data.isValid() && pullRequest.getOffset() == fileId) {
          int startOffset = pullRequest.getLength();
          int amountRequested = pullRequest.getChecksum();
          Log.info(TAG, String.format("Pull Request startOffset %d: amount %d:", startOffset, amountRequested));
          OutgoingMessage outgoingMessage = new OutgoingMessage(MessageCommands.PULL_SEGMENT_ACK, null);
          Global.INSTANCE.messageController.send(outgoingMessage);
          pullRequests.add(pullRequest);
        } else {
          Log.info(TAG, "received pull request wrong transfer id sending nak");
          OutgoingMessage outgoingMessage = new OutgoingMessage(MessageCommands.NAK, (byte) 0x21);
          Global.INSTANCE.messageController.send(outgoingMessage);
          // Any status other than 1200 makes processSegmentRequests stop after the current range.
          transferStatus.set(1305);// transfer id mismatch
          transferThread.interrupt();
        }

      } else if (data instanceof DownloadCompleteRequestData) {
        DownloadCompleteRequestData downloadCompleteRequest = (DownloadCompleteRequestData) data;

        // set the transfer download complete status
        if (data.isValid() && downloadCompleteRequest.getOffset() == fileId) {
          // Only a complete message with a valid body and a matching id can give the 1300 status
          // that sendAndWait treats as success.
          downloadCompleteStatus.set(BGResult.getErrorCode(3, downloadCompleteRequest.getStatus()));
        } else if (downloadCompleteRequest.getOffset() != fileId) {
          // download transfer id mismatch
          downloadCompleteStatus.set(BGResult.getErrorCode(3, (byte) 0x21));
        } else {
          downloadCompleteStatus.set(BGResult.getErrorCode(1, (byte) 1));
        }

        // set transfer status to complete with success
        transferStatus.set(1200);
        // transferThread should stop/exit
        transferThread.interrupt();
      }
    }
  }

  private static final String TAG = "InstallFirmwareRequest";
  private final BlockingQueue<PullSegmentRequestData> pullRequests = new LinkedBlockingQueue<PullSegmentRequestData>();

  private final BlockingQueue<Short> segmentRequests = new LinkedBlockingQueue<Short>();

  private final int fileId;
  private File firmwareFile;
  private long fileLength;
  private BGRequestManager.FirmwareInstallListener installListener;
  private AtomicInteger transferStatus;
  private AtomicInteger downloadCompleteStatus;
  private AtomicInteger elapsedTime;
  private AtomicInteger bytesSent;
  private AtomicInteger lastSegmentIndex;
  private AtomicInteger lastMessageSequence;
  private FileChannel fileChannel;
  private Thread transferThread;
  private AtomicBoolean canceled;

  private int completedSteps;
  private int totalSteps;

  private static int headerSize = 8;

  public InstallFirmwareRequest(File imageFile, int fileId, BGRequestManager.FirmwareInstallListener installListener) {

    this.fileId = fileId;
    firmwareFile = imageFile;
    fileLength = firmwareFile.length();

    this.installListener = installListener;

    // 5000 stays in place until a listener callback or the transfer loop sets a real outcome, so
    // it means that none was recorded.
    transferStatus = new AtomicInteger(5000);
    downloadCompleteStatus = new AtomicInteger(5000);
    elapsedTime = new AtomicInteger(0);
    bytesSent = new AtomicInteger(0);
    lastSegmentIndex = new AtomicInteger(0);
    lastMessageSequence = new AtomicInteger(0);
    canceled = new AtomicBoolean(false);

  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected final OutgoingMessage createMessage() {
    // the messages of this request are built while the transfer runs
    return null;
  }

  /**
   * Synchronized against itself only; sendAndWait may still be starting. If it has not reached the
   * point where it records the thread, canceled makes it return 5005 without transferring.
   */
  public final synchronized void cancel() {
    canceled.set(true);

    Log.info(TAG, "Cancelling Install firmware request request");

    if (transferThread != null) {
      Log.info(TAG, "Sending stop transfer and interrupting thread");
      // Drops file segments that are queued but not yet sent, so none go out after the cancel.
      Global.INSTANCE.messageController.removeQueuedCommand(MessageCommands.FILE_SEGMENT);

      // For device state 1 no stop message is sent and the status is 5002; for any other state the
      // device is told to stop and the status is 5005.
      if (Global.INSTANCE.gatt.getState() == IGattClient.STATE_DISCONNECTED) {
        transferStatus.set(5002);
      } else {
        sendStopMessage((byte) 1);
        transferStatus.set(5005);
      }

      transferThread.interrupt();
    }

  }

  /**
   * Blocks the calling thread for the whole transfer; that thread is recorded so the listener and
   * cancel can interrupt it.
   */
  @Override
  /**
   * {@inheritDoc}
   */
  public final BGResponse sendAndWait() {

    if (installListener != null) {
      // There is one step per payload-sized segment, rounded up, plus one for the transfer start.
      // For example, a 1000-byte file with a 100-byte payload gives 10 + 1 = 11 steps.
      totalSteps = (int) (firmwareFile.length() / BGData.MAX_PAYLOAD_LENGTH);
      if (firmwareFile.length() % BGData.MAX_PAYLOAD_LENGTH > 0) {
        totalSteps++;
      }
      completedSteps = 0;
      installListener.setTotalSteps(++totalSteps);
      Log.info(TAG, "Calculated total steps " + String.valueOf(totalSteps));
    }

    // if the request was canceled, skip all work and exit
    if (canceled.get()) {
      Date requestEndDate = new Date();
      BGResult bgResult = new BGResult(4, 5005, Global.INSTANCE.gatt.getState(),
          requestEndDate.getTime(), requestEndDate.getTime());
      BGResponse downloadResponse = new BGResponse();
      downloadResponse.setResultAndData(bgResult, null);
      return downloadResponse;
    }

    // Must be set before the listener is added, because the callbacks interrupt this thread.
    transferThread = Thread.currentThread();

    // receive messages and complete transfer status changes from the gBG
    MessageListener messageListener = new MessageListener();
    // need to confirm we receive pull requests and transfer complete messages
    Global.INSTANCE.messageController.addListener(messageListener);

    Date requestStartDate = new Date();
    FileInputStream firmware;
    try {
      firmware = new FileInputStream(firmwareFile);
    } catch (FileNotFoundException e) {
      // Removes the listener on this early return as well, so that no listener is left registered
      // for a request that has ended.
      Global.INSTANCE.messageController.removeListener(messageListener);
      synchronized (this) {
        transferThread = null;
      }
      return createFailedResponse(requestStartDate.getTime());
    }
    fileChannel = firmware.getChannel();

    // send download request
    BGResponse transferStartResponse = sendTransferStart();
    BGResult bgResult = transferStartResponse.getResult();
    if (installListener != null) {
      completedSteps++;
      installListener.setCompletedSteps(completedSteps);
    }
    // Segments are sent only after the device accepts the start message; otherwise its result is
    // returned unchanged, apart from the device state.
    if (transferStartResponse.isSuccess()) {
      // before actually entering in the retransmit loop reset the serial stats
      SerialStats.INSTANCE.reset();
      // send segments
      processSegmentRequests();
      Date requestEndDate = new Date();
      Log.info(TAG, SerialStats.INSTANCE.toString());
      bgResult.startTime = requestStartDate.getTime();
      bgResult.endTime = requestEndDate.getTime();

      // Success requires both a transfer status of 1200 and a download complete status of 1300.
      // 5003 marks a segment wait that timed out and maps to result code 4.
      if (transferStatus.get() == 1200) {
        if (downloadCompleteStatus.get() == 1300) {
          if (installListener != null) {
            completedSteps++;
            Log.info(TAG, String.format("Firmware Install success steps actual: %d steps calculated: %d", completedSteps, totalSteps));
            // Reports the full total even when the segments actually sent differ from the
            // estimate, for example because of retransmits, so progress ends at 100%.
            installListener.setCompletedSteps(totalSteps);
          }
          bgResult.resultCode = 0;
          bgResult.errorType = 0;

        } else {
          if (downloadCompleteStatus.get() == 5003) {
            bgResult.resultCode = 4;
          } else {
            bgResult.resultCode = 3;
          }
          bgResult.errorType = downloadCompleteStatus.get();
        }

      } else {
        // if not successful, set result to something relative to the error
        if (transferStatus.get() == 5005) {
          bgResult.resultCode = 1;
        } else if (transferStatus.get() == 5003) {
          bgResult.resultCode = 4;
        } else {
          bgResult.resultCode = 3;
        }
        bgResult.errorType = transferStatus.get();
      }

      bgResult.largeDataAmount = bytesSent.get();
      bgResult.largeDataDurationMs = elapsedTime.get();
    }

    try {
      fileChannel.close();
      firmware.close();
    } catch (IOException e) {
      Log.error(TAG, "error closing firmware file stream");
    }
    // no longer listening for messages
    Global.INSTANCE.messageController.removeListener(messageListener);
    synchronized (this) {
      transferThread = null;
    }

    bgResult.deviceState = Global.INSTANCE.gatt.getState();

    transferStartResponse.setResultAndData(bgResult, null);
    Log.info(TAG, "Returning from firmware download result: " + bgResult.toString());
    bytesSent.get();
    return transferStartResponse;
  }

  /**
   * Reads the version from the firmware file header.
   * 
   * @param imageFile
   *          firmware file
   * @return the version from the file header
   */
  public static int readFirmwareVersion(File imageFile) throws IOException {

    try {
      ByteBuffer versionBuffer = ByteBuffer.allocate(4);
      versionBuffer.order(ByteOrder.LITTLE_ENDIAN);
      byte[] versionBytes = new byte[4];

      RandomAccessFile imageRandom = new RandomAccessFile(imageFile, "r");
      try {
        // The version is the little-endian int at bytes 4 to 7 of the image header.
        imageRandom.seek(4);
        imageRandom.read(versionBytes);
      } finally {
        imageRandom.close();
      }
      versionBuffer.put(versionBytes);
      int version = versionBuffer.getInt(0);
      return version;
    } catch (IOException e) {
      // Passes the IOException on unchecked, so callers are not forced to declare or catch it.
      throw sneakyThrow(e);
    }
  }

  /**
   * Sends the transfer start message carrying the file id and the first bytes of the file.
   */
  private BGResponse sendTransferStart() {
    // Holds the 4-byte file id followed by the first 8 bytes read from the file. The read also
    // moves the channel position, but sendFileRange sets the position again for every segment.
    ByteBuffer messageBuffer = ByteBuffer.allocate(headerSize + 4);
    messageBuffer.order(ByteOrder.LITTLE_ENDIAN);
    messageBuffer.putInt(fileId);
    // read in the file chunk

    Date requestStartDate = new Date();

    try {
      fileChannel.read(messageBuffer);
    } catch (IOException e) {
      return createFailedResponse(requestStartDate.getTime());
    }

    OutgoingMessage sendMessage = new OutgoingMessage(MessageCommands.START_TRANSFER, messageBuffer.array());

    // Waits up to 2000 for the device to reply to the start message.
    return sendMessage(sendMessage, 0, 2000);
  }

  private void processSegmentRequests() {
    boolean gotStopStatus = false;
    while (!gotStopStatus) {
      try {
        PullSegmentRequestData pullData;

        // Blocks until the device asks for a range; interrupts from the listener or from cancel
        // are the only way this wait ends.
        pullData = pullRequests.take();

        int startOffset = pullData.getLength();
        int amountRequested = pullData.getChecksum();

        // Counts the requested bytes before sending, so retransmitted segments are not added to
        // the total.
        bytesSent.addAndGet(amountRequested);

        // calculate the time it takes to send all of the segments
        Date startDate = new Date();

        try {
          sendFileRange(startOffset, amountRequested);
        } catch (IOException e) {
          if (!(e instanceof ClosedByInterruptException)) {
            transferStatus.set(5004);
          }
          gotStopStatus = true;
        }
        // The listener sets 1200 when the download completes; any other value, or a recorded
        // download complete status, ends the loop after this range.
        if (transferStatus.get() != 1200 || downloadCompleteStatus.get() != 5000) {
          gotStopStatus = true;
        }
        Date endDate = new Date();
        elapsedTime.addAndGet((int) (endDate.getTime() - startDate.getTime()));
      } catch (InterruptedException e) {

        // thread was interrupted, stop the transfer of segments
        Log.info(TAG, String.format("waiting for transfer pull requests interrupted, transfer status: %s download complete status: %s",
            BGResult.getErrorDescription(transferStatus.get()), BGResult.getErrorDescription(downloadCompleteStatus.get())));
        break; // break out of the while loop
      }
    }
  }

  /**
   * Sends the requested byte range of the firmware file segment by segment. The index of the next segment to send is taken from
   * the segment request queue, waiting up to two minutes for it; the wait ends early when the thread is interrupted.
   * 
   * @param startOffset
   * @param numberOfBytes
   * @throws IOException
   */
  private void sendFileRange(int startOffset, int numberOfBytes) throws IOException {
    Log.info(TAG, String.format("request to pull file segment file id: %d, start offset: %d, bytes requested: %d", fileId, startOffset,
        numberOfBytes));
    // Rounds up, so a partial final chunk still counts as a segment. For example, 250 bytes with a
    // 100-byte payload gives 3 segments.
    int chunks = numberOfBytes / BGData.MAX_PAYLOAD_LENGTH + (numberOfBytes % BGData.MAX_PAYLOAD_LENGTH > 0 ? 1 : 0);
    // initial the start, we send the very first segment at index 0
    segmentRequests.add((short) 0);

    boolean stop = false;
    while (!stop) {
      try {
        // The device gets two minutes to show progress. A timeout sends stop reason 3 and sets
        // status 5003.
        Short index = segmentRequests.poll(2L, TimeUnit.MINUTES);

        // stop if the request was canceled
        if (canceled.get()) {
          Log.info(TAG, "could send another segment event but we're canceled, ignoring");
          stop = true;
          continue;
        }

        if (index == null) {
          sendStopMessage((byte) 3);
          transferStatus.set(5003);
          stop = true;
          continue;
        }

        // Indexes at or past the end of the range are dropped; the loop then keeps waiting until
        // the device stops the transfer, an interrupt arrives or the wait times out.
        if (index < chunks) {
          int fileOffset = startOffset + (index * BGData.MAX_PAYLOAD_LENGTH);
          int remainingBytes = startOffset + numberOfBytes - fileOffset;

          short segmentIndex = index;

          int segmentLength = 0;

          // the last segment of the range is flagged with the high bit
          if (remainingBytes <= BGData.MAX_PAYLOAD_LENGTH) {
            // The high bit marks the last segment of the range; the index itself still has to fit
            // in the low 15 bits.
            segmentIndex |= 0x8000;
            segmentLength = remainingBytes;
          } else {
            segmentLength = BGData.MAX_PAYLOAD_LENGTH;
          }

          Log.info(TAG, String.format("Sending segment at index: % d file offset: %d", index, fileOffset));

          float percentComplete = ((float) fileOffset / (float) fileLength) * 100f;
          Log.info(TAG, "BLE:23:" + index + ":Sending segment at index " + index + " - % of transfer: " + percentComplete);

          BGDeviceManager.postEvent(new SendingFWUSegmentEvent(fileOffset, fileLength, percentComplete));

          fileChannel.position(fileOffset);
          ByteBuffer messageBuffer = ByteBuffer.allocate(BGData.HEADER_LENGTH + segmentLength);
          messageBuffer.order(ByteOrder.LITTLE_ENDIAN);
          messageBuffer.putShort(segmentIndex);
          // read in the file chunk
          fileChannel.read(messageBuffer);
          OutgoingMessage outgoingMessage = new OutgoingMessage(MessageCommands.FILE_SEGMENT, messageBuffer.array());
          // Must be recorded before sending, so the delivery-status callback can match the message
          // id to this segment.
          lastMessageSequence.set(outgoingMessage.messageId);
          lastSegmentIndex.set(index);
          Global.INSTANCE.messageController.send(outgoingMessage);

          // update our progress if we have an outstanding listener
          if (installListener != null) {
            completedSteps++; // we are sending out a segment
            // completed steps cannot be more then the total steps
            if (completedSteps < totalSteps) {
              installListener.setCompletedSteps(completedSteps);
            }
          }
        }

      } catch (InterruptedException e) {
        // finish up
        stop = true;
      }

    }

    Log.info(TAG, String.format("finished sending data, stop transfer, reason: %s", BGResult.getErrorDescription(transferStatus.get())));

  }

  /**
   * Sends a stop transfer message to the device
   * 
   * @param reason
   *          the reason code
   */
  private static void sendStopMessage(final byte reason) {
    OutgoingMessage stopMessage = new OutgoingMessage(MessageCommands.STOP_TRANSFER, reason);
    Global.INSTANCE.messageController.send(stopMessage);
  }

  private static BGResponse createFailedResponse(long startTime) {
    Date endDate = new Date();
    BGResult bgResult = new BGResult(4, 5004, Global.INSTANCE.gatt.getState(), startTime,
        endDate.getTime());
    BGResponse response = new BGResponse();
    response.setResultAndData(bgResult, null);
    return response;
  }

  /**
   * Rethrows a checked exception without declaring it.
   */
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
