/*
 * The player's createNoInfoRunnable builds this runnable for an item that has no track data. It
 * removes dialog 3 and the wait dialog and notifies listeners. It then sets the title and file
 * name from the item, blanks the other four fields, fills the text view, sets showingTrackInfo and
 * opens dialog 2.
 */
package com.calrirex.piano_heroes;

final class Audioplayer_1578023853_2b439ab56d_35bb5f118e_TrackInfoRunnable implements Runnable {
    final Audioplayer_1578023853_2b439ab56d_35bb5f118e player;
    final AudioItem item;

    Audioplayer_1578023853_2b439ab56d_35bb5f118e_TrackInfoRunnable(final Audioplayer_1578023853_2b439ab56d_35bb5f118e audioplayer,
                                                    final AudioItem item) {
        this.player = audioplayer;
        this.item = item;
    }

    @Override
    public final void run() {
        this.player.removeDialog(3);
        this.player.dismissWaitForAudioDialog();
        // Here notifyInfoChanged runs before the fields are set; in TrackInfoCallback it runs
        // after populateTextView.
        this.player.notifyInfoChanged();
        this.player.infoTitle = this.item.title;
        // Artist, album, genre and comment are emptied so no values from an earlier track remain.
        this.player.infoArtist = "";
        this.player.infoAlbum = "";
        this.player.infoGenre = "";
        this.player.infoComment = "";
        this.player.infoFileName = this.item.fileName;
        this.player.populateTextView();
        this.player.showingTrackInfo = true;
        this.player.showDialog(2);
    }
}
