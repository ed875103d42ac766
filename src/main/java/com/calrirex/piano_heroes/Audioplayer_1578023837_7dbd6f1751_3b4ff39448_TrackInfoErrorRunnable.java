package com.calrirex.piano_heroes;

import android.widget.Toast;

final class Audioplayer_1578023837_7dbd6f1751_3b4ff39448_TrackInfoErrorRunnable implements Runnable {
  final Audioplayer_1578023837_7dbd6f1751_3b4ff39448 outer;
  
  Audioplayer_1578023837_7dbd6f1751_3b4ff39448_TrackInfoErrorRunnable(Audioplayer_1578023837_7dbd6f1751_3b4ff39448 this$0)
  {
    outer = this$0;
  }
  
  @Override
  public final void run()
  {
    outer.removeDialog(3);
    // A duration of 1 is Toast.LENGTH_LONG. Dialog 3 is removed before the toast appears.
    Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
  }
}
