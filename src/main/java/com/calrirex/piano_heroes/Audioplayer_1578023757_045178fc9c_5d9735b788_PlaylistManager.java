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
 * Service for loading, expanding and saving playlists. Expansion uses string array resources.
 *
 */
public class Audioplayer_1578023757_045178fc9c_5d9735b788_PlaylistManager extends IntentService {
	
	// extras:
	/**
	 * Bundle: extra option containing the filename of a playlist. For expansion requests it is
	 * the optional filename where the playlist will be saved after expansion.
	 */
	public final static String EXTRA_FILENAME = "com.calrirex.piano_heroes.PlaylistManager.extra.FILENAME";
	/**
	 * Bundle: extra option containing the maximum age for a cached playlist to be considered fresh.
	 * It is measured in milliseconds. 0 means no limit.
	 */
	public final static String EXTRA_MAX_AGE_MILLISECS = "com.calrirex.piano_heroes.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * Bundle: extra option containing the resource ID of an ordered array of "file" attributes
	 * used to expand a playlist.
	 */
	public final static String EXTRA_FILES_RES_ID = "com.calrirex.piano_heroes.PlaylistManager.extra.FILES_RES_ID";
	/**
	 * Bundle: extra option containing the resource ID of an ordered array of "title" attributes
	 * used to expand a playlist.
	 */
	public final static String EXTRA_TITLES_RES_ID = "com.calrirex.piano_heroes.PlaylistManager.extra.TITLES_RES_ID";
	/**
	 * Bundle: extra option containing the resource ID of an ordered array of "description" attributes
	 * used to expand a playlist.
	 */
	public final static String EXTRA_DESCRIPTIONS_RES_ID = "com.calrirex.piano_heroes.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	/**
	 * Bundle: extra option containing the resource ID of an ordered array of "track_type" attributes
	 * used to expand a playlist.
	 */
	public final static String EXTRA_TRACK_TYPES_RES_ID = "com.calrirex.piano_heroes.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * Bundle: extra option containing the name of the service status, a value of the
	 * <code>PlaylistStatus</code> enum.
	 */
	public final static String EXTRA_STATUS = "com.calrirex.piano_heroes.PlaylistManager.extra.STATUS";
	/**
	 * Bundle: extra option containing the unique ID of a playlist.
	 */
	public final static String EXTRA_PLAYLIST_ID = "com.calrirex.piano_heroes.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * Bundle: extra option signaling whether to save a playlist to a file after expanding.
	 */
	public final static String EXTRA_SAVE_AFTER_EXPANDING = "com.calrirex.piano_heroes.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	// actions:
	private final static String ACTION_PREFIX = "com.calrirex.piano_heroes.Audioplayer_1578023757_045178fc9c_5d9735b788.PlaylistManager.";
	/**
	* Indicates that the service should load a playlist file. Passing the <code>EXTRA_FILENAME</code>
	* extra option is required.
	*/
	public final static String ACTION_LOAD = ACTION_PREFIX +"action.LOAD";
	/**
	* Indicates that the service should expand the playlist currently loaded in memory, optionally
	* saving it to a file given by the <code>EXTRA_FILENAME</code> and <code>EXTRA_SAVE_AFTER_EXPANDING</code>
	* extra options.
	*/
	public final static String ACTION_EXPAND = ACTION_PREFIX +"action.EXPAND";
	/**
	* Indicates that the service should save the playlist currently loaded in memory.
	* Passing the <code>EXTRA_FILENAME</code> extra option is required.
	*/
	public final static String ACTION_SAVE = ACTION_PREFIX +"action.SAVE";
	/**
	* Indicates that the service should cancel the playlist being loaded or expanded and stop itself.
	*/
	public final static String ACTION_CANCEL = ACTION_PREFIX +"action.CANCEL";
	
	// broadcasts:
	/**
	* Indicates that a playlist file has been saved. Its intent always includes
	* the <code>EXTRA_FILENAME</code> extra option.
	*/
	public final static String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX +"broadcast.PLAYLIST_SAVED";
	/**
	* Indicates that a playlist has been loaded in memory. To access it, it is possible to
	* call the <code>getLoadedPlaylist()</code> method. Its intent always includes
	* the <code>EXTRA_FILENAME</code> and <code>EXTRA_PLAYLIST_ID</code> extra options.
	*/
	public final static String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX +"broadcast.PLAYLIST_LOADED";
	/**
	* Indicates that no playlist has been loaded, for example because the file was not found or
	* has exceeded the given age limit. Its intent always includes the <code>EXTRA_STATUS</code>
	* and <code>EXTRA_FILENAME</code> extra options.
	*/
	public final static String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX +"broadcast.PLAYLIST_NOT_LOADED";
	/**
	* Indicates that a playlist has been expanded in memory. Its intent always includes
	* the <code>EXTRA_PLAYLIST_ID</code> extra option.
	*/
	public final static String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX +"broadcast.PLAYLIST_EXPANDED";
	/**
	* Indicates that a playlist loading/saving/expansion error has occurred. Its intent always includes
	* the <code>EXTRA_STATUS</code> extra option and may include <code>EXTRA_FILENAME</code>
	* and/or <code>EXTRA_PLAYLIST_ID</code> extra options.
	*/
	public final static String BROADCAST_ERROR = ACTION_PREFIX +"broadcast.ERROR";
	
	// SharedPreferences constants:
	/**
	* The name of the SharedPreferences file where the service status is stored.
	*/
	private static final String SHARED_PREFS_NAME = "com.calrirex.piano_heroes.Audioplayer_1578023757_045178fc9c_5d9735b788.PlaylistManager";
	/**
	* The SharedPreferences key for retrieving the service status, a value listed in the <code>PlaylistStatus</code> enum.
	*/
	public static final String SHARED_PREFS_KEY_STATUS = "STATUS";
	
	/**
	* The most recently loaded or expanded playlist. It is the playlist that expansion and save
	* requests work on. If it remains set to null, the service has not loaded nor expanded
	* any playlists yet.
	*/
	private static Playlist loadedPlaylist;
	
	/**
	 * Broadcast manager used to send broadcasts to listeners in the same application.
	 */
	private LocalBroadcastManager mBroadcastManager;
	
	/**
	 * The playlist loader currently in use or last used.
	 */
	private volatile Playlist.PlaylistLoader playlistFile;
	
	/**
	 * The playlist expander currently in use or last used.
	 */
	private volatile Playlist.PlaylistExpander playlistExpander;
	
	/**
	 * Flag indicating whether this service was cancelled.
	 */
	private volatile boolean cancelled;
	
	/**
	 * The current status of the service.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	// methods:

	/**
	 * <p><code>PlaylistManager</code>'s constructor is expected to be called by the framework.</p>
	 */
	public Audioplayer_1578023757_045178fc9c_5d9735b788_PlaylistManager() {
		// The name labels the single worker thread that runs onHandleIntent, so requests are
		// handled one at a time in arrival order.
		super("Audioplayer_1578023757_045178fc9c_5d9735b788_PlaylistManager");
	}
	
	/**
	 * <p>Creates and returns the intent for starting the operation to load a playlist file.</p>
	* <p>When sent, it causes the playlist to be loaded without expanding it, regardless of its age.</p>
	*/
	static Intent createLoadIntent(final Context context, final String fileName) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1578023757_045178fc9c_5d9735b788_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);	// 0 means ignore age
		return intent;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		mBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While a save is running, the loader is left alone so a write started by savePlaylist is
		// not marked cancelled; the expander is cancelled whatever the status.
		if (status != PlaylistStatus.SAVING) {
			// cancel the loader unless a save is in progress
		if (playlistFile != null) {
			if (playlistFile.isPending() || playlistFile.isRunning()) {
				playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (playlistExpander != null) {
			if (playlistExpander.isPending() || playlistExpander.isRunning()) {
				playlistExpander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// When the extra is absent the limit is one day: 1000 * 60 * 60 * 24 = 86,400,000
				// ms. createLoadIntent passes 0, which skips the age check.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000L*60L*60L*24L);
				Playlist playlist = null;
				// A null or empty filename reports ERROR_LOADING without opening anything; with
				// null, the error broadcast carries no filename.
				if (fileName != null && !"".equals(fileName)) {
					playlist = loadPlaylist(fileName, maxAgeMillisecs);
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
					return;
				}
				// A playlist that finished loading is still dropped if a cancel arrived meanwhile,
				// and it is reported as CANCELLED_LOADING through the error broadcast, not
				// PLAYLIST_NOT_LOADED.
				if (!cancelled && (playlistFile == null || !playlistFile.isCancelled()) &&
						(playlistExpander == null || !playlistExpander.isCancelled())) {
					if (playlist != null) {
						// broadcast playlist_loaded event
						if (playlist != null) {
							Intent loadedIntent = new Intent();
			                loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
			                loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
			                // loadedPlaylist is set before sending, so a receiver calling
			                // getLoadedPlaylist sees this playlist. It changes only on success.
			                loadedPlaylist = playlist;
			                loadedIntent.putExtra(EXTRA_FILENAME, fileName);
			                loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			                mBroadcastManager.sendBroadcast(loadedIntent);
			            }
					} else {
						// broadcast failed to load playlist event
						Intent notLoadedIntent = new Intent();
						notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// This status is whatever loadPlaylist left: STALE, NOT_FOUND or
						// ERROR_LOADING.
						notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
						notLoadedIntent.putExtra(EXTRA_FILENAME, fileName);
						mBroadcastManager.sendBroadcast(notLoadedIntent);
					}
				} else {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(fileName, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// The static field is read once so the whole request works on one playlist, even
				// if setLoadedPlaylist changes it meanwhile.
				final Playlist playlistToExpand = loadedPlaylist;
				String playlistToExpandId = null;
				Playlist playlist = null;
				if (playlistToExpand != null) {
					playlistToExpandId = playlistToExpand.id;
					// All four array IDs are required. A missing one defaults to 0, which is not a
					// valid resource ID, so getStringArray throws Resources.NotFoundException.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String fileName = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this check; savePlaylist then rejects it and reports
					// ERROR_SAVING.
					final boolean saveAfterExpanding =
							!"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					// cancelled is checked only once, before expanding. A cancel during expansion
					// is caught through playlistExpander.isCancelled below.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToExpand.id);
						return;
					} else if (playlistToExpand != null) {
						final Resources resources = getResources();
						if (resources != null) {
							// Stored in the volatile field so onStartCommand and onDestroy, on the
							// main thread, can cancel this expansion while it runs.
							playlistExpander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.title);
							if (playlistExpander != null) {
								String[] attributesFiles = resources.getStringArray(filesResId);
								String[] attributesTitles = resources.getStringArray(titlesResId);
								String[] attributesDescriptions = resources.getStringArray(descriptionsResId);
								String[] attributesTrackTypes = resources.getStringArray(trackTypesResId);
								// The expanded playlist keeps the source playlist's id, title and
								// metadata; only its tracks come from the resource arrays.
								playlistExpander.creator = playlistToExpand.creator;
								playlistExpander.info = playlistToExpand.info;
								playlistExpander.annotation = playlistToExpand.annotation;
								playlistExpander.image = playlistToExpand.image;
								// The arrays are parallel: element i of each array describes track
								// i.
								playlist = playlistExpander.addTracks(attributesFiles, attributesTitles, attributesDescriptions,
									attributesTrackTypes).build();
							}
						}
					}
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToExpandId);
					} else if (playlist != null) {
						// playlist has been expanded at this point
						// broadcast playlist_expanded event and set service status
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is passed the expanded playlist, which loadedPlaylist below
						// becomes too.
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null) {
							Intent expandedIntent = new Intent();
			                expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			                expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
			                loadedPlaylist = playlist;
			                expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			                mBroadcastManager.sendBroadcast(expandedIntent);
			            }
						// Saving happens after the EXPANDED broadcast, so the status then moves on
						// to SAVING and then SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(playlist, fileName);
						}
					} else {
						// broadcast failed to expand playlist event and set service status
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistToExpandId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistToExpandId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// If nothing has been loaded or expanded, loadedPlaylist is null and savePlaylist
				// reports ERROR_SAVING.
				savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// handled in onStartCommand
			}
		}
	}

	/**
	 * Cancel is handled here because onStartCommand runs on the main thread right away, while
	 * onHandleIntent would queue it behind the work it has to stop. The worker thread reads the
	 * flags set here.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// cancelled is never reset, so every later load or expand on this instance reports
				// a cancelled status.
				cancelled = true;
				if (playlistFile != null) {
					playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		// The cancel intent is still queued by the superclass; onHandleIntent does nothing with
		// it.
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * <p>Tries to load a playlist by retrieving it by its filename. If this file cannot be found on the
	 * filesystem or is too old, nothing is returned.</p>
	 * <p>The service status is set according to the process' outcome.</p>
	 * 
	 * @return The loaded playlist, or null if it could not be loaded.
	 */
	private Playlist loadPlaylist(final String fileName, final long maxAgeMillisecs) {
		Playlist playlist = null;
		playlistFile = new Playlist.PlaylistLoader();
		if (playlistFile == null) {
			return null;
		}
		try {
			// The current time is taken before opening the file. Example: with a limit of
			// 86,400,000 ms, a file timestamped 90,000,000 ms earlier is STALE.
			final long date = System.currentTimeMillis();
			playlistFile.load(this, fileName);
			if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
				final long age = date - playlistFile.timestamp;	// age in ms
				// A timestamp in the future gives a negative age, which also counts as stale
				// unless the limit is 0.
				if (maxAgeMillisecs > 0L && (age < 0L || age > maxAgeMillisecs)) {
					setStatus(PlaylistStatus.STALE);
				} else {
					playlist = playlistFile.createPlaylist(this);// load playlist file
					setStatus(PlaylistStatus.FRESH);
					// AudioService is told only about fresh loads; stale or failed ones do not
					// reach it.
					AudioService.onPlaylistLoaded(playlist);
				}
			} else if (playlistFile.hasFailed()) {
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		} catch (FileNotFoundException fnfe) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException ioex) {
			ioex.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}
	
	/**
	* Tries to save a playlist to the filesystem. After this operation terminates successfully,
	* the service status is set to <code>PlaylistStatus.SAVED</code>.
	* If it fails, the service status is set to <code>PlaylistStatus.ERROR_SAVING</code>.
	* @param playlist The playlist instance to save on the filesystem.
	* @param fileName The filename to use for the playlist.
	*/
	private void savePlaylist(final Playlist playlist, final String fileName) {
		if (playlist != null && fileName != null && !"".equals(fileName)) {
			setStatus(PlaylistStatus.SAVING);
			// This replaces any read loader with one holding the playlist to write. onDestroy
			// leaves it alone while the status is SAVING.
			playlistFile = new Playlist.PlaylistLoader(playlist);
			if (playlistFile == null) {
				return;
			}
			try {
				playlistFile.save(this, fileName);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(fileName);
				return;
			} catch (IOException ioex) {
				ioex.printStackTrace();
			}
		}
		// Reached for a null playlist, a null or empty filename, or a failed write.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}
	
	/**
	 * Updates the service status and stores it in shared preferences.
	 * @param newStatus The new service status.
	 */
	private void setStatus(final PlaylistStatus newStatus) {
		// The field is set first because broadcasts copy status.name(). The preferences copy lets
		// other components read the status through readStatus.
		status = newStatus;
		putStatus(SHARED_PREFS_KEY_STATUS, newStatus);
	}
	
	/**
	 * Broadcasts an event signaling that a playlist has been saved at the given 
	 * filename location on the filesystem.
	 * @param fileName The filename of the saved playlist file.
	 */
	private void broadcastPlaylistSaved(final String fileName) {
		Intent savedIntent = new Intent();
        savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        savedIntent.putExtra(EXTRA_FILENAME, fileName);
        mBroadcastManager.sendBroadcast(savedIntent);
	}
	
	/**
	* <p>Retrieves the current service status as a <code>PlaylistStatus</code> enum value.</p>
	* <p>Use this method to know the current status of this service.</p>
	* @param localContext A context whose getSharedPreferences(String name, int mode) method
	* will be called to access the specific shared preferences files where the service status is
	* stored.
	* @return The most recently set service status instance of <code>PlaylistStatus</code> enum or,
	* in case is has never been set, the value for <code>PlaylistStatus.UNKNOWN</code> status.
	*/
	static PlaylistStatus readStatus(final ContextWrapper localContext) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = localContext.getSharedPreferences(SHARED_PREFS_NAME,
			Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(SHARED_PREFS_KEY_STATUS)) {
				// valueOf throws IllegalArgumentException if the stored name matches no
				// PlaylistStatus constant, for example after a constant is renamed.
				status = PlaylistStatus.valueOf(prefs.getString(SHARED_PREFS_KEY_STATUS,
					PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}
	
	/**
	 * @return As a <code>String</code> reference, the prefix used as a first portion for built 
	 * intent action strings for this service.
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	/**
	 * Sets the reference to the last loaded playlist.
	 */
	static void setLoadedPlaylist(final Playlist playlist) {
		loadedPlaylist = playlist;
	}
	
	/**
	* @return The most recently set <code>Playlist</code> instance. If no loaded playlist is
	* available, null is returned.
	*/
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}
	
	/**
	* <p>Retrieves the current service status as a <code>PlaylistStatus</code> enum value and
	* tells you whether a given service is currently expanding.</p>
	* <p>Use this method to know the current status of this service.</p>
	* @param localContext A context whose getSharedPreferences(String name, int mode) method
	* will be called to access the specific shared preferences files where the service status is
	* stored.
	* @return true if the service is expanding at the time the function is called, false otherwise.
	*/
	static boolean isExpanding(final ContextWrapper localContext) {
		return readStatus(localContext) == PlaylistStatus.EXPANDING;
	}
	
	/**
	* <p>Retrieves the current service status as a <code>PlaylistStatus</code> enum value and
	* tells you whether a given service is currently loading or expanding.</p>
	* <p>Use this method to know the current status of this service.</p>
	* @param localContext A context whose getSharedPreferences(String name, int mode) method
	* will be called to access the specific shared preferences files where the service status is
	* stored.
	* @return true if the service is loading/expanding at the time the function is called, false
	* otherwise.
	*/
	static boolean isLoading(final ContextWrapper localContext) {
		PlaylistStatus status = readStatus(localContext);
		// EXPANDING counts as loading here, and isSaving counts it as saving too, so both report
		// true during an expansion.
		if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	* <p>Retrieves the current service status as a <code>PlaylistStatus</code> enum value and
	* tells you whether a given service is currently saving or expanding.</p>
	* <p>Use this method to know the current status of this service.</p>
	* @param localContext A context whose getSharedPreferences(String name, int mode) method
	* will be called to access the specific shared preferences files where the service status is
	* stored.
	* @return true if the service is saving/expanding at the time the function is called, false
	* otherwise.
	*/
	static boolean isSaving(final ContextWrapper localContext) {
		PlaylistStatus status = readStatus(localContext);
		if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	* Updates the value for the given key in the context's shared preferences and applies the changes by committing them.
	* @param key The key to be modified in the shared preferences.
	* @param service_status The new service status enum value to assign to the given key.
	*/
	private void putStatus(final String key, final PlaylistStatus service_status) {
		SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME,
			Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, service_status.name());
				// commit writes synchronously on the calling thread, which is usually the worker
				// thread. The status is stored before setStatus returns.
				editor.commit();
			}
		}
	}
	
	/**
	* <p>Broadcasts an event signaling that an error has occurred in this service.</p>
	* <p>Use <code>readStatus</code> function to know what error has exactly occurred.</p>
	* @param fileName The filename of the playlist file involved in the error.
	* It can be null.
	* @param playlist_id The ID value of the playlist involved in the error. It can be null.
	*/
	private void broadcastError(final String fileName, final String playlist_id) {
		Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is read when the intent is built, so callers must call setStatus before
        // broadcastError.
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
        	errorIntent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlist_id != null) {
        	errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlist_id);
        }
        mBroadcastManager.sendBroadcast(errorIntent);
	}
}
