/*
 * Built by the player's createErrorRunnable, this removes dialog 3 and shows a long toast. It
 * leaves infoReady and the info fields unchanged and never calls dismissWaitForAudioDialog.
 */
package com.calrirex.piano_heroes;

import android.widget.Toast;

final class Audioplayer_1578023932_8a817aa435_83ed09431a_TrackInfoErrorRunnable
  implements Runnable
{
  final Audioplayer_1578023932_8a817aa435_83ed09431a outer;
  
  Audioplayer_1578023932_8a817aa435_83ed09431a_TrackInfoErrorRunnable(Audioplayer_1578023932_8a817aa435_83ed09431a outer)
  {
    this.outer = outer;
  }
  
  @Override
  public final void run()
  {
    this.outer.removeDialog(3);
    // Dialog 3 is dismissed before the message appears.
    Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
