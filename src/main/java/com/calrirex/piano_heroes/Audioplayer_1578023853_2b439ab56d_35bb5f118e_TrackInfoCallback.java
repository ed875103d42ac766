/*
 * Fills the player's track-info fields when metadata for one AudioItem arrives, then shows it. It
 * removes dialog 3 and dismisses the wait dialog, then takes the title and file name from the item
 * and artist, album and genre from trackInfo, using empty strings when trackInfo is null; the
 * comment is always cleared. Only after every field is set does it call populateTextView, set
 * showingTrackInfo, call notifyInfoChanged and show dialog 2.
 */
package com.calrirex.piano_heroes;

final class Audioplayer_1578023853_2b439ab56d_35bb5f118e_TrackInfoCallback implements TrackInfoListener {
    final Audioplayer_1578023853_2b439ab56d_35bb5f118e player;
    final AudioItem item;

    Audioplayer_1578023853_2b439ab56d_35bb5f118e_TrackInfoCallback(final Audioplayer_1578023853_2b439ab56d_35bb5f118e audioplayer,
                                                    final AudioItem item) {
        this.player = audioplayer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.player.removeDialog(3);
        this.player.dismissWaitForAudioDialog();
        this.player.infoTitle = this.item.title;
        if (trackInfo != null) {
            this.player.infoArtist = trackInfo.artist;
            this.player.infoAlbum = trackInfo.album;
            this.player.infoGenre = trackInfo.genre;
        } else {
            this.player.infoArtist = "";
            this.player.infoAlbum = "";
            this.player.infoGenre = "";
        }
        this.player.infoComment = "";
        this.player.infoFileName = this.item.fileName;
        this.player.populateTextView();
        this.player.showingTrackInfo = true;
        this.player.notifyInfoChanged();
        this.player.showDialog(2);
    }
}
