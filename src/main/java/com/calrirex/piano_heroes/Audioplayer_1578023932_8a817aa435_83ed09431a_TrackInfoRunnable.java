package com.calrirex.piano_heroes;

final class Audioplayer_1578023932_8a817aa435_83ed09431a_TrackInfoRunnable
  implements Runnable
{
  final Audioplayer_1578023932_8a817aa435_83ed09431a this$0;
  final AudioItem val$item;
  
  Audioplayer_1578023932_8a817aa435_83ed09431a_TrackInfoRunnable(Audioplayer_1578023932_8a817aa435_83ed09431a paramAudioplayer_1578023932_8a817aa435_83ed09431a, AudioItem paramAudioItem)
  {
    this.this$0 = paramAudioplayer_1578023932_8a817aa435_83ed09431a;
    this.val$item = paramAudioItem;
  }
  
  @Override
  public final void run()
  {
    // This is the no-track-info path. It fills the same fields as the listener in
    // TrackInfoCallback, with blanks in place of the track data.
    this.this$0.removeDialog(3);
    this.this$0.dismissWaitForAudioDialog();
    // Unlike TrackInfoCallback, notifyInfoChanged runs here before the info fields are assigned.
    this.this$0.notifyInfoChanged();
    this.this$0.infoTitle = this.val$item.title;
    this.this$0.infoArtist = "";
    this.this$0.infoAlbum = "";
    this.this$0.infoGenre = "";
    this.this$0.infoComment = "";
    this.this$0.infoPath = this.val$item.fileName;
    this.this$0.populateTextView();
    this.this$0.infoReady = true;
    this.this$0.showDialog(2);
  }
}
