package com.calrirex.piano_heroes;

  /**
   * Load callback that hands each result to showTrackInfo on the outer activity together with the
   * captured item.
   */
  final class Audioplayer_1578023916_501de7f306_b7614d4849_LoadResultListener implements PlaylistListener.LoadListener
  {
      final Audioplayer_1578023916_501de7f306_b7614d4849 outer;
      final AudioItem item;

      Audioplayer_1578023916_501de7f306_b7614d4849_LoadResultListener(Audioplayer_1578023916_501de7f306_b7614d4849 outer, AudioItem item)
      {
          this.outer = outer;
          this.item = item;
      }

      @Override
      public final void onLoaded(LoadResult result)
      {
          outer.showTrackInfo(item, result);
      }

      @Override
      public final void onError(String fileUriOrPath, int errorCode)
      {
          // Only codes -3 and -1 record the file. Any other code leaves failedFilename as it was.
          if(errorCode == -3 || errorCode == -1)
              outer.failedFilename = fileUriOrPath;
          return;
      }
  }
