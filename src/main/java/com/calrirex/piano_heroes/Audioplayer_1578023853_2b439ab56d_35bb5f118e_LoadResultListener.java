/*
 * Passes the result of loading one AudioItem back to its player: a successful LoadResult is shown
 * with the item through showTrackInfo, while reasons -3 and -1 store the filename in
 * lastFailedFilename and other reasons are ignored.
 */
package com.calrirex.piano_heroes;

final class Audioplayer_1578023853_2b439ab56d_35bb5f118e_LoadResultListener implements PlaylistListener.LoadListener {
    final Audioplayer_1578023853_2b439ab56d_35bb5f118e player;
    final AudioItem item;

    Audioplayer_1578023853_2b439ab56d_35bb5f118e_LoadResultListener(final Audioplayer_1578023853_2b439ab56d_35bb5f118e audioplayer,
                                                    final AudioItem item) {
        this.player = audioplayer;
        this.item = item;
    }

    @Override
    public final void onLoaded(final LoadResult result) {
        this.player.showTrackInfo(this.item, result);
    }

    @Override
    public final void onError(final String filename, final int reason) {
        if (reason == -3)
            this.player.lastFailedFilename = filename;
        else if (reason == -1)
            this.player.lastFailedFilename = filename;
    }
}
