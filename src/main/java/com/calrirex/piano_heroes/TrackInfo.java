package com.calrirex.piano_heroes;

/**
 * The tags read from a track's file; a tag the file lacks is "".
 */
class TrackInfo {
	final String artist;
	final String album;
	final String genre;

	TrackInfo(String artist, String album, String genre) {
		this.artist = artist;
		this.album = album;
		this.genre = genre;
	}
}
