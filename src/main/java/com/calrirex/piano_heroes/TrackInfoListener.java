package com.calrirex.piano_heroes;

/**
 * Told the tags of a track once they have been read.
 */
interface TrackInfoListener {
	void onTrackInfo(TrackInfo trackInfo);
}
