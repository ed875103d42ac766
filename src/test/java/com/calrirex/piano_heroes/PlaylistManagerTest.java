/*
 * Runs each playlist job for every listed manager class by invoking onHandleIntent directly on one
 * service instance per test. After each job it idles the main looper, so local broadcasts reach a
 * receiver that records them in order. Each manager names its static playlist accessors and status
 * queries differently, so the parameter row gives those names and call finds them reflectively
 * among the class's declared methods. Action and broadcast names use a prefix derived from the
 * manager's simple name, while extras share one fixed prefix. Assertions check the last
 * broadcast's action and STATUS extra, the status query and the playlist held.
 */
package com.calrirex.piano_heroes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Each job of the playlist service, run over all eight managers as Android starts them: their own
 * intents, the app's private files and their local broadcasts.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
	/**
	 * Every manager reads and writes its extras under this single prefix, unlike actions and
	 * broadcasts, which carry the per-class prefix.
	 */
	private static final String EXTRA = "com.calrirex.piano_heroes.PlaylistManager.extra.";
	/**
	 * One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
	 */
	private static final long DAY = 24L * 60 * 60 * 1000;

	/**
	 * Columns are the manager class, then the names of its static setter and getter for the
	 * current playlist, its status query, and its loading and saving queries.
	 */
	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static List<Object[]> managers() {
		return Arrays.asList(new Object[][] {
			{Audioplayer_1578023757_045178fc9c_5d9735b788_PlaylistManager.class, "setLoadedPlaylist", "getLoadedPlaylist", "readStatus", "isLoading", "isSaving"},
			{Audioplayer_1578023837_7dbd6f1751_3b4ff39448_PlaylistManager.class, "setCurrentPlaylist", "getCurrentPlaylist", "readStatus", "isLoadingOrExpanding", "isSavingOrExpanding"},
			{Audioplayer_1578023853_2b439ab56d_35bb5f118e_PlaylistManager.class, "setCurrentPlaylist", "getCurrentPlaylist", "readStatus", "isLoadingOrExpanding", "isSavingOrExpanding"},
			{Audioplayer_1578023867_0146869bf7_fd70a312c3_PlaylistManager.class, "setCurrentPlaylist", "getCurrentPlaylist", "readStatus", "isLoadingOrExpanding", "isSavingOrExpanding"},
			{Audioplayer_1578023880_d029eb6747_1baff08053_PlaylistManager.class, "setCurrentPlaylist", "getCurrentPlaylist", "readStatus", "isLoadingOrExpanding", "isSavingOrExpanding"},
			{Audioplayer_1578023893_22519f5397_1d2ac294c5_PlaylistManager.class, "setCurrentPlaylist", "getCurrentPlaylist", "getStatus", "isLoading", "isSaving"},
			{Audioplayer_1578023916_501de7f306_b7614d4849_PlaylistManager.class, "setCurrentPlaylist", "getCurrentPlaylist", "getStatus", "isLoading", "isSaving"},
			{Audioplayer_1578023932_8a817aa435_83ed09431a_PlaylistManager.class, "setCurrentPlaylist", "getCurrentPlaylist", "getStatus", "isLoadingOrExpanding", "isSavingOrExpanding"},
		});
	}

	private final Class<? extends IntentService> managerClass;
	private final String setCurrent;
	private final String getCurrent;
	private final String status;
	private final String isLoading;
	private final String isSaving;
	private final String prefix;
	/**
	 * Every local broadcast seen during the test, in delivery order; assertLast checks the final
	 * entry.
	 */
	private final List<Intent> broadcasts = new ArrayList<>();
	private Application app;
	private IntentService manager;

	public PlaylistManagerTest(Class<? extends IntentService> managerClass, String setCurrent, String getCurrent,
			String status, String isLoading, String isSaving) {
		this.managerClass = managerClass;
		this.setCurrent = setCurrent;
		this.getCurrent = getCurrent;
		this.status = status;
		this.isLoading = isLoading;
		this.isSaving = isSaving;
		// Removes the _PlaylistManager suffix from the simple name, so a class X_PlaylistManager
		// gives "com.calrirex.piano_heroes.X.PlaylistManager.".
		prefix = "com.calrirex.piano_heroes." + managerClass.getSimpleName().replace("_PlaylistManager", "") + ".PlaylistManager.";
	}

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		IntentFilter filter = new IntentFilter();
		// The receiver admits only the five broadcast actions under this manager's prefix; adding
		// CATEGORY_DEFAULT lets intents that carry that category match too.
		for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
			filter.addAction(prefix + "broadcast." + name);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				broadcasts.add(intent);
			}
		}, filter);
		// create() runs the service's onCreate; jobs then go through handle, not onStartCommand.
		manager = Robolectric.buildService(managerClass).create().get();
		// The current playlist is static, so any value left by an earlier test is cleared.
		setCurrent(null);
	}

	@After
	public void tearDown() throws Exception {
		resetLocalBroadcastManager();
	}

	static void resetLocalBroadcastManager() throws Exception {
		// Nulling the singleton field makes the next getInstance build a fresh manager with no
		// registered receivers.
		Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
		instance.setAccessible(true);
		instance.set(null, null);
	}

	@Test
	public void saveThenLoadGivesTheSavedPlaylist() throws Exception {
		Playlist playlist = new Playlist("lesson-1", "Lesson one");
		playlist.tracks.add(new AudioItem("Scales", "scales.mp3", "C major", "exercise"));
		setCurrent(playlist);
		// Saving the current playlist must answer with PLAYLIST_SAVED echoing the file name.
		handle(intent("SAVE").putExtra(EXTRA + "FILENAME", "lesson.json"));
		assertLast("PLAYLIST_SAVED");
		assertEquals("lesson.json", last().getStringExtra(EXTRA + "FILENAME"));

		setCurrent(null);
		handle(intent("LOAD").putExtra(EXTRA + "FILENAME", "lesson.json"));
		assertLast("PLAYLIST_LOADED");
		assertEquals("lesson.json", last().getStringExtra(EXTRA + "FILENAME"));
		assertEquals("lesson-1", last().getStringExtra(EXTRA + "PLAYLIST_ID"));
		Playlist loaded = current();
		assertEquals("Lesson one", loaded.title);
		assertEquals(1, loaded.tracks.size());
		assertEquals("Scales", loaded.tracks.get(0).title);
		assertEquals("scales.mp3", loaded.tracks.get(0).fileName);
		// A load ends FRESH, and AudioService.playlist must be the very instance the manager now
		// holds.
		assertEquals(PlaylistStatus.FRESH, status());
		assertTrue(AudioService.playlist == loaded);
	}

	@Test
	public void loadChecksAgeAndReportsMissingAndUnnamedFiles() throws Exception {
		setCurrent(new Playlist("old", "Old"));
		handle(intent("SAVE").putExtra(EXTRA + "FILENAME", "old.json"));
		setCurrent(null);
		// Backdates the file by two days so that a one-day limit finds it too old.
		app.getFileStreamPath("old.json").setLastModified(System.currentTimeMillis() - 2 * DAY);

		// With a one-day MAX_AGE_MILLISECS the two-day-old file is reported STALE and nothing is
		// held; with 0 the same file loads, so zero turns the age check off.
		handle(intent("LOAD").putExtra(EXTRA + "FILENAME", "old.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", DAY));
		assertLast("PLAYLIST_NOT_LOADED", PlaylistStatus.STALE);
		assertNull(current());
		handle(intent("LOAD").putExtra(EXTRA + "FILENAME", "old.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 0L));
		assertLast("PLAYLIST_LOADED");

		// A name with no file gives NOT_FOUND as a not-loaded broadcast, while an empty name gives
		// an ERROR broadcast with ERROR_LOADING.
		handle(intent("LOAD").putExtra(EXTRA + "FILENAME", "missing.json"));
		assertLast("PLAYLIST_NOT_LOADED", PlaylistStatus.NOT_FOUND);
		handle(intent("LOAD").putExtra(EXTRA + "FILENAME", ""));
		assertLast("ERROR", PlaylistStatus.ERROR_LOADING);
	}

	@Test
	public void loadOfAFileThatIsNoPlaylistFailsWithoutThrowing() throws Exception {
		// Writes text that is not a playlist; handle would propagate any exception, so the parse
		// failure must surface only as the broadcast and the status.
		try (OutputStream out = app.openFileOutput("junk.json", Context.MODE_PRIVATE)) {
			out.write("[not a playlist".getBytes(StandardCharsets.UTF_8));
		}
		handle(intent("LOAD").putExtra(EXTRA + "FILENAME", "junk.json"));
		assertLast("PLAYLIST_NOT_LOADED", PlaylistStatus.ERROR_LOADING);
		assertEquals(PlaylistStatus.ERROR_LOADING, status());
		assertNull(current());
	}

	@Test
	public void expandFillsTheStubFromTheArraysAndSavesIt() throws Exception {
		Playlist stub = new Playlist("stub", "Piano Heroes");
		stub.creator = "creator";
		stub.info = "info";
		stub.annotation = "annotation";
		stub.image = "image.png";
		setCurrent(stub);
		// Pointing AudioService.playlist at the stub lets the test check afterwards that it refers
		// to the manager's expanded result.
		AudioService.playlist = stub;
		// With SAVE_AFTER_EXPANDING, one EXPAND intent yields PLAYLIST_EXPANDED, carrying the
		// playlist id, then PLAYLIST_SAVED; indexOf proves the expanded broadcast is both second
		// to last and the first of its kind.
		handle(expandIntent().putExtra(EXTRA + "FILENAME", "expanded.json").putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
		assertEquals(broadcasts.size() - 2, actions().indexOf("PLAYLIST_EXPANDED"));
		assertEquals("stub", broadcasts.get(broadcasts.size() - 2).getStringExtra(EXTRA + "PLAYLIST_ID"));
		assertLast("PLAYLIST_SAVED");

		Playlist expanded = current();
		assertTrue(AudioService.playlist == expanded);
		assertEquals(Arrays.asList("stub", "Piano Heroes", "creator", "info", "annotation", "image.png"),
				Arrays.asList(expanded.id, expanded.title, expanded.creator, expanded.info, expanded.annotation, expanded.image));
		String[] files = app.getResources().getStringArray(R.array.track_files);
		String[] titles = app.getResources().getStringArray(R.array.track_titles);
		String[] descriptions = app.getResources().getStringArray(R.array.track_descriptions);
		String[] types = app.getResources().getStringArray(R.array.track_types);
		// The test expects track i to come from element i of each of the four arrays, with the
		// track count following the files array.
		assertEquals(files.length, expanded.tracks.size());
		for (int i = 0; i < files.length; i++) {
			AudioItem track = expanded.tracks.get(i);
			assertEquals(Arrays.asList(files[i], titles[i], descriptions[i], types[i]),
					Arrays.asList(track.fileName, track.title, track.description, track.trackType));
		}

		setCurrent(null);
		handle(intent("LOAD").putExtra(EXTRA + "FILENAME", "expanded.json"));
		assertLast("PLAYLIST_LOADED");
		// Reloading the saved file checks that the last track survived the round trip.
		assertEquals(files[files.length - 1], current().tracks.get(files.length - 1).fileName);
	}

	@Test
	public void expandAndSaveNeedACurrentPlaylist() throws Exception {
		// setUp left no current playlist, so expand must report ERROR_EXPANDING and save
		// ERROR_SAVING, each as an ERROR broadcast.
		handle(expandIntent());
		assertLast("ERROR", PlaylistStatus.ERROR_EXPANDING);
		handle(intent("SAVE").putExtra(EXTRA + "FILENAME", "none.json"));
		assertLast("ERROR", PlaylistStatus.ERROR_SAVING);
	}

	@Test
	public void cancelEndsLaterLoadsAndExpansions() throws Exception {
		Playlist stub = new Playlist("stub", "Stub");
		setCurrent(stub);
		handle(expandIntent());
		assertLast("PLAYLIST_EXPANDED");

		// CANCEL is delivered through onStartCommand, the path a start request takes before its
		// job is queued, not through handle; the jobs after it must end cancelled.
		manager.onStartCommand(intent("CANCEL"), 0, 1);
		handle(intent("LOAD").putExtra(EXTRA + "FILENAME", "any.json"));
		assertLast("ERROR", PlaylistStatus.CANCELLED_LOADING);
		setCurrent(stub);
		int before = broadcasts.size();
		handle(expandIntent());
		// A cancelled expand must send exactly one broadcast, the ERROR, and leave the same stub
		// as the current playlist.
		assertEquals(before + 1, broadcasts.size());
		assertLast("ERROR", PlaylistStatus.CANCELLED_EXPANDING);
		assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status());
		assertTrue(current() == stub);
	}

	@Test
	public void statusQueriesReportTheLastStatus() throws Exception {
		setCurrent(new Playlist("stub", "Stub"));
		try {
			// Without the array ids the expansion stops at the resources, still EXPANDING.
			handle(intent("EXPAND"));
		} catch (InvocationTargetException expected) {
			// Resources.NotFoundException
		}
		// The aborted expansion leaves the status at EXPANDING, and while it stays so all three
		// busy queries are true, including the loading and saving ones.
		assertEquals(PlaylistStatus.EXPANDING, status());
		assertTrue((Boolean) call("isExpanding", app) && (Boolean) call(isLoading, app) && (Boolean) call(isSaving, app));

		// A finished load, even one that found no file, ends the busy state for all three queries.
		handle(intent("LOAD").putExtra(EXTRA + "FILENAME", "missing.json"));
		assertEquals(PlaylistStatus.NOT_FOUND, status());
		assertFalse((Boolean) call("isExpanding", app) || (Boolean) call(isLoading, app) || (Boolean) call(isSaving, app));
	}

	private Intent intent(String action) {
		// The explicit component addresses the intent to this manager class, as a start request
		// from the app would.
		return new Intent(prefix + "action." + action, null, app, managerClass);
	}

	private Intent expandIntent() {
		// Passes the four array resource ids from which EXPAND builds the tracks.
		return intent("EXPAND").putExtra(EXTRA + "FILES_RES_ID", R.array.track_files)
				.putExtra(EXTRA + "TITLES_RES_ID", R.array.track_titles)
				.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.track_descriptions)
				.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.track_types);
	}

	/**
	 * Runs the intent as the service's worker thread would, then delivers the broadcasts.
	 */
	private void handle(Intent intent) throws Exception {
		Method onHandleIntent = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
		onHandleIntent.setAccessible(true);
		try {
			onHandleIntent.invoke(manager, intent);
		} finally {
			// Idling in finally still delivers broadcasts sent before a job threw, as in the test
			// that expects an InvocationTargetException.
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private List<String> actions() {
		List<String> actions = new ArrayList<>();
		for (Intent broadcast : broadcasts) {
			// Strips the broadcast prefix so tests compare bare names such as PLAYLIST_SAVED;
			// every recorded action has that prefix because the filter admits no others.
			actions.add(broadcast.getAction().substring((prefix + "broadcast.").length()));
		}
		return actions;
	}

	private Intent last() {
		return broadcasts.get(broadcasts.size() - 1);
	}

	private void assertLast(String action) {
		assertEquals(prefix + "broadcast." + action, last().getAction());
	}

	private void assertLast(String action, PlaylistStatus expected) {
		assertLast(action);
		// The status travels as the enum constant's name in a String extra.
		assertEquals(expected.name(), last().getStringExtra(EXTRA + "STATUS"));
	}

	private PlaylistStatus status() throws Exception {
		// Status queries take the application context as their one argument.
		return (PlaylistStatus) call(status, app);
	}

	private Playlist current() throws Exception {
		return (Playlist) call(getCurrent);
	}

	private void setCurrent(Playlist playlist) throws Exception {
		// The cast makes a null playlist one varargs element; without it the null would be taken
		// as the whole args array.
		call(setCurrent, (Object) playlist);
	}

	private Object call(String name, Object... args) throws Exception {
		// Takes the first declared method with this name and argument count and invokes it with a
		// null receiver, so each listed name must be a static method of the manager class itself;
		// inherited methods are not searched.
		for (Method method : managerClass.getDeclaredMethods()) {
			if (method.getName().equals(name) && method.getParameterCount() == args.length) {
				method.setAccessible(true);
				return method.invoke(null, args);
			}
		}
		throw new NoSuchMethodException(name);
	}
}
