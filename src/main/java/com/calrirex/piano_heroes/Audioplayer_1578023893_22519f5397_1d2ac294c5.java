package com.calrirex.piano_heroes;

/**
 * The launcher's player screen; its callbacks are LoadResultListener, TrackInfoCallback,
 * TrackInfoRunnable and TrackInfoErrorRunnable.
 */
public class Audioplayer_1578023893_22519f5397_1d2ac294c5 extends AudioplayerActivity {
	/**
	 * The file of the last track whose load failed with error -1 or -3.
	 */
	String lastError;
	String trackName;
	String artist;
	String album;
	String genre;
	String notes;
	String fileName;
	boolean trackInfoLoaded;

	@Override
	PlaylistListener.LoadListener createLoadListener(AudioItem item) {
		return new LoadResultListener(this, item);
	}

	@Override
	TrackInfoListener createTrackInfoListener(AudioItem item) {
		return new TrackInfoCallback(this, item);
	}

	@Override
	Runnable createNoInfoRunnable(AudioItem item) {
		return new TrackInfoRunnable(this, item);
	}

	@Override
	Runnable createErrorRunnable() {
		return new TrackInfoErrorRunnable(this);
	}

	@Override
	String[] getInfoLines() {
		return new String[] {trackName, artist, album, genre, notes, fileName};
	}
}
