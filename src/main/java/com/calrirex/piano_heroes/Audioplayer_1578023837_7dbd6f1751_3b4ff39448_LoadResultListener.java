package com.calrirex.piano_heroes;

final class Audioplayer_1578023837_7dbd6f1751_3b4ff39448_LoadResultListener implements PlaylistListener.LoadListener {
  final Audioplayer_1578023837_7dbd6f1751_3b4ff39448 outer;
  final AudioItem audioItem;
  
  Audioplayer_1578023837_7dbd6f1751_3b4ff39448_LoadResultListener(Audioplayer_1578023837_7dbd6f1751_3b4ff39448 this$0, AudioItem paramAudioItem)
  {
    outer = this$0;audioItem = paramAudioItem;
  }
  
  @Override
  public final void onLoaded(LoadResult paramLoadResult)
  {
    outer.showTrackInfo(audioItem, paramLoadResult);
  }
  
  @Override
  public final void onError(String paramString, int paramInt)
  {
    // Only codes -3 and -1 are kept as the error message; messages with any other code are
    // ignored.
    if ((paramInt == -3) || (paramInt == -1))
    {
      outer.errorMessage = paramString;
    }
  }
}
