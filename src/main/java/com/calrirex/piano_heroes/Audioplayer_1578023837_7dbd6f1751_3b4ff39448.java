package com.calrirex.piano_heroes;

/**
 * A player screen. Its callbacks are the classes named after it with the suffixes
 * _LoadResultListener, _TrackInfoCallback, _TrackInfoRunnable and _TrackInfoErrorRunnable.
 */
public class Audioplayer_1578023837_7dbd6f1751_3b4ff39448 extends AudioplayerActivity {
	/**
	 * The file of the last track whose load failed with error -1 or -3.
	 */
	String errorMessage;
	String infoTitle;
	String infoArtist;
	String infoAlbum;
	String infoGenre;
	String infoComment;
	String infoFileName;
	boolean showingTrackInfo;

	@Override
	PlaylistListener.LoadListener createLoadListener(AudioItem item) {
		return new Audioplayer_1578023837_7dbd6f1751_3b4ff39448_LoadResultListener(this, item);
	}

	@Override
	TrackInfoListener createTrackInfoListener(AudioItem item) {
		return new Audioplayer_1578023837_7dbd6f1751_3b4ff39448_TrackInfoCallback(this, item);
	}

	@Override
	Runnable createNoInfoRunnable(AudioItem item) {
		return new Audioplayer_1578023837_7dbd6f1751_3b4ff39448_TrackInfoRunnable(this, item);
	}

	@Override
	Runnable createErrorRunnable() {
		return new Audioplayer_1578023837_7dbd6f1751_3b4ff39448_TrackInfoErrorRunnable(this);
	}

	@Override
	String[] getInfoLines() {
		return new String[] {infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoFileName};
	}
}
