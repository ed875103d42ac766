package com.calrirex.piano_heroes;

/**
 * Keeps the playlist that playback follows. The playlist managers tell it of each fresh load and
 * of each expansion; playback itself is not part of this app's source.
 */
final class AudioService {

	/**
	 * The playlist playback follows, or null.
	 */
	static volatile Playlist playlist;

	private AudioService() {
	}

	static void onPlaylistLoaded(Playlist loaded) {
		playlist = loaded;
	}

	/**
	 * Playback follows the expanded playlist in place of its stub.
	 */
	static void onPlaylistExpanded(Playlist expanded) {
		playlist = expanded;
	}
}
