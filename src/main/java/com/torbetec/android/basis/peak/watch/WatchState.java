package com.torbetec.android.basis.peak.watch;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.crashlytics.android.Crashlytics;
import com.torbetec.android.basis.peak.Global;

/*
 * Tracks the overall state of the watch and persists it in the default shared preferences.
 * States: 0 unknown, 1 firmware updating (OOBE), 2 firmware updating, 3 syncing, 4 standby.
 */
public class WatchState {
    // a state of 0 makes the stored state get read from the preferences
    private static int state;
    private static long lastChangeTime;

    // loads the stored state on first use and resets stale states to standby
    public static final int getState() {
        if (state == 0) {
            final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(Global.INSTANCE.appContext());
            state = prefs.getInt("watch.watchstate.state", 0);
            lastChangeTime = prefs.getLong("watch.watchstate.last.state.change.ts", 0);
        }

        // This is evaluated on every call, not only on the first load, so a busy state can expire
        // while the app is running.
        final long override_state_delta = System.currentTimeMillis() - lastChangeTime;

        // With no change ever recorded, every state, including a stored busy state, becomes
        // standby. That writes a timestamp, so this branch runs only once.
        if (0 == lastChangeTime) {
            // No state change recorded yet, default to standby
            state = 4;
            saveState();
        } else if ((state == 3 || state == 1
                        || state == 2) && override_state_delta > 1000 * 60 * 60) {
            // If a state was left dangling, reset to standby after an hour
            state = 4;
            saveState();
            // This builder is never used. Only the Crashlytics report records the expiry.
            new StringBuilder("Setting the Watch State to Standby - expired state: ").append(override_state_delta);
            Crashlytics.logException(
                    new IllegalStateException("Setting the Watch State to Standby - expired state: "
                            + override_state_delta));
        }

        return state;
    }

    public static final void startFirmwareUpdate() {
        state = 2;
        saveState();
    }

    public static final void setStandby() {
        state = 4;
        saveState();
    }

    // === helpers ===

    private static final void saveState() {
        // The label is built but never logged. Unknown state values get an empty label.
        final StringBuilder type = new StringBuilder("Changing the Watch State to ");
        String sType;
        switch (state) {
            case 0:
                sType = "Unknown";
                break;
            case 1:
                sType = "Firmware Updating OOBE";
                break;
            case 2:
                sType = "Firmware Updating";
                break;
            case 3:
                sType = "Syncing";
                break;
            case 4:
                sType = "Standby";
                break;
            default:
                sType = "";
                break;
        }
        type.append(sType);
        // Every save refreshes the timestamp, which restarts the one-hour expiry in getState.
        lastChangeTime = System.currentTimeMillis();
        final SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(
                Global.INSTANCE.appContext()).edit();
        prefs.putInt("watch.watchstate.state", state);
        prefs.putLong("watch.watchstate.last.state.change.ts", lastChangeTime);
        // commit writes to disk on the calling thread before returning.
        prefs.commit();
    }

}
