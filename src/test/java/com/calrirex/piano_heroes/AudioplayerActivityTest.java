/*
 * Drives each listed player activity through Robolectric and checks what its track grid and
 * dialogs show. The static start helper sets up the activity. It then takes each service intent
 * the activity started from the application shadow and runs it on one playlist-manager instance by
 * calling IntentService.onHandleIntent reflectively. After each intent it idles the main looper,
 * so broadcasts arrive and any intents they start join the queue. Tests create empty files in the
 * activity's external music directory and register tags or exceptions for them with the retriever
 * shadow. They then click grid rows and poll with waitFor, since track info is read off the main
 * thread.
 */
package com.calrirex.piano_heroes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.ProgressDialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The player screen's jobs, run over all seven activities as Android starts them, with the
 * playlist service they start run as the system would run it. Robolectric's MediaMetadataRetriever
 * shadow supplies the tracks' tags.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class AudioplayerActivityTest {

	/**
	 * Each row pairs an activity class with the name of the String field where that activity keeps
	 * its last track-info failure; missingOrUnreadableTrackEndsInTheToast reads that field
	 * reflectively, so a renamed field fails with NoSuchFieldException.
	 */
	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static List<Object[]> activities() {
		return Arrays.asList(new Object[][] {
			{Audioplayer_1578023837_7dbd6f1751_3b4ff39448.class, "errorMessage"},
			{Audioplayer_1578023853_2b439ab56d_35bb5f118e.class, "lastFailedFilename"},
			{Audioplayer_1578023867_0146869bf7_fd70a312c3.class, "lastMessage"},
			{Audioplayer_1578023880_d029eb6747_1baff08053.class, "loadError"},
			{Audioplayer_1578023893_22519f5397_1d2ac294c5.class, "lastError"},
			{Audioplayer_1578023916_501de7f306_b7614d4849.class, "failedFilename"},
			{Audioplayer_1578023932_8a817aa435_83ed09431a.class, "loadError"},
		});
	}

	private final Class<? extends AudioplayerActivity> activityClass;
	private final String errorField;
	private Application app;
	private AudioplayerActivity activity;
	/**
	 * Index-aligned with files: titles[i] is the row text and dialog title expected for files[i].
	 */
	private String[] titles;
	private String[] files;

	public AudioplayerActivityTest(Class<? extends AudioplayerActivity> activityClass, String errorField) {
		this.activityClass = activityClass;
		this.errorField = errorField;
	}

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		titles = app.getResources().getStringArray(R.array.track_titles);
		files = app.getResources().getStringArray(R.array.track_files);
		// The manager's playlist is held in static state, so it is cleared here to keep a playlist
		// from an earlier test out of this one.
		Audioplayer_1578023757_045178fc9c_5d9735b788_PlaylistManager.setLoadedPlaylist(null);
	}

	@After
	public void tearDown() throws Exception {
		// LocalBroadcastManager is a process-wide singleton; resetting it keeps receivers and the
		// application of one test from leaking into the next.
		PlaylistManagerTest.resetLocalBroadcastManager();
	}

	@Test
	public void gridShowsTheExpandedThenTheSavedPlaylist() throws Exception {
		ActivityController<? extends AudioplayerActivity> first = start();
		assertEquals(Arrays.asList(titles), shownTitles());
		assertTrue(app.getFileStreamPath(AudioplayerActivity.PLAYLIST_FILE).exists());
		first.pause().stop().destroy();

		// Clearing the static playlist makes the second start rebuild the same grid from the file
		// the first start wrote, after which the status must read FRESH.
		Audioplayer_1578023757_045178fc9c_5d9735b788_PlaylistManager.setLoadedPlaylist(null);
		start();
		assertEquals(Arrays.asList(titles), shownTitles());
		assertEquals(PlaylistStatus.FRESH, Audioplayer_1578023757_045178fc9c_5d9735b788_PlaylistManager.readStatus(app));
	}

	@Test
	public void trackInfoDialogShowsTagsOrBlanksAndReplacesEarlierInfo() throws Exception {
		start();
		// trackFile creates an empty file, and the shadow answers metadata queries by path, so the
		// tags are registered for that exact path.
		String tagged = trackFile(0).getPath();
		ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Beethoven");
		ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Bagatelles");
		ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_GENRE, "Classical");
		// The second track's file gets no tags, so its dialog must show only its title and file
		// name.
		trackFile(1);

		String info = tap(0);
		for (String shown : new String[] {titles[0], "Beethoven", "Bagatelles", "Classical", files[0]}) {
			assertTrue(info, info.contains(shown));
		}
		// Dialog 3, the wait dialog, must be gone once the info is shown.
		assertFalse(waitDialogShows());

		info = tap(1);
		assertTrue(info, info.contains(titles[1]) && info.contains(files[1]));
		// The second dialog must be a new one, with no text left from the first track.
		assertFalse(info, info.contains("Beethoven") || info.contains(titles[0]));
		assertFalse(waitDialogShows());
	}

	@Test
	public void missingOrUnreadableTrackEndsInTheToast() throws Exception {
		start();
		// Track 2's file has not been created, so reading its info fails: the activity shows one
		// toast and stores a message ending in the file name in the field named by errorField.
		clickTrack(2);
		waitFor(() -> ShadowToast.shownToastCount() == 1);
		assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
		String error = (String) activityClass.getDeclaredField(errorField).get(activity);
		assertTrue(error, error.endsWith(files[2]));
		assertFalse(waitDialogShows());

		// The file now exists, but the shadow throws IllegalArgumentException for its data source,
		// as on a file that is not audio; a second toast must follow, and neither dialog 3 nor
		// dialog 2 may remain.
		String unreadable = trackFile(2).getPath();
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(unreadable), new IllegalArgumentException("not audio"));
		clickTrack(2);
		waitFor(() -> ShadowToast.shownToastCount() == 2);
		assertFalse(waitDialogShows());
		assertNull(shadowOf(activity).getDialogById(2));
	}

	/**
	 * Starts the activity and runs the playlist service intents it starts, and those that follow.
	 */
	private ActivityController<? extends AudioplayerActivity> start() throws Exception {
		ActivityController<? extends AudioplayerActivity> controller = start(activityClass);
		// Kept for the instance helpers, which read this activity's views and dialogs.
		activity = controller.get();
		return controller;
	}

	static ActivityController<? extends AudioplayerActivity> start(Class<? extends AudioplayerActivity> activityClass) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// setup() runs create, start, postCreate, resume and visible, so the activity has already
		// queued its service intents before the loop below runs.
		ActivityController<? extends AudioplayerActivity> controller = Robolectric.buildActivity(activityClass).setup();
		// One manager instance handles every queued intent, so state it keeps in instance fields
		// carries from one intent to the next.
		IntentService manager = Robolectric.buildService(Audioplayer_1578023757_045178fc9c_5d9735b788_PlaylistManager.class).create().get();
		// onHandleIntent is protected on IntentService; invoking it directly runs each job
		// synchronously on the test thread instead of the service's worker thread.
		Method onHandleIntent = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
		onHandleIntent.setAccessible(true);
		// Idling after each intent delivers its broadcasts; intents the activity starts in
		// response join the queue, and the loop ends only when none is left.
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
			onHandleIntent.invoke(manager, intent);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return controller;
	}

	private List<String> shownTitles() {
		return shownTitles(activity);
	}

	/**
	 * Reads the text of each attached row, so the list holds only rows the RecyclerView has laid
	 * out, not every adapter item.
	 */
	static List<String> shownTitles(AudioplayerActivity activity) {
		RecyclerView trackList = activity.findViewById(R.id.track_list);
		List<String> shown = new ArrayList<>();
		for (int i = 0; i < trackList.getChildCount(); i++) {
			shown.add(((TextView) trackList.getChildAt(i)).getText().toString());
		}
		return shown;
	}

	private File trackFile(int index) throws Exception {
		File file = new File(activity.getExternalFilesDir(Environment.DIRECTORY_MUSIC), files[index]);
		// The music directory may not exist yet on the shadow file system.
		file.getParentFile().mkdirs();
		// createNewFile returns false for an existing file, so each index can be created only once
		// per test.
		assertTrue(file.createNewFile());
		return file;
	}

	private void clickTrack(int index) {
		((RecyclerView) activity.findViewById(R.id.track_list)).getChildAt(index).performClick();
	}

	/**
	 * Taps a track and waits for dialog 2.
	 *
	 * @return The text dialog 2 shows.
	 */
	private String tap(int index) throws Exception {
		// Remembering the dialog showing before the click lets the wait tell a fresh info dialog
		// from the one still showing for an earlier track.
		Dialog before = infoDialog();
		clickTrack(index);
		waitFor(() -> infoDialog() != null && infoDialog() != before);
		return shadowOf((AlertDialog) infoDialog()).getMessage().toString();
	}

	/**
	 * @return The info dialog now showing, or null.
	 */
	private static Dialog infoDialog() {
		Dialog latest = ShadowDialog.getLatestDialog();
		// ProgressDialog extends AlertDialog, so it is excluded explicitly; otherwise a showing
		// progress dialog would be taken for the info dialog.
		return latest != null && !(latest instanceof ProgressDialog) && latest.isShowing() ? latest : null;
	}

	/**
	 * Robolectric's removeDialog forgets the dialog without dismissing it: dialog 3 is gone once
	 * the activity no longer holds it.
	 */
	private boolean waitDialogShows() {
		return shadowOf(activity).getDialogById(3) != null;
	}

	/**
	 * The tracks are read on the activity's worker thread: idles the main looper until done.
	 */
	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		// Polls at most 500 times, 10 ms apart (about five seconds), idling the main looper each
		// time so results posted by the worker run; the assert after the loop fails the test if
		// the condition never held.
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(done.getAsBoolean());
	}
}
