package com.calrirex.piano_heroes;

final class Audioplayer_1578023932_8a817aa435_83ed09431a_TrackInfoRunnable
  implements Runnable
{
  final Audioplayer_1578023932_8a817aa435_83ed09431a outer;
  final AudioItem item;
  
  Audioplayer_1578023932_8a817aa435_83ed09431a_TrackInfoRunnable(Audioplayer_1578023932_8a817aa435_83ed09431a outer, AudioItem item)
  {
    this.outer = outer;
    this.item = item;
  }
  
  @Override
  public final void run()
  {
    // This is the no-track-info path. It fills the same fields as the listener in
    // TrackInfoCallback, with blanks in place of the track data.
    this.outer.removeDialog(3);
    this.outer.dismissWaitForAudioDialog();
    // Unlike TrackInfoCallback, notifyInfoChanged runs here before the info fields are assigned.
    this.outer.notifyInfoChanged();
    this.outer.infoTitle = this.item.title;
    this.outer.infoArtist = "";
    this.outer.infoAlbum = "";
    this.outer.infoGenre = "";
    this.outer.infoComment = "";
    this.outer.infoPath = this.item.fileName;
    this.outer.populateTextView();
    this.outer.infoReady = true;
    this.outer.showDialog(2);
  }
}
