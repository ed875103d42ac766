/*
 * Run when track info cannot be fetched: it removes dialog 3 and shows a long toast with the
 * unable-to-get-track-info string over the audioplayer.
 */
package com.calrirex.piano_heroes;

import android.widget.Toast;

final class Audioplayer_1578023880_d029eb6747_1baff08053_TrackInfoErrorRunnable implements Runnable {
    final Audioplayer_1578023880_d029eb6747_1baff08053 audioplayer;

    Audioplayer_1578023880_d029eb6747_1baff08053_TrackInfoErrorRunnable(Audioplayer_1578023880_d029eb6747_1baff08053 audioplayer) {
        this.audioplayer = audioplayer;
    }

    @Override
    public final void run() {
        this.audioplayer.removeDialog(3);
        Toast.makeText(this.audioplayer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
