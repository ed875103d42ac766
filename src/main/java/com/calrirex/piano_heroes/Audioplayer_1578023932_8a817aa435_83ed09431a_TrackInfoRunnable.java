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
    Audioplayer_1578023932_8a817aa435_83ed09431a.access$5300(this.this$0);
    // Unlike TrackInfoCallback, access$5500 runs here before the info fields are assigned.
    Audioplayer_1578023932_8a817aa435_83ed09431a.access$5500(this.this$0);
    this.this$0.infoTitle = this.val$item.title;
    this.this$0.infoArtist = "";
    this.this$0.infoAlbum = "";
    this.this$0.infoGenre = "";
    this.this$0.infoComment = "";
    this.this$0.infoPath = this.val$item.fileName;
    Audioplayer_1578023932_8a817aa435_83ed09431a.access$5100(this.this$0);
    this.this$0.infoReady = true;
    this.this$0.showDialog(2);
  }
}
