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

/**
 * Runs load, expand and save requests one at a time on the IntentService worker thread. Each
 * status change is also written to shared preferences, so other components can read it with
 * readStatus() without binding to the service.
 */
public class Audioplayer_1578023853_2b439ab56d_35bb5f118e_PlaylistManager extends IntentService
{
	/**
	 * An action to load a playlist file.
	 */
	static final String ACTION_LOAD = "com.calrirex.piano_heroes.Audioplayer_1578023853_2b439ab56d_35bb5f118e.PlaylistManager.action.LOAD";
	/**
	 * An action to expand a stub playlist.
	 */
	static final String ACTION_EXPAND = "com.calrirex.piano_heroes.Audioplayer_1578023853_2b439ab56d_35bb5f118e.PlaylistManager.action.EXPAND";
	/**
	 * An action to save a playlist (typically, an expanded one).
	 */
	static final String ACTION_SAVE = "com.calrirex.piano_heroes.Audioplayer_1578023853_2b439ab56d_35bb5f118e.PlaylistManager.action.SAVE";
	/**
	 * An action to cancel the loading or expanding of a playlist.
	 */
	static final String ACTION_CANCEL = "com.calrirex.piano_heroes.Audioplayer_1578023853_2b439ab56d_35bb5f118e.PlaylistManager.action.CANCEL";

	/**
	 * An intent broadcast indicating a failure to load a playlist.
	 */
	static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.calrirex.piano_heroes.Audioplayer_1578023853_2b439ab56d_35bb5f118e.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	/**
	 * An intent broadcast indicating a successful load of a playlist.
	 */
	static final String BROADCAST_PLAYLIST_LOADED = "com.calrirex.piano_heroes.Audioplayer_1578023853_2b439ab56d_35bb5f118e.PlaylistManager.broadcast.PLAYLIST_LOADED";
	/**
	 * An intent broadcast indicating a successful save of a playlist.
	 */
	static final String BROADCAST_PLAYLIST_SAVED = "com.calrirex.piano_heroes.Audioplayer_1578023853_2b439ab56d_35bb5f118e.PlaylistManager.broadcast.PLAYLIST_SAVED";
	/**
	 * An intent broadcast indicating expansion of a playlist is complete.
	 */
	static final String BROADCAST_PLAYLIST_EXPANDED = "com.calrirex.piano_heroes.Audioplayer_1578023853_2b439ab56d_35bb5f118e.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	/**
	 * An intent broadcast indicating an error or a cancelled operation.
	 */
	static final String BROADCAST_ERROR = "com.calrirex.piano_heroes.Audioplayer_1578023853_2b439ab56d_35bb5f118e.PlaylistManager.broadcast.ERROR";

	/**
	 * The pathname of the playlist file to load or to save.
	 */
	static final String EXTRA_FILENAME = "com.calrirex.piano_heroes.PlaylistManager.extra.FILENAME";
	/**
	 * The maximum age a playlist may be before requiring that it be refreshed.
	 */
	static final String EXTRA_MAX_AGE_MILLISECS = "com.calrirex.piano_heroes.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * The ID of an array of file locations.
	 */
	static final String EXTRA_FILES_RES_ID = "com.calrirex.piano_heroes.PlaylistManager.extra.FILES_RES_ID";
	/**
	 * The ID of an array of track titles.
	 */
	static final String EXTRA_TITLES_RES_ID = "com.calrirex.piano_heroes.PlaylistManager.extra.TITLES_RES_ID";
	/**
	 * The ID of an array of track descriptions.
	 */
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.calrirex.piano_heroes.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	/**
	 * The ID of an array of track types.
	 */
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.calrirex.piano_heroes.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/**
	 * Indicates whether a playlist should be saved immediately after expanding it.
	 */
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.calrirex.piano_heroes.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * The status of the playlist manager.
	 */
	static final String EXTRA_STATUS = "com.calrirex.piano_heroes.PlaylistManager.extra.STATUS";
	/**
	 * The ID of the playlist.
	 */
	static final String EXTRA_PLAYLIST_ID = "com.calrirex.piano_heroes.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * The prefix of the playlist manager's action and broadcast names.
	 */
	private static String actionPrefix = "com.calrirex.piano_heroes.Audioplayer_1578023853_2b439ab56d_35bb5f118e.PlaylistManager.";
	/**
	 * The name of the shared preferences file holding the status.
	 */
	private static final String PREFS_NAME = "com.calrirex.piano_heroes.Audioplayer_1578023853_2b439ab56d_35bb5f118e.PlaylistManager";
	/**
	 * The status of the playlist.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * The loader of the current or most recent load or save operation.
	 */
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * The expander of the current or most recently expanded (stub) playlist.
	 */
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * The current playlist or the most-recently loaded playlist.
	 */
	private static Playlist currentPlaylist;
	/**
	 * The broadcast manager.
	 */
	private LocalBroadcastManager broadcastManager;
	/**
	 * A flag to indicate whether the playlist manager should cancel operation.
	 */
	private volatile boolean cancelled;

	/**
	 * Constructor for PlaylistManager intent service class.
	 */
	public Audioplayer_1578023853_2b439ab56d_35bb5f118e_PlaylistManager()
	{
		// IntentService uses this name for its worker thread.
		super("Audioplayer_1578023853_2b439ab56d_35bb5f118e_PlaylistManager");
	}

	/**
	 * Create an intent to load {@code filename} without an age check.
	 * 
	 * @param context The context.
	 * @param filename The pathname of the playlist file.
	 * @return The intent.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent;

		intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1578023853_2b439ab56d_35bb5f118e_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A zero max age turns off the staleness check in loadPlaylist; without this extra,
		// onHandleIntent would apply its 24-hour default.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return intent;
	}

	/**
	 * Set the current playlist.
	 * 
	 * @param playlist The current playlist.
	 */
	static void setCurrentPlaylist(Playlist playlist)
	{
		// Static, so the playlist is shared by every instance of the service and outlives any one
		// of them while the process lives.
		currentPlaylist = playlist;
	}

	/**
	 * Loads a playlist file and sets the status to FRESH, STALE, NOT_FOUND or ERROR_LOADING.
	 * 
	 * @param filename Pathname of the playlist file.
	 * @param maxAgeMilliSecs The maximum age in milliseconds a playlist may be; zero or less
	 * 	           disables the check.
	 * @return The playlist. If {@code null}, see the playlist manager {@link PlaylistStatus} status
	 *            property.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs)
	{
		Playlist playlist;

		playlist = null;
		// Kept in a field so onStartCommand and onDestroy can cancel it from the main thread while
		// load() runs here.
		loader = new Playlist.PlaylistLoader();

		if (loader != null)
		{
			try
			{
				long lastModifiedThen;
				long elapsedSinceModified;

				// Time at which loading started.
				lastModifiedThen = System.currentTimeMillis();

				loader.load(this, filename);

				// A cancelled or failed load without an exception returns null; a failed one sets
				// ERROR_LOADING, and onHandleIntent checks the cancel flags itself.
				if ((loader.isCancelled() == false) && (loader.hasFailed() == false))
				{
					// Check if the playlist is stale
					elapsedSinceModified = lastModifiedThen - loader.timestamp;

					// A timestamp later than the start time gives a negative age, which counts as
					// stale unless the check is off. Example: start 100,000, timestamp 40,000, age
					// 60,000 ms; fresh with max age 86,400,000, stale with 50,000.
					if ((maxAgeMilliSecs <= 0) || ((elapsedSinceModified >= 0) && (elapsedSinceModified <= maxAgeMilliSecs)))
					{
						// Fresh enough, or no age check requested
						playlist = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);

						// Only a fresh playlist is reported to AudioService, before onHandleIntent
						// makes it current.
						AudioService.onPlaylistLoaded(playlist);
					}
					else
					{
						// A stale playlist is not returned.
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if (loader.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e)
			{
				// Kept separate from ERROR_LOADING so receivers of PLAYLIST_NOT_LOADED can tell a
				// missing file from a read error.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Read the status of the playlist manager from the shared preferences.
	 * 
	 * @param context The context of a listener/observer.
	 * @return The status of the playlist manager.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus result;
		SharedPreferences prefs;

		result = PlaylistStatus.UNKNOWN;
		prefs = context.getSharedPreferences(PREFS_NAME, ContextWrapper.MODE_PRIVATE);

		// valueOf throws IllegalArgumentException if the stored string is not a PlaylistStatus
		// name.
		if ((prefs != null) && prefs.contains("STATUS"))
			result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));

		return result;
	}

	/**
	 * Get the prefix of the playlist manager's action and broadcast names.
	 * 
	 * @return The prefix.
	 */
	public static String getPrefix()
	{
		return actionPrefix;
	}

	/**
	 * Get the current playlist or the most-recently loaded playlist.
	 * 
	 * @return The current playlist.
	 */
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * Indicates whether the playlist manager is currently expanding a playlist.
	 * 
	 * @param context The context of the listener/observer.
	 * @return true if expanding.
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		// The status comes from preferences, so it keeps the last value written even after the
		// service is destroyed, because onDestroy writes none.
		PlaylistStatus status;
		status = readStatus(context);

		return (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Indicate whether the playlist manager is currently loading or expanding a playlist.
	 * 
	 * @param context The context of the listener/observer.
	 * @return true if loading or expanding.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status;
		status = readStatus(context);

		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Indicate whether the playlist manager is currently saving or expanding a playlist.
	 * 
	 * @param context The context.
	 * @return true if saving or expanding.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status;
		status = readStatus(context);

		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		// Every broadcast method uses this field, so broadcasts work only after onCreate.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * The loader is left alone during a save so a write under way is not marked cancelled; the
	 * expander is cancelled whatever the status.
	 */
	@Override
	public void onDestroy()
	{
		// Stop a pending or running load unless a save is in progress.
		if (status != PlaylistStatus.SAVING)
			if ((loader != null) && (loader.isPending() || loader.isRunning()))
			{
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}

		if ((expander != null) && (expander.isPending() || expander.isRunning()))
			expander.cancel();

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		// IntentService can deliver a null intent, which is ignored.
		if (intent != null)
		{
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action))
			{
				String filename;
				long maxAgeMilliSecs;
				Playlist playlist;

				setStatus(PlaylistStatus.LOADING);

				filename = intent.getStringExtra(EXTRA_FILENAME);

				// Default: 24 hours
				maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

				// A missing or empty filename is reported through BROADCAST_ERROR, not
				// PLAYLIST_NOT_LOADED.
				if ((filename == null) || ("".equals(filename)))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					playlist = loadPlaylist(filename, maxAgeMilliSecs);

					// Checked after the load because cancel flags are set on the main thread while
					// the load runs here; cancellation wins even if a playlist was returned.
					if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled()))
					{
						// Was loading and is cancelling operation.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null)
					{
						Intent messageIntent;

						if (playlist != null)
						{
							messageIntent = new Intent();
							messageIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							messageIntent.addCategory(Intent.CATEGORY_DEFAULT);

							// The current playlist changes only on a fresh load; stale, missing or
							// failed loads keep the previous one.
							currentPlaylist = playlist;

							messageIntent.putExtra(EXTRA_FILENAME, filename);
							messageIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

							broadcastManager.sendBroadcast(messageIntent);
						}
					}
					else
					{
						Intent messageIntent;

						messageIntent = new Intent();

						messageIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						messageIntent.addCategory(Intent.CATEGORY_DEFAULT);

						// Receivers use this status to tell STALE, NOT_FOUND and ERROR_LOADING
						// apart.
						messageIntent.putExtra(EXTRA_STATUS, status.name());
						messageIntent.putExtra(EXTRA_FILENAME, filename);

						broadcastManager.sendBroadcast(messageIntent);
					}
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				Playlist playlist_old;								// The old stub playlist

				setStatus(PlaylistStatus.EXPANDING);

				// Expansion needs a current playlist, set by an earlier load or by
				// setCurrentPlaylist.
				playlist_old = currentPlaylist;

				if (playlist_old == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				else
				{
					String playlistId;								// ID of the stub playlist
					int filesResId;
					int titlesResId;
					int descriptionsResId;
					int trackTypesResId;
					String filename;								// Filename of expanded playlist file
					boolean saveAfterExpanding;
					Playlist playlist;								// The expanded playlist

					playlistId = playlist_old.id;
					// A missing ID defaults to 0, which getStringArray rejects with
					// Resources.NotFoundException, so all four IDs must be supplied.
					filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns off saving, but a null one does not; savePlaylist
					// then reports ERROR_SAVING.
					saveAfterExpanding = !("".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					playlist = null;

					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist_old.id);
						return;
					}
					else if (playlist_old != null)
					{
						Resources resources;

						resources = this.getResources();

						if (resources != null)
						{
							// Stored in the field so a cancel request from the main thread can
							// reach it during addTracks().
							this.expander = new Playlist.PlaylistExpander(playlist_old.id, playlist_old.title);

							if (this.expander != null)
							{
								String[] filenames;
								String[] titles;							// Track titles
								String[] descriptions;						// Track descriptions
								String[] trackTypes;						// Track types

								filenames = resources.getStringArray(filesResId);
								titles = resources.getStringArray(titlesResId);
								descriptions = resources.getStringArray(descriptionsResId);
								trackTypes = resources.getStringArray(trackTypesResId);

								// The expander takes only ID and title in its constructor, so the
								// other stub metadata is copied here.
								expander.creator = playlist_old.creator;
								expander.info = playlist_old.info;
								expander.annotation = playlist_old.annotation;
								expander.image = playlist_old.image;

								playlist = expander.addTracks(filenames, titles, descriptions, trackTypes).build();
							}
						}
					}

					// The expander may have been cancelled without having created a playlist object.
					if ((expander != null) && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (playlist == null)
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
					else
					{
						Intent messageIntent;

						setStatus(PlaylistStatus.EXPANDED);
						// AudioService gets the expanded playlist, before it replaces the old stub
						// as current.
						AudioService.onPlaylistExpanded(playlist);

						if (playlist != null)
						{
							messageIntent = new Intent();

							messageIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							messageIntent.addCategory(Intent.CATEGORY_DEFAULT);

							// A later ACTION_SAVE will then write the expanded playlist.
							currentPlaylist = playlist;
							messageIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(messageIntent);
						}

						// The save runs after the EXPANDED broadcast, so receivers see EXPANDED
						// before SAVED or the error.
						if (saveAfterExpanding)
							savePlaylist(playlist, filename);
					}
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				// Set here so isSavingOrExpanding and onDestroy see SAVING from the start of the
				// request.
				setStatus(PlaylistStatus.SAVING);
				// A null current playlist produces ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Cancelling is handled in onStartCommand().
			}
		}
	}

	/**
	 * Runs on the main thread when the intent arrives, so a cancel takes effect while
	 * onHandleIntent is still busy with earlier work.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();

			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;

				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

				if (expander != null)
					expander.cancel();

				// stopSelf() without a start ID stops the service even with intents still queued;
				// onDestroy then cancels the loader and expander again.
				stopSelf();
			}
		}

		// The cancel intent is still queued, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Set the status of the playlist manager.
	 * 
	 * @param status The new status.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		writeStatusPref("STATUS", status);
	}

	/**
	 * Write the PlaylistManager status to a SharedPreferences file. Usage:
	 * 
	 * 	writeStatusPref("STATUS", status);
	 * 
	 * @param key The name of the SharedPreferences key.
	 * @param value The value of the SharedPreferences key.
	 */
	private void writeStatusPref(String key, PlaylistStatus value)
	{
		SharedPreferences preferences;

		preferences = this.getSharedPreferences(PREFS_NAME, ContextWrapper.MODE_PRIVATE);

		if (preferences != null)
		{
			SharedPreferences.Editor editor;

			editor = preferences.edit();

			if (editor != null)
			{
				editor.putString(key, value.name());
				// commit() writes synchronously, so a component reading the status right after a
				// broadcast sees the new value.
				editor.commit();
			}
		}
	}

	/**
	 * Broadcast an error together with the current status.
	 * 
	 * @param filename Optional filename of the playlist file.
	 * @param playlistId Optional ID of the playlist.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent messageIntent;

		messageIntent = new Intent();

		messageIntent.setAction(BROADCAST_ERROR);
		messageIntent.addCategory(Intent.CATEGORY_DEFAULT);

		// The status is read at send time, so callers set it before broadcasting.
		messageIntent.putExtra(EXTRA_STATUS, status.name());

		if (filename != null)
			messageIntent.putExtra(EXTRA_FILENAME, filename);

		if (playlistId != null)
			messageIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

		broadcastManager.sendBroadcast(messageIntent);
	}

	/**
	 * Broadcast invoked after a playlist is saved to a file.
	 * 
	 * @param filename Pathname of the saved playlist file.
	 */
	private void broadcastPlaylistSaved(String filename)
	{
		Intent messageIntent;

		messageIntent = new Intent();

		messageIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		messageIntent.addCategory(Intent.CATEGORY_DEFAULT);

		messageIntent.putExtra(EXTRA_FILENAME, filename);

		broadcastManager.sendBroadcast(messageIntent);
	}

	/**
	 * Save the playlist to a file. Set the status to either {@code PlaylistStatus.SAVED} or
	 * {@code PlaylistStatus.ERROR_SAVING} before sending the broadcast message.
	 * 
	 * @param playlist The playlist to save.
	 * @param filename Pathname of the file to save the playlist to, if {@code filename}
	 *            is not {@code null} and not an empty string ("").
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if ((playlist == null) || (filename == null) || ("".equals(filename)))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else
		{
			setStatus(PlaylistStatus.SAVING);

			// Replaces the load loader; onDestroy checks for SAVING so it does not cancel this
			// one.
			loader = new Playlist.PlaylistLoader(playlist);

			if (loader == null)
				return;

			try
			{
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}

			// Reached only after an IOException from save().
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
}
