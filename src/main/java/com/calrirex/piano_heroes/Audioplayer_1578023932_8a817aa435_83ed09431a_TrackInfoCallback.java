/*
 * Fills the outer object's info fields for one AudioItem once its TrackInfo arrives, then shows
 * dialog 2. Title and path always come from the item; artist, album and genre come from the
 * TrackInfo, or are blank when it is null.
 */
package com.calrirex.piano_heroes;

final class Audioplayer_1578023932_8a817aa435_83ed09431a_TrackInfoCallback
  implements TrackInfoListener
{
  final Audioplayer_1578023932_8a817aa435_83ed09431a outer;
  final AudioItem item;
  
  Audioplayer_1578023932_8a817aa435_83ed09431a_TrackInfoCallback(Audioplayer_1578023932_8a817aa435_83ed09431a outer, AudioItem item)
  {
    this.outer = outer;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.outer.removeDialog(3);
    this.outer.dismissWaitForAudioDialog();
    this.outer.infoTitle = this.item.title;
    if (trackInfo != null)
    {
      this.outer.infoArtist = trackInfo.artist;
      this.outer.infoAlbum = trackInfo.album;
      this.outer.infoGenre = trackInfo.genre;
    }
    else
    {
      this.outer.infoArtist = "";
      this.outer.infoAlbum = "";
      this.outer.infoGenre = "";
    }
    this.outer.infoComment = "";
    this.outer.infoPath = this.item.fileName;
    // populateTextView runs before infoReady is set and notifyInfoChanged after, so anything
    // notified sees infoReady true and the fields filled.
    this.outer.populateTextView();
    this.outer.infoReady = true;
    this.outer.notifyInfoChanged();
    this.outer.showDialog(2);
  }
}
