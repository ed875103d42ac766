/*
 * Forwards one AudioItem's load outcome to the outer object: a result goes to showTrackInfo with
 * the item, and error codes -3 and -1 store the path in loadError.
 */
package com.calrirex.piano_heroes;

final class Audioplayer_1578023932_8a817aa435_83ed09431a_LoadResultListener
  implements PlaylistListener.LoadListener
{
  final Audioplayer_1578023932_8a817aa435_83ed09431a outer;
  final AudioItem item;
  
  Audioplayer_1578023932_8a817aa435_83ed09431a_LoadResultListener(Audioplayer_1578023932_8a817aa435_83ed09431a outer, AudioItem item)
  {
    this.outer = outer;
    this.item = item;
  }
  
  @Override
  public final void onLoaded(LoadResult result)
  {
    this.outer.showTrackInfo(this.item, result);
  }
  
  @Override
  public final void onError(String fileUriOrPath, int errorCode)
  {
    // Other error codes leave loadError unchanged.
    if ((errorCode == -3) || (errorCode == -1)) {
      this.outer.loadError = fileUriOrPath;
    }
  }
}
