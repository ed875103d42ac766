package com.calrirex.piano_heroes;

/**
 * A player screen. Its callbacks are the classes named after it with the suffixes
 * _LoadResultListener, _TrackInfoCallback, _TrackInfoRunnable and _TrackInfoErrorRunnable.
 */
public class Audioplayer_1578023853_2b439ab56d_35bb5f118e extends AudioplayerActivity {
	/**
	 * The file of the last track whose load failed with error -1 or -3.
	 */
	String lastFailedFilename;
	String infoTitle;
	String infoArtist;
	String infoAlbum;
	String infoGenre;
	String infoComment;
	String infoFileName;
	boolean showingTrackInfo;

	@Override
	PlaylistListener.LoadListener createLoadListener(AudioItem item) {
		return new Audioplayer_1578023853_2b439ab56d_35bb5f118e_LoadResultListener(this, item);
	}

	@Override
	TrackInfoListener createTrackInfoListener(AudioItem item) {
		return new Audioplayer_1578023853_2b439ab56d_35bb5f118e_TrackInfoCallback(this, item);
	}

	@Override
	Runnable createNoInfoRunnable(AudioItem item) {
		return new Audioplayer_1578023853_2b439ab56d_35bb5f118e_TrackInfoRunnable(this, item);
	}

	@Override
	Runnable createErrorRunnable() {
		return new Audioplayer_1578023853_2b439ab56d_35bb5f118e_TrackInfoErrorRunnable(this);
	}

	@Override
	String[] getInfoLines() {
		return new String[] {infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoFileName};
	}
}
