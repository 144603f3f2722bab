/*
 * Exposes watch operations over a BLE link as static calls that build a request object, send it,
 * and turn the reply into a boolean, a value or a BGResult. It also answers messages the device
 * starts on its own. A static listener is registered with the shared message controller each time
 * an instance is constructed. It answers each such message with an ack or nak and posts events
 * through BGDeviceManager. Most calls either block in sendAndWait and read the BGResponse, or
 * return the int from enqueue without waiting. Firmware install and recorded-data reads are long
 * transfers guarded by static AtomicBoolean flags, so only one of each runs at a time; while one
 * runs, the instance listens for connection changes and cancels it on disconnect.
 */
package com.torbetec.android.ble;

import com.crashlytics.android.Crashlytics;
import com.torbetec.android.ble.data.BGData;
import com.torbetec.android.ble.data.BadMessageResponseData;
import com.torbetec.android.ble.data.BatteryResponseData;
import com.torbetec.android.ble.data.DownloadCompleteRequestData;
import com.torbetec.android.ble.data.FirmwareVersionResponseData;
import com.torbetec.android.ble.data.LanguageResponseData;
import com.torbetec.android.ble.data.LoadCompleteRequestData;
import com.torbetec.android.ble.data.LoopbackData;
import com.torbetec.android.ble.data.MediaControlData;
import com.torbetec.android.ble.data.MediaSubscriptionData;
import com.torbetec.android.ble.data.PartitionInfoResponseData;
import com.torbetec.android.ble.data.PhysioResponseData;
import com.torbetec.android.ble.data.RecordedDataUploadRequestData;
import com.torbetec.android.ble.data.SerialNumberResponseData;
import com.torbetec.android.ble.data.SupportedLanguagesResponseData;
import com.torbetec.android.ble.data.UpdateCompleteRequestData;
import com.torbetec.android.ble.events.FWUCompleteEvent;
import com.torbetec.android.ble.events.FWUploadCompleteEvent;
import com.torbetec.android.ble.events.MediaControlEvent;
import com.torbetec.android.ble.events.MediaSubscribeEvent;
import com.torbetec.android.ble.events.MediaUnsubscribeEvent;
import com.torbetec.android.ble.gatt.Global;
import com.torbetec.android.ble.gatt.IGattClient;
import com.torbetec.android.ble.message.MessageCommands;
import com.torbetec.android.ble.message.OutgoingMessage;
import com.torbetec.android.ble.requests.GenericNotificationRequest;
import com.torbetec.android.ble.requests.GetBatteryInfoRequest;
import com.torbetec.android.ble.requests.GetClockDisplayRequest;
import com.torbetec.android.ble.requests.GetFirmwareVersionRequest;
import com.torbetec.android.ble.requests.GetLanguageRequest;
import com.torbetec.android.ble.requests.GetPartitionInfoRequest;
import com.torbetec.android.ble.requests.GetSerialNumberRequest;
import com.torbetec.android.ble.requests.GetSupportedLanguagesRequest;
import com.torbetec.android.ble.requests.GetUserPhysioRequest;
import com.torbetec.android.ble.requests.LoadFirmwareRequest;
import com.torbetec.android.ble.requests.MediaUpdateAttribRequest;
import com.torbetec.android.ble.requests.NotificationDismissRequest;
import com.torbetec.android.ble.requests.SetNudgeRulesRequest;
import com.torbetec.android.ble.requests.SetPhoneNameRequest;
import com.torbetec.android.ble.requests.SetRecordedDataUploadIntervalRequest;
import com.torbetec.android.ble.requests.SetSettingKeyValueRequest;
import com.torbetec.android.ble.requests.SetTimeDateDisplayRequest;
import com.torbetec.android.ble.requests.SetTimeRequest;
import com.torbetec.android.ble.requests.SetTimeZoneRequest;
import com.torbetec.android.ble.requests.SetUserPhysioRequest;
import com.torbetec.android.ble.requests.largedata.EraseRecordedDataRangeRequest;
import com.torbetec.android.ble.requests.largedata.InstallFirmwareRequest;
import com.torbetec.android.ble.requests.largedata.ReadRecordedDataRequest;
import com.torbetec.android.core.Log;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Instance state matters only for installFirmware, readRecordedData and the disconnect callback;
 * every other member is static.
 */
public class BGRequestManager
implements IGattClient.ConnectionStateListener {
    /**
     * Assigned only around the blocking send in installFirmware and nulled after it, so
     * cancelFirmwareInstall on another thread can reach the running request.
     */
    private static InstallFirmwareRequest installRequest;
    /**
     * Assigned only around the blocking send in readRecordedData and nulled after it, for
     * cancelReadRecordedData.
     */
    private static ReadRecordedDataRequest readRequest;
    /**
     * True while an install runs; the compareAndSet in installFirmware acts as the lock and
     * isInstallingFirmware reports it.
     */
    private static AtomicBoolean installingFirmware;
	/**
	 * True while a read runs; taken by compareAndSet in readRecordedData and set back to false
	 * there once the result is built.
	 */
	private static AtomicBoolean readingData;
    /**
     * One listener for device-initiated messages, shared by all instances and added to the message
     * controller by each constructor call.
     */
    private static BGMessageListener messageListener;
	/**
	 * Eight times BGData.MAX_PAYLOAD_LENGTH, from the left shift by three in the static block.
	 */
	public static final int dataFlagMask;

    static {
        dataFlagMask = BGData.MAX_PAYLOAD_LENGTH << 3;
        installingFirmware = new AtomicBoolean(false);
        readingData = new AtomicBoolean(false);
        // Dispatch is by the runtime type of data: the first matching branch replies and returns,
        // and data of any other type is ignored with no reply.
        BGRequestManager.messageListener = new BGMessageListener(){

            @Override
            public final void onDataReceived(BGData data) {
                // Handlers send messages and post events, so they refuse to run on a thread whose
                // name starts with BleEvent; the exception is reported to Crashlytics and then
                // thrown to the caller.
                if (Thread.currentThread().getName().startsWith("BleEvent")) {
                    IllegalThreadStateException threadStateException = new IllegalThreadStateException("Wrong thread, it cannot running in BleEvent");
                    Crashlytics.logException(threadStateException);
                    throw threadStateException;
                }
                if (data instanceof LoopbackData) {
                    LoopbackData loopbackData = (LoopbackData)data;
                    // The loopback text is echoed back, encoded with the platform default charset,
                    // under loopbackAck.
                    OutgoingMessage outgoingMessage = new OutgoingMessage(MessageCommands.loopbackAck, loopbackData.getText().getBytes());
                    Global.INSTANCE.messageController.send(outgoingMessage);
                    return;
                }
                // The ack goes out before FWUCompleteEvent is posted, and the event carries the
                // device's own success flag.
                if (data instanceof UpdateCompleteRequestData) {
                    OutgoingMessage outgoingMessage = new OutgoingMessage(MessageCommands.firmwareUpdateCompleteAck, null);
                    Global.INSTANCE.messageController.send(outgoingMessage);
                    BGDeviceManager.postEventAsync(new FWUCompleteEvent(((UpdateCompleteRequestData)data).isSuccessful()));
                    return;
                }
                // An upload request is only acknowledged; no event is posted.
                if (data instanceof RecordedDataUploadRequestData) {
                    OutgoingMessage outgoingMessage = new OutgoingMessage(MessageCommands.uploadDesiredAck, null);
                    Global.INSTANCE.messageController.send(outgoingMessage);
                    return;
                }
                // A valid payload gets an ack plus an FWUploadCompleteEvent; an invalid payload
                // gets a nak and no event.
                if (data instanceof DownloadCompleteRequestData) {
                    if (data.isValid()) {
                        Log.info("BLERequestManager", "sending ack for a download complete request message");
                        OutgoingMessage outgoingMessage = new OutgoingMessage(MessageCommands.firmwareDownloadCompleteAck, null);
                        Global.INSTANCE.messageController.send(outgoingMessage);
                        // Success requires a non-null status equal to 0, so null or status 3 both
                        // post false; the null test comes first, so the == 0 comparison never
                        // unboxes null.
                        BGDeviceManager.postEventAsync(new FWUploadCompleteEvent(((DownloadCompleteRequestData)data).getStatus() != null && (((DownloadCompleteRequestData)data).getStatus() == 0)));
                        return;
                    }
                    Log.info("BLERequestManager", "sending nack for a download complete request message with invalid payload");
                    OutgoingMessage outgoingMessage = new OutgoingMessage(MessageCommands.firmwareDownloadCompleteNak, null);
                    Global.INSTANCE.messageController.send(outgoingMessage);
                    return;
                }
                // Same ack-or-nak pattern as the download case, but success comes from isSuccess
                // and is posted as the same FWUploadCompleteEvent type.
                if (data instanceof LoadCompleteRequestData) {
                    if (data.isValid()) {
                        Log.info("BLERequestManager", "sending ack for a load complete request message");
                        OutgoingMessage outgoingMessage = new OutgoingMessage(MessageCommands.loadCompleteAck, null);
                        Global.INSTANCE.messageController.send(outgoingMessage);
                        BGDeviceManager.postEventAsync(new FWUploadCompleteEvent(((LoadCompleteRequestData)data).isSuccess()));
                        return;
                    }
                    Log.info("BLERequestManager", "sending nack for a load complete request message with invalid payload");
                    OutgoingMessage outgoingMessage = new OutgoingMessage(MessageCommands.loadCompleteNak, null);
                    Global.INSTANCE.messageController.send(outgoingMessage);
                    return;
                }
                // Acked with loggingAck. Subscription id 0 posts MediaUnsubscribeEvent, and any
                // other id posts MediaSubscribeEvent with that id; for example, id 7 gives
                // MediaSubscribeEvent(7).
                if (data instanceof MediaSubscriptionData) {
                    if (data.isValid()) {
                        Log.info("BLERequestManager", "sending ack for a media subscription request message");
                        OutgoingMessage outgoingMessage = new OutgoingMessage(MessageCommands.loggingAck, null);
                        Global.INSTANCE.messageController.send(outgoingMessage);
                        int subscriptionId = ((MediaSubscriptionData)data).getSubscriptionId();
                        if (subscriptionId == 0) {
                            BGDeviceManager.postEventAsync(new MediaUnsubscribeEvent());
                            return;
                        } else {
                            BGDeviceManager.postEventAsync(new MediaSubscribeEvent(subscriptionId));
                            return;
                        }
                    } else {
                        Log.info("BLERequestManager", "sending nack for a media subscription request message with invalid payload");
                        OutgoingMessage outgoingMessage = new OutgoingMessage(MessageCommands.loggingNak, null);
                        Global.INSTANCE.messageController.send(outgoingMessage);
                        return;
                    }
                }
                // Last branch: a valid control is acked with loggingTypeOneAck before the control
                // value is posted, and an invalid one gets loggingTypeOneNak; the method then
                // simply ends.
                if (data instanceof MediaControlData) {
                    if (data.isValid()) {
                        Log.info("BLERequestManager", "sending ack for a media command request message");
                        OutgoingMessage outgoingMessage = new OutgoingMessage(MessageCommands.loggingTypeOneAck, null);
                        Global.INSTANCE.messageController.send(outgoingMessage);
                        BGDeviceManager.postEventAsync(new MediaControlEvent(((MediaControlData)data).getControl()));
                        return;
                    }
                    Log.info("BLERequestManager", "sending nack for a media command request message with invalid payload");
                    OutgoingMessage outgoingMessage = new OutgoingMessage(MessageCommands.loggingTypeOneNak, null);
                    Global.INSTANCE.messageController.send(outgoingMessage);
                }
            }
        };
    }

    /**
     * Each construction hands the same static listener to the controller again.
     */
    public BGRequestManager() {
        Global.INSTANCE.messageController.addListener(messageListener);
    }

    /**
     * Blocking send; a null response becomes false, otherwise the result is isSuccess, which is
     * true only for result code 0.
     */
    public static boolean setPhoneName(String phoneName) {
        BGResponse response = new SetPhoneNameRequest(phoneName).sendAndWait();
        if (response != null) {
            return response.isSuccess();
        }
        return false;
    }

    /**
     * Sends the attribute type with three string values and uses the same null-to-false handling
     * as setPhoneName.
     */
    public static boolean updateMediaAttribute(byte attributeType, String firstValue, String secondValue, String thirdValue) {
        BGResponse response = new MediaUpdateAttribRequest(attributeType, firstValue, secondValue, thirdValue).sendAndWait();
        if (response != null) {
            return response.isSuccess();
        }
        return false;
    }

    /**
     * Both key and value travel as 16-bit shorts.
     */
    public static boolean setSettingKeyValue(short key, short value) {
        BGResponse response = new SetSettingKeyValueRequest(key, value).sendAndWait();
        if (response != null) {
            return response.isSuccess();
        }
        return false;
    }

    /**
     * Extra listeners go to the same global controller as the built-in one.
     */
    public static void addMessageListener(BGMessageListener listener) {
        Global.INSTANCE.messageController.addListener(listener);
    }

    public static void removeMessageListener(BGMessageListener listener) {
        Global.INSTANCE.messageController.removeListener(listener);
    }

    /**
     * A snapshot of the flag, which another thread may change right after it is read.
     */
    public static boolean isInstallingFirmware() {
        return installingFirmware.get();
    }

    public static boolean isReadingData() {
        return readingData.get();
    }

    /**
     * Returns null unless the reply succeeded and its data is FirmwareVersionResponseData.
     */
    public static FirmwareVersion getFirmwareVersion() {
        BGResponse response = new GetFirmwareVersionRequest().sendAndWait();
        if (response != null && response.isSuccess() && response.getData() != null && response.getData() instanceof FirmwareVersionResponseData) {
            return ((FirmwareVersionResponseData)response.getData()).getVersion();
        }
        return null;
    }

	/**
	 * Queued with enqueue; nothing waits for or reports a reply.
	 */
	public static void sendGenericNotification(int notificationID, GenericNotificationRequest.Type type,
                                               String header, String subheader, String bodyText,
                                               String packageName, String senderName, boolean wearOnly) {
		GenericNotificationRequest request = new GenericNotificationRequest(notificationID, type, header, subheader, bodyText, packageName, senderName, wearOnly);
		request.enqueue();
	}

	public static void dismissNotification(int notificationId, GenericNotificationRequest.Type type) {
		NotificationDismissRequest request = new NotificationDismissRequest(notificationId, type);
		request.enqueue();
	}

	/**
	 * Returns the int from enqueue at once, without waiting for the version to arrive.
	 */
	public static int getFirmwareVersionCode() {
        return new GetFirmwareVersionRequest().enqueue();
    }

    /**
     * Null when no data came back or it is invalid; getSerialNumberResponse returns the raw data
     * even when invalid.
     */
    public static String getSerialNumber() {
        SerialNumberResponseData data = new GetSerialNumberRequest().getSerialNumber();
        if (data != null && data.isValid()) {
            return data.getSerialNumber();
        }
        return null;
    }

    public static SerialNumberResponseData getSerialNumberResponse() {
        return new GetSerialNumberRequest().getSerialNumber();
    }

    /**
     * Stays -1 unless a successful BatteryResponseData arrives; the level is narrowed to int by
     * the cast.
     */
    public static int getBatteryLevel() {
        int level = -1;
        BGResponse response = new GetBatteryInfoRequest().sendAndWait();
        if (response != null && response.isSuccess() && response.getData() != null && response.getData() instanceof BatteryResponseData) {
            level = (int)((BatteryResponseData)response.getData()).getLevel();
        }
        return level;
    }

    public static int getSerialNumberCode() {
        return new GetSerialNumberRequest().enqueue();
    }

    /**
     * True only when a response arrived and its result code is 0; setTimeZone follows the same
     * rule.
     */
    public static boolean setTime(Date date, TimeZone timeZone) {
        BGResponse response = new SetTimeRequest(date, timeZone).sendAndWait();
        return response != null && response.isSuccess();
    }

    public static boolean setTimeZone(Date date, TimeZone timeZone) {
        BGResponse response = new SetTimeZoneRequest(date, timeZone).sendAndWait();
        return response != null && response.isSuccess();
    }

    /**
     * Returns the enqueue result without waiting for the device.
     */
    public static int setTimeDateDisplay(boolean showTime, boolean showDate) {
        return new SetTimeDateDisplayRequest(showTime, showDate).enqueue();
    }

    public static int getClockDisplayCode() {
        return new GetClockDisplayRequest().enqueue();
    }

    public static int getBatteryInfoCode() {
        return new GetBatteryInfoRequest().enqueue();
    }

    /**
     * The four values go into one SetUserPhysioRequest; a missing response gives false.
     */
    public static boolean setUserPhysio(int physioValue1, int physioValue2, int physioValue3, int physioValue4) {
        BGResponse response = new SetUserPhysioRequest(physioValue1, physioValue2, physioValue3, physioValue4).sendAndWait();
        if (response != null) {
            return response.isSuccess();
        }
        return false;
    }

    /**
     * Returns the whole PhysioResponseData, or null unless the reply succeeded with that data
     * type.
     */
    public static PhysioResponseData getUserPhysio() {
        BGResponse response = new GetUserPhysioRequest().sendAndWait();
        if (response != null && response.isSuccess() && response.getData() != null && response.getData() instanceof PhysioResponseData) {
            return (PhysioResponseData)response.getData();
        }
        return null;
    }

    /**
     * If another install holds the lock, it returns BGResult(4, 5001), which reads as "error from
     * central" and "busy", with start and end both set to now. An unreadable file gives 5004 ("bad
     * file"), and a missing response gives 5000. Otherwise it returns the request's own result.
     * The finally block releases the lock on every path.
     */
    public final BGResult installFirmware(File file, FirmwareInstallListener progressListener) {
        boolean installing = true;
        boolean acquired = installingFirmware.compareAndSet(false, installing);
        if (!acquired) {
            Date date = new Date();
            return new BGResult(4, 5001, Global.INSTANCE.gatt.getState(), date.getTime(), date.getTime());
        }
        try {
            int firmwareType = 0;
            try {
                firmwareType = InstallFirmwareRequest.readFirmwareVersion(file);
            }
            catch (IOException exception) {
                Date date = new Date();
                return new BGResult(4, 5004, Global.INSTANCE.gatt.getState(), date.getTime(), date.getTime());
            }

            // The disconnect listener is added only after the file is read, so a disconnect
            // cancels only the actual transfer; it is removed once sendAndWait returns.
            Global.INSTANCE.gatt.addConnectionStateListener(this);
            installRequest = new InstallFirmwareRequest(file, firmwareType, progressListener);
            // Blocks until the transfer finishes, fails or is cancelled; a cancel from another
            // thread reaches this same object through installRequest.
            BGResponse request = installRequest.sendAndWait();
            Global.INSTANCE.gatt.removeConnectionStateListener(this);

            // Cleared so a later cancelFirmwareInstall finds no request to cancel.
            installRequest = null;
            if (request != null) {
                BGResult result = request.getResult();
                return result;
            }

            // 5000 has no case in getErrorDescription, so it prints as "unknown 5000".
            Date date = new Date();
            return new BGResult(4, 5000, Global.INSTANCE.gatt.getState(), date.getTime(), date.getTime());
        } finally {
            // Release the install lock, which must still be held at this point.
            if (!installingFirmware.compareAndSet(true, false)) {
                // Reached only if the flag was cleared elsewhere during the install; the exception
                // replaces any result returned above.
                throw new IllegalStateException("locking system broken; expected: " + true);
            }
        }
    }

    /**
     * The flag is set before installRequest is assigned, so a cancel during readFirmwareVersion
     * finds null and only logs.
     */
    public static void cancelFirmwareInstall() {
        if (installingFirmware.get()) {
            if (installRequest != null) {
                installRequest.cancel();
            } else {
                Log.error("BLERequestManager", "cancel firmware install, InstallingFirmware is true but InstallRequest is null");
            }
        }
    }

    /**
     * The interval is narrowed to short, so values above 32767 wrap; for example, 40000 becomes
     * -25536.
     */
    public static boolean setRecordedDataUploadInterval(int interval) {
        BGResponse response = new SetRecordedDataUploadIntervalRequest((short)interval).sendAndWait();
        if (response != null) {
            return response.isSuccess();
        }
        return false;
    }

    /**
     * Returns 0 when there is no response, the request fails or there is no data.
     * BadMessageResponseData gives -1, and LanguageResponseData gives its code.
     */
    public static int getLanguage() {
        int languageCode;
        BGResponse response = new GetLanguageRequest().sendAndWait();
        done: {
            otherData: {
                languageCode = 0;
                if (response == null) break done;
                if (!response.isSuccess()) break done;
                if (response.getData() == null) break done;
                if (!(response.getData() instanceof LanguageResponseData)) break otherData;
                LanguageResponseData responseData = (LanguageResponseData)response.getData();
                languageCode = responseData.getLanguageCode();
                break done;
            }
            // Reached only with a successful response whose data is neither null nor
            // LanguageResponseData; other data types leave 0.
            if (response.getData() instanceof BadMessageResponseData) {
                languageCode = -1;
            }
        }
        return languageCode;
    }

    /**
     * Same layout as getLanguage: the failure paths give an empty array, BadMessageResponseData
     * gives the single-element array {-1}, and SupportedLanguagesResponseData gives its codes.
     */
    public static int[] getSupportedLanguages() {
        int[] languageCodes;
        BGResponse response = new GetSupportedLanguagesRequest().sendAndWait();
        done: {
            otherData: {
                languageCodes = new int[]{};
                if (response == null) break done;
                if (!response.isSuccess()) break done;
                if (response.getData() == null) break done;
                if (!(response.getData() instanceof SupportedLanguagesResponseData)) break otherData;
                SupportedLanguagesResponseData responseData = (SupportedLanguagesResponseData)response.getData();
                languageCodes = responseData.getLanguageCodes();
                break done;
            }
            if (response.getData() instanceof BadMessageResponseData) {
                languageCodes = new int[]{-1};
            }
        }
        return languageCodes;
    }

    /**
     * Queues a SetRecordedDataUploadIntervalRequest with the interval narrowed to short, and
     * returns the enqueue result without waiting.
     */
    public static int getRecordedDataUploadIntervalCode(int interval) {
        return new SetRecordedDataUploadIntervalRequest((short)interval).enqueue();
    }

    /**
     * Uses the same busy (4, 5001) and no-response (4, 5000) results as installFirmware. It
     * registers for disconnects during the blocking send, narrows index to short, and clears
     * readingData only after the result is built.
     */
    public final BGResult readRecordedData(OutputStream outputStream, int index, ReadRecordedDataListener readRecordedDataListener) {
        if (!readingData.compareAndSet(false, true)) {
            Log.error("BLERequestManager", "readRecordedData: already reading.  bailing.");
            Date date = new Date();
            return new BGResult(4, 5001, Global.INSTANCE.gatt.getState(), date.getTime(), date.getTime());
        }
        Log.error("BLERequestManager", "readRecordedData: starting read.");
        Global.INSTANCE.gatt.addConnectionStateListener(this);
        readRequest = new ReadRecordedDataRequest(outputStream, (short)index, readRecordedDataListener);
        BGResponse request = readRequest.sendAndWait();
        Global.INSTANCE.gatt.removeConnectionStateListener(this);
        // Cleared before the flag is released, so a cancel after this point finds no request.
        readRequest = null;
        BGResult result = null;
        if (request != null) {
            Log.error("BLERequestManager", "readRecordedData: mReadRecordedDataRequest finished with response.");
            result = request.getResult();
        } else {
            Date date = new Date();
            Log.error("BLERequestManager", "readRecordedData: mReadRecordedDataRequest finished with unknown error.");
            result = new BGResult(4, 5000, Global.INSTANCE.gatt.getState(), date.getTime(), date.getTime());
        }
        // From here on a new readRecordedData call can take the lock.
        readingData.set(false);
        Log.error("BLERequestManager", "readRecordedData: ended read.");
        return result;
    }

    /**
     * Returns the response's BGResult, or null when no response arrived at all; no substitute
     * result is built here.
     */
    public static BGResult eraseRecordedDataRange(short start, short end) {
        BGResponse response = new EraseRecordedDataRangeRequest(start, end).sendAndWait();
        if (response != null) {
            return response.getResult();
        }
        return null;
    }

    /**
     * The flag is set before readRequest is assigned, so a cancel in that window finds null and
     * only logs.
     */
    public static void cancelReadRecordedData() {
        if (readingData.get()) {
            if (readRequest != null) {
                readRequest.cancel();
            } else {
                Log.error("BLERequestManager", "cancel read data install, ReadingData is true but ReadRequest is null");
            }
        }
    }

    /**
     * Only STATE_DISCONNECTED acts. Both cancels run, and each does nothing unless its own flag is
     * set.
     */
    @Override
    public final void onConnectionStateChanged(int connectionState) {
        if (connectionState == IGattClient.STATE_DISCONNECTED) {
            BGRequestManager.cancelFirmwareInstall();
            BGRequestManager.cancelReadRecordedData();
        }
    }

    /**
     * True only for a response with result code 0.
     */
    public static boolean loadFirmware(int version) {
        BGResponse response = new LoadFirmwareRequest(version).sendAndWait();
        if (response != null) {
            return response.isSuccess();
        }
        return false;
    }

    public static String[] getPartitionInfo() {
        int index = 0;
        BGResponse response = new GetPartitionInfoRequest().sendAndWait();
        byte[] partitionInfo;
        if (response != null && response.isSuccess() && response.getData() != null
                && response.getData() instanceof PartitionInfoResponseData) {
            partitionInfo = ((PartitionInfoResponseData)response.getData()).getPartitionInfo();
        } else {
            partitionInfo = new byte[0];
        }
        String[] partitions;
        if (partitionInfo != null && partitionInfo.length != 0) {
            // First byte is the partition count, followed by four bytes per partition.
            byte count = partitionInfo[0];
            // A count of 2 needs at least 1 + 2*4 = 9 bytes; a shorter array gives an empty result
            // rather than a partial one.
            if (partitionInfo.length < (count << 2) + 1) {
                partitions = new String[0];
            } else {
                partitions = new String[count];
                for (; index < count; index++) {
                    int offset = (index << 2) + 1;
                    // Masking with 0xFF prints each byte as 0 to 255, so a byte of 200 shows as
                    // 200, not -56.
                    partitions[index] = (partitionInfo[offset] & 0xFF) + "." + (partitionInfo[offset + 1] & 0xFF) + "." + (partitionInfo[offset + 2] & 0xFF) + "." + (partitionInfo[offset + 3] & 0xFF);
                }
            }
        } else {
            // A failed reply also lands here, because it is replaced by an empty array above.
            Log.error("BLERequestManager", "Partition info is NULL or empty");
            partitions = new String[0];
        }
        return partitions;
    }

    /**
     * The whole rule array goes in one request; no response gives false.
     */
    public static boolean setNudgeRules(SetNudgeRulesRequest.NudgeRule[] nudgeRuleArray) {
        BGResponse response = new SetNudgeRulesRequest(nudgeRuleArray).sendAndWait();
        if (response != null) {
            return response.isSuccess();
        }
        return false;
    }

    /**
     * Progress callbacks handed to InstallFirmwareRequest.
     */
    public static interface FirmwareInstallListener {
        public void setTotalSteps(int totalSteps);

        void setCompletedSteps(int completedSteps);
    }

    /**
     * Progress callbacks handed to ReadRecordedDataRequest.
     */
    public static interface ReadRecordedDataListener {
        public void onStart();
        public void onProgress(int done, int total);
    }

}
