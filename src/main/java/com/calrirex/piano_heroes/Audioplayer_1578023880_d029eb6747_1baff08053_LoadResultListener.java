/*
 * The player's createLoadListener builds one of these for a single item. A successful load goes to
 * showTrackInfo together with that item. A failure stores its message in loadError only for status
 * -3 or -1.
 */
package com.calrirex.piano_heroes;

 final class Audioplayer_1578023880_d029eb6747_1baff08053_LoadResultListener implements PlaylistListener.LoadListener {
    final Audioplayer_1578023880_d029eb6747_1baff08053 audioplayer;
    final AudioItem item;

    Audioplayer_1578023880_d029eb6747_1baff08053_LoadResultListener(Audioplayer_1578023880_d029eb6747_1baff08053 audioplayer, AudioItem item) {
        this.audioplayer = audioplayer;
        this.item = item;
    }

    @Override
    public final void onLoaded(LoadResult result) {
        // The item is fixed at construction, so each result is reported against the item the
        // listener was made for.
        this.audioplayer.showTrackInfo(this.item, result);
    }

    @Override
    public final void onError(String error, int status) {
        // Only statuses -3 and -1 record the message in loadError; any other status leaves it
        // unchanged.
        if ((status == -3) || (status == -1)) {
            this.audioplayer.loadError = error;
        }
    }
}
