/*
 * Handles LOAD, EXPAND, SAVE and CANCEL requests for a playlist on the IntentService worker thread
 * and reports each outcome through local broadcasts. Every step records a PlaylistStatus twice: in
 * a volatile field and in private shared preferences. Because of the stored copy, static helpers
 * such as readStatus and isLoadingOrExpanding can check progress without a reference to the
 * service. A loaded or expanded playlist is kept in the static currentPlaylist, which later EXPAND
 * and SAVE requests work on, so EXPAND needs a prior LOAD or setCurrentPlaylist call. CANCEL is
 * acted on in onStartCommand on the calling thread by setting flags that onHandleIntent checks
 * after each long step.
 */
package com.calrirex.piano_heroes;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1578023837_7dbd6f1751_3b4ff39448_PlaylistManager extends IntentService {
	/**
	 * Each ACTION string selects a branch in onHandleIntent; CANCEL is acted on earlier, in
	 * onStartCommand.
	 */
	protected static final String ACTION_LOAD = "com.calrirex.piano_heroes.Audioplayer_1578023837_7dbd6f1751_3b4ff39448.PlaylistManager.action.LOAD";
	protected static final String ACTION_EXPAND = "com.calrirex.piano_heroes.Audioplayer_1578023837_7dbd6f1751_3b4ff39448.PlaylistManager.action.EXPAND";
	protected static final String ACTION_SAVE = "com.calrirex.piano_heroes.Audioplayer_1578023837_7dbd6f1751_3b4ff39448.PlaylistManager.action.SAVE";
	protected static final String ACTION_CANCEL = "com.calrirex.piano_heroes.Audioplayer_1578023837_7dbd6f1751_3b4ff39448.PlaylistManager.action.CANCEL";

	protected static final String EXTRA_FILENAME = "com.calrirex.piano_heroes.PlaylistManager.extra.FILENAME";
	/**
	 * The four RES_ID extras are string-array resource ids, read in the EXPAND branch with a
	 * default of 0 when absent.
	 */
	protected static final String EXTRA_FILES_RES_ID = "com.calrirex.piano_heroes.PlaylistManager.extra.FILES_RES_ID";
	protected static final String EXTRA_TITLES_RES_ID = "com.calrirex.piano_heroes.PlaylistManager.extra.TITLES_RES_ID";
	protected static final String EXTRA_DESCRIPTIONS_RES_ID = "com.calrirex.piano_heroes.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	protected static final String EXTRA_TRACK_TYPES_RES_ID = "com.calrirex.piano_heroes.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * EXPAND only saves afterwards if this flag is true and the filename extra is not the empty
	 * string.
	 */
	protected static final String EXTRA_SAVE_AFTER_EXPANDING = "com.calrirex.piano_heroes.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	protected static final String EXTRA_MAX_AGE_MILLISECS = "com.calrirex.piano_heroes.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * Carries PlaylistStatus.name(), so receivers can turn it back with PlaylistStatus.valueOf.
	 */
	protected static final String EXTRA_STATUS = "com.calrirex.piano_heroes.PlaylistManager.extra.STATUS";
	protected static final String EXTRA_PLAYLIST_ID = "com.calrirex.piano_heroes.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * Assigned in onCreate and used by every broadcast, so no broadcast may be sent before
	 * onCreate.
	 */
	private LocalBroadcastManager broadcastManager;

	/**
	 * Volatile because onStartCommand and onDestroy mark these cancelled from the main thread
	 * while onHandleIntent uses them on the worker thread; loader is replaced on every load and
	 * save.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander builder;
	/**
	 * Mirrors the value stored under "STATUS"; broadcastError and the NOT_LOADED broadcast read
	 * this field, so setStatus must run before them.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a CANCEL in onStartCommand, and nothing here clears it, so it stays true for the
	 * rest of this service instance.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so it outlives each service instance and stays reachable through getCurrentPlaylist
	 * and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;


	/**
	 * LOADED carries filename and playlist id, NOT_LOADED status and filename, EXPANDED the id,
	 * SAVED the filename, ERROR the status plus an optional filename and id.
	 */
	static final String BROADCAST_PLAYLIST_LOADED = "com.calrirex.piano_heroes.Audioplayer_1578023837_7dbd6f1751_3b4ff39448.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.calrirex.piano_heroes.Audioplayer_1578023837_7dbd6f1751_3b4ff39448.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED = "com.calrirex.piano_heroes.Audioplayer_1578023837_7dbd6f1751_3b4ff39448.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_SAVED = "com.calrirex.piano_heroes.Audioplayer_1578023837_7dbd6f1751_3b4ff39448.PlaylistManager.broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_ERROR = "com.calrirex.piano_heroes.Audioplayer_1578023837_7dbd6f1751_3b4ff39448.PlaylistManager.broadcast.ERROR";

	public Audioplayer_1578023837_7dbd6f1751_3b4ff39448_PlaylistManager() {
		super("Audioplayer_1578023837_7dbd6f1751_3b4ff39448_PlaylistManager");
	}

	/* Create an intent of the LOAD action.
	 * Put the specified filename and "zero" max age
	 * of cached playlist as intent extras. */
	static Intent createLoadIntent(final Context context, final String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1578023837_7dbd6f1751_3b4ff39448_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check in loadPlaylist, which only applies when
		// maxAgeMillis > 0.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

    /* Load playlist from the specified filename.
     * Returns null if the stored copy is older than
     * the specified maximum age or loading failed.
     * The current playlist will not be updated */
    private Playlist loadPlaylist(final String filename,
                                  final long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader == null)
            return playlist;
        try {
            // Taken before the read, so the age is measured from the time of the request.
            final long now = System.currentTimeMillis();
            loader.load(this, filename);
            if (loader.hasFailed())
                setStatus(PlaylistStatus.ERROR_LOADING);
            // A cancelled load returns null without changing the status; onHandleIntent then
            // records CANCELLED_LOADING.
            if (loader.isCancelled() || loader.hasFailed())
                return playlist;
            final long age = now - loader.timestamp;
            // Example: maxAgeMillis 60000 and a timestamp 100000 ms before now give age 100000 >
            // 60000, so the result is STALE; a timestamp in the future (age < 0) also counts as
            // stale.
            if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                /* Cached version of the playlist
                 * is older than the specified maximum age. */
                setStatus(PlaylistStatus.STALE);
                return playlist;
            }
            // Only on this path is a playlist returned; it is marked FRESH and passed to
            // AudioService.
            playlist = loader.createPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
        }
        catch (final FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (final IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /* Read last status of the service
     * from its shared preferences
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences sf = context.getSharedPreferences("com.calrirex.piano_heroes.Audioplayer_1578023837_7dbd6f1751_3b4ff39448.PlaylistManager", Context.MODE_PRIVATE);
        // A missing preferences object or a missing key both read as UNKNOWN.
        if (sf == null || !sf.contains("STATUS"))
            return status;
        // valueOf throws IllegalArgumentException if the stored text is not the name of a
        // constant.
        status = PlaylistStatus.valueOf(sf.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    public static String getPrefix() {
        // Equals the shared-preferences file name followed by a period.
        return "com.calrirex.piano_heroes.Audioplayer_1578023837_7dbd6f1751_3b4ff39448.PlaylistManager.";
    }

    /* Set the specified playlist as the current
     * playlist. */
    static void setCurrentPlaylist(final Playlist playlist) {
        // Lets callers provide the playlist that EXPAND and SAVE use without running LOAD.
        currentPlaylist = playlist;
    }

    /* Saves the specified playlist with the specified filename.
	 * Use ACTION_SAVE to save the current playlist */
	private void savePlaylist(final Playlist playlist, final String filename) {
		// A null playlist, or a null or empty filename, is reported as ERROR_SAVING with an error
		// broadcast and writes nothing.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Stored in the field so onDestroy can see it, although onDestroy leaves the loader alone
		// while the status is SAVING.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null)
			return;
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			// The SAVED broadcast goes out only after save returns without an IOException.
			broadcastPlaylistSaved(filename);
		}
		catch (final IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/* Set status of the service
	 * writes the new status to the
	 * service's shared preferences */
	private void setStatus(final PlaylistStatus status) {
		// The field is set before it is persisted, so an error broadcast sent right afterwards
		// carries the new status.
		this.status = status;
		putStatus("STATUS", status);
	}

	/* Send a local broadcast about
	 * saved playlist */
	private void broadcastPlaylistSaved(final String filename) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	/* Put specified key-value pair
	 * into the service's shared preferences */
	private void putStatus(final String key, final PlaylistStatus value) {
		final SharedPreferences sf = getSharedPreferences("com.calrirex.piano_heroes.Audioplayer_1578023837_7dbd6f1751_3b4ff39448.PlaylistManager", Context.MODE_PRIVATE);
		if (sf != null) {
			final SharedPreferences.Editor editor = sf.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit writes synchronously on the worker thread, so readStatus from other
				// components sees the value as soon as setStatus returns.
				editor.commit();
			}
		}
	}

	/* Send a local broadcast about an error */
	private void broadcastError(final String filename, final String playlistID) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistID != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		broadcastManager.sendBroadcast(intent);
	}

	/* Return current playlist */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(final ContextWrapper context) {
		// Reads the persisted status rather than the field, so it works from any ContextWrapper
		// without a reference to the service.
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

    /* Check if the service is saving or expanding the playlist */
    static boolean isSavingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader that is saving is not cancelled, so a save in progress is left to finish;
		// otherwise a pending or running loader is marked CANCELLED directly.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if (builder != null && (builder.isPending() || builder.isRunning()))
			builder.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent == null)
			return;
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			// LOADING is persisted before the filename is checked, so isLoadingOrExpanding reports
			// it at once.
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// The default applies only when the extra is absent; createLoadIntent always puts 0.
			final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			final Playlist playlist = loadPlaylist(filename, maxAge);
			/* It is possible that the user cancelled before the service finished
			 * loading the list, therefore send an appropriate broadcast. */
			if (cancelled || loader != null && loader.isCancelled() || builder != null && builder.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			// A null playlist means NOT_FOUND, STALE or ERROR_LOADING, and the status extra tells
			// receivers which one.
			if (playlist == null) {
				/* Send a broadcast in case of error. */
				final Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_STATUS, status.name());
				broadcast.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcast);
				return;
			}
			/* Send a local broadcast that the playlist
			 * is loaded and set it as the current playlist. */
			final Intent broadcast = new Intent();
			broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			// Only a successful LOAD replaces currentPlaylist; failed or stale loads keep the
			// previous one.
			currentPlaylist = playlist;
			broadcast.putExtra(EXTRA_FILENAME, filename);
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(broadcast);
			return;
		}
		else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			Playlist trackList = null;
			String[] files, titles, descriptions, types;
			// Kept in a local so a concurrent setCurrentPlaylist cannot change the source during
			// expansion.
			final Playlist playlist = currentPlaylist;
			String playlistID = null;
			if (playlist != null)
				playlistID = playlist.id;
			else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}

			final int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int typesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			boolean save;
			// A null filename passes this test, because "".equals(null) is false, and savePlaylist
			// then rejects it with ERROR_SAVING.
			save = !"".equals(filename) &&
			       intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

            /* It is possible that the user cancelled the
             * service before it started expanding, therefore
             * check if it was cancelled.
             * No need to write the new expanded playlist to a file. */
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist.id);
				return;
			}
			else if (playlist != null) {
				final Resources resources = getResources();
				if (resources != null) {
					// The new playlist keeps the source's id and title, which the EXPANDED
					// broadcast reports through trackList.id.
					builder = new Playlist.PlaylistExpander(playlist.id, playlist.title);
					if (builder != null) {
						files = resources.getStringArray(filesResID);
						titles = resources.getStringArray(titlesResID);
						descriptions = resources.getStringArray(descriptionsResID);
						types = resources.getStringArray(typesResID);
						// Copying the metadata keeps the expanded playlist's id, title,
						// creator, info, annotation and image equal to the source.
						builder.creator = playlist.creator;
						builder.info = playlist.info;
						builder.annotation = playlist.annotation;
						builder.image = playlist.image;
						// trackList stays null if getResources returned null or build produced
						// null, and that leads to ERROR_EXPANDING below.
						trackList = builder.addTracks(files, titles, descriptions, types).build();
					}
				}
			}
			// Checked before the null test, so a cancelled expansion is reported as
			// CANCELLED_EXPANDING, not ERROR_EXPANDING.
			if (builder != null && builder.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistID);
				return;
			}
			if (trackList == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistID);
				return;
			}
			/* Expanded playlist is ready, set proper status
			 * and inform AudioService of the new playlist */
			setStatus(PlaylistStatus.EXPANDED);
			AudioService.onPlaylistExpanded(trackList);

			/* Send a local broadcast with the expanded
			 * playlist and set it as the current playlist. */
			if (trackList != null) {
				final Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				// Replacing currentPlaylist means a later SAVE writes the expanded list.
				currentPlaylist = trackList;
				broadcast.putExtra(EXTRA_PLAYLIST_ID, trackList.id);
				broadcastManager.sendBroadcast(broadcast);
			}
			if (save) {
				// The save runs after the EXPANDED broadcast, so the status moves on to SAVING and
				// then to SAVED or ERROR_SAVING.
				savePlaylist(trackList, filename);
				return;
			}
		}
		else if (ACTION_SAVE.equals(action)) {
			// Set here as well as in savePlaylist, so SAVING is persisted before the filename is
			// read.
			setStatus(PlaylistStatus.SAVING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(currentPlaylist, filename);
			return;
		}
		else if (ACTION_CANCEL.equals(action))
			return;
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startID) {
		// onStartCommand runs on the main thread before the intent is queued, so CANCEL takes
		// effect while earlier work is still running on the worker thread.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null)
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (builder != null)
				builder.cancel();
			stopSelf();
		}
		// The CANCEL intent is still handed to super, like every other intent.
		return super.onStartCommand(intent, flags, startID);
	}
}
