/*
 * Receives track info for one AudioItem and fills the audioplayer's info fields with it. Missing
 * info becomes empty strings. It then removes dialog 3, shows dialog 2, and refreshes the text
 * view. The fields are all set, infoReady is set and listeners are notified before dialog 2 is
 * shown.
 */
package com.calrirex.piano_heroes;

 final class Audioplayer_1578023880_d029eb6747_1baff08053_TrackInfoCallback implements TrackInfoListener {
    final Audioplayer_1578023880_d029eb6747_1baff08053 audioplayer;
    final AudioItem item;

    Audioplayer_1578023880_d029eb6747_1baff08053_TrackInfoCallback(Audioplayer_1578023880_d029eb6747_1baff08053 audioplayer, AudioItem item) {
        this.audioplayer = audioplayer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.audioplayer.removeDialog(3);
        this.audioplayer.dismissWaitForAudioDialog();
        this.audioplayer.infoTitle = this.item.title;
        // A null trackInfo still shows the dialog, with artist, album and genre blank.
        if (trackInfo != null) {
            this.audioplayer.infoArtist = trackInfo.artist;
            this.audioplayer.infoAlbum = trackInfo.album;
            this.audioplayer.infoGenre = trackInfo.genre;
        } else {
            this.audioplayer.infoArtist = "";
            this.audioplayer.infoAlbum = "";
            this.audioplayer.infoGenre = "";
        }
        // Details are always cleared here; nothing from trackInfo feeds them.
        this.audioplayer.infoDetails = "";
        this.audioplayer.infoFileName = this.item.fileName;
        this.audioplayer.populateTextView();
        // Set only after populateTextView, so anything told by notifyInfoChanged finds the fields
        // already filled.
        this.audioplayer.infoReady = true;
        this.audioplayer.notifyInfoChanged();
        this.audioplayer.showDialog(2);
    }
}
