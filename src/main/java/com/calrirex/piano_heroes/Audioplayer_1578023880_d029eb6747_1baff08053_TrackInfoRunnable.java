/*
 * Built by createNoInfoRunnable, this shows dialog 2 for an item without track data. Only the
 * title and file name come from the item; artist, album, genre and infoDetails become empty
 * strings.
 */
package com.calrirex.piano_heroes;

final class Audioplayer_1578023880_d029eb6747_1baff08053_TrackInfoRunnable implements Runnable {
    final Audioplayer_1578023880_d029eb6747_1baff08053 audioplayer;
    final AudioItem item;

    Audioplayer_1578023880_d029eb6747_1baff08053_TrackInfoRunnable(Audioplayer_1578023880_d029eb6747_1baff08053 audioplayer, AudioItem item) {
        this.audioplayer = audioplayer;
        this.item = item;
    }

    @Override
    public final void run() {
        this.audioplayer.removeDialog(3);
        this.audioplayer.dismissWaitForAudioDialog();
        // notifyInfoChanged is called before the fields are updated, whereas TrackInfoCallback
        // calls it after populateTextView.
        this.audioplayer.notifyInfoChanged();
        this.audioplayer.infoTitle = this.item.title;
        this.audioplayer.infoArtist = "";
        this.audioplayer.infoAlbum = "";
        this.audioplayer.infoGenre = "";
        this.audioplayer.infoDetails = "";
        this.audioplayer.infoFileName = this.item.fileName;
        this.audioplayer.populateTextView();
        // infoReady is set before showDialog(2).
        this.audioplayer.infoReady = true;
        this.audioplayer.showDialog(2);
    }
}
