package com.calrirex.piano_heroes;

final class TrackInfoCallback implements TrackInfoListener {
  final Audioplayer_1578023893_22519f5397_1d2ac294c5 outer;
  final AudioItem item;

  TrackInfoCallback(final Audioplayer_1578023893_22519f5397_1d2ac294c5 outer, final AudioItem item) {
    this.outer = outer;
    this.item = item;
  }


  @Override
  public final void onTrackInfo(final TrackInfo trackInfo) {
    // Dialog 3 is removed before dialog 2 is shown.
    outer.removeDialog(3);

    outer.dismissWaitForAudioDialog();

    outer.trackName = this.item.title;
    // A null trackInfo blanks composer, arranger and source. notes is always cleared.
    if (trackInfo != null) {
      outer.composer = trackInfo.artist;
      outer.arranger = trackInfo.album;
      outer.source = trackInfo.genre;
    } else {
      outer.composer = "";
      outer.arranger = "";
      outer.source = "";
    }

    outer.notes = "";
    outer.difficulty = this.item.fileName;
    outer.populateTextView();
    outer.trackInfoLoaded = true;
    // notifyInfoChanged runs only after the fields are set.
    outer.notifyInfoChanged();

    outer.showDialog(2);
  }
}
