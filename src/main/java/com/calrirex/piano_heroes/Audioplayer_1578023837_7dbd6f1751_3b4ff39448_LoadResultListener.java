/*
 * Passes the outcome of a playlist load to the outer object: a successful result is shown as track
 * info for the stored audio item, and some error codes store the failing path as its error
 * message.
 */
package com.calrirex.piano_heroes;

final class Audioplayer_1578023837_7dbd6f1751_3b4ff39448_LoadResultListener implements PlaylistListener.LoadListener {
  final Audioplayer_1578023837_7dbd6f1751_3b4ff39448 outer;
  final AudioItem audioItem;
  
  Audioplayer_1578023837_7dbd6f1751_3b4ff39448_LoadResultListener(Audioplayer_1578023837_7dbd6f1751_3b4ff39448 outer, AudioItem audioItem)
  {
    this.outer = outer;
    this.audioItem = audioItem;
  }
  
  @Override
  public final void onLoaded(LoadResult result)
  {
    outer.showTrackInfo(audioItem, result);
  }
  
  @Override
  public final void onError(String fileUriOrPath, int errorCode)
  {
    // Only codes -3 and -1 set errorMessage; any other code is ignored and leaves the previous
    // message in place.
    if ((errorCode == -3) || (errorCode == -1))
    {
      outer.errorMessage = fileUriOrPath;
    }
  }
}
