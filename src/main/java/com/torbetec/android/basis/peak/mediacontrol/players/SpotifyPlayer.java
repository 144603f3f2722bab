/*
 * Tracks Spotify playback from its metadata and playback-state broadcasts, and controls it through
 * broadcasts. updateFromIntent writes artist, track and playing state into the shared Player
 * fields. play and pause imitate a media-button press: each sends a key-down event and then a
 * key-up event straight to Spotify's media-button receiver component. next and previous instead
 * send plain widget actions.
 */
package com.torbetec.android.basis.peak.mediacontrol.players;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;

import com.torbetec.android.basis.peak.mediacontrol.Player;
import com.torbetec.android.core.Log;

public class SpotifyPlayer extends Player {
    private static final String TAG = SpotifyPlayer.class.getSimpleName();

    public SpotifyPlayer(Context c) {
        super(c);
    }

    /**
     * Three actions are registered, but updateFromIntent only has cases for the metadata and
     * playback-state actions, so a queue-changed broadcast leaves the stored state unchanged.
     */
    @Override
    public final void registerIntentFilters(IntentFilter filter) {
        filter.addAction("com.spotify.music.metadatachanged");
        filter.addAction("com.spotify.music.playbackstatechanged");
        filter.addAction("com.spotify.music.queuechanged");
    }

    @Override
    public final String getName() {
        return "Spotify Music";
    }

    @Override
    public final String getPackageName() {
        return "com.spotify.music";
    }

    @Override
    public final void updateFromIntent(Intent intent) {
        Bundle b = intent.getExtras();
        String action = intent.getAction();

        //Make sure extras and action are valid
        if (b == null || TextUtils.isEmpty(action)) {
            // Missing extras or an empty action stop processing after the error is logged, so the
            // previous state is kept.
            Log.error(TAG, "Extras or Action is invalid! Extras: " + b + " - Action: " + action) ;
            return;
        }

        switch (action) {
            case "com.spotify.music.metadatachanged":
                // Bundle.getString returns null for a missing key, so an absent artist or track
                // extra sets the stored value to null.
                super.setArtist(b.getString("artist"));
                super.setTrack(b.getString("track"));
                break;
            // A playback-state broadcast refreshes artist and track as well as the playing flag. A
            // missing playing extra reads as false.
            case "com.spotify.music.playbackstatechanged":
                super.setArtist(b.getString("artist"));
                super.setTrack(b.getString("track"));
                super.setPlaying(b.getBoolean("playing", false));
                break;
        }
    }

    @Override
    public final void play() {
        String command = "com.spotify.music.internal.receiver.MediaButtonReceiver";

        //Send down event
        Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON);
        // Setting the component makes the broadcast explicit, so only the named Spotify receiver
        // gets it, not every media-button receiver.
        intent.setComponent(new ComponentName("com.spotify.music", command));
        intent.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, 126));
        getContext().sendOrderedBroadcast(intent, null);
        //Send up event
        Intent gigi = new Intent(Intent.ACTION_MEDIA_BUTTON);
        gigi.setComponent(new ComponentName("com.spotify.music", command));
        // The up event follows the down event to complete one press. The second intent, gigi,
        // repeats the same component and key code with ACTION_UP.
        gigi.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_UP, 126));
        getContext().sendOrderedBroadcast(gigi, null);
    }

    @Override
    public final void pause() {
        String command = "com.spotify.music.internal.receiver.MediaButtonReceiver";

        //Send down event
        Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON);
        intent.setComponent(new ComponentName("com.spotify.music", command));
        // This is the same down/up pair as play, with key code 127 in place of 126.
        intent.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, 127));
        getContext().sendOrderedBroadcast(intent, null);
        //Send up event
        Intent gigi = new Intent(Intent.ACTION_MEDIA_BUTTON);
        gigi.setComponent(new ComponentName("com.spotify.music", command));
        gigi.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_UP, 127));
        getContext().sendOrderedBroadcast(gigi, null);
    }

    @Override
    public final void next() {
        // Unlike play and pause, next and previous go out as implicit broadcasts with a widget
        // action and no component set.
        Intent intent = new Intent("com.spotify.mobile.android.ui.widget.NEXT");
        getContext().sendOrderedBroadcast(intent, null);
    }

    @Override
    public final void previous() {
        Intent intent = new Intent("com.spotify.mobile.android.ui.widget.PREVIOUS");
        getContext().sendOrderedBroadcast(intent, null);
    }
}
