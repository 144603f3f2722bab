package com.torbetec.android.basis.peak.mediacontrol;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/*
 *  Support for media players
 */
public abstract class Player {
    /*
    * Boolean indicating if music is playing
    */
    private boolean playing = false;
    /*
    * Strings for the artist and song title
    */
    private String artist = null;
    /**
     * Both stay null until the first metadata broadcast arrives, so callers must handle a null
     * artist or track.
     */
    private String track = null;

    /**
     * Used by subclasses to send playback command broadcasts.
     */
    private Context context = null;

    /************************************
    *  Base Class Methods
    ************************************/

    public Player(Context c) {
        context = c;
    }

    public final Context getContext() {
        return context;
    }

    public final boolean isPlaying(){
        return playing;
    }

    /**
     * Subclasses set this from broadcasts. It is not updated by play() or pause().
     */
    public final void setPlaying(boolean play){
        playing = play;
    }

    public final String getArtist(){
        return artist;
    }

    public final void setArtist(String _artist){
        artist = _artist;
    }

    public final String getTrack(){
        return track;
    }

    public final void setTrack(String _track){
        track = _track;
    }

    /************************************
    *  Abstract Methods
    ************************************/
    /*
    * Adds the player's broadcast actions to the intent filter
    */
    public abstract void registerIntentFilters(IntentFilter filter);

    /*
    * Display name of the player
    */
    public abstract String getName();

    /**
     * Package of the media app this player controls.
     */
    public abstract String getPackageName();

    /*
    * Update the Player object based on Intent
    */
    public abstract void updateFromIntent(Intent i);

    //Playback controls
    public abstract void play();
    public abstract void pause();
    public abstract void next();
    public abstract void previous();
}
