package com.calrirex.piano_heroes;

/**
 * Forwards the load result of an audio item to the activity and records load errors.
 */
final class LoadResultListener implements PlaylistListener.LoadListener {
  final AudioItem item;
  final Audioplayer_1578023893_22519f5397_1d2ac294c5 outer;

  LoadResultListener(final Audioplayer_1578023893_22519f5397_1d2ac294c5 outer, final AudioItem item) {
    this.outer = outer;
    this.item = item;
  }


  @Override
  public final void onLoaded(LoadResult loadResult) {
    outer.showTrackInfo(this.item, loadResult);
  }


  @Override
  public final void onError(String fileUriOrPath, final int errorCode) {
    // Only error codes -3 and -1 are recorded in lastError. All other codes are ignored.
    if ( (errorCode == -3) || (errorCode == -1)) {
      outer.lastError = fileUriOrPath;
    }
  }
}
