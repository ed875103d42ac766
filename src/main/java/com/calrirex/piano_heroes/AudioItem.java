package com.calrirex.piano_heroes;

/**
 * One track of a playlist. The file name is relative to the app's music folder.
 */
class AudioItem {
	final String title;
	final String fileName;
	final String description;
	final String trackType;

	AudioItem(String title, String fileName, String description, String trackType) {
		this.title = title;
		this.fileName = fileName;
		this.description = description;
		this.trackType = trackType;
	}
}
