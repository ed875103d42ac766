package com.calrirex.piano_heroes;

import android.widget.Toast;

final class Audioplayer_1578023932_8a817aa435_83ed09431a_TrackInfoErrorRunnable
  implements Runnable
{
  final Audioplayer_1578023932_8a817aa435_83ed09431a this$0;
  
  Audioplayer_1578023932_8a817aa435_83ed09431a_TrackInfoErrorRunnable(Audioplayer_1578023932_8a817aa435_83ed09431a paramAudioplayer_1578023932_8a817aa435_83ed09431a)
  {
    this.this$0 = paramAudioplayer_1578023932_8a817aa435_83ed09431a;
  }
  
  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    // Dialog 3 is dismissed before the message appears. Duration 1 is Toast.LENGTH_LONG.
    Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
