package com.torbetec.android.ble.message;

import com.torbetec.android.ble.util.ByteUtils;

/**
 * A command packs a group, a 3-bit action and a type into 16 bits. Bit 11 and above hold the
 * group, bits 8-10 hold the action and bits 0-7 hold the type.
 */
public class MessageCommands {

    /** Loopback Command. A message sequence includes a loopback request and a loopback ack. */
    public static final short loopbackRequest = buildCommand((byte) 0x00, (byte) 0x00, (byte) 0x02);
    public static final short loopbackAck = buildCommand((byte) 0x00, (byte) 0x01, (byte) 0x02);

    /** Notification Commands */
    public static final short notificationRequest = buildCommand((byte) 0x06, (byte) 0x00, (byte) 0x00);

    /** User Feedback */
    public static final short userFeedbackRequest = buildCommand((byte) 0x06, (byte) 0x00, (byte) 0x01);
    public static final short userFeedbackAck = buildCommand((byte) 0x06, (byte) 0x01, (byte) 0x01);

    public static final short notificationTypeTwoRequest = buildCommand((byte) 0x06, (byte) 0x00, (byte) 0x02);

    /** Device Status Commands */
    public static final short getVersionRequest = buildCommand((byte) 0x01, (byte) 0x00, (byte) 0x10);
    public static final short getSerialNumberRequest = buildCommand((byte) 0x01, (byte) 0x00, (byte) 0x11);
    public static final short getBatteryInfoRequest = buildCommand((byte) 0x01, (byte) 0x00, (byte) 0x12);
    public static final short getChargerStatusRequest = buildCommand((byte) 0x01, (byte) 0x00, (byte) 0x13);
    public static final short badMessageEvent = buildCommand((byte) 0x01, (byte) 0x03, (byte) 0x00);

    /** Status request of type 0x14, not described by {@link #describe(short)} */
    public static final short unknownStatusRequest = buildCommand((byte) 0x01, (byte) 0x00, (byte) 0x14);

    /** Settings Commands */
    public static final short setTimezoneRequest = buildCommand((byte) 0x04, (byte) 0x00, (byte) 0x03);
    public static final short setupClockRequest = buildCommand((byte) 0x04, (byte) 0x00, (byte) 0x01);
    public static final short setClockDisplayRequest = buildCommand((byte) 0x04, (byte) 0x00, (byte) 0x05);
    public static final short getClockDisplayRequest = buildCommand((byte) 0x04, (byte) 0x00, (byte) 0x06);
    public static final short setPhysioRequest = buildCommand((byte) 0x04, (byte) 0x00, (byte) 0x07);
    public static final short getPhysioRequest = buildCommand((byte) 0x04, (byte) 0x00, (byte) 0x08);
    public static final short setPhoneNameRequest = buildCommand((byte) 0x04, (byte) 0x00, (byte) 0x0B);
    public static final short setLanguageRequest = buildCommand((byte) 0x04, (byte) 0x00, (byte) 0x0D);
    public static final short setLanguageNak = buildCommand((byte) 0x04, (byte) 0x02, (byte) 0x0D);
    public static final short getLanguageRequest = buildCommand((byte) 0x04, (byte) 0x00, (byte) 0x0E);
    public static final short getLanguageNak = buildCommand((byte) 0x04, (byte) 0x02, (byte) 0x0E);
    public static final short getLanguagesRequest = buildCommand((byte) 0x04, (byte) 0x00, (byte) 0x0F);

    /**
     * This holds the same value as getLanguagesRequest, so comparisons cannot tell the two apart.
     */
    public static final short getLanguagesRequestDuplicate = buildCommand((byte) 0x04, (byte) 0x00,
                                                                          (byte) 0x0F);
    public static final short setSettingKeyValueRequest = buildCommand((byte) 0x04, (byte) 0x00, (byte) 0x10);
    public static final short setNudgeRulesRequest = buildCommand((byte) 0x04, (byte) 0x00, (byte) 0x09);

    /** Firmware Update Commands */
    public static final short firmwareAnnounceRequest = buildCommand((byte) 0x02, (byte) 0x00, (byte) 0x00);
    public static final short firmwareDownloadCompleteRequest = buildCommand((byte) 0x02, (byte) 0x00, (byte) 0x01);
    public static final short firmwareDownloadCompleteAck = buildCommand((byte) 0x02, (byte) 0x01, (byte) 0x01);
    public static final short firmwareDownloadCompleteNak = buildCommand((byte) 0x02, (byte) 0x02, (byte) 0x01);
    public static final short firmwareUpdateCompleteRequest = buildCommand((byte) 0x02, (byte) 0x00, (byte) 0x02);
    public static final short firmwareUpdateCompleteAck = buildCommand((byte) 0x02, (byte) 0x01, (byte) 0x02);
    public static final short firmwarePullRequest = buildCommand((byte) 0x02, (byte) 0x00, (byte) 0x03);
    public static final short firmwarePullAck = buildCommand((byte) 0x02, (byte) 0x01, (byte) 0x03);
    public static final short firmwareTransmitSegmentEvent = buildCommand((byte) 0x02, (byte) 0x03, (byte) 0xE0);
    public static final short firmwareRetransmitSegmentEvent = buildCommand((byte) 0x02, (byte) 0x03, (byte) 0xE1);
    public static final short firmwareStopTransferEvent = buildCommand((byte) 0x02, (byte) 0x03, (byte) 0xE2);

    public static final short loadExistentRequest = buildCommand((byte) 0x02, (byte) 0x00, (byte) 0x05);
    public static final short loadCompleteRequest = buildCommand((byte) 0x02, (byte) 0x00, (byte) 0x06);
    public static final short loadCompleteAck = buildCommand((byte) 0x02, (byte) 0x01, (byte) 0x06);
    public static final short loadCompleteNak = buildCommand((byte) 0x02, (byte) 0x02, (byte) 0x06);

    /** Data Recording Commands */
    public static final short getInfoRequest = buildCommand((byte) 0x03, (byte) 0x00, (byte) 0x00);
    public static final short pullFlashRangeRequest = buildCommand((byte) 0x03, (byte) 0x00, (byte) 0x04);
    public static final short eraseRangeRequest = buildCommand((byte) 0x03, (byte) 0x00, (byte) 0x01);
    public static final short configureUploadIntervalRequest = buildCommand((byte) 0x03, (byte) 0x00, (byte) 0x0A);
    public static final short uploadDesiredRequest = buildCommand((byte) 0x03, (byte) 0x00, (byte) 0x09);
    public static final short uploadDesiredAck = buildCommand((byte) 0x03, (byte) 0x01, (byte) 0x09);
    public static final short recordedTransmitSegmentEvent = buildCommand((byte) 0x03, (byte) 0x03, (byte) 0xE0);
    public static final short recordedRetransmitSegmentEvent = buildCommand((byte) 0x03, (byte) 0x03, (byte) 0xE1);
    public static final short recordedStopTransferEvent = buildCommand((byte) 0x03, (byte) 0x03, (byte) 0xE2);

    public static final short loggingRequest = buildCommand((byte) 0x07, (byte) 0x00, (byte) 0x00);
    public static final short loggingAck = buildCommand((byte) 0x07, (byte) 0x01, (byte) 0x00);
    public static final short loggingNak = buildCommand((byte) 0x07, (byte) 0x02, (byte) 0x00);
    public static final short loggingTypeOneRequest = buildCommand((byte) 0x07, (byte) 0x00, (byte) 0x01);
    public static final short loggingTypeOneAck = buildCommand((byte) 0x07, (byte) 0x01, (byte) 0x01);
    public static final short loggingTypeOneNak = buildCommand((byte) 0x07, (byte) 0x02, (byte) 0x01);
    public static final short loggingTypeTwoRequest = buildCommand((byte) 0x07, (byte) 0x00, (byte) 0x02);
    public static final short loggingTypeTwoAck = buildCommand((byte) 0x07, (byte) 0x01, (byte) 0x02);

    public static final short getLanguagesNak = buildCommand((byte) 0x04, (byte) 0x02, (byte) 0x0F);
    public static final short getPartitionInfoRequest = unknownStatusRequest;
    public static final short recordedDataCommand = pullFlashRangeRequest;

    /** Commands sent by the request classes */
    public static final short GET_FIRMWARE_VERSION = getVersionRequest;
    public static final short GET_SERIAL_NUMBER = getSerialNumberRequest;
    public static final short GET_BATTERY_INFO = getBatteryInfoRequest;
    public static final short GET_CHARGER_STATUS = getChargerStatusRequest;
    public static final short GET_PARTITION_INFO = getPartitionInfoRequest;
    public static final short GET_CLOCK_DISPLAY = getClockDisplayRequest;
    public static final short GET_USER_PHYSIO = getPhysioRequest;
    public static final short GET_LANGUAGE = getLanguageRequest;
    public static final short GET_SUPPORTED_LANGUAGES = getLanguagesRequest;
    public static final short SET_TIME = setupClockRequest;
    public static final short SET_TIME_ZONE = setTimezoneRequest;
    public static final short SET_TIME_DATE_DISPLAY = setClockDisplayRequest;
    public static final short SET_USER_PHYSIO = setPhysioRequest;
    public static final short SET_PHONE_NAME = setPhoneNameRequest;
    public static final short SET_NUDGE_RULES = setNudgeRulesRequest;
    public static final short SET_SETTING_KEY_VALUE = setSettingKeyValueRequest;
    public static final short SET_RECORDED_DATA_UPLOAD_INTERVAL = configureUploadIntervalRequest;
    public static final short ERASE_RECORDED_DATA_RANGE = eraseRangeRequest;
    public static final short REC_DATA_INFO = getInfoRequest;
    public static final short REC_DATA_PULL = recordedDataCommand;
    public static final short REC_DATA_RETRANSMIT = recordedRetransmitSegmentEvent;
    public static final short REC_DATA_STOP_TRANSFER = recordedStopTransferEvent;
    public static final short START_TRANSFER = firmwareAnnounceRequest;
    public static final short FILE_SEGMENT = firmwareTransmitSegmentEvent;
    public static final short STOP_TRANSFER = firmwareStopTransferEvent;
    public static final short PULL_SEGMENT_ACK = firmwarePullAck;
    public static final short NAK = withNakFlag(firmwarePullRequest);
    public static final short LOAD_FIRMWARE = loadExistentRequest;
    public static final short GENERIC_NOTIFICATION = notificationRequest;
    public static final short NOTIFICATION_DISMISS = notificationTypeTwoRequest;
    public static final short MEDIA_UPDATE_ATTRIB = loggingTypeTwoRequest;

    /**
     * For example, group 2, action 1, type 3 gives ((2 << 3) + 1) << 8 + 3 = 0x1103. An action
     * above 7 would spill into the group bits.
     */
    private static short buildCommand(byte group, byte action, byte type) {
        int value = group << 3;
        value += (action & 0xFF);
        value <<= 8;
        value += (type & 0xFF);
        return (short) value;
    }

    /**
     * Used to determine if two messages are a request/ack pair which matches.
     *
     * @param command1 Original request message.
     * @param command2 Response message.
     * @return true if they are, otherwise false.
     */
    public static boolean isMatchingReply(final short command1, final short command2) {
        // Setting bit 8 turns a request (action 0) into its ack (action 1), and setting bit 9
        // turns it into its nak (action 2). Either reply matches.
        final short test = (short) (command1 | 0x100);
        return test == command2 || withNakFlag(command1) == command2;
    }

    /**
     * This method sets the nak action bit on the command
     *
     * @param command Command to be given the nak action bit
     * @return short
     */
    public static short withNakFlag(final short command) {
        // Bit 9 makes action 2, which is a nak. On a request this builds the nak reply.
        return (short) (command | 0x200);
    }

    /**
     * This method removes the action bits from the specified command.
     *
     * @param command Command to be processed
     * @return short
     */
    public static short clearActionBits(final short command) {
        // The mask 0xF8FF clears bits 8-10, which is action 0. For example, 0x1103 becomes 0x1003.
        return (short) (command & 0xF8FF);
    }

    /**
     * Determines if the command is a known command that the app can service.
     *
     * @param command Command to be checked.
     * @return <code>true</code> if command is known by the app.
     */
    public static boolean isRecognized(final short command) {
        // Only these requests are passed to listeners. Any other request is answered with a nak by
        // MessageController.
        return command == loopbackRequest || command == firmwarePullRequest
            || command == firmwareDownloadCompleteRequest || command == loadCompleteRequest
            || command == firmwareUpdateCompleteRequest || command == loggingRequest
            || command == loggingTypeOneRequest || command == loggingTypeTwoRequest
            || command == uploadDesiredRequest;
    }

    /**
     * This method checks the command passed in to determine if it is a request command.
     *
     * @param command Command to be checked
     * @return boolean true if the command type is a request.
     */
    public static boolean isRequest(final short command) {
        final byte action = getAction(command);
        return action == 0;
    }

    /**
     * This method checks the command passed in to determine if it is an ack command.
     *
     * @param command Command to be checked
     * @return boolean true if the command type is an ack.
     */
    public static boolean isAck(final short command) {
        final byte action = getAction(command);
        return action == 1;
    }

    /**
     * This method checks the command passed in to determine if it is an nak command.
     *
     * @param command Command to be checked
     * @return boolean true if the command type is a nak.
     */
    public static boolean isNak(final short command) {
        final byte action = getAction(command);
        return action == 2;
    }

    /**
     * This method checks the command passed in to determine if it is an event command.
     *
     * @param command Command to be checked
     * @return boolean true if the command type is an event.
     */
    public static boolean isEvent(final short command) {
        final byte action = getAction(command);
        return action == 3;
    }

    /**
     * This method extracts the group byte of command.
     *
     * @param command Command to be processed
     * @return byte the group portion of the command
     */
    public static byte getGroup(final short command) {
        // The shift is arithmetic, so a command with bit 15 set yields a negative group, which
        // describe() reports as 'unknown'.
        return (byte) (command >> 11);
    }

    /**
     * This method extracts the action byte of command.
     *
     * @param command Command to be processed
     * @return byte the action portion of the command
     */
    public static byte getAction(final short command) {
        return (byte) (command >> 8 & 0x07);
    }

    /**
     * This method extracts the type byte of command.
     *
     * @param command Command to be processed
     * @return byte the type portion of the command
     */
    public static byte getType(final short command) {
        return (byte) command;
    }

    /**
     * This method extracts and displays detail of the specified command operation.
     *
     * @param command Command to be described
     * @return String for displaying detail of the specified command.
     */
    public static String describe(final short command) {
        final StringBuilder result = new StringBuilder();
        result.append("Command[");
        result.append(ByteUtils.shortToHex(command));
        result.append("] is: group[");
        // The group is worked out the same way as getGroup().
        final byte group = (byte) (command >> 11);
        result.append(ByteUtils.byteToHex(group));
        result.append("]");
        switch (group) {
        case 0:
            result.append("'test'");
            break;
        case 1:
            result.append("'status'");
            break;
        case 2:
            result.append("'firmware update'");
            break;
        case 3:
            result.append("'recorded data'");
            break;
        case 4:
            result.append("'settings'");
            break;
        case 7:
            result.append("'logging'");
            break;
        case 6:
            result.append("'notification'");
            break;
        default:
            result.append("'unknown'");
            break;
        }

        result.append(" action[");
        final byte action = getAction(command);
        result.append(ByteUtils.byteToHex(action));
        result.append("]");
        switch (action) {
        case 0:
            result.append("'request'");
            break;
        case 1:
            result.append("'ack'");
            break;
        case 2:
            result.append("'nak'");
            break;
        case 3:
            result.append("'event'");
            break;
        default:
            result.append("'unknown'");
            break;
        }

        result.append(" type[");
        // The type is a signed byte, so types 0xE0 to 0xE2 arrive as -32 to -30.
        final byte type = (byte) command;
        result.append(ByteUtils.byteToHex(type));
        result.append("]");
        String desc = "unknown";
        switch (group) {
        case 0:
            switch (type)
            {
                case 2:
                    desc = "loopback";
                    break;
            }
            break;
        case 1:
            switch (type) {
            case 0:
                desc = "bad message";
                break;
            case 0x10:
                desc = "get version";
                break;
            case 0x11:
                desc = "get serial number";
                break;
            case 0x12:
                desc = "get battery info";
                break;
            case 0x13:
                desc = "get charger status";
                break;
            }
            break;
        case 2:
            switch (type) {
            case 0x00:
                desc = "announce";
                break;
            case 0x01:
                desc = "download complete";
                break;
            case 0x02:
                desc = "update complete";
                break;
            case 0x03:
                desc = "pull";
                break;
            case 0x05:
                desc = "load existent request";
                break;
            case 0x06:
                desc = "load complete";
                break;
            default:
                desc = describeTransferEvent(type);
                break;
            }
            break;
        case 3:
            switch (type) {
            case 0x00:
                desc = "get info";
                break;
            case 0x01:
                desc = "erase range";
                break;
            case 0x04:
                desc = "pull flash range";
                break;
            case 0x09:
                desc = "upload desired";
                break;
            case 0x0a:
                desc = "configure upload request interval";
                break;
            default:
                desc = describeTransferEvent(type);
                break;
            }
            break;
        case 4:
            switch (type) {
            case 0x01:
                desc = "setup clock";
                break;
            case 0x03:
                desc = "set timezone";
                break;
            case 0x05:
                desc = "set clock display";
                break;
            case 0x06:
                desc = "get clock display";
                break;
            case 0x07:
                desc = "set physio";
                break;
            case 0x08:
                desc = "get physio";
                break;
            case 0x0b:
                desc = "set phone name";
                break;
            case 0x0d:
                desc = "set language";
                break;
            case 0x0e:
                desc = "get language";
                break;
            case 0x0f:
                desc = "get languages";
                break;
            }
            break;
        case 5:
            // Every type in group 5 is reported as unsupported.
            desc = "unsupported";
            break;
        case 7:
            switch (type) {
            case 0x00:
                desc = "logging";
                break;
            case 0x01:
                desc = "logging type one";
                break;
            case 0x02:
                desc = "logging type two";
                break;
            }
            break;
        case 6:
            desc = "unknown";
            switch (type) {
            case 1:
                desc = "user feedback";
                break;
            }
            break;
        default:
            desc = "unknown";
            break;
        }

        result.append(desc);
        result.append(".");
        return result.toString();
    }

    private static String describeTransferEvent(final byte type) {
        String desc = "unknown";
        switch (type) {
        // These are the values 0xE0, 0xE1 and 0xE2 seen as signed bytes.
        case -32:
            desc = "transmit segment";
            break;
        case -31:
            desc = "retransmit segment";
            break;
        case -30:
            desc = "stop transfer";
            break;
        }

        return desc;
    }
}
