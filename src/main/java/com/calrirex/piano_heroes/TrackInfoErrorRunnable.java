/*
 * Removes dialog 3 and shows a long toast saying track info is unavailable; it is a Runnable, so
 * the caller chooses its thread.
 */
package com.calrirex.piano_heroes;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
  final Audioplayer_1578023893_22519f5397_1d2ac294c5 outer;

  TrackInfoErrorRunnable(final Audioplayer_1578023893_22519f5397_1d2ac294c5 outer) {
    this.outer = outer;
  }


  @Override
  public final void run() {
    outer.removeDialog(3);
    Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
