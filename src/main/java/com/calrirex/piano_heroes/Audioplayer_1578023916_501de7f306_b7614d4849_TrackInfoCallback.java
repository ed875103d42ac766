/*
 * Receives track metadata for one captured AudioItem and shows it in dialog 2 on the outer object.
 * It removes dialog 3 and the wait dialog, then takes title and location from the item and artist,
 * album and genre from the track, blanking these three when the track is null. Finally it
 * refreshes the text view, marks track info as showing, notifies listeners and opens the dialog.
 */
package com.calrirex.piano_heroes;

final class Audioplayer_1578023916_501de7f306_b7614d4849_TrackInfoCallback
    implements TrackInfoListener
{

    @Override
    public final void onTrackInfo(TrackInfo track)
    {
        outer.removeDialog(3);
        outer.dismissWaitForAudioDialog();
        outer.infoTitle = item.title;
        if(track != null)
        {
            outer.infoArtist = track.artist;
            outer.infoAlbum = track.album;
            outer.infoGenre = track.genre;
        } else
        {
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoGenre = "";
        }
        outer.infoComment = "";
        outer.infoLocation = item.fileName;
        outer.populateTextView();
        outer.showingTrackInfo = true;
        outer.notifyInfoChanged();
        outer.showDialog(2);
    }

    final Audioplayer_1578023916_501de7f306_b7614d4849 outer;

    final AudioItem item;

    Audioplayer_1578023916_501de7f306_b7614d4849_TrackInfoCallback(Audioplayer_1578023916_501de7f306_b7614d4849 outer, AudioItem item)
    {
        this.outer = outer;
        this.item = item;
    }
}
