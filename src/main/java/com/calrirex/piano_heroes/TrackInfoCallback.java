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
    // A null trackInfo blanks artist, album and genre. notes is always cleared.
    if (trackInfo != null) {
      outer.artist = trackInfo.artist;
      outer.album = trackInfo.album;
      outer.genre = trackInfo.genre;
    } else {
      outer.artist = "";
      outer.album = "";
      outer.genre = "";
    }

    outer.notes = "";
    outer.fileName = this.item.fileName;
    outer.populateTextView();
    outer.trackInfoLoaded = true;
    // notifyInfoChanged runs only after the fields are set.
    outer.notifyInfoChanged();

    outer.showDialog(2);
  }
}
