package com.calrirex.piano_heroes;

/**
 * Fills the track info fields from the captured item and the fetched TrackInfo, then replaces
 * dialog 3 with dialog 2.
 */
final class Audioplayer_1578023916_501de7f306_b7614d4849_TrackInfoCallback
    implements TrackInfoListener
{

    @Override
    public final void onTrackInfo(TrackInfo track)
    {
        outer$Audioplayer_1578023916_501de7f306_b7614d4849.removeDialog(3);
        outer$Audioplayer_1578023916_501de7f306_b7614d4849.dismissWaitForAudioDialog();
        outer$Audioplayer_1578023916_501de7f306_b7614d4849.infoTitle = item$AudioItem.title;
        // A null track blanks artist, album and genre instead of keeping values from an earlier
        // track. The comment field is always cleared.
        if(track != null)
        {
            outer$Audioplayer_1578023916_501de7f306_b7614d4849.infoArtist = track.artist;
            outer$Audioplayer_1578023916_501de7f306_b7614d4849.infoAlbum = track.album;
            outer$Audioplayer_1578023916_501de7f306_b7614d4849.infoGenre = track.genre;
        } else
        {
            outer$Audioplayer_1578023916_501de7f306_b7614d4849.infoArtist = "";
            outer$Audioplayer_1578023916_501de7f306_b7614d4849.infoAlbum = "";
            outer$Audioplayer_1578023916_501de7f306_b7614d4849.infoGenre = "";
        }
        outer$Audioplayer_1578023916_501de7f306_b7614d4849.infoComment = "";
        outer$Audioplayer_1578023916_501de7f306_b7614d4849.infoLocation = item$AudioItem.fileName;
        outer$Audioplayer_1578023916_501de7f306_b7614d4849.populateTextView();
        outer$Audioplayer_1578023916_501de7f306_b7614d4849.showingTrackInfo = true;
        outer$Audioplayer_1578023916_501de7f306_b7614d4849.notifyInfoChanged();
        outer$Audioplayer_1578023916_501de7f306_b7614d4849.showDialog(2);
    }

    final  Audioplayer_1578023916_501de7f306_b7614d4849 outer$Audioplayer_1578023916_501de7f306_b7614d4849;

    final  AudioItem item$AudioItem;

    Audioplayer_1578023916_501de7f306_b7614d4849_TrackInfoCallback(Audioplayer_1578023916_501de7f306_b7614d4849 outer, AudioItem item)
    {
        this.outer$Audioplayer_1578023916_501de7f306_b7614d4849 = outer;
        this.item$AudioItem = item;
    }
}
