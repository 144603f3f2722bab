package com.torbetec.android.basis.peak.mediacontrol.players;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;

import com.torbetec.android.basis.peak.mediacontrol.Player;
import com.torbetec.android.core.Log;

/**
 * Tracks Google Play Music state from the stock music broadcasts ("com.android.music.*") and
 * sends it commands through the music service command broadcast.
 */
public class GooglePlayer extends Player {
    private static final String TAG = GooglePlayer.class.getSimpleName();

    public GooglePlayer(Context c) {
        super(c);
    }

    @Override
    public final void registerIntentFilters(IntentFilter filter) {
        filter.addAction("com.android.music.metachanged");
        filter.addAction("com.android.music.playstatechanged");
        filter.addAction("com.android.music.playbackcomplete");
    }

    @Override
    public final String getName() {
        return "Google Play Music";
    }

    /**
     * The prefix of the broadcast actions, which MediaControlManager matches.
     */
    @Override
    public final String getPackageName() {
        return "com.android.music";
    }

    @Override
    public final void updateFromIntent(Intent intent) {
        Bundle b = intent.getExtras();
        String action = intent.getAction();

        //Make sure extras and action are valid
        if (b == null || TextUtils.isEmpty(action)) {
            Log.error(TAG, "Extras or Action is invalid! Extras: " + b + " - Action: " + action) ;
            return;
        }

        switch (action) {
            case "com.android.music.metachanged":
                super.setArtist(b.getString("artist"));
                super.setTrack(b.getString("track"));
                break;
            case "com.android.music.playstatechanged":
                super.setArtist(b.getString("artist"));
                super.setTrack(b.getString("track"));
                super.setPlaying(b.getBoolean("playing", false));
                break;
            case "com.android.music.playbackcomplete":
                super.setPlaying(false);
                break;
        }
    }

    private void sendCommand(String command) {
        Intent intent = new Intent("com.android.music.musicservicecommand");
        intent.putExtra("command", command);
        getContext().sendOrderedBroadcast(intent, null);
    }

    @Override
    public final void play() {
        sendCommand("play");
    }

    @Override
    public final void pause() {
        sendCommand("pause");
    }

    @Override
    public final void next() {
        sendCommand("next");
    }

    @Override
    public final void previous() {
        sendCommand("previous");
    }
}
