/*
 * Records how a BLE operation ended: a result code, an error type, the device connection state,
 * start and end times, and optional large-transfer statistics. getErrorCode maps a device error
 * category and byte code to a numeric error type. getErrorDescription maps types to text, and
 * toString joins everything into one line. getErrorCode never yields the 5000-range types;
 * BGRequestManager builds 5000, 5001 and 5004 directly.
 */
package com.torbetec.android.ble;

import android.annotation.SuppressLint;
import android.util.Pair;

import com.torbetec.android.ble.gatt.GattUtil;

import java.util.ArrayList;

public class BGResult {
    public int resultCode;
    public int errorType;
    public int deviceState;
    public long startTime;
    public long endTime;

    /**
     * Not set by the constructor, so these stay 0 until assigned and toString prints them as they
     * are.
     */
    public int largeDataAmount; // large data transfer amount.
    public int largeDataDurationMs; // large data transfer duration in milliseconds.
    /**
     * Null unless assigned; describePulledRanges treats null and empty the same.
     */
    public ArrayList<Pair<Short, Short>> pulledRanges; // pulled ranges as (start index, end index) pairs.

    /**
     * Note the argument order: errorType is second, so BGResult(4, 5001, ...) means result code 4
     * with error type 5001.
     */
    public BGResult(int resultCode, int errorType, int deviceState, long startTime, long endTime) {
        this.resultCode   = resultCode;
        this.deviceState  = deviceState;
        this.errorType    = errorType;
        this.startTime    = startTime;
        this.endTime      = endTime;
    }

    /**
     * The category picks a block: 1 gives 1000s, 4 gives 1100s, 2 gives 1200s and 3 gives 1300s.
     * For example, category 2 with code 3 returns 1203, "transfer time-out". Any unlisted category
     * or code returns 1000, which describes as "unknown message".
     */
    public static int getErrorCode(int errorCategory, byte errorCode) {
        // Codes 1, 2, 4 and 5 map to 1001 through 1004, so code 3 falls through to 1000.
        if (errorCategory == 1) {
            switch (errorCode) {
                case 1: {
                    return 1001;
                }
                case 2: {
                    return 1002;
                }
                case 4: {
                    return 1003;
                }
                case 5: {
                    return 1004;
                }
            }
            return 1000;
        }
        if (errorCategory == 4) {
            switch (errorCode) {
                case 0: {
                    return 1100;
                }
                case 1: {
                    return 1101;
                }
                case 2: {
                    return 1102;
                }
            }
            return 1000;
        }
        if (errorCategory == 2) {
            switch (errorCode) {
                case 0: {
                    return 1200;
                }
                case 1: {
                    return 1201;
                }
                case 2: {
                    return 1202;
                }
                case 3: {
                    return 1203;
                }
                case 4: {
                    return 1204;
                }
                case 5: {
                    return 1205;
                }
            }
            return 1000;
        }
        if (errorCategory == 3) {
            switch (errorCode) {
                case 0: {
                    return 1300;
                }
                case 1: {
                    return 1301;
                }
                case 2: {
                    return 1302;
                }
                case 3: {
                    return 1303;
                }
                // Codes 32 and 33 continue the series as 1304 and 1305.
                case 32: {
                    return 1304;
                }
                case 33: {
                    return 1305;
                }
            }
            return 1000;
        }
        return 1000;
    }

    @Override
    @SuppressLint(value={"DefaultLocale"})
    public String toString() {
        String resultState;
        // Codes 0 through 5 get labels; any other, such as 9, prints as "unknown 9".
        switch (this.resultCode) {
            case 0: {
                resultState = "success";
                break;
            }
            case 1: {
                resultState = "canceled";
                break;
            }
            case 2: {
                resultState = "unknown error";
                break;
            }
            case 3: {
                resultState = "error from peripheral";
                break;
            }
            case 4: {
                resultState = "error from central";
                break;
            }
            case 5: {
                resultState = "messaging error";
                break;
            }
            default: {
                resultState = "unknown " + String.valueOf(this.resultCode);
                break;
            }
        }
        // Elapsed time is endTime minus startTime, so results built with one timestamp show 0ms.
        // %d uses the default locale, which the SuppressLint annotation silences.
        return String.format("Result code is: '%s'  Error type is: '%s'  Elapsed time is: %dms  Device state is: '%s' Large data transfer amount: %d Large data transfer duration ms: %d Large data pulled ranges: %s", new Object[]{resultState, BGResult.getErrorDescription(this.errorType), this.endTime - this.startTime, GattUtil.describeBleState(this.deviceState), this.largeDataAmount, this.largeDataDurationMs, describePulledRanges()});
    }

    /**
     * The pair (10, 14) adds " start index: 10 end index: 14 number of sectors: 5"; the Shorts are
     * unboxed to int before subtracting.
     */
    private String describePulledRanges(){
        String result;
        if (pulledRanges == null || pulledRanges.isEmpty()) {
            result = "0";
        } else {
            StringBuilder sb = new StringBuilder();
            sb.append("range count: ").append(pulledRanges.size());
            for (Pair<Short,Short> range : pulledRanges) {
                sb.append(" start index: ").append(range.first)
                        .append(" end index: ").append(range.second)
                        .append(" number of sectors: ").append(range.second - range.first + 1);
            }
            result = sb.toString();
        }
        return result;
    }

    /**
     * Unlisted values, including 5000, return "unknown " followed by the number.
     */
    public static String getErrorDescription(int errorType) {
        switch (errorType) {
            case 0: {
                return "no error";
            }
            case 1000: {
                return "unknown message";
            }
            case 1001: {
                return "payload wrong size";
            }
            case 1002: {
                return "payload bad data";
            }
            case 1003: {
                return "unexpected message";
            }
            case 1004: {
                return "test disabled";
            }
            case 1100: {
                return "bad resend counter";
            }
            case 1101: {
                return "bad flow counter";
            }
            case 1102: {
                return "bad control type";
            }
            case 1200: {
                return "transfer success";
            }
            case 1201: {
                return "unknown transfer error";
            }
            case 1202: {
                return "bad transfer file";
            }
            case 1203: {
                return "transfer time-out";
            }
            case 1204: {
                return "transfer data changed";
            }
            case 1205: {
                return "transfer power down";
            }
            case 1300: {
                return "firmware transfer success";
            }
            case 1301: {
                return "bad firmware file";
            }
            case 1302: {
                return "incompatible firmware";
            }
            case 1303: {
                return "watch internal firmware";
            }
            case 1304: {
                return "transfer in progress";
            }
            case 1305: {
                return "invalid transfer id";
            }
            case 5001: {
                return "busy";
            }
            case 5002: {
                return "disconnected";
            }
            case 5003: {
                return "timeout";
            }
            case 5004: {
                return "bad file";
            }
            case 5005: {
                return "canceled";
            }
        }
        return "unknown " + String.valueOf(errorType);
    }
}
