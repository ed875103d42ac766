/*
 * Fills the player's track-info fields for one audio item when details arrive, then closes dialog
 * 3 and the wait dialog, refreshes the text view, marks the info as shown, calls notifyInfoChanged
 * and opens dialog 2.
 */
package com.calrirex.piano_heroes;

final class Audioplayer_1578023867_0146869bf7_fd70a312c3_TrackInfoCallback implements TrackInfoListener {
    final Audioplayer_1578023867_0146869bf7_fd70a312c3 audioplayer;
    final AudioItem item;

    Audioplayer_1578023867_0146869bf7_fd70a312c3_TrackInfoCallback(Audioplayer_1578023867_0146869bf7_fd70a312c3 audioplayer, AudioItem audioitem)
    {
    	this.audioplayer = audioplayer;
    	this.item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
    	audioplayer.removeDialog(3);
    	audioplayer.dismissWaitForAudioDialog();
        // Title and location always come from the audio item, so they are set even when trackinfo
        // is null.
        audioplayer.infoTitle = item.title;
        // A null result clears artist, album and genre so no values from an earlier track remain.
        if(trackinfo != null)
        {
            audioplayer.infoArtist = trackinfo.artist;
            audioplayer.infoAlbum = trackinfo.album;
            audioplayer.infoGenre = trackinfo.genre;
        } else
        {
            audioplayer.infoArtist = "";
            audioplayer.infoAlbum = "";
            audioplayer.infoGenre = "";
        }
        // The comment is cleared on every call, whatever trackinfo holds.
        audioplayer.infoComment = "";
        audioplayer.infoLocation = item.fileName;
        // Every field is assigned before this call and before showDialog(2), so both see the new
        // track's values.
        audioplayer.populateTextView();
        audioplayer.trackInfoShown = true;
        audioplayer.notifyInfoChanged();
        audioplayer.showDialog(2);
    }
}
