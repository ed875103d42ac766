package com.calrirex.piano_heroes;

final class TrackInfoCallback implements TrackInfoListener {
  final Audioplayer_1578023893_22519f5397_1d2ac294c5 outer;
  final AudioItem item;

  TrackInfoCallback(final Audioplayer_1578023893_22519f5397_1d2ac294c5 outer, final AudioItem item) {
    this.outer = outer;
    this.item = item;
  }


  @Override
  public final void onTrackInfoReceived(final TrackInfo trackInfo) {
    // Dialog 3 is removed before dialog 2 is shown.
    outer.removeDialog(3);

    outer.stopImageLoader();

    outer.trackName = this.item.title;
    // A null trackInfo blanks composer, arranger and source. notes is always cleared.
    if (trackInfo != null) {
      outer.composer = trackInfo.composer;
      outer.arranger = trackInfo.arranger;
      outer.source = trackInfo.source;
    } else {
      outer.composer = "";
      outer.arranger = "";
      outer.source = "";
    }

    outer.notes = "";
    outer.difficulty = this.item.difficulty;
    outer.showRating();
    outer.trackInfoLoaded = true;
    // The image loader restarts only after the fields are set.
    outer.startImageLoader();

    outer.showDialog(2);
  }
}
