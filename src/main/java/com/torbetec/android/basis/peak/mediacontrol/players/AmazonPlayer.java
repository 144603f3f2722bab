/*
 * Tracks Amazon Music playback by reading its broadcast intents, and controls it by sending
 * command broadcasts. registerIntentFilters adds the three actions that updateFromIntent handles.
 * updateFromIntent stores artist, track and playing state in the shared Player fields. play,
 * pause, next and previous each send one ordered broadcast with a command action through the
 * Context given to the constructor.
 */
package com.torbetec.android.basis.peak.mediacontrol.players;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;

import com.torbetec.android.basis.peak.mediacontrol.Player;
import com.torbetec.android.core.Log;

public class AmazonPlayer extends Player {
    private static final String TAG = AmazonPlayer.class.getSimpleName();

    public AmazonPlayer(Context c) {
        super(c);
    }

    /**
     * The actions added here must match the case labels in updateFromIntent; an action added
     * without a matching case is received but changes nothing.
     */
    @Override
    public final void registerIntentFilters(IntentFilter filter) {
        filter.addAction("com.amazon.mp3.metachanged");
        filter.addAction("com.amazon.mp3.playstatechanged");
        filter.addAction("com.amazon.mp3.playbackcomplete");
    }

    @Override
    public final String getName() {
        return "Amazon Music";
    }

    @Override
    public final String getPackageName() {
        return "com.amazon.mp3";
    }

    @Override
    public final void updateFromIntent(Intent intent) {
        Bundle b = intent.getExtras();
        String action = intent.getAction();

        //Make sure extras and action are valid
        if (b == null || TextUtils.isEmpty(action)) {
            // The method returns early when there are no extras or no action, so the previous
            // artist, track and playing state stay as they were.
            Log.error(TAG, "Extras or Action is invalid! Extras: " + b + " - Action: " + action) ;
            return;
        }

        // Playback-complete broadcasts mark the player as no longer playing.
        switch (action) {
            case "com.amazon.mp3.metachanged":
                super.setArtist(b.getString("com.amazon.mp3.artist"));
                super.setTrack(b.getString("com.amazon.mp3.track"));
                break;
            case "com.amazon.mp3.playstatechanged":
                // Only a playstate extra equal to exactly 3 counts as playing. A missing extra
                // defaults to 0 and so reads as not playing.
                super.setPlaying(b.getInt("com.amazon.mp3.playstate",0) == 3);
                break;
            case "com.amazon.mp3.playbackcomplete":
                super.setPlaying(false);
                break;
        }
    }

    /**
     * Each command goes out as an ordered broadcast with a null permission, so receivers need no
     * permission to get it.
     */
    @Override
    public final void play() {
        Intent intent = new Intent("com.amazon.mp3.playerservicecommand.play");
        getContext().sendOrderedBroadcast(intent, null);

    }

    @Override
    public final void pause() {
        Intent intent = new Intent("com.amazon.mp3.playerservicecommand.pause");
        getContext().sendOrderedBroadcast(intent, null);

    }

    @Override
    public final void next() {
        Intent intent = new Intent("com.amazon.mp3.playerservicecommand.next");
        getContext().sendOrderedBroadcast(intent, null);
    }

    @Override
    public final void previous() {
        Intent intent = new Intent("com.amazon.mp3.playerservicecommand.previous");
        getContext().sendOrderedBroadcast(intent, null);
    }
}
