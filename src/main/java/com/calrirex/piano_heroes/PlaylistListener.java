package com.calrirex.piano_heroes;

/**
 * Listeners of the player screen's playlist tracks.
 */
interface PlaylistListener {

	/**
	 * Told the outcome of loading a track's file.
	 */
	interface LoadListener {
		void onLoaded(LoadResult result);

		/**
		 * @param errorCode -1 when the file is missing, -3 when it cannot be read.
		 */
		void onError(String fileUriOrPath, int errorCode);
	}
}
