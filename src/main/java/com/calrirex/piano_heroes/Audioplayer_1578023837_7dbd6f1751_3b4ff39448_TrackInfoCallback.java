package com.calrirex.piano_heroes;

final class Audioplayer_1578023837_7dbd6f1751_3b4ff39448_TrackInfoCallback implements TrackInfoListener {
  final Audioplayer_1578023837_7dbd6f1751_3b4ff39448 outer;
  final AudioItem audioItem;
  
  Audioplayer_1578023837_7dbd6f1751_3b4ff39448_TrackInfoCallback(Audioplayer_1578023837_7dbd6f1751_3b4ff39448 this$0, AudioItem paramAudioItem)
  {
    outer = this$0;audioItem = paramAudioItem;
  }
  
  /**
   * Fills the info fields from the item and the track info, then swaps dialog 3 for dialog 2.
   */
  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo)
  {
    outer.removeDialog(3);
    outer.dismissWaitForAudioDialog();
    outer.infoTitle = audioItem.title;
    if (paramTrackInfo != null)
    {
      outer.infoArtist = paramTrackInfo.artist;
      outer.infoAlbum = paramTrackInfo.album;
      outer.infoGenre = paramTrackInfo.genre;
    } else {
      // With no track info, artist, album and genre become empty strings so no field keeps a value
      // from an earlier track.
      outer.infoArtist = (outer.infoGenre = outer.infoAlbum = "");
    }
    outer.infoComment = "";
    outer.infoFileName = audioItem.fileName;
    outer.populateTextView();
    outer.showingTrackInfo = true;
    outer.notifyInfoChanged();
    outer.showDialog(2);
  }
}
