/*
 * Built by the player's createNoInfoRunnable for when no track info is available. It leaves the
 * fields as TrackInfoCallback does for a null TrackInfo, then shows dialog 2.
 */
package com.calrirex.piano_heroes;

/**
 * Shows the info dialog with only title and location, clearing the other fields so no earlier
 * values remain.
 */
final class Audioplayer_1578023867_0146869bf7_fd70a312c3_TrackInfoRunnable implements Runnable {
    final Audioplayer_1578023867_0146869bf7_fd70a312c3 audioplayer;
    final AudioItem item;

    Audioplayer_1578023867_0146869bf7_fd70a312c3_TrackInfoRunnable(Audioplayer_1578023867_0146869bf7_fd70a312c3 audioplayer, AudioItem audioitem)
    {
        this.audioplayer = audioplayer;
        this.item = audioitem;
    }

    @Override
    public final void run()
    {
    	audioplayer.removeDialog(3);
    	audioplayer.dismissWaitForAudioDialog();
    	// Listeners are notified before the fields below are set, unlike TrackInfoCallback, which
    	// notifies after populateTextView.
    	audioplayer.notifyInfoChanged();
        audioplayer.infoTitle = item.title;
        audioplayer.infoArtist = "";
        audioplayer.infoAlbum = "";
        audioplayer.infoGenre = "";
        audioplayer.infoComment = "";
        audioplayer.infoLocation = item.fileName;
        audioplayer.populateTextView();
        // trackInfoShown is set before showDialog(2) is called.
        audioplayer.trackInfoShown = true;
        audioplayer.showDialog(2);
    }
}
