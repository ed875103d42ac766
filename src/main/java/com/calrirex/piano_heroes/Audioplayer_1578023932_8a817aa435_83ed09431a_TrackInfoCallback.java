package com.calrirex.piano_heroes;

final class Audioplayer_1578023932_8a817aa435_83ed09431a_TrackInfoCallback
  implements TrackInfoListener
{
  final Audioplayer_1578023932_8a817aa435_83ed09431a this$0;
  final AudioItem val$item;
  
  Audioplayer_1578023932_8a817aa435_83ed09431a_TrackInfoCallback(Audioplayer_1578023932_8a817aa435_83ed09431a paramAudioplayer_1578023932_8a817aa435_83ed09431a, AudioItem paramAudioItem)
  {
    this.this$0 = paramAudioplayer_1578023932_8a817aa435_83ed09431a;
    this.val$item = paramAudioItem;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo)
  {
    // Dialog 3 is removed before dialog 2 is shown.
    this.this$0.removeDialog(3);
    this.this$0.dismissWaitForAudioDialog();
    this.this$0.infoTitle = this.val$item.title;
    // With no track info, artist, album and genre are blanked rather than left over from an
    // earlier item.
    if (paramTrackInfo != null)
    {
      this.this$0.infoArtist = paramTrackInfo.artist;
      this.this$0.infoAlbum = paramTrackInfo.album;
      this.this$0.infoGenre = paramTrackInfo.genre;
    }
    else
    {
      this.this$0.infoArtist = "";
      this.this$0.infoAlbum = "";
      this.this$0.infoGenre = "";
    }
    // The comment is always cleared, and the path always comes from the item, whatever the track
    // info holds.
    this.this$0.infoComment = "";
    this.this$0.infoPath = this.val$item.fileName;
    this.this$0.populateTextView();
    // infoReady is set before showDialog(2), so the dialog sees the filled fields.
    this.this$0.infoReady = true;
    this.this$0.notifyInfoChanged();
    this.this$0.showDialog(2);
  }
}
