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
    outer.dismissWaitForAudioDialog();

    // This produces the same display as TrackInfoCallback with empty info, but notifyInfoChanged
    // runs before the fields are set.
    outer.notifyInfoChanged();

    outer.trackName = this.item.title;
    outer.artist = "";
    outer.album = "";
    outer.genre = "";
    outer.notes = "";
    outer.fileName = this.item.fileName;
    outer.populateTextView();
    outer.trackInfoLoaded = true;
    outer.showDialog(2);
  }
}
