package com.torbetec.android.ble.data;

import com.torbetec.android.ble.BGDeviceManager;

/**
 * The Class Watch.
 */
public class Watch {
	
	/**
	 * Gets the watch name.
	 *
	 * @return the watch name
	 */
	public static String getWatchName() {
		// The name returned is the device address from BGDeviceManager.
		new BGDeviceManager();
        return BGDeviceManager.getDeviceAddress();
    }

	/**
	 * Gets the watch model.
	 *
	 * @return the model, as the device names itself
	 */
	public static String getModel() {
		return BGDeviceManager.getDeviceName();
	}
}
