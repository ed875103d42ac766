package com.calrirex.piano_heroes;

final class TrackInfoRunnable implements Runnable {
  final Audioplayer_1578023893_22519f5397_1d2ac294c5 outer;
  final AudioItem item;


  TrackInfoRunnable(final Audioplayer_1578023893_22519f5397_1d2ac294c5 outer, final AudioItem item) {
    this.outer = outer;
    this.item = item;
  }


  @Override
  public final void run() {
    outer.removeDialog(3);
    outer.stopImageLoader();

    // This produces the same display as TrackInfoCallback with empty info, but the image loader
    // restarts before the fields are set.
    outer.startImageLoader();

    outer.trackName = this.item.title;
    outer.composer = "";
    outer.arranger = "";
    outer.source = "";
    outer.notes = "";
    outer.difficulty = this.item.difficulty;
    outer.showRating();
    outer.trackInfoLoaded = true;
    outer.showDialog(2);
  }
}
