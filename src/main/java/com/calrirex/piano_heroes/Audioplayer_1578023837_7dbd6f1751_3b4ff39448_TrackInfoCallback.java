/*
 * Copies a reported TrackInfo into the outer object's info fields for the stored audio item,
 * refreshes its text view and then opens dialog 2.
 */
package com.calrirex.piano_heroes;

final class Audioplayer_1578023837_7dbd6f1751_3b4ff39448_TrackInfoCallback implements TrackInfoListener {
  final Audioplayer_1578023837_7dbd6f1751_3b4ff39448 outer;
  final AudioItem audioItem;
  
  Audioplayer_1578023837_7dbd6f1751_3b4ff39448_TrackInfoCallback(Audioplayer_1578023837_7dbd6f1751_3b4ff39448 outer, AudioItem audioItem)
  {
    this.outer = outer;
    this.audioItem = audioItem;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    // Dialog 3 and the wait dialog are closed first, so they are gone before dialog 2 is shown at
    // the end.
    outer.removeDialog(3);
    outer.dismissWaitForAudioDialog();
    outer.infoTitle = audioItem.title;
    if (trackInfo != null)
    {
      outer.infoArtist = trackInfo.artist;
      outer.infoAlbum = trackInfo.album;
      outer.infoGenre = trackInfo.genre;
    } else {
      // A null trackInfo blanks artist, genre and album, so values from an earlier track are not
      // shown.
      outer.infoArtist = outer.infoGenre = outer.infoAlbum = "";
    }
    outer.infoComment = "";
    outer.infoFileName = audioItem.fileName;
    outer.populateTextView();
    // The flag is set before notifyInfoChanged, so anything it notifies already sees
    // showingTrackInfo as true.
    outer.showingTrackInfo = true;
    outer.notifyInfoChanged();
    outer.showDialog(2);
  }
}
