package com.calrirex.piano_heroes;

/**
 * A player screen. Its callbacks are the classes named after it with the suffixes
 * _LoadResultListener, _TrackInfoCallback, _TrackInfoRunnable and _TrackInfoErrorRunnable.
 */
public class Audioplayer_1578023880_d029eb6747_1baff08053 extends AudioplayerActivity {
	/**
	 * The file of the last track whose load failed with error -1 or -3.
	 */
	String loadError;
	String infoTitle;
	String infoArtist;
	String infoAlbum;
	String infoGenre;
	String infoDetails;
	String infoFileName;
	boolean infoReady;

	@Override
	PlaylistListener.LoadListener createLoadListener(AudioItem item) {
		return new Audioplayer_1578023880_d029eb6747_1baff08053_LoadResultListener(this, item);
	}

	@Override
	TrackInfoListener createTrackInfoListener(AudioItem item) {
		return new Audioplayer_1578023880_d029eb6747_1baff08053_TrackInfoCallback(this, item);
	}

	@Override
	Runnable createNoInfoRunnable(AudioItem item) {
		return new Audioplayer_1578023880_d029eb6747_1baff08053_TrackInfoRunnable(this, item);
	}

	@Override
	Runnable createErrorRunnable() {
		return new Audioplayer_1578023880_d029eb6747_1baff08053_TrackInfoErrorRunnable(this);
	}

	@Override
	String[] getInfoLines() {
		return new String[] {infoTitle, infoArtist, infoAlbum, infoGenre, infoDetails, infoFileName};
	}
}
