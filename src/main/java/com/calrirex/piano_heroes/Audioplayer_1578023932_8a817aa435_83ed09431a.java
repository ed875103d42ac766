package com.calrirex.piano_heroes;

/**
 * A player screen. Its callbacks are the classes named after it with the suffixes
 * _LoadResultListener, _TrackInfoCallback, _TrackInfoRunnable and _TrackInfoErrorRunnable.
 */
public class Audioplayer_1578023932_8a817aa435_83ed09431a extends AudioplayerActivity {
	/**
	 * The file of the last track whose load failed with error -1 or -3.
	 */
	String loadError;
	String infoTitle;
	String infoArtist;
	String infoAlbum;
	String infoGenre;
	String infoComment;
	String infoPath;
	boolean infoReady;

	@Override
	PlaylistListener.LoadListener createLoadListener(AudioItem item) {
		return new Audioplayer_1578023932_8a817aa435_83ed09431a_LoadResultListener(this, item);
	}

	@Override
	TrackInfoListener createTrackInfoListener(AudioItem item) {
		return new Audioplayer_1578023932_8a817aa435_83ed09431a_TrackInfoCallback(this, item);
	}

	@Override
	Runnable createNoInfoRunnable(AudioItem item) {
		return new Audioplayer_1578023932_8a817aa435_83ed09431a_TrackInfoRunnable(this, item);
	}

	@Override
	Runnable createErrorRunnable() {
		return new Audioplayer_1578023932_8a817aa435_83ed09431a_TrackInfoErrorRunnable(this);
	}

	@Override
	String[] getInfoLines() {
		return new String[] {infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoPath};
	}
}
