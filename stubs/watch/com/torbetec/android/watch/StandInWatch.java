/*
 * Stand-in for the watch (the wrist-worn tracker), which a desktop JVM does not have. The real GattClient of the app
 * talks to it through Robolectric: ShadowWatchDevice and ShadowWatchGatt route the phone's Bluetooth calls for the
 * watch's address to this class, which plays the device end of the protocol the app's ble package speaks:
 * - it advertises (LE scan results with the service UUIDs) while it has no link, bonds on request, and accepts one
 *   GATT link with the four characteristics of the watch service;
 * - packet layer: 19-byte chunks behind a counter byte, Flow and Resend control packets, at most 64 packets in transit;
 * - it answers the phone's requests (firmware version, serial number, battery, charger, partitions, clock display,
 *   time, time zone, physio, languages, phone name, nudge rules, settings, upload interval) from its own state, which
 *   the set requests change;
 * - it holds recorded data in 4 KB sectors and hands them out in 512-byte segments, 8 a sector, when pulled, erases
 *   ranges, accepts a firmware announce, pulls the image, installs it and reboots into the new version;
 * - it keeps what it is sent (notifications, dismissals, media attributes) and can send the watch's own requests
 *   (upload desired, notification dismiss, answer or dismiss a call, media subscribe and commands).
 * All of it runs on one thread of its own, like a device; the app's BluetoothGattCallback is called from there.
 *
 * Use (inside a Robolectric test, on the test thread):
 *   @Config(shadows = {ShadowWatchGatt.class, ShadowWatchDevice.class})   (or robolectric.properties: shadows=SHADOW_NAMES)
 *   StandInWatch watch = StandInWatch.startPaired();    // or start(name, address, false) for a watch that is not bonded yet
 *   ... the app pairs/connects as usual; StandInWatch.get() reaches the watch's state at any time.
 *
 * Firmware images the watch accepts: bytes 0..3 = image length (LE), bytes 4..7 = version (LE, M<<24|m<<16|p<<8|b),
 * which is also the transfer id the app sends; see firmwareImage(...).
 */
package com.torbetec.android.watch;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class StandInWatch {

    /** The shadow classes to register with Robolectric, as the value of the "shadows" key of robolectric.properties. */
    public static final String SHADOW_NAMES =
            "com.torbetec.android.watch.ShadowWatchGatt,com.torbetec.android.watch.ShadowWatchDevice";

    public static final String DEFAULT_NAME = "Basis Peak";
    public static final String DEFAULT_ADDRESS = "C4:BE:84:3A:5E:01";

    /* GATT layout of the watch service */
    static final UUID SERVICE = UUID.fromString("70d4f432-e9a9-412e-bc09-e8dc113dcdb9");
    /** phone -> watch control packets */
    static final UUID CONTROL_IN = UUID.fromString("70d4f445-e9a9-412e-bc09-e8dc113dcdb9");
    /** phone -> watch data packets */
    static final UUID DATA_IN = UUID.fromString("70d4d8f4-e9a9-412e-bc09-e8dc113dcdb9");
    /** watch -> phone data packets (notify) */
    static final UUID DATA_OUT = UUID.fromString("70d4120e-e9a9-412e-bc09-e8dc113dcdb9");
    /** watch -> phone control packets (notify) */
    static final UUID CONTROL_OUT = UUID.fromString("70d40e63-e9a9-412e-bc09-e8dc113dcdb9");
    static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    static final UUID GENERIC_ACCESS = UUID.fromString("00001800-0000-1000-8000-00805f9b34fb");

    /* Commands: ((group << 3 | action) << 8) | type; action 0 request, 1 ack, 2 nak, 3 event */
    public static final int LOOPBACK = 0x0002;
    public static final int GET_VERSION = 0x0810;
    public static final int GET_SERIAL = 0x0811;
    public static final int GET_BATTERY = 0x0812;
    public static final int GET_CHARGER = 0x0813;
    public static final int GET_PARTITIONS = 0x0814;
    public static final int FW_ANNOUNCE = 0x1000;
    public static final int FW_DOWNLOAD_COMPLETE = 0x1001;
    public static final int FW_UPDATE_COMPLETE = 0x1002;
    public static final int FW_PULL = 0x1003;
    public static final int FW_LOAD = 0x1005;
    public static final int FW_LOAD_COMPLETE = 0x1006;
    public static final int FW_SEGMENT = 0x13E0;
    public static final int FW_RETRANSMIT = 0x13E1;
    public static final int FW_STOP = 0x13E2;
    public static final int REC_INFO = 0x1800;
    public static final int REC_ERASE = 0x1801;
    public static final int REC_PULL = 0x1804;
    public static final int REC_UPLOAD_DESIRED = 0x1809;
    public static final int REC_UPLOAD_INTERVAL = 0x180A;
    public static final int REC_SEGMENT = 0x1BE0;
    public static final int REC_RETRANSMIT = 0x1BE1;
    public static final int REC_STOP = 0x1BE2;
    public static final int SET_TIME = 0x2001;
    public static final int SET_TIME_ZONE = 0x2003;
    public static final int SET_CLOCK_DISPLAY = 0x2005;
    public static final int GET_CLOCK_DISPLAY = 0x2006;
    public static final int SET_PHYSIO = 0x2007;
    public static final int GET_PHYSIO = 0x2008;
    public static final int SET_NUDGE_RULES = 0x2009;
    public static final int SET_PHONE_NAME = 0x200B;
    public static final int SET_LANGUAGE = 0x200D;
    public static final int GET_LANGUAGE = 0x200E;
    public static final int GET_LANGUAGES = 0x200F;
    public static final int SET_SETTING = 0x2010;
    public static final int NOTIFICATION = 0x3000;
    public static final int USER_FEEDBACK = 0x3001;
    public static final int NOTIFICATION_DISMISS = 0x3002;
    public static final int MEDIA_SUBSCRIBE = 0x3800;
    public static final int MEDIA_CONTROL = 0x3801;
    public static final int MEDIA_ATTRIBUTES = 0x3802;

    /* Nak payloads */
    static final int NAK_WRONG_SIZE = 1;
    static final int NAK_BAD_DATA = 2;
    static final int NAK_UNEXPECTED = 4;

    /* Media commands the watch sends (MEDIA_CONTROL) */
    public static final int MEDIA_PLAY = 0;
    public static final int MEDIA_PAUSE = 1;
    public static final int MEDIA_NEXT = 3;
    public static final int MEDIA_PREVIOUS = 4;
    public static final int MEDIA_VOLUME_UP = 5;
    public static final int MEDIA_VOLUME_DOWN = 6;

    /** Notification type of an incoming call (user feedback subtype 3). */
    public static final int TYPE_INCOMING_CALL = 3;

    public static final int SECTOR_SIZE = 4096;
    public static final int SEGMENT_SIZE = 512;
    static final int SEGMENTS_PER_SECTOR = SECTOR_SIZE / SEGMENT_SIZE;
    static final int FIRMWARE_PULL_CHUNK = 65536;
    static final int WINDOW = 64;
    static final int CHUNK = 19;

    static final long CONNECT_DELAY_MS = 150;
    static final long BOND_DELAY_MS = 300;
    static final long REBOOT_MS = 3000;
    /** From the acked download complete to the reboot: a watch takes a while to check and write the image. */
    static final long INSTALL_MS = 10000;
    static final long ADVERTISE_INTERVAL_MS = 100;

    private static final Charset UTF8 = Charset.forName("UTF-8");
    private static volatile StandInWatch current;

    /** Starts a watch that is bonded to the phone already (in the adapter's bonded devices) and advertises. */
    public static StandInWatch startPaired() {
        return start(DEFAULT_NAME, DEFAULT_ADDRESS, true);
    }

    /**
     * Starts a watch, replacing the one started before (it is switched off). Call it on the test thread inside a
     * Robolectric test; it also switches the phone's Bluetooth on.
     */
    public static synchronized StandInWatch start(String name, String address, boolean bonded) {
        stopCurrent();
        StandInWatch watch = new StandInWatch(name, address.toUpperCase(Locale.US));
        current = watch;
        watch.begin(bonded);
        return watch;
    }

    /** The watch started last, or null. */
    public static StandInWatch get() {
        return current;
    }

    /** Switches the current watch off for good (its link drops, it stops advertising). */
    public static synchronized void stopCurrent() {
        StandInWatch watch = current;
        current = null;
        if (watch != null) {
            watch.stop();
        }
    }

    static StandInWatch forAddress(String address) {
        StandInWatch watch = current;
        return watch != null && address != null && watch.address.equalsIgnoreCase(address) ? watch : null;
    }

    /** A firmware image the watch accepts: header (length, version) and filler bytes. */
    public static byte[] firmwareImage(String version, int length) {
        byte[] image = new byte[Math.max(length, 16)];
        put32(image, 0, image.length);
        put32(image, 4, encodeVersion(version));
        for (int i = 8; i < image.length; i++) {
            image[i] = (byte) (i * 7 + 3);
        }
        return image;
    }

    /** A notification as the watch shows it. */
    public static class WatchNotification {
        public final int id;
        public final int type;
        public final String title;
        public final String subtitle;
        public final String text;
        volatile boolean dismissed;

        WatchNotification(int id, int type, String[] texts) {
            this.id = id;
            this.type = type;
            this.title = texts[0];
            this.subtitle = texts[1];
            this.text = texts[2];
        }

        @Override
        public String toString() {
            return "#" + id + " type " + type + " '" + title + "' '" + subtitle + "' '" + text + "'"
                    + (dismissed ? " (dismissed)" : "");
        }
    }

    /* ---------------------------------------------------------------- state (readable from any thread) */

    private final String name;
    private final String address;
    private volatile int bondState = BluetoothDevice.BOND_NONE;
    private volatile boolean verbose = true;
    /**
     * Every advertisement reports this same signal strength unless the field is changed. A real
     * radio gives a value that varies from scan to scan.
     */
    private volatile int rssi = -60;
    private volatile boolean advertising = true;
    private volatile boolean inRange = true;
    private volatile boolean rebooting;
    private volatile boolean stopped;
    private volatile boolean linkReady;
    private volatile int connections;

    private volatile int firmwareVersion = encodeVersion("1.20.5.0");
    private volatile String serialNumber = "PK1A2B3C4D5E";
    private volatile int batteryLevel = 80;
    private volatile boolean charging;
    private volatile boolean clock24Hour;
    private volatile boolean clockDayFirst;
    private volatile long clockBase = System.currentTimeMillis();
    private volatile long clockSetAt = System.currentTimeMillis();
    private volatile boolean timeSet;
    private volatile byte[] timeZone = new byte[7];
    private volatile byte[] physio = new byte[6];
    private volatile int language = 1;
    private volatile int[] supportedLanguages = {1, 2, 3, 4};
    private volatile byte[] nudgeRules = new byte[2];
    private volatile int uploadInterval = -1;

    private final ConcurrentSkipListMap<Integer, byte[]> sectors = new ConcurrentSkipListMap<>();
    private volatile int nextSector;
    private final List<int[]> erasedRanges = new CopyOnWriteArrayList<>();

    private volatile int firmwareBytesReceived;
    private volatile boolean installing;

    private final List<WatchNotification> notifications = new CopyOnWriteArrayList<>();
    private volatile int mediaState = -1;
    private final Map<Integer, String> mediaAttributes = new ConcurrentHashMap<>();

    private final List<Integer> received = new CopyOnWriteArrayList<>();

    /* ---------------------------------------------------------------- watch thread only */

    private final ScheduledThreadPoolExecutor executor;
    private Handler mainHandler;
    private BluetoothAdapter adapter;
    private Link link;
    private final List<ShadowWatchGatt> waiting = new ArrayList<>();
    private boolean establishScheduled;
    /** The watch's own requests; they wait for a ready link, also across reconnections. */
    private final ArrayDeque<byte[]> requests = new ArrayDeque<>();

    private boolean pullActive;
    private int pullStart;
    private int pullSegments;
    private int pullNext;

    private boolean fwActive;
    private int fwFileId;
    private int fwLength;
    private int fwPullOffset;
    private int fwPullLength;
    private int fwNextIndex;
    private int fwRetransmitAsked = -1;
    private byte[] fwImage;

    private StandInWatch(String name, String address) {
        this.name = name;
        this.address = address;
        executor = new ScheduledThreadPoolExecutor(1, r -> {
            Thread thread = new Thread(r, "StandInWatch");
            thread.setDaemon(true);
            return thread;
        });
        executor.setExecuteExistingDelayedTasksAfterShutdownPolicy(false);
        executor.setContinueExistingPeriodicTasksAfterShutdownPolicy(false);
        addRecordedSectors(3);
    }

    private void begin(boolean bonded) {
        Application app = RuntimeEnvironment.getApplication();
        mainHandler = new Handler(Looper.getMainLooper());
        adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        ShadowBluetoothAdapter shadowAdapter = Shadow.extract(adapter);
        if (!adapter.isEnabled()) {
            // the phone's Bluetooth is on
            shadowAdapter.setEnabled(true);
        }
        bondState = bonded ? BluetoothDevice.BOND_BONDED : BluetoothDevice.BOND_NONE;
        updateBondedDevices();
        log("on: " + name + " " + address + (bonded ? ", bonded" : ", not bonded"));
        executor.scheduleWithFixedDelay(guarded(this::advertise), ADVERTISE_INTERVAL_MS, ADVERTISE_INTERVAL_MS,
                TimeUnit.MILLISECONDS);
    }

    /** Switches this watch off. */
    public void stop() {
        if (stopped) {
            return;
        }
        stopped = true;
        post(() -> {
            if (link != null) {
                loseLink(8, "watch switched off");
            }
            waiting.clear();
        });
        executor.shutdown();
    }

    /* ---------------------------------------------------------------- public accessors */

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    public int getBondState() {
        return bondState;
    }

    public boolean isBonded() {
        return bondState == BluetoothDevice.BOND_BONDED;
    }

    /** The link is up and the phone has enabled both notifications, so the watch can send. */
    public boolean isReady() {
        return linkReady;
    }

    /** Number of links set up since start. */
    public int getConnectionCount() {
        return connections;
    }

    /** Out of range drops the link (supervision timeout) and stops advertising; back in range reconnects. */
    public void setInRange(final boolean inRange) {
        post(() -> {
            this.inRange = inRange;
            if (!inRange && link != null) {
                // The link is dropped and reported at once. Over a real BLE link, the loss is
                // noticed only after the supervision timeout has run out.
                loseLink(8, "out of range");
            }
            tryConnect();
        });
    }

    public String getFirmwareVersion() {
        return formatVersion(firmwareVersion);
    }

    public void setFirmwareVersion(String version) {
        firmwareVersion = encodeVersion(version);
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public void setCharging(boolean charging) {
        this.charging = charging;
    }

    /** Clock display: 24-hour clock (else 12-hour). */
    public boolean is24HourClock() {
        return clock24Hour;
    }

    /** Clock display: day before month ("dd MMM", else "MMM dd"). */
    public boolean isDayFirst() {
        return clockDayFirst;
    }

    public void setClockDisplay(boolean hour24, boolean dayFirst) {
        clock24Hour = hour24;
        clockDayFirst = dayFirst;
    }

    /** The watch's clock now (set by the phone's time request, then running). */
    public Date getTime() {
        return new Date(clockBase + (System.currentTimeMillis() - clockSetAt));
    }

    /** Whether the phone has set the time since start. */
    public boolean isTimeSet() {
        return timeSet;
    }

    /** UTC offset of the time zone set, in minutes. */
    public int getUtcOffsetMinutes() {
        return timeZone[0] * 15;
    }

    /** Physio as set: byte 0, byte 1, short at 2, short at 4 (the app sends age, gender, height cm, weight hg). */
    public int[] getPhysio() {
        byte[] p = physio;
        return new int[]{p[0] & 0xFF, p[1] & 0xFF, le16(p, 2), le16(p, 4)};
    }

    /** Timeout (seconds) of each nudge rule set. */
    public List<Integer> getNudgeTimeouts() {
        byte[] rules = nudgeRules;
        List<Integer> timeouts = new ArrayList<>();
        for (int i = 0; i < (rules[0] & 0xFF); i++) {
            timeouts.add(le16(rules, 2 + 10 * i + 6));
        }
        return timeouts;
    }

    /** The recorded-data upload interval in minutes, or -1 when never set. */
    public int getUploadInterval() {
        return uploadInterval;
    }

    /* recorded data */

    /** Records count sectors of made-up data after the last one. */
    public void addRecordedSectors(int count) {
        for (int i = 0; i < count; i++) {
            int index = nextSector++;
            byte[] sector = new byte[SECTOR_SIZE];
            for (int j = 0; j < SECTOR_SIZE; j++) {
                sector[j] = (byte) (index * 31 + j * 7);
            }
            put16(sector, 0, index);
            sectors.put(index, sector);
        }
    }

    /** Indexes of the sectors held, in order. */
    public List<Integer> getRecordedSectors() {
        return new ArrayList<>(sectors.keySet());
    }

    public byte[] getRecordedSector(int index) {
        byte[] sector = sectors.get(index);
        return sector != null ? sector.clone() : null;
    }

    /** Ranges the phone erased, {start, end} inclusive, in order. */
    public List<int[]> getErasedRanges() {
        return new ArrayList<>(erasedRanges);
    }

    /* firmware */

    public int getFirmwareBytesReceived() {
        return firmwareBytesReceived;
    }

    /* what the phone sent */

    /** Notifications received and not dismissed. */
    public List<WatchNotification> getShownNotifications() {
        List<WatchNotification> shown = new ArrayList<>();
        for (WatchNotification notification : notifications) {
            if (!notification.dismissed) {
                shown.add(notification);
            }
        }
        return shown;
    }

    /** Media player state last sent (2 playing, 3 paused), or -1. */
    public int getMediaState() {
        return mediaState;
    }

    /** Media attribute last sent by tag (2 artist, 3 album, 9 track name), or null. */
    public String getMediaAttribute(int tag) {
        return mediaAttributes.get(tag);
    }

    /** Commands of every request and event (but firmware segments) received from the phone, in order. */
    public List<Integer> getReceivedCommands() {
        return new ArrayList<>(received);
    }

    /* ---------------------------------------------------------------- the watch's own requests */

    /** Asks the phone to upload the recorded data (the phone acks and starts a sync). */
    public void requestUpload() {
        sendRequest(REC_UPLOAD_DESIRED, new byte[0]);
    }

    /** The user dismisses a notification on the watch. */
    public void dismissNotification(int id) {
        int type = 0;
        for (WatchNotification notification : notifications) {
            if (notification.id == id) {
                type = notification.type;
                notification.dismissed = true;
            }
        }
        sendUserFeedback(id, type, 1);
    }

    /** The user declines an incoming call on the watch. */
    public void dismissCall(int id) {
        sendUserFeedback(id, TYPE_INCOMING_CALL, 1);
    }

    /** The user answers an incoming call on the watch. */
    public void answerCall(int id) {
        sendUserFeedback(id, TYPE_INCOMING_CALL, 2);
    }

    public void sendUserFeedback(int id, int subtype, int action) {
        byte[] payload = new byte[7];
        put32(payload, 0, id);
        put16(payload, 4, subtype);
        payload[6] = (byte) action;
        sendRequest(USER_FEEDBACK, payload);
    }

    /** Subscribes to the phone's media player (id != 0); id 0 unsubscribes. */
    public void subscribeMedia(int subscriptionId) {
        byte[] payload = new byte[2];
        put16(payload, 0, subscriptionId);
        sendRequest(MEDIA_SUBSCRIBE, payload);
    }

    /** A media command (MEDIA_PLAY, MEDIA_PAUSE, MEDIA_NEXT, ...). */
    public void sendMediaCommand(int command) {
        sendRequest(MEDIA_CONTROL, new byte[]{(byte) command});
    }

    /** Sends a request of the watch; it waits for a ready link. */
    public void sendRequest(final int command, final byte[] payload) {
        post(() -> {
            log("-> request " + describe(command) + " " + hex(payload));
            requests.add(message(command, payload));
            pump();
        });
    }

    /* ---------------------------------------------------------------- thread */

    void post(Runnable task) {
        schedule(task, 0);
    }

    private void schedule(Runnable task, long delayMs) {
        try {
            executor.schedule(guarded(task), delayMs, TimeUnit.MILLISECONDS);
        } catch (RejectedExecutionException ignored) {
            // switched off
        }
    }

    private Runnable guarded(final Runnable task) {
        return () -> {
            try {
                task.run();
            } catch (Throwable t) {
                log("fault: " + t);
                t.printStackTrace();
            }
        };
    }

    private boolean available() {
        return !stopped && inRange && !rebooting;
    }

    private void log(String text) {
        if (verbose) {
            System.out.println("StandInWatch: " + text);
        }
    }

    /* ---------------------------------------------------------------- advertising and bonding */

    private void advertise() {
        if (!advertising || !available() || link != null) {
            return;
        }
        List<BluetoothAdapter.LeScanCallback> scans;
        try {
            ShadowBluetoothAdapter shadowAdapter = Shadow.extract(adapter);
            // Only callbacks registered through the legacy startLeScan receive this advertisement,
            // every 100 ms while the watch has no link. Scans started through BluetoothLeScanner
            // get no results here, whereas on Android an advertising device is seen by both scan
            // APIs.
            scans = new ArrayList<>(shadowAdapter.getLeScanCallbacks());
        } catch (RuntimeException changing) {
            return;
        }
        if (scans.isEmpty()) {
            return;
        }
        BluetoothDevice device = adapter.getRemoteDevice(address);
        byte[] record = scanRecord();
        for (BluetoothAdapter.LeScanCallback scan : scans) {
            scan.onLeScan(device, rssi, record);
        }
    }

    /** Flags, the 16-bit heart rate service, the 128-bit watch service (little-endian) and the name. */
    private byte[] scanRecord() {
        byte[] nameBytes = name.getBytes(UTF8);
        ByteArrayOutputStream record = new ByteArrayOutputStream();
        record.write(new byte[]{2, 0x01, 0x06, 3, 0x03, 0x0D, 0x18, 17, 0x07}, 0, 9);
        byte[] uuid = new byte[16];
        put64(uuid, 0, SERVICE.getLeastSignificantBits());
        put64(uuid, 8, SERVICE.getMostSignificantBits());
        record.write(uuid, 0, 16);
        record.write(nameBytes.length + 1);
        record.write(0x09);
        record.write(nameBytes, 0, nameBytes.length);
        return record.toByteArray();
    }

    /** Called by ShadowWatchDevice.createBond on the app's thread. */
    boolean createBond() {
        if (stopped || bondState != BluetoothDevice.BOND_NONE) {
            return false;
        }
        log("bonding");
        bondState = BluetoothDevice.BOND_BONDING;
        broadcastBond(BluetoothDevice.BOND_BONDING, BluetoothDevice.BOND_NONE);
        // Bonding ends after a fixed delay and succeeds whenever the watch is available at that
        // moment. No ACTION_PAIRING_REQUEST is broadcast in between, whereas Android sends one
        // when a pairing needs user input.
        schedule(() -> {
            if (bondState != BluetoothDevice.BOND_BONDING) {
                return;
            }
            final boolean ok = available();
            mainHandler.post(() -> {
                bondState = ok ? BluetoothDevice.BOND_BONDED : BluetoothDevice.BOND_NONE;
                updateBondedDevices();
                sendBondBroadcast(bondState, BluetoothDevice.BOND_BONDING);
            });
            log(ok ? "bonded" : "bonding failed");
        }, BOND_DELAY_MS);
        return true;
    }

    /** Called by ShadowWatchDevice.removeBond on the app's thread. */
    boolean removeBond() {
        if (bondState == BluetoothDevice.BOND_NONE) {
            return false;
        }
        final int previous = bondState;
        bondState = BluetoothDevice.BOND_NONE;
        log("bond removed");
        mainHandler.post(() -> {
            updateBondedDevices();
            sendBondBroadcast(BluetoothDevice.BOND_NONE, previous);
        });
        return true;
    }

    private void broadcastBond(final int state, final int previous) {
        mainHandler.post(() -> sendBondBroadcast(state, previous));
    }

    private void sendBondBroadcast(int state, int previous) {
        Intent intent = new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        intent.putExtra(BluetoothDevice.EXTRA_DEVICE, adapter.getRemoteDevice(address));
        intent.putExtra(BluetoothDevice.EXTRA_BOND_STATE, state);
        intent.putExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, previous);
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
    }

    /** Keeps the adapter's bonded devices in step with the bond state (the set is never null). */
    private void updateBondedDevices() {
        ShadowBluetoothAdapter shadowAdapter = Shadow.extract(adapter);
        Set<BluetoothDevice> bonded = new HashSet<>();
        Set<BluetoothDevice> before = adapter.getBondedDevices();
        if (before != null) {
            for (BluetoothDevice device : before) {
                if (!device.getAddress().equalsIgnoreCase(address)) {
                    bonded.add(device);
                }
            }
        }
        if (bondState == BluetoothDevice.BOND_BONDED) {
            bonded.add(adapter.getRemoteDevice(address));
        }
        shadowAdapter.setBondedDevices(bonded);
    }

    /* ---------------------------------------------------------------- GATT link (watch thread) */

    /** A GATT link with its packet layer state. */
    private final class Link {
        final ShadowWatchGatt gatt;
        boolean dataNotify;
        boolean controlNotify;
        int rxExpected = -1;
        int rxSinceFlow;
        int rxResendAsked = -1;
        final ByteArrayOutputStream rx = new ByteArrayOutputStream();
        int txNext;
        int txFlow;
        final ArrayList<byte[]> txHistory = new ArrayList<>();
        final ArrayDeque<byte[]> txPackets = new ArrayDeque<>();
        /** Replies, events and transfer requests of this link. */
        final ArrayDeque<byte[]> out = new ArrayDeque<>();

        Link(ShadowWatchGatt gatt) {
            this.gatt = gatt;
        }

        boolean ready() {
            return dataNotify && controlNotify;
        }

        int inTransit() {
            return (txNext - txFlow + 128) & 0x7F;
        }
    }

    /** Called by ShadowWatchDevice.connectGatt on the app's thread. */
    void attach(BluetoothGatt gatt, boolean autoConnect) {
        final ShadowWatchGatt shadow = Shadow.extract(gatt);
        shadow.watch = this;
        shadow.autoConnect = autoConnect;
        post(() -> connectRequested(shadow));
    }

    void connectRequested(ShadowWatchGatt gatt) {
        if (gatt.closed || (link != null && link.gatt == gatt)) {
            return;
        }
        if (!waiting.contains(gatt)) {
            waiting.add(gatt);
        }
        tryConnect();
    }

    private void tryConnect() {
        dropClosedWaiting();
        // A gatt waits in this list for as long as the watch is unavailable, without any callback,
        // even when it was opened with autoConnect false. On Android a direct connection gives up
        // after a timeout and reports a disconnected state with an error status.
        if (link != null || !available() || waiting.isEmpty() || establishScheduled) {
            return;
        }
        establishScheduled = true;
        schedule(() -> {
            establishScheduled = false;
            dropClosedWaiting();
            if (link != null || !available() || waiting.isEmpty()) {
                return;
            }
            establish(waiting.remove(waiting.size() - 1));
        }, CONNECT_DELAY_MS);
    }

    private void dropClosedWaiting() {
        for (int i = waiting.size() - 1; i >= 0; i--) {
            if (waiting.get(i).closed) {
                waiting.remove(i);
            }
        }
    }

    private void establish(ShadowWatchGatt gatt) {
        link = new Link(gatt);
        gatt.linked = true;
        linkReady = false;
        connections++;
        log("link up (" + connections + ")");
        BluetoothGattCallback callback = gatt.callback();
        if (!gatt.closed && callback != null) {
            callback.onConnectionStateChange(gatt.gatt(), BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        }
    }

    void disconnectRequested(ShadowWatchGatt gatt) {
        waiting.remove(gatt);
        if (link != null && link.gatt == gatt) {
            dropLink("phone disconnected");
            BluetoothGattCallback callback = gatt.callback();
            if (!gatt.closed && callback != null) {
                callback.onConnectionStateChange(gatt.gatt(), BluetoothGatt.GATT_SUCCESS,
                        BluetoothProfile.STATE_DISCONNECTED);
            }
        }
    }

    void gattClosed(ShadowWatchGatt gatt) {
        waiting.remove(gatt);
        if (link != null && link.gatt == gatt) {
            dropLink("phone closed the gatt");
        }
    }

    /** The watch loses the link (8 = supervision timeout, 19 = ended by the watch). */
    private void loseLink(int status, String reason) {
        ShadowWatchGatt gatt = link.gatt;
        dropLink(reason);
        BluetoothGattCallback callback = gatt.callback();
        if (!gatt.closed && callback != null) {
            callback.onConnectionStateChange(gatt.gatt(), status, BluetoothProfile.STATE_DISCONNECTED);
        }
        // an autoConnect gatt that stays open connects again once the watch is back
        if (gatt.autoConnect && !gatt.closed && !waiting.contains(gatt)) {
            waiting.add(gatt);
        }
        tryConnect();
    }

    private void dropLink(String reason) {
        link.gatt.linked = false;
        link = null;
        linkReady = false;
        pullActive = false;
        if (fwActive) {
            fwActive = false;
            log("firmware transfer broken off");
        }
        log("link down: " + reason);
        tryConnect();
    }

    void discover(ShadowWatchGatt gatt) {
        if (link == null || link.gatt != gatt || gatt.closed) {
            return;
        }
        if (gatt.services.isEmpty()) {
            gatt.services = Collections.unmodifiableList(Arrays.asList(genericAccess(), watchService()));
        }
        // Discovery always reports GATT_SUCCESS, and the phone always sees the same two services.
        // On Android this callback can carry an error status.
        gatt.callback().onServicesDiscovered(gatt.gatt(), BluetoothGatt.GATT_SUCCESS);
    }

    private static BluetoothGattService genericAccess() {
        BluetoothGattService service = new BluetoothGattService(GENERIC_ACCESS,
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(
                UUID.fromString("00002a00-0000-1000-8000-00805f9b34fb"),
                BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ));
        return service;
    }

    private static BluetoothGattService watchService() {
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        int write = BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE | BluetoothGattCharacteristic.PROPERTY_WRITE;
        service.addCharacteristic(new BluetoothGattCharacteristic(CONTROL_IN, write,
                BluetoothGattCharacteristic.PERMISSION_WRITE));
        service.addCharacteristic(new BluetoothGattCharacteristic(DATA_IN, write,
                BluetoothGattCharacteristic.PERMISSION_WRITE));
        for (UUID uuid : new UUID[]{DATA_OUT, CONTROL_OUT}) {
            BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid,
                    BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
            characteristic.addDescriptor(new BluetoothGattDescriptor(CCCD,
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
            service.addCharacteristic(characteristic);
        }
        return service;
    }

    void descriptorWritten(ShadowWatchGatt gatt, BluetoothGattDescriptor descriptor, byte[] value) {
        if (link == null || link.gatt != gatt || gatt.closed) {
            return;
        }
        Link l = link;
        boolean wasReady = l.ready();
        if (CCCD.equals(descriptor.getUuid()) && descriptor.getCharacteristic() != null) {
            boolean on = value != null && value.length > 0 && (value[0] & 0x03) != 0;
            UUID characteristic = descriptor.getCharacteristic().getUuid();
            if (DATA_OUT.equals(characteristic)) {
                l.dataNotify = on;
            } else if (CONTROL_OUT.equals(characteristic)) {
                l.controlNotify = on;
            }
        }
        // Every descriptor write on the linked gatt is reported as GATT_SUCCESS, including writes
        // to a descriptor other than a CCCD and CCCD values that are not understood. On Android, a
        // write the remote side rejects comes back with an error status.
        gatt.callback().onDescriptorWrite(gatt.gatt(), descriptor, BluetoothGatt.GATT_SUCCESS);
        linkReady = link == l && l.ready();
        if (link == l && l.ready() && !wasReady) {
            log("link ready");
            if (l.rxExpected >= 0) {
                sendControl(l, 1, l.rxExpected);
            }
            pump();
        }
    }

    void characteristicWritten(ShadowWatchGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
        // Every write that reaches this method is answered with GATT_SUCCESS before the link is
        // checked, even a write that arrives after that gatt's link has gone. On Android a write
        // on a dropped link fails instead.
        if (gatt.closed) {
            return;
        }
        // the phone's stack reports the write done
        gatt.callback().onCharacteristicWrite(gatt.gatt(), characteristic, BluetoothGatt.GATT_SUCCESS);
        if (link == null || link.gatt != gatt) {
            return;
        }
        if (DATA_IN.equals(characteristic.getUuid())) {
            receiveData(link, value);
        } else if (CONTROL_IN.equals(characteristic.getUuid())) {
            receiveControl(link, value);
        }
    }

    private void notify(Link l, UUID uuid, byte[] value) {
        ShadowWatchGatt gatt = l.gatt;
        if (gatt.closed || link != l) {
            return;
        }
        BluetoothGattCharacteristic characteristic = null;
        for (BluetoothGattService service : gatt.services) {
            if (service.getUuid().equals(SERVICE)) {
                characteristic = service.getCharacteristic(uuid);
            }
        }
        if (characteristic == null) {
            return;
        }
        characteristic.setValue(value);
        gatt.callback().onCharacteristicChanged(gatt.gatt(), characteristic, value);
    }

    /* ---------------------------------------------------------------- packet layer */

    private void receiveControl(Link l, byte[] packet) {
        if (packet == null || packet.length < 2) {
            return;
        }
        int value = packet[1] & 0x7F;
        if (packet[0] == 1) {
            l.txFlow = value;
        } else if (packet[0] == 0) {
            resend(l, value);
        }
        pump();
    }

    private void resend(Link l, int counter) {
        int from = -1;
        for (int i = l.txHistory.size() - 1; i >= 0; i--) {
            if ((l.txHistory.get(i)[0] & 0x7F) == counter) {
                from = i;
                break;
            }
        }
        l.txFlow = counter;
        if (from >= 0) {
            log("phone asks to resend from packet " + counter);
            for (int i = from; i < l.txHistory.size(); i++) {
                notify(l, DATA_OUT, l.txHistory.get(i).clone());
            }
        } else {
            // the phone's count is out of step with this link (it kept its count over a reconnection):
            // number the packets of this link again from the count it expects
            log("phone expects packet " + counter + ", numbering again from there");
            List<byte[]> again = new ArrayList<>(l.txHistory);
            l.txHistory.clear();
            l.txNext = counter;
            for (byte[] packet : again) {
                byte[] renumbered = packet.clone();
                renumbered[0] = (byte) (renumbered[0] & 0x80);
                sendPacket(l, renumbered);
            }
        }
    }

    private void receiveData(Link l, byte[] packet) {
        if (packet == null || packet.length < 1) {
            return;
        }
        int counter = packet[0] & 0x7F;
        boolean last = (packet[0] & 0x80) != 0;
        if (l.rxExpected < 0) {
            // a new link takes up the phone's count, whatever it is
            l.rxExpected = counter;
        }
        if (counter != l.rxExpected) {
            if (l.rx.size() == 0 && counter == 0) {
                // the phone started counting again
                l.rxExpected = 0;
            } else {
                if (l.rxResendAsked != l.rxExpected) {
                    log("packet " + counter + " out of order, asking for " + l.rxExpected);
                    sendControl(l, 0, l.rxExpected);
                    l.rxResendAsked = l.rxExpected;
                }
                return;
            }
        }
        l.rxResendAsked = -1;
        l.rx.write(packet, 1, packet.length - 1);
        l.rxExpected = (l.rxExpected + 1) & 0x7F;
        l.rxSinceFlow++;
        if (last) {
            byte[] message = l.rx.toByteArray();
            l.rx.reset();
            sendControl(l, 1, l.rxExpected);
            l.rxSinceFlow = 0;
            handleMessage(l, message);
        } else if (l.rxSinceFlow >= 16) {
            sendControl(l, 1, l.rxExpected);
            l.rxSinceFlow = 0;
        }
    }

    private void sendControl(Link l, int type, int value) {
        if (l.controlNotify) {
            notify(l, CONTROL_OUT, new byte[]{(byte) type, (byte) value});
        }
    }

    /** Sends queued packets while the phone's window allows it. */
    private void pump() {
        Link l = link;
        if (l == null || !l.ready()) {
            return;
        }
        while (link == l) {
            if (l.txPackets.isEmpty()) {
                byte[] message = !l.out.isEmpty() ? l.out.poll()
                        : !requests.isEmpty() ? requests.poll()
                        : nextRecordedSegment();
                if (message == null) {
                    return;
                }
                for (int offset = 0; offset < message.length; offset += CHUNK) {
                    int size = Math.min(CHUNK, message.length - offset);
                    byte[] packet = new byte[size + 1];
                    packet[0] = (byte) (offset + size >= message.length ? 0x80 : 0);
                    System.arraycopy(message, offset, packet, 1, size);
                    l.txPackets.add(packet);
                }
            }
            if (l.inTransit() >= WINDOW) {
                return;
            }
            sendPacket(l, l.txPackets.poll());
        }
    }

    private void sendPacket(Link l, byte[] packet) {
        packet[0] = (byte) ((packet[0] & 0x80) | l.txNext);
        l.txNext = (l.txNext + 1) & 0x7F;
        l.txHistory.add(packet);
        if (l.txHistory.size() > 128) {
            l.txHistory.remove(0);
        }
        notify(l, DATA_OUT, packet.clone());
    }

    /* ---------------------------------------------------------------- messages */

    private static byte[] message(int command, byte[] payload) {
        byte[] message = new byte[4 + payload.length];
        put16(message, 0, command);
        put16(message, 2, payload.length);
        System.arraycopy(payload, 0, message, 4, payload.length);
        return message;
    }

    private void ack(Link l, int command, byte[] payload) {
        l.out.add(message(command | 0x100, payload));
    }

    private void ack(Link l, int command) {
        ack(l, command, new byte[0]);
    }

    private void nak(Link l, int command, int error) {
        log("   nak " + error);
        l.out.add(message(command | 0x200, new byte[]{(byte) error}));
    }

    private void handleMessage(Link l, byte[] message) {
        if (message.length < 4) {
            log("<- message too short: " + hex(message));
            return;
        }
        int command = le16(message, 0);
        byte[] payload = Arrays.copyOfRange(message, 4, message.length);
        int action = (command >> 8) & 0x07;
        if (action == 0) {
            received.add(command);
            log("<- " + describe(command) + " " + hex(payload));
            handleRequest(l, command, payload);
        } else if (action == 1 || action == 2) {
            log("<- " + (action == 1 ? "ack " : "nak ") + describe(command & 0xF8FF) + " " + hex(payload));
            handleReply(l, command, payload);
        } else if (action == 3) {
            if (command != FW_SEGMENT) {
                received.add(command);
                log("<- event " + describe(command) + " " + hex(payload));
            }
            handleEvent(l, command, payload);
        } else {
            log("<- bad message " + hex(message));
        }
        pump();
    }

    private void handleRequest(Link l, int command, byte[] p) {
        switch (command) {
            case LOOPBACK:
                ack(l, command, p);
                break;
            case GET_VERSION:
                ack(l, command, versionBytes(firmwareVersion));
                break;
            case GET_SERIAL: {
                byte[] serial = serialNumber.getBytes(UTF8);
                byte[] reply = new byte[Math.min(serial.length, 15) + 1];
                System.arraycopy(serial, 0, reply, 0, reply.length - 1);
                ack(l, command, reply);
                break;
            }
            case GET_BATTERY:
                ack(l, command, new byte[]{(byte) batteryLevel});
                break;
            case GET_CHARGER:
                ack(l, command, new byte[]{(byte) (charging ? 2 : 1)});
                break;
            case GET_PARTITIONS: {
                // firmware, language pack (built for this firmware; last number = language), boot loader
                byte[] version = versionBytes(firmwareVersion);
                ack(l, command, new byte[]{3, version[0], version[1], version[2], version[3],
                        version[0], version[1], version[2], (byte) language, 1, 0, 0, 0});
                break;
            }
            case GET_CLOCK_DISPLAY:
                ack(l, command, new byte[]{(byte) (clock24Hour ? 1 : 0), (byte) (clockDayFirst ? 1 : 0)});
                break;
            case SET_CLOCK_DISPLAY:
                if (p.length != 2) {
                    nak(l, command, NAK_WRONG_SIZE);
                } else if ((p[0] & 0xFE) != 0 || (p[1] & 0xFE) != 0) {
                    nak(l, command, NAK_BAD_DATA);
                } else {
                    clock24Hour = p[0] == 1;
                    clockDayFirst = p[1] == 1;
                    ack(l, command);
                }
                break;
            case SET_TIME:
                if (p.length != 19) {
                    nak(l, command, NAK_WRONG_SIZE);
                } else {
                    clockBase = (le32(p, 8) & 0xFFFFFFFFL) * 1000L;
                    clockSetAt = System.currentTimeMillis();
                    timeSet = true;
                    timeZone = Arrays.copyOfRange(p, 12, 19);
                    ack(l, command);
                }
                break;
            case SET_TIME_ZONE:
                if (p.length != 7) {
                    nak(l, command, NAK_WRONG_SIZE);
                } else {
                    timeZone = p.clone();
                    ack(l, command);
                }
                break;
            case SET_PHYSIO:
                if (p.length != 6) {
                    nak(l, command, NAK_WRONG_SIZE);
                } else {
                    physio = p.clone();
                    ack(l, command);
                }
                break;
            case GET_PHYSIO:
                ack(l, command, physio.clone());
                break;
            case SET_NUDGE_RULES:
                if (p.length < 2 || p.length != 2 + 10 * (p[0] & 0xFF)) {
                    nak(l, command, NAK_WRONG_SIZE);
                } else {
                    nudgeRules = p.clone();
                    ack(l, command);
                }
                break;
            case SET_PHONE_NAME:
                if (p.length == 0 || p.length > 30) {
                    nak(l, command, NAK_WRONG_SIZE);
                } else {
                    ack(l, command);
                }
                break;
            case SET_LANGUAGE:
                if (p.length != 2) {
                    nak(l, command, NAK_WRONG_SIZE);
                } else if (!isSupported(le16(p, 0))) {
                    nak(l, command, NAK_BAD_DATA);
                } else {
                    language = le16(p, 0);
                    ack(l, command);
                }
                break;
            case GET_LANGUAGE: {
                byte[] reply = new byte[2];
                put16(reply, 0, language);
                ack(l, command, reply);
                break;
            }
            case GET_LANGUAGES: {
                int[] languages = supportedLanguages;
                byte[] reply = new byte[2 + 2 * languages.length];
                put16(reply, 0, languages.length);
                for (int i = 0; i < languages.length; i++) {
                    put16(reply, 2 + 2 * i, languages[i]);
                }
                ack(l, command, reply);
                break;
            }
            case SET_SETTING:
                if (p.length < 6 || p.length != 4 + 2 * le16(p, 2)) {
                    nak(l, command, NAK_WRONG_SIZE);
                } else {
                    ack(l, command);
                }
                break;
            case REC_UPLOAD_INTERVAL:
                if (p.length != 2) {
                    nak(l, command, NAK_WRONG_SIZE);
                } else {
                    uploadInterval = le16(p, 0);
                    ack(l, command);
                }
                break;
            case REC_INFO:
                ack(l, command, recordedInfo());
                break;
            case REC_PULL:
                if (p.length != 4) {
                    nak(l, command, NAK_WRONG_SIZE);
                } else if (le16(p, 2) < le16(p, 0)) {
                    nak(l, command, NAK_BAD_DATA);
                } else {
                    ack(l, command);
                    pullStart = le16(p, 0);
                    pullSegments = (le16(p, 2) - pullStart + 1) * SEGMENTS_PER_SECTOR;
                    pullNext = 0;
                    pullActive = true;
                    log("   sending sectors " + pullStart + ".." + le16(p, 2) + " in " + pullSegments + " segments");
                }
                break;
            case REC_ERASE:
                if (p.length != 4) {
                    nak(l, command, NAK_WRONG_SIZE);
                } else {
                    int start = le16(p, 0);
                    int end = le16(p, 2);
                    for (int i = start; i <= end; i++) {
                        sectors.remove(i);
                    }
                    erasedRanges.add(new int[]{start, end});
                    ack(l, command);
                }
                break;
            case FW_ANNOUNCE:
                announce(l, p);
                break;
            case FW_LOAD:
                if (p.length != 1) {
                    nak(l, command, NAK_WRONG_SIZE);
                } else {
                    ack(l, command);
                    schedule(() -> {
                        if (link != null) {
                            log("-> request " + describe(FW_LOAD_COMPLETE) + " 00");
                            link.out.add(message(FW_LOAD_COMPLETE, new byte[]{0}));
                            pump();
                        }
                    }, 1000);
                }
                break;
            case NOTIFICATION: {
                WatchNotification notification = parseNotification(p);
                if (notification == null) {
                    nak(l, command, NAK_WRONG_SIZE);
                } else {
                    notifications.add(notification);
                    log("   shows " + notification);
                    ack(l, command);
                }
                break;
            }
            case NOTIFICATION_DISMISS:
                if (p.length != 6) {
                    nak(l, command, NAK_WRONG_SIZE);
                } else {
                    int id = le32(p, 0);
                    for (WatchNotification notification : notifications) {
                        if (notification.id == id) {
                            notification.dismissed = true;
                        }
                    }
                    ack(l, command);
                }
                break;
            case MEDIA_ATTRIBUTES:
                if (p.length < 2) {
                    nak(l, command, NAK_WRONG_SIZE);
                } else {
                    mediaState = p[1] & 0xFF;
                    int i = 2;
                    while (i < p.length) {
                        int tag = p[i++] & 0xFF;
                        int end = i;
                        while (end < p.length && p[end] != 0) {
                            end++;
                        }
                        mediaAttributes.put(tag, string(p, i, end));
                        i = end + 1;
                    }
                    ack(l, command);
                }
                break;
            default:
                nak(l, command, NAK_UNEXPECTED);
                break;
        }
    }

    private void handleReply(Link l, int command, byte[] p) {
        if (command == (FW_DOWNLOAD_COMPLETE | 0x100) && installing) {
            schedule(this::install, INSTALL_MS);
        } else if (command == (FW_PULL | 0x200) || command == (FW_DOWNLOAD_COMPLETE | 0x200)) {
            fwActive = false;
            installing = false;
            log("firmware transfer refused by the phone");
        }
    }

    private void handleEvent(Link l, int command, byte[] p) {
        switch (command) {
            case REC_RETRANSMIT:
                if (p.length == 2 && le16(p, 0) < pullSegments) {
                    pullNext = le16(p, 0);
                    pullActive = true;
                }
                break;
            case REC_STOP:
                pullActive = false;
                break;
            case FW_SEGMENT:
                firmwareSegment(l, p);
                break;
            case FW_STOP:
                if (fwActive) {
                    fwActive = false;
                    log("firmware transfer stopped by the phone");
                }
                break;
            default:
                break;
        }
    }

    /* ---------------------------------------------------------------- recorded data */

    /** [range count] + [start u16][end u16] (inclusive) for each run of consecutive sectors. */
    private byte[] recordedInfo() {
        List<int[]> ranges = new ArrayList<>();
        for (int index : sectors.keySet()) {
            int[] lastRange = ranges.isEmpty() ? null : ranges.get(ranges.size() - 1);
            if (lastRange != null && lastRange[1] == index - 1) {
                lastRange[1] = index;
            } else if (ranges.size() < 150) {
                ranges.add(new int[]{index, index});
            }
        }
        byte[] info = new byte[1 + 4 * ranges.size()];
        info[0] = (byte) ranges.size();
        for (int i = 0; i < ranges.size(); i++) {
            put16(info, 1 + 4 * i, ranges.get(i)[0]);
            put16(info, 3 + 4 * i, ranges.get(i)[1]);
        }
        return info;
    }

    /** The next segment of the pull in progress: [seq u16, bit 15 = last][512 bytes]. */
    private byte[] nextRecordedSegment() {
        if (!pullActive || pullNext >= pullSegments) {
            return null;
        }
        int k = pullNext++;
        byte[] sector = sectors.get(pullStart + k / SEGMENTS_PER_SECTOR);
        byte[] payload = new byte[2 + SEGMENT_SIZE];
        put16(payload, 0, k | (k == pullSegments - 1 ? 0x8000 : 0));
        if (sector != null) {
            System.arraycopy(sector, (k % SEGMENTS_PER_SECTOR) * SEGMENT_SIZE, payload, 2, SEGMENT_SIZE);
        }
        return message(REC_SEGMENT, payload);
    }

    /* ---------------------------------------------------------------- firmware */

    private void announce(Link l, byte[] p) {
        if (p.length != 12) {
            nak(l, FW_ANNOUNCE, NAK_WRONG_SIZE);
            return;
        }
        int fileId = le32(p, 0);
        int length = le32(p, 4);
        if (length < 12 || length > 16 * 1024 * 1024 || le32(p, 8) != fileId) {
            nak(l, FW_ANNOUNCE, NAK_BAD_DATA);
            return;
        }
        ack(l, FW_ANNOUNCE);
        fwActive = true;
        installing = false;
        fwFileId = fileId;
        fwLength = length;
        fwPullOffset = 0;
        firmwareBytesReceived = 0;
        fwImage = new byte[length];
        System.arraycopy(p, 4, fwImage, 0, 8);
        log("   firmware " + formatVersion(fileId) + ", " + length + " bytes");
        schedule(this::pullFirmware, 300);
    }

    private void pullFirmware() {
        if (!fwActive || link == null) {
            return;
        }
        fwPullLength = Math.min(FIRMWARE_PULL_CHUNK, fwLength - fwPullOffset);
        fwNextIndex = 0;
        fwRetransmitAsked = -1;
        byte[] payload = new byte[12];
        put32(payload, 0, fwFileId);
        put32(payload, 4, fwPullOffset);
        put32(payload, 8, fwPullLength);
        log("-> request " + describe(FW_PULL) + " " + fwPullOffset + " +" + fwPullLength);
        link.out.add(message(FW_PULL, payload));
        pump();
    }

    private void firmwareSegment(Link l, byte[] p) {
        if (!fwActive || p.length < 2) {
            return;
        }
        int raw = le16(p, 0);
        int index = raw & 0x7FFF;
        if (index != fwNextIndex) {
            if (fwRetransmitAsked != fwNextIndex) {
                byte[] payload = new byte[2];
                put16(payload, 0, fwNextIndex);
                l.out.add(message(FW_RETRANSMIT, payload));
                fwRetransmitAsked = fwNextIndex;
            }
            return;
        }
        int offset = fwPullOffset + index * SEGMENT_SIZE;
        int size = Math.max(0, Math.min(p.length - 2, fwPullOffset + fwPullLength - offset));
        if (size > 0) {
            System.arraycopy(p, 2, fwImage, offset, size);
        }
        firmwareBytesReceived += size;
        fwNextIndex++;
        if ((raw & 0x8000) != 0) {
            // end of this pull: stop event, then the next pull or, after all, download complete
            l.out.add(message(FW_STOP, new byte[]{0}));
            fwPullOffset += fwPullLength;
            if (fwPullOffset < fwLength) {
                schedule(this::pullFirmware, 300);
            } else {
                schedule(this::downloadComplete, 1000);
            }
        }
    }

    private void downloadComplete() {
        if (!fwActive || link == null) {
            return;
        }
        fwActive = false;
        installing = true;
        byte[] payload = new byte[5];
        put32(payload, 0, fwFileId);
        log("-> request " + describe(FW_DOWNLOAD_COMPLETE) + " " + hex(payload));
        link.out.add(message(FW_DOWNLOAD_COMPLETE, payload));
        pump();
    }

    private void install() {
        if (!installing) {
            return;
        }
        installing = false;
        firmwareVersion = fwFileId;
        log("installing firmware " + formatVersion(fwFileId));
        reboot(true);
    }

    private void reboot(final boolean updated) {
        log("rebooting");
        rebooting = true;
        if (link != null) {
            loseLink(8, "watch rebooting");
        }
        schedule(() -> {
            rebooting = false;
            if (updated) {
                log("-> request " + describe(FW_UPDATE_COMPLETE) + " 00 (once linked)");
                requests.add(message(FW_UPDATE_COMPLETE, new byte[]{0}));
            }
            log("up again, firmware " + getFirmwareVersion());
            tryConnect();
        }, REBOOT_MS);
    }

    /* ---------------------------------------------------------------- helpers */

    private WatchNotification parseNotification(byte[] p) {
        if (p.length < 13) {
            return null;
        }
        String[] texts = new String[5];
        int i = 8;
        for (int n = 0; n < 5; n++) {
            int end = i;
            while (end < p.length && p[end] != 0) {
                end++;
            }
            if (end >= p.length) {
                return null;
            }
            texts[n] = string(p, i, end);
            i = end + 1;
        }
        return new WatchNotification(le32(p, 0), (short) le16(p, 4), texts);
    }

    private boolean isSupported(int code) {
        for (int language : supportedLanguages) {
            if (language == code) {
                return true;
            }
        }
        return false;
    }

    private static String string(byte[] bytes, int from, int to) {
        int end = from;
        while (end < to && bytes[end] != 0) {
            end++;
        }
        return new String(bytes, from, end - from, UTF8);
    }

    static int encodeVersion(String version) {
        String[] parts = version.split("\\.");
        int value = 0;
        for (int i = 0; i < 4; i++) {
            value = (value << 8) | (i < parts.length ? Integer.parseInt(parts[i].trim()) & 0xFF : 0);
        }
        return value;
    }

    static String formatVersion(int version) {
        return (version >>> 24) + "." + ((version >> 16) & 0xFF) + "." + ((version >> 8) & 0xFF) + "."
                + (version & 0xFF);
    }

    /** [major][minor][patch][build] */
    private static byte[] versionBytes(int version) {
        return new byte[]{(byte) (version >>> 24), (byte) (version >> 16), (byte) (version >> 8), (byte) version};
    }

    static int le16(byte[] bytes, int offset) {
        return (bytes[offset] & 0xFF) | (bytes[offset + 1] & 0xFF) << 8;
    }

    static int le32(byte[] bytes, int offset) {
        return le16(bytes, offset) | le16(bytes, offset + 2) << 16;
    }

    static void put16(byte[] bytes, int offset, int value) {
        bytes[offset] = (byte) value;
        bytes[offset + 1] = (byte) (value >> 8);
    }

    static void put32(byte[] bytes, int offset, int value) {
        put16(bytes, offset, value);
        put16(bytes, offset + 2, value >> 16);
    }

    static void put64(byte[] bytes, int offset, long value) {
        put32(bytes, offset, (int) value);
        put32(bytes, offset + 4, (int) (value >> 32));
    }

    static String hex(byte[] bytes) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < bytes.length && i < 24; i++) {
            text.append(String.format("%02x", bytes[i]));
        }
        return bytes.length > 24 ? text + "..(" + bytes.length + ")" : text.toString();
    }

    private static String describe(int command) {
        String name;
        switch (command) {
            case LOOPBACK: name = "loopback"; break;
            case GET_VERSION: name = "get version"; break;
            case GET_SERIAL: name = "get serial number"; break;
            case GET_BATTERY: name = "get battery"; break;
            case GET_CHARGER: name = "get charger status"; break;
            case GET_PARTITIONS: name = "get partition info"; break;
            case FW_ANNOUNCE: name = "firmware announce"; break;
            case FW_DOWNLOAD_COMPLETE: name = "download complete"; break;
            case FW_UPDATE_COMPLETE: name = "update complete"; break;
            case FW_PULL: name = "firmware pull"; break;
            case FW_LOAD: name = "load partition"; break;
            case FW_LOAD_COMPLETE: name = "load complete"; break;
            case FW_SEGMENT: name = "firmware segment"; break;
            case FW_RETRANSMIT: name = "firmware retransmit"; break;
            case FW_STOP: name = "firmware stop"; break;
            case REC_INFO: name = "recorded data info"; break;
            case REC_ERASE: name = "erase range"; break;
            case REC_PULL: name = "pull range"; break;
            case REC_UPLOAD_DESIRED: name = "upload desired"; break;
            case REC_UPLOAD_INTERVAL: name = "upload interval"; break;
            case REC_SEGMENT: name = "recorded segment"; break;
            case REC_RETRANSMIT: name = "recorded retransmit"; break;
            case REC_STOP: name = "recorded stop"; break;
            case SET_TIME: name = "set time"; break;
            case SET_TIME_ZONE: name = "set time zone"; break;
            case SET_CLOCK_DISPLAY: name = "set clock display"; break;
            case GET_CLOCK_DISPLAY: name = "get clock display"; break;
            case SET_PHYSIO: name = "set physio"; break;
            case GET_PHYSIO: name = "get physio"; break;
            case SET_NUDGE_RULES: name = "set nudge rules"; break;
            case SET_PHONE_NAME: name = "set phone name"; break;
            case SET_LANGUAGE: name = "set language"; break;
            case GET_LANGUAGE: name = "get language"; break;
            case GET_LANGUAGES: name = "get languages"; break;
            case SET_SETTING: name = "set setting"; break;
            case NOTIFICATION: name = "notification"; break;
            case USER_FEEDBACK: name = "user feedback"; break;
            case NOTIFICATION_DISMISS: name = "dismiss notification"; break;
            case MEDIA_SUBSCRIBE: name = "media subscribe"; break;
            case MEDIA_CONTROL: name = "media command"; break;
            case MEDIA_ATTRIBUTES: name = "media attributes"; break;
            default: name = "command"; break;
        }
        return name + String.format(" (%04x)", command);
    }
}
