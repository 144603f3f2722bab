package com.torbetec.android.ble.gatt;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;

import com.torbetec.android.ble.util.ByteUtils;
import com.torbetec.android.core.Log;

/**
 * Responsible for GATT utilities.
 */
public class GattUtil {
	private static final String TAG = GattUtil.class.getSimpleName();

	/**
	 * Gets the gatt device address of a device.
	 *
	 * @param gatt
	 *            the gatt
	 *
	 * @return the device address
	 */
	public static String getGattDeviceAddress(BluetoothGatt gatt) {
		// Returns null instead of throwing when gatt is null or the lookup fails; the failure is
		// logged.
		String addr = null;
		try {
			// A null gatt throws here and is caught below as a null parameter.
			addr = getDeviceAddress(gatt.getDevice());
		} catch (NullPointerException e) {
			Log.error(TAG, "getGattDeviceAddress(BluetoothGatt) called with null param");
		} catch (Exception e) {
			Log.error(TAG, "getGattDeviceAddress(BluetoothGatt) failed", e);
		}
		return addr;
	}
	
	/**
	 * Gets the device address.
	 *
	 * @param dev
	 *            the dev
	 *
	 * @return the device address
	 */
	private static String getDeviceAddress(BluetoothDevice dev) {
		// Returns null instead of throwing when dev is null or the lookup fails; the failure is
		// logged.
		String addr = null;
		try {
			addr = dev.getAddress();
		} catch (NullPointerException e) {
			Log.error(TAG, "getDeviceAddress(BluetoothDevice) called with null param");
		} catch (Exception e) {
			Log.error(TAG, "getDeviceAddress(BluetoothDevice) failed", e);
		}
		return addr;
	}

	/**
	 * Format a message for debug printing.
	 */
	public static String describeMessage(byte[] d) {
		String s = "";
		// Messages shorter than three bytes have no full header and give an empty string.
		if (d.length < 3) {
			return s;
		}

		// Masking with 0xFF turns the signed bytes into 0 to 255.
		int msgId = d[0] & 0xFF;
		int msgType = d[1] & 0xFF;
		// The low three bits of the third byte hold the log value.
		int log = d[2] & 0x7;
		// The shift is on a signed byte, so a set top bit gives a negative encoding type.
		int encType = d[2] >> 3;

		// Example: bytes 0x01 0x02 0x0B give "Message[1]: 1-3-2" followed by the hex dump.
		s = "Message[" + msgId + "]: " + encType + "-" + log + "-" + msgType;

		s += " - " + ByteUtils.bytesToHex(d);
		return s;
	}

	/**
	 * Describe ble state.
	 *
	 * @param state
	 *            the state
	 *
	 * @return the descriptive string
	 */
	public static String describeBleState(int state) {
		// Every known connection state maps to a fixed label; any other value is echoed with its
		// number.
		String description = "";
		switch(state) {
			case GattClient.STATE_CONNECTING:
				description = "Connecting";
				break;
			case GattClient.STATE_UNINITIALIZED:
				description = "Uninitialized";
				break;
			case GattClient.STATE_SCANNING:
				description = "Scanning";
				break;
			case GattClient.STATE_ENABLING:
				description = "Enabling";
				break;
			case GattClient.STATE_CONNECTION_ENABLED:
				description = "Connection Enabled";
				break;
			case GattClient.STATE_DISCONNECTING:
				description = "Disconnecting";
				break;
			case GattClient.STATE_DISCONNECTED:
				description = "Disconnected";
				break;
			case GattClient.STATE_ENABLE_FAILED:
				description = "Enable Failed";
				break;
			default:
				description = "Unknown BLE state: " + Integer.toString(state);
		}
		return description;
	}

	/**
	 * Describe gatt status.
	 *
	 * @param status
	 *            the status
	 *
	 * @return the descriptive string
	 */
	static String describeGattStatus(int status) {
		// Known GATT status codes map to fixed text; any other code is echoed with its number.
		String description = "";
		switch(status) {
			case BluetoothGatt.GATT_READ_NOT_PERMITTED:
				description = "GATT read not permitted";
				break;
			case BluetoothGatt.GATT_WRITE_NOT_PERMITTED:
				description = "GATT write not permitted";
				break;
			case BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION:
				description = "GATT insufficient authentication";
				break;
			case BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED:
				description = "GATT request not supported";
				break;
			case BluetoothGatt.GATT_INSUFFICIENT_ENCRYPTION:
				description = "GATT insufficient encryption";
				break;
			case BluetoothGatt.GATT_INVALID_OFFSET:
				description = "GATT invalid offset";
				break;
			case BluetoothGatt.GATT_INVALID_ATTRIBUTE_LENGTH:
				description = "GATT invalid attribute length";
				break;
			case BluetoothGatt.GATT_SUCCESS:
				description = "GATT success";
				break;
			case BluetoothGatt.GATT_FAILURE:
				description = "GATT failure";
				break;
			default:
				description = "GATT unknown status: " + Integer.toString(status);
		}
		return description;
	}

	/**
	 * Utility method to convert Bluetooth device bond state to a string for
	 * debug printing.
	 *
	 * @param state
	 *            bond state as provided by BluetoothDevice's
	 *            ACTION_BOND_STATE_CHANGED intent
	 *
	 * @return the descriptive name
	 */
	public static String describeBondState(int state) {
		// Any value other than the three bond states is echoed with its number.
		String description = "";

		switch(state) {
			case BluetoothDevice.BOND_NONE:
				description = "none";
				break;
			case BluetoothDevice.BOND_BONDING:
				description = "bonding";
				break;
			case BluetoothDevice.BOND_BONDED:
				description = "bonded";
				break;
			default:
				description = "BluetoothDevice bond state unknown: " + Integer.toString(state);
		}
		return description;
	}

	/**
	 * Returns a human-readable string representation of the specified OS
	 * connection state.
	 *
	 * @param state
	 *            the state
	 *
	 * @return the descriptive string
	 */
	public static String describeOsState(int state) {
		// Unknown values all map to the same label and the number is not kept.
		String description = "";

		switch(state) {
			case BluetoothProfile.STATE_DISCONNECTED:
				description = "OS_STATE_DISCONNECTED";
				break;
			case BluetoothProfile.STATE_CONNECTING:
				description = "OS_STATE_CONNECTING";
				break;
			case BluetoothProfile.STATE_CONNECTED:
				description = "OS_STATE_CONNECTED";
				break;
			case BluetoothProfile.STATE_DISCONNECTING:
				description = "OS_STATE_DISCONNECTING";
				break;
			default:
				description = "OS_STATE_UNKNOWN";
		}
		return description;
	}
}
