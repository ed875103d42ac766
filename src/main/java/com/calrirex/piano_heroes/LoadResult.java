package com.calrirex.piano_heroes;

import java.io.File;

/**
 * A track whose file was found and can be read.
 */
class LoadResult {
	final File file;

	LoadResult(File file) {
		this.file = file;
	}
}
