package com.calrirex.piano_heroes;

/**
 * A player screen whose callbacks are Audioplayer_1578023880_d029eb6747_1baff08053$16 to $19.
 */
public class Audioplayer_1578023880_d029eb6747_1baff08053 extends AudioplayerActivity {
	/**
	 * The file of the last track whose load failed with error -1 or -3.
	 */
	String loadError;
	String infoTitle;
	String infoArtist;
	String infoAlbum;
	String infoComment;
	String infoDetails;
	String infoFileName;
	boolean infoReady;

	static void access$3300(Audioplayer_1578023880_d029eb6747_1baff08053 outer, AudioItem item, LoadResult result) {
		outer.showTrackInfo(item, result);
	}

	@Override
	PlaylistListener.LoadListener createLoadListener(AudioItem item) {
		return new Audioplayer_1578023880_d029eb6747_1baff08053$16(this, item);
	}

	@Override
	TrackInfoListener createTrackInfoListener(AudioItem item) {
		return new Audioplayer_1578023880_d029eb6747_1baff08053$17(this, item);
	}

	@Override
	Runnable createNoInfoRunnable(AudioItem item) {
		return new Audioplayer_1578023880_d029eb6747_1baff08053$18(this, item);
	}

	@Override
	Runnable createErrorRunnable() {
		return new Audioplayer_1578023880_d029eb6747_1baff08053$19(this);
	}

	@Override
	String[] getInfoLines() {
		return new String[] {infoTitle, infoArtist, infoAlbum, infoComment, infoDetails, infoFileName};
	}
}
