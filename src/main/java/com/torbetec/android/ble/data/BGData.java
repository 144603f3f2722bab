/*
 * Base type for payloads decoded from incoming device messages, plus the factory that picks a
 * subclass by command code. create tests the command against MessageCommands constants in a fixed
 * chain where the first match wins, and wraps the payload in the matching subclass. It returns
 * null for commands that carry no response data and for commands it does not handle. Each subclass
 * decides in isValid whether the bytes fit its layout, and its accessors fall back to a default or
 * null when they do not, so callers must check both the returned reference and its validity before
 * reading fields.
 */
package com.torbetec.android.ble.data;

import com.google.common.base.MoreObjects;
import com.torbetec.android.ble.message.MessageCommands;
import com.torbetec.android.ble.util.ByteUtils;
import com.torbetec.android.core.Log;

import java.util.Arrays;

public abstract class BGData {
    private static final String TAG = BGData.class.getSimpleName();
    public static int MAX_PAYLOAD_LENGTH = 512;
    /**
     * RecordedDataSegment skips this many header bytes before its data.
     */
    public static int HEADER_LENGTH = 2;

    /**
     * The array is held by reference exactly as passed in, and most subclasses read it on every
     * accessor call, so later changes to the caller's array show through.
     */
    protected byte[] payload;

    /**
     * Null is returned both for the commands listed as having no response data and for unknown
     * commands, and only the unknown case logs an error. The payload is passed through as is,
     * including null, so a null payload reaches the subclass unchanged.
     */
    public static BGData create(short command, byte[] payload) {
        new StringBuilder("Data received: ").append(command).append(" - ")
                .append(MessageCommands.getGroup(command)).append("-")
                .append(MessageCommands.getAction(command)).append("-")
                .append(MessageCommands.getType(command)).append("    payload - ")
                .append(ByteUtils.bytesToHex(payload));

        BGData data = null;
        // Each request code maps to the data type for its reply; for example, a
        // getBatteryInfoRequest command yields a BatteryResponseData wrapping the payload.
        if (command == MessageCommands.loopbackRequest) {
            data = new LoopbackData(payload);
        } else if (command == MessageCommands.getSerialNumberRequest) {
            data = new SerialNumberResponseData(payload);
        } else if (command == MessageCommands.getBatteryInfoRequest) {
            data = new BatteryResponseData(payload);
        } else if (command == MessageCommands.getChargerStatusRequest) {
            data = new ChargerResponseData(payload);
        } else if (command == MessageCommands.badMessageEvent) {
            data = new BadMessageResponseData(payload);
        } else if (command == MessageCommands.getClockDisplayRequest) {
            data = new ClockDisplayResponseData(payload);
        } else if (command == MessageCommands.getVersionRequest) {
            data = new FirmwareVersionResponseData(payload);
        } else if (command == MessageCommands.firmwarePullRequest) {
            data = new PullSegmentRequestData(payload);
        } else if (command == MessageCommands.firmwareRetransmitSegmentEvent) {
            data = new RetransmitSegmentEventData(payload);
        } else if (command == MessageCommands.firmwareStopTransferEvent) {
            data = new StopTransferEventData(payload);
        } else if (command == MessageCommands.firmwareDownloadCompleteRequest) {
            data = new DownloadCompleteRequestData(payload);
        } else if (command == MessageCommands.firmwareUpdateCompleteRequest) {
            data = new UpdateCompleteRequestData(payload);
        } else if (command == MessageCommands.loadExistentRequest) {
            data = new LoadRequestData(payload);
        } else if (command == MessageCommands.loadCompleteRequest) {
            data = new LoadCompleteRequestData(payload);
        } else if (command == MessageCommands.getInfoRequest) {
            data = new RecordedDataInfo(payload);
        } else if (command == MessageCommands.recordedTransmitSegmentEvent) {
            data = new RecordedDataSegment(payload);
        } else if (command == MessageCommands.uploadDesiredRequest) {
            data = new RecordedDataUploadRequestData(payload);
        } else if (command == MessageCommands.userFeedbackAck ||
                command == MessageCommands.userFeedbackRequest) {
            // no response data
        } else if (command == MessageCommands.firmwareAnnounceRequest) {
            // no response data
        } else if (command == MessageCommands.setupClockRequest) {
            // no response data
        } else if (command == MessageCommands.setClockDisplayRequest) {
            // no response data
        } else if (command == MessageCommands.setPhysioRequest) {
            // no response data
        } else if (command == MessageCommands.setPhoneNameRequest) {
            // no response data
        } else if (command == MessageCommands.recordedDataCommand) {
            // no response data
        } else if (command == MessageCommands.eraseRangeRequest) {
            // no response data
        } else if (command == MessageCommands.configureUploadIntervalRequest) {
            // no response data
        } else if (command == MessageCommands.setLanguageRequest) {
            new StringBuilder("Set language >> ").append(Arrays.toString(payload));
        } else if (command == MessageCommands.setLanguageNak) {
            new StringBuilder("Set language NAK>> ").append(Arrays.toString(payload));
        } else if (command == MessageCommands.getLanguageRequest) {
            new StringBuilder("Get language >> ").append(Arrays.toString(payload));
            data = new LanguageResponseData(payload);
        } else if (command == MessageCommands.getLanguageNak) {
            new StringBuilder("Get language >> ").append(Arrays.toString(payload));
            // A getLanguageNak command is also parsed as LanguageResponseData, so a NAK still
            // yields a language object whose isValid decides whether a code is present.
            data = new LanguageResponseData(payload);
        } else if (command == MessageCommands.getLanguageNak) {
            new StringBuilder("Get language NAK >> ").append(Arrays.toString(payload));
            data = new LanguageResponseData(payload);
        } else if (command == MessageCommands.getLanguagesRequest) {
            new StringBuilder("Get languages >> ").append(Arrays.toString(payload));
            data = new SupportedLanguagesResponseData(payload);
        } else if (command == MessageCommands.getLanguagesNak) {
            new StringBuilder("Get languages NAK >> ").append(Arrays.toString(payload));
            data = new SupportedLanguagesResponseData(payload);
        } else if (command == MessageCommands.getPartitionInfoRequest) {
            data = new PartitionInfoResponseData(payload);
        } else if (command == MessageCommands.loggingRequest) {
            // The logging commands map to media types: the logging request yields a subscription,
            // and the type-one request yields a control byte.
            data = new MediaSubscriptionData(payload);
        } else if (command == MessageCommands.loggingAck) {
            // no response data
        } else if (command == MessageCommands.loggingTypeOneRequest) {
            data = new MediaControlData(payload);
        } else if (command == MessageCommands.loggingTypeOneAck) {
            // no response data
        } else if (command == MessageCommands.loggingTypeTwoAck) {
            // no response data
        } else if (command == MessageCommands.getPhysioRequest) {
            new StringBuilder("Get physio >> ").append(Arrays.toString(payload));
            data = new PhysioResponseData(payload);
        } else {
            // Unhandled commands land here, and the result stays null just as in the no-data
            // branches, so only this log tells the two cases apart.
            Log.error(TAG, "OOPS forgot to add a data constructor for: "
                    + MessageCommands.describe(command));
        }
        return data;
    }

    protected BGData(byte[] payload) {
        // No copy or check is made here; validity is judged later by isValid.
        this.payload = payload;
    }

    @Override
    public String toString() {
        // Prints the payload as hex under the key mPayload; MediaControlData and RecordedDataInfo
        // supply their own text.
        return MoreObjects.toStringHelper(this).add("mPayload",
                ByteUtils.bytesToHex(payload)).toString();
    }

    /**
     * Each subclass checks length and, for some, value ranges, and most accessors consult this
     * check on every call rather than caching the result.
     */
    public abstract boolean isValid();
}
