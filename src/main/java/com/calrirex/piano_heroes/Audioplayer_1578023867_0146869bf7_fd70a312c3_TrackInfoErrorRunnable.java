/*
 * Created by the player's createErrorRunnable, this leaves the info fields and trackInfoShown
 * unchanged and opens no dialog 2.
 */
package com.calrirex.piano_heroes;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports that track info could not be fetched.
 */
final class Audioplayer_1578023867_0146869bf7_fd70a312c3_TrackInfoErrorRunnable implements Runnable {
    final Audioplayer_1578023867_0146869bf7_fd70a312c3 audioplayer;

    Audioplayer_1578023867_0146869bf7_fd70a312c3_TrackInfoErrorRunnable(Audioplayer_1578023867_0146869bf7_fd70a312c3 audioplayer)
    {
        this.audioplayer = audioplayer;
    }

    @Override
    public final void run()
    {
    	audioplayer.removeDialog(3);
        // The player activity is the toast's Context.
        Toast.makeText(audioplayer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
