package com.calrirex.piano_heroes;

/**
 * A player screen whose callbacks are Audioplayer_1578023853_2b439ab56d_35bb5f118e$16 to $19.
 */
public class Audioplayer_1578023853_2b439ab56d_35bb5f118e extends AudioplayerActivity {
	/**
	 * The file of the last track whose load failed with error -1 or -3.
	 */
	String lastFailedFilename;
	String infoTitle;
	String infoArtist;
	String infoAlbum;
	String infoYear;
	String infoComment;
	String infoFileName;
	boolean showingTrackInfo;

	static void access$3300(Audioplayer_1578023853_2b439ab56d_35bb5f118e outer, AudioItem item, LoadResult result) {
		outer.showTrackInfo(item, result);
	}

	static void access$5100(Audioplayer_1578023853_2b439ab56d_35bb5f118e outer) {
		outer.populateTextView();
	}

	static void access$5300(Audioplayer_1578023853_2b439ab56d_35bb5f118e outer) {
		outer.dismissWaitForAudioDialog();
	}

	static void access$5500(Audioplayer_1578023853_2b439ab56d_35bb5f118e outer) {
		outer.notifyInfoChanged();
	}

	@Override
	PlaylistListener.LoadListener createLoadListener(AudioItem item) {
		return new Audioplayer_1578023853_2b439ab56d_35bb5f118e$16(this, item);
	}

	@Override
	TrackInfoListener createTrackInfoListener(AudioItem item) {
		return new Audioplayer_1578023853_2b439ab56d_35bb5f118e$17(this, item);
	}

	@Override
	Runnable createNoInfoRunnable(AudioItem item) {
		return new Audioplayer_1578023853_2b439ab56d_35bb5f118e$18(this, item);
	}

	@Override
	Runnable createErrorRunnable() {
		return new Audioplayer_1578023853_2b439ab56d_35bb5f118e$19(this);
	}

	@Override
	String[] getInfoLines() {
		return new String[] {infoTitle, infoArtist, infoAlbum, infoYear, infoComment, infoFileName};
	}
}
