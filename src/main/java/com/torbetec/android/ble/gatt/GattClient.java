/*
 * Runs a Bluetooth LE central link to one device: connect scans for an address, opens a GATT
 * connection on the main thread, and the platform callbacks then drive bonding, service discovery
 * and a two-step notification subscription (read characteristic first, then the notify
 * characteristic) until getState reports STATE_CONNECTION_ENABLED. The gatt handle is guarded by
 * connectionLock, while gattState, notifyState, connecting and deviceSearching together feed
 * getState, which maps them to the IGattClient states. Incoming data and state changes reach
 * listener snapshots on a dedicated dispatch thread. Writes go straight to the characteristic or,
 * in increased-reliability mode, are tracked in inFlightWrites and wait for onCharacteristicWrite
 * to clear earlier ones. Disconnects reported with success, or with an error status other than 8,
 * schedule a reconnect 3 s later while shouldReconnect is on.
 */
package com.torbetec.android.ble.gatt;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.text.TextUtils;

import com.crashlytics.android.Crashlytics;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.torbetec.android.ble.BGDeviceManager;
import com.torbetec.android.ble.BGMessageListener;
import com.torbetec.android.ble.BGRequestManager;
import com.torbetec.android.ble.BGResult;
import com.torbetec.android.ble.data.BGData;
import com.torbetec.android.ble.events.WatchConnectEvent;
import com.torbetec.android.ble.events.WatchDisconnectEvent;
import com.torbetec.android.ble.services.NotificationBLEService;
import com.torbetec.android.ble.util.ByteUtils;
import com.torbetec.android.core.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Extends BluetoothGattCallback so that the same object is passed to connectGatt and receives
 * every callback for the gatt it opens.
 */
@SuppressWarnings("FieldCanBeLocal")
public class GattClient extends BluetoothGattCallback implements IGattClient {
	final static String logTag = GattClient.class.getSimpleName();

	/**
	 * Cleared at the start of connect and read after the scan, before connectGatt, in
	 * setNotification and in the posted connect step; while true, setNotification returns -1
	 * without touching the gatt.
	 */
	public AtomicBoolean stopConnect = new AtomicBoolean(false);

	/** Lets the client reconnect by itself 3 s after a disconnect; off after BGDeviceManager.disconnect until the next ready link. */
	public AtomicBoolean shouldReconnect = new AtomicBoolean(true);

	/**
	 * Guards the gatt handle. It is reentrant, so disconnect can be called from code that already
	 * holds it, such as the connect runnable posted to the main thread.
	 */
	final Lock connectionLock = new ReentrantLock();

	BluetoothGatt gatt;
	BluetoothDevice device;
	/**
	 * Passed to every connectGatt call; with it set, the platform keeps trying to re-establish the
	 * link itself, which is why a status-8 timeout only resets state.
	 */
	boolean autoConnect = true;

	private final Set<ConnectionStateListener> connectionStateListeners = new HashSet<>();
	private Set<BasisServiceListener> basisServiceListeners = new HashSet<>();

	/**
	 * Last connection state taken from onConnectionStateChange or forced to STATE_DISCONNECTED by
	 * disconnect and failures; getState maps it to the external states.
	 */
	int gattState = BluetoothGatt.STATE_DISCONNECTED;
	/**
	 * Set once a connectGatt attempt starts and cleared by disconnect or a null gatt; while
	 * gattState is disconnected it separates STATE_DISCONNECTED (true) from STATE_UNINITIALIZED
	 * (false).
	 */
	AtomicBoolean connecting = new AtomicBoolean(false);
	// 0 = not enabled, 1 = enabled, 2 = failed
	private AtomicInteger notifyState = new AtomicInteger(0);

	/**
	 * True only while connect waits in findDevice; getState then reports STATE_SCANNING.
	 */
	private AtomicBoolean deviceSearching = new AtomicBoolean(false);

	/**
	 * At most one bond receiver is kept registered: every site that registers a new one first
	 * unregisters the previous one, and disconnect and a finished subscription unregister it.
	 */
	private BondChangedBroadCastReceiver bondChangedReceiver;
	private Handler mainHandler;
	private LEDeviceAdapter deviceAdapter;
	private Handler dispatchHandler;
	/**
	 * Listener callbacks run on this thread, so listeners never run on the binder or main thread
	 * that delivered the event.
	 */
	private HandlerThread dispatchThread = new HandlerThread("GattClient::fromDeviceDispatcher");

	/**
	 * Single worker thread that runs the delayed reconnects and the delayed state broadcasts after
	 * a failed subscription.
	 */
	private final ScheduledExecutorService reconnectExecutor =
			new ScheduledThreadPoolExecutor(1, new ThreadFactoryBuilder()
					.setNameFormat("SelfConnectionExecutor-%d")
					.build());


	/**
	 * Key for one write waiting for its onCharacteristicWrite, matched by a hash of the written
	 * bytes.
	 */
	private static class WriteDataKey implements Comparable {
		/**
		 * Starts at the lowest long and counts up, so sequence gives the creation order of keys
		 * across all instances.
		 */
		private static AtomicLong nextSequence = new AtomicLong(Long.MIN_VALUE);
		final long hash;
		private long sequence;

		/**
		 * Orders keys by creation; a null argument sorts this key first.
		 */
		@Override
		public int compareTo(Object o) {
			WriteDataKey other = (WriteDataKey) o;
			return other == null ? -1 : Long.compare(sequence, other.sequence);
		}

		WriteDataKey(long hash) {
			System.nanoTime();
			sequence = nextSequence.getAndIncrement();
			this.hash = hash;
		}

		/**
		 * Returns null for a missing characteristic or a null or empty value. Identical payloads
		 * give identical hashes, so two queued writes with the same bytes cannot be told apart and
		 * removeInFlight clears the older one first.
		 */
		static Long hashOf(BluetoothGattCharacteristic characteristic) {
			if (characteristic == null || characteristic.getValue() == null || characteristic.getValue().length == 0) return null;

			long valueHead = characteristic.getValue()[0];
			return (valueHead << 32) | Arrays.hashCode(characteristic.getValue());
		}
	}


	/**
	 * Guards inFlightWrites; writeCondition is signalled whenever a key is removed so waiting
	 * writers can recheck.
	 */
	private ReentrantLock writeLock = new ReentrantLock();
	private Condition writeCondition = writeLock.newCondition();
	/**
	 * Keys of writes that performWrite accepted but whose onCharacteristicWrite has not yet
	 * arrived, oldest first.
	 */
	private LinkedList<WriteDataKey> inFlightWrites = new LinkedList<>();

	/**
	 * Both are created the first time the expected service is discovered and then reused across
	 * reconnects.
	 */
	private BGMessageListener messageListener = null;
	private BGRequestManager requestManager = null;

	/**
	 * Starts the dispatch thread and builds its handler before any callback can post to it;
	 * mainHandler is used to run connectGatt and discoverServices on the main looper.
	 */
	public GattClient() {
		dispatchThread.start();
		while (dispatchThread.getLooper() == null) ;
		dispatchHandler = new Handler(dispatchThread.getLooper());

		deviceAdapter = new LEDeviceAdapter();
		mainHandler = new Handler(Looper.getMainLooper());
	}


	/**
	 * Combines the fields into one external state. For example, gattState CONNECTED with
	 * notifyState 2 gives STATE_ENABLE_FAILED, CONNECTED with 0 gives STATE_ENABLING, and
	 * DISCONNECTED with connecting true but no scan gives STATE_DISCONNECTED. Unknown gattState
	 * values give -1.
	 */
	@Override
	public final int getState() {
		int state;
		// this is manually mapping from the internal state to the external state
		switch (gattState) {

			case BluetoothGatt.STATE_CONNECTED:
				state =
						notifyState.get() == 1
								? IGattClient.STATE_CONNECTION_ENABLED
								: notifyState.get() == 2
								? IGattClient.STATE_ENABLE_FAILED
								: IGattClient.STATE_ENABLING;
				break;

			case BluetoothGatt.STATE_DISCONNECTED:
				state = deviceSearching.get() ? IGattClient.STATE_SCANNING
						: connecting.get() ? IGattClient.STATE_DISCONNECTED
						: IGattClient.STATE_UNINITIALIZED;
				break;

			case BluetoothGatt.STATE_CONNECTING:
				state = IGattClient.STATE_CONNECTING;
				break;

			case BluetoothGatt.STATE_DISCONNECTING:
				state = deviceSearching.get() ? IGattClient.STATE_SCANNING : IGattClient.STATE_DISCONNECTING;
				break;

			default:
				state = -1;
				break;
		}

		return state;
	}


	public final String getStateName() {
		return GattUtil.describeBleState(getState());
	}


	public final String getDeviceName() {
		return device != null ? device.getName() : null;
	}


	/**
	 * Scans for the address with the given timeout, stores the found device and posts connectGatt
	 * to the main thread, returning before the link is up; progress arrives through the callbacks.
	 * It blocks in findDevice and sleep, so it should not run on the main thread.
	 */
	public final void connect(int timeout, final String address) {
		stopConnect.set(false);

		// An active or starting link to a different stored device is left alone and the call
		// returns; a link to the same address, or with no stored device, is torn down so the
		// connection starts fresh.
		if (getState() == IGattClient.STATE_CONNECTING || getState() == IGattClient.STATE_CONNECTION_ENABLED ||
		    getState() == IGattClient.STATE_ENABLING) {
			BluetoothDevice storedDevice = Global.INSTANCE.getDevice();
			boolean storedDeviceAddressDiffers = storedDevice != null && !storedDevice.getAddress().equals(address);
			if (storedDeviceAddressDiffers) {
				return;
			} else {
				disconnect();
			}
		}

		int state = getState();
		// Good state to initiate connection from?
		if (state == IGattClient.STATE_DISCONNECTED || state == IGattClient.STATE_UNINITIALIZED || isGattNull() || Global.INSTANCE.getDevice() == null) {
			notifyState.set(0);

			// start device searching callback reports
			deviceSearching.set(true);
			notifyConnectionStateChanged();

			// Result is null when nothing with that address is found; the connect then ends with a
			// state notification and no device change.
			BluetoothDevice searchDevice = deviceAdapter.findDevice(Global.INSTANCE.getContext(), timeout, address);
			deviceSearching.set(false);

			// A stop requested during the scan discards the found device even if one was returned.
			if (stopConnect.get()) {
				Log.info(logTag, "Stop connect true setting device to null");
				searchDevice = null;
			}

			if (searchDevice != null) {
				device = searchDevice;
				Global.INSTANCE.setDevice(device);

				notifyConnectionStateChanged();

				final CountDownLatch latch = new CountDownLatch(1);

				final GattClient client = this;

				BroadcastReceiver bondChangeReceiver = new BroadcastReceiver() {
					@Override
					public void onReceive( Context context, Intent intent ) {
						final BluetoothDevice bluetoothDevice = intent.getParcelableExtra( BluetoothDevice.EXTRA_DEVICE );
						final int bondState = intent.getIntExtra( BluetoothDevice.EXTRA_BOND_STATE, -1 );
						BluetoothDevice storedDevice = Global.INSTANCE.getDevice();

						if (client.stopConnect.get()) {
							Log.info(logTag, "Stop connect true in bondChangeReceiver");
							latch.countDown();
						}

						if ( bondState == BluetoothDevice.BOND_BONDED && storedDevice != null &&
						     bluetoothDevice.getAddress().equals(storedDevice.getAddress())) {
							Log.info(logTag, "createBond we bonded, counting down latch");
							latch.countDown();
						}

					}
				};

				if (stopConnect.get()) {
					Log.info(logTag, "Stop connect true not calling connectGatt");
					Global.INSTANCE.setDevice(null);
					deviceSearching.set(false);
				} else {
					// Waits 500 ms, then runs the connection on the main thread; the method
					// returns right after posting and the runnable sends its own state
					// notification.
					sleep(500);
					// connect on the main thread
					mainHandler.post(new Runnable() {
						@Override
						public void run() {

							// device can be cleared, for example by forgetDevice, between posting
							// and running, so the runnable rechecks it.
							if (device == null) {
								Crashlytics.logException(new NullPointerException("mDevice is null"));
								return;
							}

							connecting.set(true);

							// Any old gatt is disconnected if it belongs to another device and
							// then closed, with a 300 ms pause, before the new connectGatt so only
							// one gatt handle stays open.
							connectionLock.lock();
							try {

								if (gatt != null && !gatt.getDevice().equals(device)) {

									disconnect();
								}

								if (gatt != null) {

									gatt.close();
									gatt = null;
									sleep(300);
								}

								// This client is passed as the callback, so
								// onConnectionStateChange here drives the rest of the setup.
								gatt = device.connectGatt(Global.INSTANCE.getContext(), autoConnect, client);

								Log.info(logTag, String.format("Connecting to device '%s' address '%s'", device.getName(), device.getAddress())
								);

								device.getAddress();

								sleep(300);

								// A null gatt means no connection attempt is running, so the state
								// falls back to disconnected and listeners are told below.
								if (gatt == null) {
									Log.warn(logTag, "connectGatt didn't actually return a gatt device");

									connecting.set(false);
									gattState = BluetoothGatt.STATE_DISCONNECTED;
								}

							} catch (Exception e) {
								Log.error( logTag, "finishConnect():(posted)-run failed", e);
								Crashlytics.logException(e);
								gattState = BluetoothGatt.STATE_DISCONNECTED;
							} finally {

								connectionLock.unlock();
							}

							notifyConnectionStateChanged();
						}
					});
					return;
				}

			} else { // end null device check
				deviceSearching.set(false);
			}
			// Reached when the scan found nothing or a stop was requested, so listeners see the
			// state leave STATE_SCANNING.
			notifyConnectionStateChanged();
		}
	}


	/**
	 * Does nothing without a gatt. Otherwise it disconnects, waits 300 ms for the platform to
	 * react, closes, waits again, and resets connecting and notifyState so getState reports
	 * STATE_UNINITIALIZED.
	 */
	public void disconnect() {

		connectionLock.lock();
		try {
			if (gatt != null)
			{
				Log.info(logTag, "Central Disconnect called by client");

				gatt.disconnect();
				// State is set before the pause so callbacks arriving during it already see a
				// disconnected client.
				gattState = BluetoothGatt.STATE_DISCONNECTED;
				sleep(300);

				// The disconnect callback may already have closed the gatt on this thread.
				if (gatt != null) gatt.close();
				gatt = null;
				sleep(300);

				connecting.set(false);
				gattState = BluetoothGatt.STATE_DISCONNECTED;

				notifyState.set(0);
				// The bond receiver belongs to the link being torn down.
				if (bondChangedReceiver != null) {
					Global.INSTANCE.getContext().unregisterReceiver( bondChangedReceiver);
					bondChangedReceiver = null;
				}
			}
		} finally {
			connectionLock.unlock();
		}
	}


	/**
	 * Turns off notifications on the read characteristic, gives that write 300 ms, then
	 * disconnects; the lock is released before sleeping so callbacks are not held up.
	 */
	public final void unsubscribeAndDisconnect() {

		connectionLock.lock();
		try {
			if (gatt != null) {

				//unsubscribe from read charactaristic
				setNotification(gatt, serviceUuid, readCharacteristicUuid, false);
			}
		} finally {
			connectionLock.unlock();
		}

		// Fixed pause so the descriptor write can go out before the link drops.
		sleep(300);

		disconnect();
	}


	/**
	 * Reopens a gatt to the already stored device without scanning. Returns true only when
	 * connectGatt gave a gatt with a device address and connect was called; it returns false for a
	 * null device, an active or starting link, or a failed connectGatt.
	 */
	public final boolean connectToStoredDevice () {
		boolean retVal = false;

		if (device == null)
		{
			IllegalStateException illegal = new IllegalStateException("Trying to connect to an invalid stored device");
			Log.error(logTag,"", illegal);
			Crashlytics.logException(illegal);
		}
		else if (getState() == IGattClient.STATE_CONNECTING
		         || getState() == IGattClient.STATE_CONNECTION_ENABLED
		         || getState() == IGattClient.STATE_ENABLING)
		{
			return retVal;
		}
		else
		{
			// Any earlier gatt is closed first so only the new one receives callbacks.
			closeGatt(); // close always - in case we already have one

			connectionLock.lock();
			try {

				if (device != null && !TextUtils.isEmpty(device.getAddress()))
				{
					gatt = device.connectGatt(Global.INSTANCE.getContext(), autoConnect, this);
					// A gatt without a usable device address is treated as a failed attempt.
					if (gatt == null || gatt.getDevice() == null || TextUtils.isEmpty(gatt.getDevice().getAddress())) {
						return retVal;
					} else {
						gatt.getDevice().getAddress();
						gatt.connect();
						return true;
					}
				}
				else
				{
					IllegalStateException illegal = new IllegalStateException("Trying to connect to an invalid stored device");
					Log.error(logTag,"", illegal);
					Crashlytics.logException(illegal);
					return retVal;
				}

			} finally {
				connectionLock.unlock();
			}

		}

		return retVal;
	}


	/**
	 * Entry point of the subscription chain. For the service matching serviceUuid it enables
	 * notifications on readCharacteristicUuid; success is reported later through
	 * onDescriptorWrite, which enables the second characteristic.
	 */
	@Override
	public void onServicesDiscovered(final BluetoothGatt gatt, final int status) {

		new StringBuilder("onServicesDiscovered status: ").append(GattUtil.describeGattStatus(status));

		if (status == BluetoothGatt.GATT_SUCCESS) {
			// cycle the sub-systems
			final List<BluetoothGattService> services = gatt.getServices();
			for (final BluetoothGattService service : services) {

				Log.info(logTag, "Service Discovered: " + service.getUuid());

				if (service.getUuid().equals(serviceUuid)) {

					List<BluetoothGattCharacteristic> chars = service.getCharacteristics();
					for (BluetoothGattCharacteristic ch : chars) {

						if (!ch.getUuid().equals(readCharacteristicUuid)) {
							continue;
						}

						// Clear out any crufty subscriptions from the past
						gatt.setCharacteristicNotification(ch, false);

						// Gives the stack 300 ms after clearing the old subscription before the
						// new descriptor write.
						sleep(300);

						// set the ble native descriptor
						final int error = setNotification(gatt, serviceUuid, readCharacteristicUuid, true);
						// A nonzero code from setNotification (-1, 1, 2, 3 or 4) has a state
						// broadcast scheduled 100 ms later on the reconnect executor instead of a
						// retry.
						if (error != 0) {
							Log.warn(logTag, "onServicesDiscovered: subscribe to characteristic notif. failed while enabling DATA: error code = " + error);

							reconnectExecutor.schedule(
									new Runnable() {
										@Override
										public void run() {
											Global.INSTANCE.broadcastStateChange(9);
										}
									},
									100, TimeUnit.MILLISECONDS
							);
						}

						// Only the first characteristic with the matching UUID is subscribed.
						break; // done with chars loop
					}

					// set up the request manager and the message listener once
					if (requestManager == null) requestManager = new BGRequestManager();
					if (messageListener == null) {
						messageListener = new BGMessageListener() {
							@Override
							public final void onResult( int messageOffset, BGResult request, BGData data) {
							}
						};

						BGRequestManager.addMessageListener(messageListener);
					}

					// Listeners now see STATE_ENABLING, or STATE_ENABLE_FAILED if setNotification
					// already set notifyState to 2.
					notifyConnectionStateChanged();

				} // if service == BASIS_SERVICE
			}
		}
	}

	@Override
	public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
		// Stays boxed, so a null or empty characteristic value gives a null hash that is checked
		// below.
		Long hash = WriteDataKey.hashOf(characteristic);
		Log.info(logTag, "onCharacteristicWrite [" + hash + "] status: " + GattUtil.describeGattStatus(status));

		// Only in increased-reliability mode: the completed write is matched to one in-flight key
		// by hash and all writers waiting in awaitInFlightDrain are woken to recheck the list.
		if (Global.INSTANCE.shouldUseIncreasedReliabilityWrites()) {
			writeLock.lock();
			// signal any threads waiting for an in-flight write to clear
			try {
				if (hash != null && characteristic != null && characteristic.getValue() != null && removeInFlight(hash)) {
					new StringBuilder("MATCH [").append(hash).append("] (number of in-flight sends now:").append(inFlightWrites.size()).append(")");
					writeCondition.signalAll();
				} else {
					new StringBuilder("NO MATCH [").append(hash).append("] (number of in-flight sends:").append(inFlightWrites.size()).append(")");
				}
			} finally {
				writeLock.unlock();
			}
		}

		super.onCharacteristicWrite(gatt, characteristic, status);
	}


	/**
	 * Removes the first, and so oldest, key with this hash and reports whether one was found; each
	 * callback clears at most one key.
	 */
	private boolean removeInFlight(long hash) {
		for (Iterator<WriteDataKey> it = inFlightWrites.iterator(); it.hasNext();) {
			WriteDataKey wdk = it.next();
			if (wdk.hash == hash) {
				it.remove();
				return true;
			}
		}
		return false;
	}


	/**
	 * Drops the head key, if any, and returns how many keys remain.
	 */
	private int clearInFlight() {
		for (Iterator<WriteDataKey> it = inFlightWrites.iterator(); it.hasNext();) {
			WriteDataKey wdk = it.next();
			inFlightWrites.remove(wdk);
			break;
		}
		return inFlightWrites.size();
	}


	/**
	 * Looks up the service under connectionLock, then writes outside it through the synced or
	 * unsynced path; returns false when there is no gatt or the service is not present.
	 */
	public final boolean writeToService(UUID serviceId, UUID characteristicId, byte[] data) {

		BluetoothGattService btService;
		connectionLock.lock();
		try {
			if (gatt == null) {
				Log.warn(logTag, "GATT is NULL");
				return false;
			}

			btService = gatt.getService(serviceId);
			if (btService == null) {
				Log.warn(logTag, "Service " + serviceId + " is NULL");
				return false;
			}
		} finally {
			connectionLock.unlock();
		}

		// The mode is read on every call, so it can change between writes.
		if (Global.INSTANCE.shouldUseIncreasedReliabilityWrites()) {
			return writeWithSync(btService, characteristicId, data);
		} else {
			return writeWithoutSync(btService, characteristicId, data);
		}
	}


	/**
	 * Sets the value on the shared characteristic object and marks it as a write without response;
	 * returns null when the service lacks the characteristic.
	 */
	private static BluetoothGattCharacteristic prepareCharacteristic(BluetoothGattService btService, UUID characteristicId, byte[] data) {

		BluetoothGattCharacteristic btCharacteristic = btService.getCharacteristic(characteristicId);
		if (btCharacteristic == null) {
			Log.warn(logTag, "Characteristic " + characteristicId + " is NULL");
			return null;
		}

		if (btCharacteristic.getUuid().equals(indicateCharacteristicUuid)) {
			new StringBuilder("Write data hex: ").append(ByteUtils.bytesToHex(data));
		} else if (btCharacteristic.getUuid().equals(writeCharacteristicUuid)) {
			new StringBuilder("Write control hex: ").append(ByteUtils.bytesToHex(data));
		}

		btCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
		btCharacteristic.setValue(data);

		return btCharacteristic;
	}


	/**
	 * Returns what gatt.writeCharacteristic returned; a missing characteristic or gatt, or an
	 * exception, gives false.
	 */
	private boolean writeWithoutSync(BluetoothGattService btService, UUID characteristicId, byte[] data) {

		BluetoothGattCharacteristic btCharacteristic = prepareCharacteristic(btService, characteristicId, data);
		if (btCharacteristic != null) {
			try {

				boolean wasSuccess = performWrite(btCharacteristic);
				if (!wasSuccess) {
					Log.warn(logTag, "Write failed -nosync");
				}

				return wasSuccess;

			} catch (Exception e) {
				Log.error( logTag, "Write failed -nosync", e);
				Crashlytics.logException(e);
			}
		}

		return false;
	}


	/**
	 * Allows a new write only when the in-flight list is empty or empties within 15 s. On success
	 * it records a key for the write; on any failure it removes the head key and wakes waiters so
	 * they are not stuck behind a write that will never complete.
	 */
	private boolean writeWithSync(BluetoothGattService btService, UUID characteristicId, byte[] data) {

		writeLock.lock();
		boolean wasSuccess = false;

		try {
			// Holding writeLock here serialises writers; the wait inside releases it so
			// onCharacteristicWrite can remove keys.
			if (inFlightWrites.size() > 0) {
				if (!awaitInFlightDrain()) {
					Log.warn(logTag, "Write aborted -- too many inflights (" + inFlightWrites.size() + ")");
					return false;
				}

			}

			BluetoothGattCharacteristic btCharacteristic = prepareCharacteristic(btService, characteristicId, data);
			// The hash is taken after prepareCharacteristic has set the value, so it matches what
			// onCharacteristicWrite will see.
			long checkValue = WriteDataKey.hashOf(btCharacteristic);

			new StringBuilder("Write attempt (number of in-flight sends now:").append(inFlightWrites.size()).append(")");
			wasSuccess = performWrite(btCharacteristic);
			if (!wasSuccess) {
				Log.warn(logTag, "Write failed");
			} else {
				// Recorded only after the platform accepted the write, since only then will a
				// completion callback arrive.
				inFlightWrites.add(new WriteDataKey(checkValue));
				new StringBuilder("Write success [").append(checkValue).append("] number of in-flight sends now:").append(inFlightWrites.size()).append(")");
			}

		} catch (Exception e) {
			Log.error( logTag, "Write failed", e);
			Crashlytics.logException(e);
		} finally {
			if (!wasSuccess) {
				clearInFlight();
				writeCondition.signalAll();
			}
			writeLock.unlock();
		}

		return wasSuccess;
	}


	/**
	 * Waits on writeCondition until the list is empty or 15 s in total have passed, returning true
	 * only if it emptied. awaitNanos returns the time left, so a wakeup after 4 s with keys still
	 * queued waits about 11 s more. On interruption the previous remaining time is kept and
	 * waiting continues.
	 */
	private boolean awaitInFlightDrain() {
		long ttl = 15000000000L; // 15 sec

		while (inFlightWrites.size() > 0) {
			try {
				ttl = writeCondition.awaitNanos(ttl);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			// A remaining time of zero or less means the whole 15 s budget is used up.
			if (ttl <= 0) {
				break;
			}
		}

		return inFlightWrites.size() <= 0;
	}


	/**
	 * Enables or disables notifications for one characteristic by setting the local flag and
	 * writing the client configuration descriptor. Return codes: 0 descriptor write queued, -1 no
	 * gatt or stop requested, 2 service missing, 3 characteristic missing, 4 descriptor missing, 1
	 * descriptor write refused.
	 */
	private int setNotification (final BluetoothGatt notifyGatt, UUID service, UUID characteristic, boolean enabled) {

		Log.info(logTag, "subscribeToCharacteristicNotifications stop connect is: " + stopConnect.toString());

		// Don't continue if stopConnect is true or gatt is null
		if (notifyGatt == null || stopConnect.get()) {
			new StringBuilder("subscribeToCharacteristicNotifications invoked with bad parameters and/or state; gatt null? ")
					.append(Boolean.valueOf(notifyGatt == null).toString())
					.append(" , stopConnect in progress? ")
					.append(stopConnect.get());
			return -1;
		}

		new StringBuilder("subscribeToCharacteristicNotifications getting characteristic: serviceId: ").append(service).append(" characteristicId: ").append(characteristic);

		// check that service based characteristic is in place
		final BluetoothGattService gattService = notifyGatt.getService(service);
		if (null == gattService) {
			List<BluetoothGattService> seekService = getServicesSafe();

			if (seekService == null) {
				Log.warn(logTag, "no services");
			} else {
				Log.warn(logTag, "service count: " + seekService.size());
			}
			return 2;
		}

		final BluetoothGattCharacteristic dataCharacteristic = gattService.getCharacteristic(characteristic);
		if (null == dataCharacteristic) {
			Log.warn(logTag, "subscribeToCharacteristicNotifications failed characteristic not found: %s" + characteristic.toString());
			return 3;
		}

		// listen for bond state changes while enabling
		if (enabled)
		{
			IntentFilter intentFilter = new IntentFilter( BluetoothDevice.ACTION_BOND_STATE_CHANGED);

			// While enabling, a fresh bond receiver is registered so a bond that completes during
			// the subscription can restart it.
			if(bondChangedReceiver != null ) {
				Global.INSTANCE.getContext().unregisterReceiver( bondChangedReceiver );
				bondChangedReceiver = null;
			}

			bondChangedReceiver = new BondChangedBroadCastReceiver();
			Global.INSTANCE.getContext().registerReceiver( bondChangedReceiver , intentFilter);
		}

		boolean setCharacteristicNotificationStatus = notifyGatt.setCharacteristicNotification(dataCharacteristic, enabled);
		new StringBuilder("setCharacteristicNotificationStatus: ").append(setCharacteristicNotificationStatus);

		// 500 ms pause between the local notification flag and the descriptor write.
		sleep(500);

		final BluetoothGattDescriptor descriptor = dataCharacteristic.getDescriptor(clientConfigDescriptorUuid);
		if (null == descriptor) {
			Log.warn(logTag, "subscribeToCharacteristicNotifications descriptor is null");
			// Missing descriptor and refused write both mark the subscription as failed, which
			// getState reports as STATE_ENABLE_FAILED.
			notifyState.set(2);

			return 4; // NO DESCRIPTOR FOUND
		}

		// Disabling writes the disable value to the same descriptor, so the device stops sending
		// as well.
		descriptor.setValue(enabled ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);

		if (!notifyGatt.writeDescriptor(descriptor)) {
			Log.warn(logTag, "subscribeToCharacteristicNotifications Write failed");
			notifyState.set(2);
			return 1;
		}

		return 0; // success
	}


	/**
	 * Second half of the subscription chain. A confirmed read-characteristic descriptor starts the
	 * notify-characteristic one; a confirmed notify-characteristic descriptor marks the link
	 * ready. Insufficient authentication starts bonding, and other statuses reset notifyState to
	 * 0.
	 */
	@Override
	public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {

		Log.info(logTag, "onDescriptorWrite status: " + GattUtil.describeGattStatus(status));

		if (status == BluetoothGatt.GATT_SUCCESS) {
			final BluetoothGattCharacteristic characteristic = descriptor.getCharacteristic();

			// The order is fixed: the notify characteristic is only subscribed after the read
			// characteristic's descriptor write succeeded.
			if (characteristic.getUuid().equals(readCharacteristicUuid)) {
				// Enable notifications to NOTIFY now
				Log.info(logTag, "onDescriptorWrite DATA enabled enabling CONTROL");
				final int error = setNotification(gatt, serviceUuid, notifyCharacteristicUuid, true);
				if (error != 0) {
					Log.warn(logTag, "onDescriptorWrite: subscribe to characteristic notif. failed while enabling CONTROL: error code = " + error);

					reconnectExecutor.schedule(
							new Runnable() {
								@Override
								public void run() {
									Global.INSTANCE.broadcastStateChange(9);
								}
							},
							100, TimeUnit.MILLISECONDS
					);
				}
			}
			else if (characteristic.getUuid().equals(notifyCharacteristicUuid)) {
				// mark that we're READY now:
				notifyState.set(1);
				// A completed setup turns self-reconnect back on after forgetDevice or an external
				// switch turned it off.
				shouldReconnect.set(true);
				Log.info(logTag, "onDescriptorWrite CONTROL enabled we're done");

				// The receiver field is also replaced from the bond-failure branch below, which
				// locks on this too.
				synchronized( this ) {
					if (bondChangedReceiver != null ) {
						Global.INSTANCE.getContext().unregisterReceiver( bondChangedReceiver );
						bondChangedReceiver = null;
					}
				}
				notifyConnectionStateChanged();
				BGDeviceManager.postEventAsync(new WatchConnectEvent(true));
			}

		} else if (status == BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION) {
			// The device refused the descriptor write until it is bonded. A receiver is registered
			// and bonding started if no bond exists; when bonding finishes the receiver reruns
			// service discovery, which repeats the subscription.
			Log.info(logTag, "GATT_INSUFFICIENT_AUTHENTICATION error the bond state is: " + GattUtil.describeBondState(gatt.getDevice().getBondState()) + " " + gatt.getDevice().getBondState());
			Log.info(logTag, "attempting to create bond");

			IntentFilter intentFilter = new IntentFilter( BluetoothDevice.ACTION_BOND_STATE_CHANGED);

			synchronized( this ) {
				if(bondChangedReceiver != null ) {
					Log.info(logTag, "why isn't mBondChangedBroadcastReceiver equal null?");
					Global.INSTANCE.getContext().unregisterReceiver( bondChangedReceiver );
					bondChangedReceiver = null;
				}

				bondChangedReceiver = new BondChangedBroadCastReceiver();
			}

			Global.INSTANCE.getContext().registerReceiver( bondChangedReceiver, intentFilter);
			// createBond is skipped when bonding is already in progress, so the running attempt is
			// awaited instead.
			if(gatt.getDevice().getBondState() == BluetoothDevice.BOND_NONE) {
				boolean status1 = gatt.getDevice().createBond();
				Log.info(logTag, "createBond: " + status1);
			}
		} else {
			// Any other failure leaves notifications off, so getState reports STATE_ENABLING
			// again.
			notifyState.set(0);
		}
	}


	@Override
	public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
		new StringBuilder("onDescriptorWrite status: ").append(GattUtil.describeGattStatus(status));
	}


	/**
	 * Routes notifications by characteristic: read-characteristic data goes to onDataReceived and
	 * notify-characteristic data to onResponseReceived, both on the dispatch thread. The platform
	 * value array is captured once, so the same array reaches the listeners.
	 */
	@Override
	public void onCharacteristicChanged(BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {

		final byte[] value = characteristic.getValue();
		if (value == null) {
			Log.warn(logTag, "Received null data from OS in onCharacteristicChanged");
			return;
		}

		if (characteristic.getUuid().equals(readCharacteristicUuid)) {
			new StringBuilder("Received data hex: ").append(ByteUtils.bytesToHex(value));

			new StringBuilder("BLE LOW LEVEL [").append(characteristic.getUuid()).append("]: ").append(GattUtil.describeMessage(value));
			// Listeners get a snapshot so adding one during dispatch does not affect this
			// delivery.
			final HashSet<BasisServiceListener> listeners = copyServiceListeners();
			dispatchHandler.post(new Runnable() {
				@Override
				public void run() {
					for (BasisServiceListener l : listeners) l.onDataReceived(value);
				}
			});

			UUID uuidReceived = characteristic.getUuid();

			// the notification payload starts after a 5 byte header
			if (readCharacteristicUuid.equals(uuidReceived) && (value.length >= 5)) {
				// Header byte 1 is an unsigned serial; byte 2 holds a 3-bit tag in its low bits
				// and a 5-bit location above it. For example, byte 2 = 0x31 gives tag 1 and
				// location 6, so bytes 5 onward go to the notification handler. The 0x1F mask
				// keeps the top five bits even for negative bytes: 0xB2 gives location 22.
				final int serial = value[1] & 0xFF;
				final int tag = (value[2] & 7);

				int location = (value[2] >> 3) & 0x1F;
				switch(location)
				{
					// Only location 6 is handled; other locations are left to the listeners that
					// already received the raw data.
					case (byte) 0x6: { // 0x6 NOTIFY
						final byte[] messageData = Arrays.copyOfRange(value, 5, value.length);
						NotificationBLEService.handleNotificationMessage(tag, serial, messageData);
						break;
					}
				}
			}

		} else if (characteristic.getUuid().equals(notifyCharacteristicUuid)) {
			new StringBuilder("Received control hex: ").append(ByteUtils.bytesToHex(value));
			final HashSet<BasisServiceListener> listeners = copyServiceListeners();
			dispatchHandler.post(new Runnable() {
				@Override
				public void run() {
					for (BasisServiceListener l : listeners) l.onResponseReceived(value);
				}
			});
		}
	}

	/**
	 * Null listeners are rejected because the dispatch loop would call them.
	 */
	@Override
	public final void addConnectionStateListener(ConnectionStateListener listener) {
		if (listener == null) throw new IllegalArgumentException();
		synchronized (connectionStateListeners) {
			connectionStateListeners.add(listener);
		}
	}

	public final void removeConnectionStateListener(ConnectionStateListener listener) {
		if (listener == null) throw new IllegalArgumentException();
		synchronized (connectionStateListeners) {
			connectionStateListeners.remove(listener);
		}
	}

	/**
	 * The state is read when this is called, not when the dispatch runs, so each listener call
	 * carries the state at that moment even if it changes before delivery.
	 */
	final void notifyConnectionStateChanged() {
		final int state = getState();
		Log.info(logTag, "Connection state changed new state is: " + GattUtil.describeBleState(state));

		final HashSet<ConnectionStateListener> listeners = copyConnectionStateListeners();
		dispatchHandler.post(new Runnable() {
			@Override
			public void run() {
				for (ConnectionStateListener l : listeners) l.onConnectionStateChanged(state);
			}
		});
	}

	/**
	 * Copied under the set's own lock so listeners can be added or removed while a dispatch runs.
	 */
	private HashSet<ConnectionStateListener> copyConnectionStateListeners() {
		synchronized (connectionStateListeners) {
			return new HashSet<>(connectionStateListeners);
		}
	}


	/**
	 * Adds to the set read by onCharacteristicChanged; there is no matching remove.
	 */
	@Override
	public final void addBasisServiceListener(BasisServiceListener basisServiceListener) {
		synchronized (basisServiceListeners) {
			basisServiceListeners.add(basisServiceListener);
		}
	}

	private HashSet<BasisServiceListener> copyServiceListeners() {
		synchronized (basisServiceListeners) {
			return new HashSet<>(basisServiceListeners);
		}
	}


	/**
	 * Drives the link after connectGatt. A null device address forces a disconnect. With success,
	 * connected starts bonding or service discovery and disconnected closes the gatt and schedules
	 * a reconnect. Status 8 only resets state, and any other error status disconnects and
	 * schedules a reconnect. Exceptions are logged and swallowed so the binder callback never
	 * throws.
	 */
	@Override
	public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {

		String remoteDeviceAddress = GattUtil.getGattDeviceAddress( g );

		try {
			Log.info( logTag, "State change: status=" + status + ", state=" + newState + ", remote device Address= " + remoteDeviceAddress);

			BluetoothDevice currentConnectedDevice = Global.INSTANCE.getDevice();

			// detect nulls
			if ( remoteDeviceAddress == null)
			{
				// Without an address there is nothing to reconnect to, so the link is dropped and
				// no reconnect is scheduled.
				Log.warn( logTag, "remote device address (from the gatt object) is NULL. Disconnecting now." );

				disconnect();

				notifyConnectionStateChanged();

				return;
			}

			// distribute back ground state notice
			if (newState == BluetoothGatt.STATE_CONNECTED ) {

				g.getDevice().getAddress();

			} else if (newState == BluetoothGatt.STATE_DISCONNECTED) {

				GattUtil.getGattDeviceAddress( g );

				// Posted for every disconnected state, whatever the status.
				BGDeviceManager.postEventAsync( new WatchDisconnectEvent( true ));
			}

			// aggressive clean-up
			if (status == BluetoothGatt.GATT_SUCCESS)
			{
				// Any other successful state, such as connecting, is stored as is.
				gattState = newState;

				if (newState == BluetoothGatt.STATE_CONNECTED)
				{
					gattState = BluetoothGatt.STATE_CONNECTED;

					Log.info(logTag, "Connected");

					// An unbonded device is bonded first; discovery then runs from the bond
					// receiver once bonding completes instead of here.
					if ( device.getBondState() != BluetoothDevice.BOND_BONDED) {
						IntentFilter intentFilter = new IntentFilter( BluetoothDevice.ACTION_BOND_STATE_CHANGED);

						if(bondChangedReceiver != null ) {
							Global.INSTANCE.getContext().unregisterReceiver( bondChangedReceiver );
							bondChangedReceiver = null;
						}

						bondChangedReceiver = new BondChangedBroadCastReceiver();
						Global.INSTANCE.getContext().registerReceiver( bondChangedReceiver , intentFilter);

						if (device.getBondState() == BluetoothDevice.BOND_NONE)
						{
							device.createBond();
						}
					} else {
						Log.info(logTag, "Starting discovery services...");
						// A refused discovery request marks the subscription as failed since
						// onServicesDiscovered will not arrive.
						boolean res = g.discoverServices();
						if (!res) {
							notifyState.set(2);
						}
					}

				}
				else if (newState == BluetoothGatt.STATE_DISCONNECTED)
				{
					Log.info(logTag, "Disconnected");
					gattState = BluetoothGatt.STATE_DISCONNECTED;
					notifyState.set(0);

					Log.info(logTag, "Status Success, state Disconnected; Full reconnect starting...disconnect (cleanup):");
					// The gatt is closed rather than reused; the delayed reconnect opens a new
					// one.
					closeGatt();

					final String finalRemoteDeviceAddress = remoteDeviceAddress;
					final GattClient client = this;
					// After 3 s the reconnect runs only if the client is still disconnected and
					// self-reconnect is on, so a manual connect or forgetDevice in the meantime
					// cancels it.
					reconnectExecutor.schedule(
							new Runnable() {
								@Override
								public void run() {

									Log.info(logTag, "Status Success, state Disconnected; posted reconnect executing:");

									if ( client.gattState == BluetoothGatt.STATE_DISCONNECTED && client.shouldReconnect.get()) {

										client.connect(0, finalRemoteDeviceAddress);
									}
								}
							},
							1 * 3000, TimeUnit.MILLISECONDS
					);
				}
			}

			else if (status == 8) { // connection timeout
				// The gatt stays open here; with autoConnect set the platform keeps trying, and
				// onConnectionStateChange reruns the setup when the link returns.
				gattState = BluetoothGatt.STATE_DISCONNECTED;
				// notifications are set up again once autoConnect brings the link back
				notifyState.set(0);

				Log.info(logTag, "Connection timeout - Status Error (" + status + "), Try to reconnect...");

			}
			else
			{
				Log.info(logTag, "Status Error (" + status + "), Full reconnect starting...disconnect (cleanup):");
				// Full teardown before the delayed reconnect so the new attempt starts from
				// STATE_UNINITIALIZED.
				disconnect();

				final String finalRemoteDeviceAddress = remoteDeviceAddress;
				final GattClient client = this;
				reconnectExecutor.schedule(
						new Runnable() {
							@Override
							public void run() {

								Log.info(logTag, "Status Error (" + status + "), posted reconnect executing:");

								if (client.gattState == BluetoothGatt.STATE_DISCONNECTED && client.shouldReconnect.get()) {

									client.connect(0, finalRemoteDeviceAddress);
								}
							}
						},
						1 * 3000, TimeUnit.MILLISECONDS
				);
			}

			// Sent on every path except a null address, which notifies above and returns early.
			notifyConnectionStateChanged();

			if (currentConnectedDevice != null) {

				new StringBuilder("onConnectionStateChange DEVICE: ").append(currentConnectedDevice.getName());
				new StringBuilder("DEVICE OS STATE: ").append(GattUtil.describeOsState(gattState));
				new StringBuilder("DEVICE APP STATE: ").append(GattUtil.describeBleState( getState()));
				new StringBuilder("DEVICE BOND STATE: ").append(GattUtil.describeBondState(currentConnectedDevice.getBondState()));

			}

		} catch(Exception e) {
			Log.error( logTag, "onConnectionStateChange exception ", e);
		}
	}


	/**
	 * Sleeps at least the requested time, ignoring interruption. Elapsed whole milliseconds are
	 * subtracted after each wakeup, so sleep(500) interrupted after 200 ms sleeps another 300 ms.
	 */
	private static void sleep(int msToSleep) {
		int left = msToSleep;
		while (left > 0) {
			long s2 = System.nanoTime();
			try {
				Thread.sleep(left);
			} catch (Exception ignored) {
			}
			// floor drops partial milliseconds, so a 499.6 ms wakeup leaves 1 ms and the loop
			// sleeps once more.
			left -= Math.floor((System.nanoTime() - s2) / 1000000.0);
		}
	}


	/**
	 * Reads the gatt field under connectionLock like all other gatt access.
	 */
	private boolean isGattNull() {
		connectionLock.lock();
		try {
			return gatt == null;
		} finally {
			connectionLock.unlock();
		}
	}


	/**
	 * Closes without disconnecting first and leaves gattState, notifyState and connecting as they
	 * are; callers set those themselves. The 300 ms pause gives the platform time to release the
	 * handle.
	 */
	private void closeGatt() {

		connectionLock.lock();
		try {
			if (gatt != null) {
				gatt.close();
				gatt = null;
				sleep(300);
			}
		} finally {
			connectionLock.unlock();
		}
	}


	/**
	 * Returns false without a gatt or characteristic; otherwise returns whether the platform
	 * accepted the write for sending.
	 */
	private boolean performWrite(BluetoothGattCharacteristic characteristic) {

		connectionLock.lock();
		try {
			if (gatt == null || characteristic == null) return false;

			return gatt.writeCharacteristic(characteristic);
		} finally {
			connectionLock.unlock();
		}
	}


	/**
	 * Never returns null: an empty list stands for no gatt.
	 */
	private List<BluetoothGattService> getServicesSafe() {

		connectionLock.lock();
		try {
			if (gatt != null) return gatt.getServices();
		} finally {
			connectionLock.unlock();
		}

		return new ArrayList<>();
	}

	/**
	 * Returns false when there is no gatt; otherwise returns whether discovery was started, with
	 * results arriving in onServicesDiscovered.
	 */
	protected final boolean discoverServices() {

		connectionLock.lock();
		try {
			if (gatt == null) return false;
			return gatt.discoverServices();
		} finally {
			connectionLock.unlock();
		}
	}

	/**
	 * The device is cleared and self reconnect is turned off before disconnect, so the disconnect
	 * does not bring the forgotten device back.
	 */
	public final void forgetDevice() {

		shouldReconnect.set(false);
		device = null;
		Global.INSTANCE.setDevice(null);
		disconnect();
	}


	/**
	 * Restarts the subscription once bonding with the stored device completes. It acts only when
	 * notifications are still off and the link is in STATE_ENABLING, and posts discoverServices to
	 * the main thread so onServicesDiscovered runs the subscription again.
	 */
	private class BondChangedBroadCastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			final BluetoothDevice bluetoothDevice = intent.getParcelableExtra( BluetoothDevice.EXTRA_DEVICE );
			if ( bluetoothDevice != null) {

				final int bondState = intent.getIntExtra( BluetoothDevice.EXTRA_BOND_STATE, -1 );
				final int previousBondState = intent.getIntExtra( BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, -1 );
				BluetoothDevice gattServiceDevice = Global.INSTANCE.getDevice();

				Log.info(logTag,
						new StringBuilder("BOND STATE CHANGED for: ").append(bluetoothDevice.getName())
								.append(" new state: ").append(GattUtil.describeBondState(bondState))
								.append(" old state: ").append(GattUtil.describeBondState(previousBondState))
								.append(" stored device address: ")
								.append(gattServiceDevice != null ? gattServiceDevice.getAddress()
										: " changed device address: " + bluetoothDevice.getAddress() ).toString());

				if (bondState == BluetoothDevice.BOND_BONDED && gattServiceDevice != null
				    && bluetoothDevice.getAddress().equals(gattServiceDevice.getAddress())) {
					Log.info(logTag, "BondChangedBroadCastReceiver: BOND_BONDED, NOTIFICATIONS_NOT_ENABLED connection: %s" + getStateName());

					// The check skips bond events that arrive after the subscription already
					// finished or after the link dropped.
					if (notifyState.get() == 0 && getState() == IGattClient.STATE_ENABLING) {
						Log.info(logTag, "enabling again now that we are bonded");

						mainHandler.post(new Runnable() {
							@Override
							public void run() {

								discoverServices();
							}

						});
					}
				}
			}

		}
	}
}
