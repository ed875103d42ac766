package com.calrirex.piano_heroes;

/**
 * A player screen. Its callbacks are the classes named after it with the suffixes
 * _LoadResultListener, _TrackInfoCallback, _TrackInfoRunnable and _TrackInfoErrorRunnable.
 */
public class Audioplayer_1578023867_0146869bf7_fd70a312c3 extends AudioplayerActivity {
	/**
	 * The file of the last track whose load failed with error -1 or -3.
	 */
	String lastMessage;
	String infoTitle;
	String infoArtist;
	String infoAlbum;
	String infoGenre;
	String infoComment;
	String infoLocation;
	boolean trackInfoShown;

	@Override
	PlaylistListener.LoadListener createLoadListener(AudioItem item) {
		return new Audioplayer_1578023867_0146869bf7_fd70a312c3_LoadResultListener(this, item);
	}

	@Override
	TrackInfoListener createTrackInfoListener(AudioItem item) {
		return new Audioplayer_1578023867_0146869bf7_fd70a312c3_TrackInfoCallback(this, item);
	}

	@Override
	Runnable createNoInfoRunnable(AudioItem item) {
		return new Audioplayer_1578023867_0146869bf7_fd70a312c3_TrackInfoRunnable(this, item);
	}

	@Override
	Runnable createErrorRunnable() {
		return new Audioplayer_1578023867_0146869bf7_fd70a312c3_TrackInfoErrorRunnable(this);
	}

	@Override
	String[] getInfoLines() {
		return new String[] {infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoLocation};
	}
}
