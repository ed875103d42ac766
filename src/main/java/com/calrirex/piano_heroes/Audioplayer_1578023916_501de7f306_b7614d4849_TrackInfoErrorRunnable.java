/*
 * Built by the player's createErrorRunnable. Unlike the no-info runnable, it never calls
 * dismissWaitForAudioDialog and never changes the info fields or showingTrackInfo.
 */
package com.calrirex.piano_heroes;

import android.widget.Toast;

/**
 * Drops dialog 3 and shows the unable_to_get_track_info toast instead of the info dialog.
 */
final class Audioplayer_1578023916_501de7f306_b7614d4849_TrackInfoErrorRunnable
    implements Runnable
{

    @Override
    public final void run()
    {

        outer.removeDialog(3);
        Toast.makeText(outer
            , R.string.unable_to_get_track_info,
        Toast.LENGTH_LONG).show();
    }

    /**
     * Player activity whose dialog 3 is removed; it also serves as the toast's Context.
     */
    final Audioplayer_1578023916_501de7f306_b7614d4849 outer;

    Audioplayer_1578023916_501de7f306_b7614d4849_TrackInfoErrorRunnable(Audioplayer_1578023916_501de7f306_b7614d4849 outer)
    {
        this.outer = outer;
    }
}
