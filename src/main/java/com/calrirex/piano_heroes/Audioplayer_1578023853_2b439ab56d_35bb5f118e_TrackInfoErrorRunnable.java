/*
 * Failure path of the player's track-info fetch: createErrorRunnable builds this runnable, which
 * removes dialog 3 and shows a long toast instead of dialog 2.
 */
package com.calrirex.piano_heroes;

import android.widget.Toast;

final class Audioplayer_1578023853_2b439ab56d_35bb5f118e_TrackInfoErrorRunnable implements Runnable {
    final Audioplayer_1578023853_2b439ab56d_35bb5f118e player;

    Audioplayer_1578023853_2b439ab56d_35bb5f118e_TrackInfoErrorRunnable(final Audioplayer_1578023853_2b439ab56d_35bb5f118e audioplayer) {
        this.player = audioplayer;
    }

    @Override
    public final void run() {
        this.player.removeDialog(3);
        // The player activity itself serves as the toast's Context.
        Toast.makeText(this.player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
