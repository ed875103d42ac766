package com.calrirex.piano_heroes;

final class Audioplayer_1578023932_8a817aa435_83ed09431a_LoadResultListener
  implements PlaylistListener.LoadListener
{
  final Audioplayer_1578023932_8a817aa435_83ed09431a this$0;
  final AudioItem val$item;
  
  Audioplayer_1578023932_8a817aa435_83ed09431a_LoadResultListener(Audioplayer_1578023932_8a817aa435_83ed09431a paramAudioplayer_1578023932_8a817aa435_83ed09431a, AudioItem paramAudioItem)
  {
    this.this$0 = paramAudioplayer_1578023932_8a817aa435_83ed09431a;
    this.val$item = paramAudioItem;
  }
  
  @Override
  public final void onLoaded(LoadResult paramLoadResult)
  {
    // Results are handed back to the enclosing activity along with the item captured at creation.
    this.this$0.showTrackInfo(this.val$item, paramLoadResult);
  }
  
  @Override
  public final void onError(String paramString, int paramInt)
  {
    // Only codes -3 and -1 record the message in loadError. Any other code is dropped without a
    // trace.
    if ((paramInt == -3) || (paramInt == -1)) {
      this.this$0.loadError = paramString;
    }
  }
}
