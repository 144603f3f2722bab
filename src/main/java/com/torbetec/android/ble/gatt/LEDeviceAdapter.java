package com.torbetec.android.ble.gatt;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.text.TextUtils;

import com.torbetec.android.ble.util.ByteUtils;
import com.torbetec.android.core.Log;

import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * BLE adapter.
 */
public class LEDeviceAdapter {
	
	/** The device. */
	private BluetoothDevice device;
	
	/** The rssi. */
	private int rssi;
	
	/** The handler. */
	private Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Contains Service UUID.
     *
     * @param adapter The adapter
     * @param advertBytes The advertBytes
     * @param uuid The uuid
     * @return true if adapter contains service
     */
	static boolean containsServiceUuid(LEDeviceAdapter adapter, byte[] advertBytes, UUID uuid) {
        // The scan record is walked as a series of length, type and data sections.
        boolean result = false;
        if (advertBytes == null || uuid == null) {
            return result;
        }

        int i = 0;
        // Stops two bytes before the end so that the length and type bytes can always be read.
        while (i < advertBytes.length - 2) {
            int sectionLength = advertBytes[i++] & 0xFF;
            // A zero length marks the end of the significant advertising data.
            if (sectionLength == 0) {
                break;
            }

            // Types 0x06 and 0x07 are the incomplete and complete lists of 128-bit service UUIDs.
            int sectionType = advertBytes[i++];
            if (sectionType == 0x06 || sectionType == 0x07) {
                // We just received information about the Services UUID.
                while (sectionLength >= 16 && i + 16 <= advertBytes.length) {
                    // The UUID is stored little-endian, so the first eight bytes are the low half.
                    long uuidLsb = ByteUtils.getLongLittleEndian(advertBytes, i);
                    long uuidMsb = ByteUtils.getLongLittleEndian(advertBytes, i + 8);
                    UUID rcvdUuid = new UUID(uuidMsb, uuidLsb);
                    if (uuid.equals(rcvdUuid)) {
                        return true;
                    }
                    sectionLength -= 16;
                    i += 16;
                }
            } else {
                // The length includes the type byte already read, so one less is skipped.
                i += (sectionLength - 1);
            }
        }
		return result;
    }

	/**
	 * Find device.
	 *
	 * @param context
	 *            Context
	 * @param timeoutMillis
	 *            timeout
	 * @param address
	 *            the address
	 * @return the bluetooth device
	 */
	public final synchronized BluetoothDevice findDevice(final Context context, final int timeoutMillis, String address) {
		
		final String TAG = "LEDeviceAdapter";

		// Reset the cached device when no address is given.
		if (TextUtils.isEmpty(address)) {
			// With no address, a fresh search is forced so the strongest device is chosen again.
			device = null;
		}
		
		// A cached device is returned only when its address matches, ignoring case.
		if (device != null 
				&& !TextUtils.isEmpty(device.getAddress()) 
				&& device.getAddress().equalsIgnoreCase(address)) {
			
			return device;
		}

		// Check the arguments.
		if (context == null) {
			// The context is needed to reach the Bluetooth system service.
			throw new IllegalArgumentException();
		}

		// Get the Bluetooth adapter.
		final BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
		final BluetoothAdapter adapter = manager.getAdapter();


		if (address != null && !address.isEmpty()) {
			device = null;
			// Check if the device is already paired. So we do not have to
			// scan.
			for (BluetoothDevice pairedDevice : adapter.getBondedDevices()) {
				// The bonded-device match is case-sensitive, unlike the cache check above.
				if (pairedDevice.getAddress().equals(address)) {
					device = pairedDevice;
					break;
				}
			}
		}

		// Only check if the adapter is enabled. If it is not, then there is no
		// sense in scanning for the device.
		if (device == null && adapter.isEnabled() && timeoutMillis > 0) {
 
			// The latch is released by a matching device, a stop request, a failed scan start or
			// the timeout.
			final CountDownLatch latch = new CountDownLatch(1);

			final AtomicBoolean stopped = new AtomicBoolean(false);

			final BluetoothAdapter.LeScanCallback callback =
					new BluetoothAdapter.LeScanCallback() {
						@Override
						public synchronized void onLeScan(BluetoothDevice bluetoothDevice, int rssi, byte[] scanRecord) {
							// Late callbacks after the scan was stopped stop it again and are
							// ignored.
							if (stopped.get()) {
								Log.error(TAG, "we stopped the scan why is the callback called? stopping again");
								adapter.stopLeScan(this);
								return;
							}
							
							
							// A stop request clears the device and ends the wait at once.
							if(Global.INSTANCE.gatt.stopConnect.get()){
								Log.error(TAG, "Stop connect is true forgetting the device and counting down the latch");
								device = null;
								latch.countDown();
							}else if(address == null || address.isEmpty()){
								if (containsServiceUuid(LEDeviceAdapter.this, scanRecord, IGattClient.serviceUuid)) {
	
									// With no address the scan keeps running until the timeout,
									// picking the best device seen.
									String.format("Basis BTLE device found rssi: %d name: %s", rssi,
											bluetoothDevice.getName());
	
									if (device == null) {
										String.format("setting found device, rssi is: %d", rssi);
										device = bluetoothDevice;

										LEDeviceAdapter.this.rssi = Math.abs(rssi);
									} else {
										// The smallest absolute RSSI is the strongest signal, so
										// the closest device wins.
										if (Math.abs(rssi) < LEDeviceAdapter.this.rssi) {
											// We have the smallest RSSI value as possible.
											String.format("setting found device, rssi is: %d", rssi);
											device = bluetoothDevice;
											LEDeviceAdapter.this.rssi = Math.abs(rssi);
										}
									}
	
								}
							}else if (address.equals(bluetoothDevice.getAddress())){
								// With an address, the first device whose address matches ends the
								// wait.
								device = bluetoothDevice;
								latch.countDown();
							}
						}
					};
			
			// The timeout runs on its own thread so it still fires while this thread is blocked on
			// the latch.
			HandlerThread handlerThread = new HandlerThread("time-out thread");
		    handlerThread.start();
		    Handler timeoutHandler = new Handler(handlerThread.getLooper());

			// Start the scanning on the main thread.
			handler.post(new Runnable() {
				@Override
				public void run() {
					// The scan is started on the main thread; if it cannot start, the wait ends
					// immediately.
					if (!adapter.startLeScan(IGattClient.scanServiceUuids, callback)) {
						Log.error(TAG, "BTLE startBluetoothLeScan failed");
						latch.countDown();
					}
				}
			});

			// Stop scanning when we time out.
			final Runnable timeoutRunnable = new Runnable() {
				@Override
				public synchronized void run() {
					latch.countDown();
				}
			};
			timeoutHandler.postDelayed(timeoutRunnable, timeoutMillis);

			try {
				// An interrupt also ends the wait, and the result found so far is returned.
				latch.await();
			} catch (InterruptedException e) {
				// Ignored.
			}

			synchronized (callback) {
				stopped.set(true);
			}

			// Cancel the time-out if needed.
			timeoutHandler.removeCallbacks(timeoutRunnable);
			handlerThread.quit();

			// Stop scanning
			handler.post(new Runnable() {
				@Override
				public void run() {
					// The scan is stopped on the main thread, the same thread that started it.
					adapter.stopLeScan(callback);
					stopped.set(true);
				}
			});
		}

		new StringBuilder("Basis BTLE Device found ").append((device == null) ? "false" : "true");

		// Returns null when nothing was found, the adapter is off, or the timeout is zero or less.
		return device;
	}
}
