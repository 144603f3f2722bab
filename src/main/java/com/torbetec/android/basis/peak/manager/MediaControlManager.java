/*
 * Relays between phone music players and the watch. A single broadcast receiver learns playback
 * state from the supported players and forwards it to the watch, and watch commands arriving on
 * the Otto bus become player actions or volume changes. Players are kept in a map keyed by package
 * name, and the one last seen playing becomes the active player, which the receiver and the
 * command handler share. The feature flag is set only through setMediaControlEnabled, which
 * depends on the watch firmware version.
 */
package com.torbetec.android.basis.peak.manager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.text.TextUtils;

import com.torbetec.android.basis.peak.ObjectGraphProvider;
import com.torbetec.android.basis.peak.mediacontrol.Player;
import com.torbetec.android.basis.peak.mediacontrol.players.AmazonPlayer;
import com.torbetec.android.basis.peak.mediacontrol.players.GooglePlayer;
import com.torbetec.android.basis.peak.mediacontrol.players.SpotifyPlayer;
import com.torbetec.android.ble.events.MediaControlEvent;
import com.torbetec.android.ble.events.MediaSubscribeEvent;
import com.torbetec.android.core.Log;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import java.util.HashMap;
import java.util.Map;

public class MediaControlManager {
    private static final String TAG = MediaControlManager.class.getSimpleName();

    /**
     * Set only by setMediaControlEnabled; while it is false, watch commands and subscribe requests
     * do nothing.
     */
    private boolean featureEnabled = false;
    /**
     * Collects the broadcast actions of every registered player; registerPlayer fills it in the
     * constructor before the receiver is registered with it.
     */
    private IntentFilter intentFilter;
    /**
     * The player that most recently reported playing. It stays set after that player stops, and it
     * stays null until some player reports playing.
     */
    private Player activePlayer = null;
    /**
     * Keyed by package name; the receiver matches broadcast actions against these keys as
     * prefixes.
     */
    private Map<String, Player> players;
    private AudioManager audioManager;

    private Context context;
    private Bus bus;
    private WatchManager watchManager;
    private PlaygroundManager playgroundManager;

    private MediaControlManager() {
        intentFilter = new IntentFilter();
        players = new HashMap<String, Player>();
    }

    public MediaControlManager(final Context ctx, final Bus bus, final WatchManager watchManager, final PlaygroundManager playgroundManager) {
        // Runs the private constructor first so the filter and map exist before registerPlayer
        // writes into them.
        this();

        this.context = ctx;

        ((ObjectGraphProvider) ctx.getApplicationContext()).getObjectGraph().inject(this);

        // create and register the supported players (by this app)
        registerPlayer(new GooglePlayer(this.context));
        registerPlayer(new AmazonPlayer(this.context));
        registerPlayer(new SpotifyPlayer(this.context));

        this.bus = bus;
        this.watchManager = watchManager;
        this.playgroundManager = playgroundManager;

        // subscribe to the ble events.
        this.bus.register(this);
        // Media control is switched on here only when the stored setting allows it. The receiver
        // is registered last, after all players have added their actions to the filter.
        this.audioManager = (AudioManager) this.context.getSystemService(Context.AUDIO_SERVICE);
        if (this.playgroundManager.isMediaControlEnabled(this.context)) {
            setMediaControlEnabled(true);
        }
        this.context.registerReceiver(this.receiver, intentFilter);
    }

    @Override
    protected void finalize() throws Throwable {
        // Removes both the bus subscription and the broadcast receiver when the object is
        // collected.
        super.finalize();
        new StringBuilder("unregister event bus:").append(bus);
        bus.unregister(this);
        this.context.unregisterReceiver(this.receiver);
    }

    /**
     * @param enable Enable or disable the Media Control feature. The watch must already have the minimum required firmware version.
     */
    public final void setMediaControlEnabled(final boolean enable) {
        // Below the minimum firmware nothing changes: the watch is not told, and featureEnabled
        // keeps its old value. Enabling immediately pushes the current track info to the watch.
        if (WatchManager.getFirmwareVersion() >= WatchManager.mediaControlMinVersion) {
            WatchManager.setMediaControl(enable);
            if (enable) {
                featureEnabled = true;
                updateWatchMediaInfo();
            } else {
                featureEnabled = false;
            }
        } else {
            Log.warn(TAG, "MC", "Can't not activate the Media Control Feature! The firmware version is lower than supported version!");
        }
    }

    /**
     * A second player with the same package name would replace the first in the map, although the
     * first player's filters stay added.
     */
    private void registerPlayer(final Player player) {
        player.registerIntentFilters(this.intentFilter);
        this.players.put(player.getPackageName(), player);
    }

    /**
     * With no active player, the watch receives a not-playing message with null artist, track and
     * name.
     */
    private void updateWatchMediaInfo() {
        if (activePlayer != null) {
            watchManager.sendMediaMessage(activePlayer.isPlaying(), activePlayer.getArtist(), activePlayer.getTrack(), activePlayer.getName());
        } else {
            watchManager.sendMediaMessage(false, null, null, null);
        }
    }

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {

            final String action = intent.getAction();

            // Null or empty actions are logged and ignored.
            if (TextUtils.isEmpty(action)) {
                Log.error(TAG, "MC", "Invalid Action: " + action);
                return;
            }

            // The first key that prefixes the action wins and the loop stops. HashMap order is
            // unspecified, so if one key prefixed another, which player matched would be
            // unpredictable.
            for (final String key : players.keySet()) {
                if (action.startsWith(key)) {
                    final Player player = players.get(key);
                    player.updateFromIntent(intent);
                    // A player that reports it is not playing updates its own state but does not
                    // clear activePlayer.
                    if (player.isPlaying()) {
                        activePlayer = player;
                    }
                    break;
                }
            }
            // This checks the stored setting, not featureEnabled, so updates can reach the watch
            // even while the feature flag is off.
            if (playgroundManager.isMediaControlEnabled(MediaControlManager.this.context)) {
                updateWatchMediaInfo();
            }
        }
    };

    /**
     * Raises the volume two steps per command, and only while music is playing; volumeDown mirrors
     * this by lowering it.
     */
    private void volumeUp() {
        if (audioManager.isMusicActive()) {
            for (int i = 0; i < 2; i++)
                audioManager.adjustVolume(AudioManager.ADJUST_RAISE, AudioManager.FLAG_PLAY_SOUND);
        }
    }

    private void volumeDown() {
        if (audioManager.isMusicActive()) {
            for (int i = 0; i < 2; i++)
                audioManager.adjustVolume(AudioManager.ADJUST_LOWER, AudioManager.FLAG_PLAY_SOUND);
        }
    }

    @Subscribe
    public void onWatchMediaSubscribeEvent(MediaSubscribeEvent event) {
        new StringBuilder("Media Subscribe event - media attrib: ").append(event.getAttribute()).append(" - feature enable: ").append(featureEnabled);

        // Answers a watch subscription by resending the current media info when the feature is on.
        if (featureEnabled) {
            updateWatchMediaInfo();
        }
    }

    @Subscribe
    public void onWatchMediaControlEvent(final MediaControlEvent mediaControlEvent) {
        if (mediaControlEvent == null) {
            Log.error(TAG, "MC", "Media Control Event is NULL!");
            return;
        }

        Log.info(TAG, "WTH", "Media Control event - command: " + (int) mediaControlEvent.getCommand() + " - feature enable: " + featureEnabled);

        // Commands need both the feature flag and an active player. Codes 0, 1, 3 and 4 map to
        // play, pause, next and previous, 5 and 6 map to volume up and down, and any other code is
        // ignored.
        if (featureEnabled && activePlayer != null) {
            // command codes sent by the watch
            switch (mediaControlEvent.getCommand()) {
                case 0:
                    Log.info(TAG, "MC", "Sending a PLAY command to " + activePlayer.getName());
                    activePlayer.play();
                    break;
                case 1:
                    Log.info(TAG, "MC", "Sending a PAUSE command to " + activePlayer.getName());
                    activePlayer.pause();
                    break;
                case 3:
                    Log.info(TAG, "MC", "Sending a NEXT_TRACK command to " + activePlayer.getName());
                    activePlayer.next();
                    break;
                case 4:
                    Log.info(TAG, "MC", "Sending a PREVIOUS_TRACK command to " + activePlayer.getName());
                    activePlayer.previous();
                    break;
                case 5:
                    volumeUp();
                    break;
                case 6:
                    volumeDown();
                    break;
                default:
                    break;
            }
        }
    }
}
