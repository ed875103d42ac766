package com.calrirex.piano_heroes;

/**
 * A player screen whose callbacks are Audioplayer_1578023916_501de7f306_b7614d4849$16 to $19.
 */
public class Audioplayer_1578023916_501de7f306_b7614d4849 extends AudioplayerActivity {
	/**
	 * The file of the last track whose load failed with error -1 or -3.
	 */
	String failedPlaylistId;
	String infoTitle;
	String infoArtist;
	String infoAlbum;
	String infoGenre;
	String infoComment;
	String infoLocation;
	boolean showingTrackInfo;

	static void access$3300(Audioplayer_1578023916_501de7f306_b7614d4849 outer, AudioItem item, LoadResult result) {
		outer.showTrackInfo(item, result);
	}

	static void access$5100(Audioplayer_1578023916_501de7f306_b7614d4849 outer) {
		outer.populateTextView();
	}

	static void access$5300(Audioplayer_1578023916_501de7f306_b7614d4849 outer) {
		outer.dismissWaitForAudioDialog();
	}

	static void access$5500(Audioplayer_1578023916_501de7f306_b7614d4849 outer) {
		outer.notifyInfoChanged();
	}

	@Override
	PlaylistListener.LoadListener createLoadListener(AudioItem item) {
		return new Audioplayer_1578023916_501de7f306_b7614d4849$16(this, item);
	}

	@Override
	TrackInfoListener createTrackInfoListener(AudioItem item) {
		return new Audioplayer_1578023916_501de7f306_b7614d4849$17(this, item);
	}

	@Override
	Runnable createNoInfoRunnable(AudioItem item) {
		return new Audioplayer_1578023916_501de7f306_b7614d4849$18(this, item);
	}

	@Override
	Runnable createErrorRunnable() {
		return new Audioplayer_1578023916_501de7f306_b7614d4849$19(this);
	}

	@Override
	String[] getInfoLines() {
		return new String[] {infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoLocation};
	}
}
