package com.calrirex.piano_heroes;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app here: Robolectric plays the system's part, starts the launcher activity the
 * manifest names, runs the playlist service it starts and prints what the screen then shows.
 * Not a test (Surefire's default includes leave it out); the README's start command names it.
 */
@RunWith(RobolectricTestRunner.class)
public class StartPianoHeroes {

	@After
	public void tearDown() throws Exception {
		PlaylistManagerTest.resetLocalBroadcastManager();
	}

	@Test
	public void start() throws Exception {
		String launcher = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName()).getComponent().getClassName();
		AudioplayerActivity activity = AudioplayerActivityTest.start(Class.forName(launcher).asSubclass(AudioplayerActivity.class)).get();
		System.out.println(activity.getTitle() + " (" + launcher + ")");
		for (String title : AudioplayerActivityTest.shownTitles(activity)) {
			System.out.println("  " + title);
		}
	}
}
