/*
 * When run, this removes dialog 3 from the player and shows a long unable_to_get_track_info toast,
 * without opening dialog 2 or touching any info field.
 */
package com.calrirex.piano_heroes;

import android.widget.Toast;

final class Audioplayer_1578023837_7dbd6f1751_3b4ff39448_TrackInfoErrorRunnable implements Runnable {
  /**
   * Player activity; it is also the toast's Context.
   */
  final Audioplayer_1578023837_7dbd6f1751_3b4ff39448 outer;
  
  Audioplayer_1578023837_7dbd6f1751_3b4ff39448_TrackInfoErrorRunnable(Audioplayer_1578023837_7dbd6f1751_3b4ff39448 outer)
  {
    this.outer = outer;
  }
  
  @Override
  public final void run()
  {
    outer.removeDialog(3);
    // Dialog 3 is removed before the toast appears.
    Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
