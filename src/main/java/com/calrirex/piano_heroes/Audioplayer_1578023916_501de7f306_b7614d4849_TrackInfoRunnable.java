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

        outer$Audioplayer_1578023916_501de7f306_b7614d4849.removeDialog(3);
        // Unlike TrackInfoCallback, notifyInfoChanged runs here before the info fields are filled rather than after.
        outer$Audioplayer_1578023916_501de7f306_b7614d4849.dismissWaitForAudioDialog();
        outer$Audioplayer_1578023916_501de7f306_b7614d4849.notifyInfoChanged();
        outer$Audioplayer_1578023916_501de7f306_b7614d4849.infoTitle = item$AudioItem.title;
        outer$Audioplayer_1578023916_501de7f306_b7614d4849.infoArtist = "";
        outer$Audioplayer_1578023916_501de7f306_b7614d4849.infoAlbum = "";
        outer$Audioplayer_1578023916_501de7f306_b7614d4849.infoGenre = "";
        outer$Audioplayer_1578023916_501de7f306_b7614d4849.infoComment = "";
        outer$Audioplayer_1578023916_501de7f306_b7614d4849.infoLocation = item$AudioItem.fileName;
        outer$Audioplayer_1578023916_501de7f306_b7614d4849.populateTextView();
        outer$Audioplayer_1578023916_501de7f306_b7614d4849.showingTrackInfo = true;
        outer$Audioplayer_1578023916_501de7f306_b7614d4849.showDialog(2);
    }

    final  Audioplayer_1578023916_501de7f306_b7614d4849 outer$Audioplayer_1578023916_501de7f306_b7614d4849;

    final  AudioItem item$AudioItem;

    Audioplayer_1578023916_501de7f306_b7614d4849_TrackInfoRunnable(Audioplayer_1578023916_501de7f306_b7614d4849 outer, AudioItem item)
    {
        this.outer$Audioplayer_1578023916_501de7f306_b7614d4849 = outer;
        this.item$AudioItem = item;
    }
}
