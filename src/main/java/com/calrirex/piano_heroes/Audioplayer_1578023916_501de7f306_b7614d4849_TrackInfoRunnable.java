package com.calrirex.piano_heroes;

/**
 * Shows the same dialog 2 as the listener in TrackInfoCallback but without track data. Only the
 * title and location come from the item, and every other field is blanked.
 */
final class Audioplayer_1578023916_501de7f306_b7614d4849_TrackInfoRunnable
    implements Runnable
{

    @Override
    public final void run()
    {

        outer.removeDialog(3);
        // Unlike TrackInfoCallback, notifyInfoChanged runs here before the info fields are filled
        // rather than after.
        outer.dismissWaitForAudioDialog();
        outer.notifyInfoChanged();
        outer.infoTitle = item.title;
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoGenre = "";
        outer.infoComment = "";
        outer.infoLocation = item.fileName;
        outer.populateTextView();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }

    final Audioplayer_1578023916_501de7f306_b7614d4849 outer;

    final AudioItem item;

    Audioplayer_1578023916_501de7f306_b7614d4849_TrackInfoRunnable(Audioplayer_1578023916_501de7f306_b7614d4849 outer, AudioItem item)
    {
        this.outer = outer;
        this.item = item;
    }
}
