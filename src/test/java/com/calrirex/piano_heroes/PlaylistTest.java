/*
 * Checks the state that playlist loading and expanding reach: a playlist is saved to a file, read
 * back by a fresh loader, and each test asserts the resulting state after a normal load, a missing
 * file or a cancel.
 */
package com.calrirex.piano_heroes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;

/**
 * The loader and expander states the playlist managers rely on.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
	/**
	 * Both save and load take this context, so a file saved earlier in a test is the one load
	 * reads back.
	 */
	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void loaderEndsDoneOrFailed() throws Exception {
		Playlist playlist = new Playlist("p", "P");
		playlist.tracks.add(new AudioItem("Scales", "scales.mp3", null, null));
		new Playlist.PlaylistLoader(playlist).save(context, "p.json");

		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		assertTrue(loader.isPending());
		loader.load(context, "p.json");
		assertEquals(Playlist.PlaylistLoader.LoaderState.DONE, loader.state);
		assertEquals("scales.mp3", loader.createPlaylist(context).tracks.get(0).fileName);
		// A track built with a null description still reads back as null after the round trip.
		assertNull(loader.createPlaylist(context).tracks.get(0).description);

		Playlist.PlaylistLoader missing = new Playlist.PlaylistLoader();
		try {
			missing.load(context, "missing.json");
			fail();
		} catch (FileNotFoundException expected) {
			// A failed load both throws and leaves the loader in its failed state.
			assertTrue(missing.hasFailed());
		}
	}

	@Test
	public void cancelledLoaderAndExpanderStopTheirWork() throws Exception {
		new Playlist.PlaylistLoader(new Playlist("p", "P")).save(context, "p.json");
		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		// Cancelling before load makes load keep the cancelled state, and createPlaylist returns
		// null even though the file exists.
		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		loader.load(context, "p.json");
		assertTrue(loader.isCancelled());
		assertNull(loader.createPlaylist(context));

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("p", "P");
		expander.cancel();
		// After cancel, addTracks can still be chained, but build yields null.
		assertNull(expander.addTracks(new String[] {"a.mp3"}, new String[] {"A"}, new String[] {""}, new String[] {""}).build());
		assertTrue(expander.isCancelled());
	}
}
