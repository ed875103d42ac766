/*
 * Shows dialog 2 for the stored audio item with only its title and file name, leaving artist,
 * album, genre and comment empty.
 */
package com.calrirex.piano_heroes;

final class Audioplayer_1578023837_7dbd6f1751_3b4ff39448_TrackInfoRunnable implements Runnable {
  final Audioplayer_1578023837_7dbd6f1751_3b4ff39448 outer;
  final AudioItem audioItem;
  
  Audioplayer_1578023837_7dbd6f1751_3b4ff39448_TrackInfoRunnable(Audioplayer_1578023837_7dbd6f1751_3b4ff39448 outer, AudioItem audioItem)
  {
    this.outer = outer;
    this.audioItem = audioItem;
  }
  
  @Override
  public final void run()
  {
    outer.removeDialog(3);
    outer.dismissWaitForAudioDialog();
    // Here notifyInfoChanged runs before the fields are filled and before showingTrackInfo is set,
    // so at that moment they still hold their earlier values.
    outer.notifyInfoChanged();
    outer.infoTitle = audioItem.title;
    outer.infoArtist = outer.infoGenre = outer.infoAlbum = "";
    outer.infoComment = "";
    outer.infoFileName = audioItem.fileName;
    outer.populateTextView();
    outer.showingTrackInfo = true;
    outer.showDialog(2);
  }
}
