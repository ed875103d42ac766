package com.calrirex.piano_heroes;

/**
 * A player screen whose callbacks are Audioplayer_1578023932_8a817aa435_83ed09431a$16 to $19.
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

	static void access$3300(Audioplayer_1578023932_8a817aa435_83ed09431a outer, AudioItem item, LoadResult result) {
		outer.showTrackInfo(item, result);
	}

	static void access$5100(Audioplayer_1578023932_8a817aa435_83ed09431a outer) {
		outer.populateTextView();
	}

	static void access$5300(Audioplayer_1578023932_8a817aa435_83ed09431a outer) {
		outer.dismissWaitForAudioDialog();
	}

	static void access$5500(Audioplayer_1578023932_8a817aa435_83ed09431a outer) {
		outer.notifyInfoChanged();
	}

	@Override
	PlaylistListener.LoadListener createLoadListener(AudioItem item) {
		return new Audioplayer_1578023932_8a817aa435_83ed09431a$16(this, item);
	}

	@Override
	TrackInfoListener createTrackInfoListener(AudioItem item) {
		return new Audioplayer_1578023932_8a817aa435_83ed09431a$17(this, item);
	}

	@Override
	Runnable createNoInfoRunnable(AudioItem item) {
		return new Audioplayer_1578023932_8a817aa435_83ed09431a$18(this, item);
	}

	@Override
	Runnable createErrorRunnable() {
		return new Audioplayer_1578023932_8a817aa435_83ed09431a$19(this);
	}

	@Override
	String[] getInfoLines() {
		return new String[] {infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoPath};
	}
}
