/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. onHandleIntent dispatches on the intent action.
 * Load reads a file through a PlaylistLoader into the static currentPlaylist. Expand builds a new
 * playlist from that current one plus four string-array resources. Save writes the current
 * playlist through a loader that wraps it. Every step records a PlaylistStatus both in the
 * volatile field and in private shared preferences, so the static status helpers can read it from
 * other components. Expand and save act on currentPlaylist, so a load, an earlier expand or
 * setCurrentPlaylist must come first.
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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 * <p>
 * Loads, expands and saves playlists and reports the results as local broadcasts.
 */
public class Audioplayer_1578023932_8a817aa435_83ed09431a_PlaylistManager extends IntentService {
	/**
	 * Actions handled by onHandleIntent; ACTION_CANCEL is acted on in onStartCommand instead, so
	 * it takes effect while another intent is still being processed.
	 */
	private static final String ACTION_LOAD = "com.calrirex.piano_heroes.Audioplayer_1578023932_8a817aa435_83ed09431a.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.calrirex.piano_heroes.Audioplayer_1578023932_8a817aa435_83ed09431a.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.calrirex.piano_heroes.Audioplayer_1578023932_8a817aa435_83ed09431a.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.calrirex.piano_heroes.Audioplayer_1578023932_8a817aa435_83ed09431a.PlaylistManager.action.CANCEL";

	/**
	 * Intent extras; these use a shorter prefix than the actions and broadcasts, so
	 * getActionPrefix does not match them.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.calrirex.piano_heroes.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILENAME = "com.calrirex.piano_heroes.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = "com.calrirex.piano_heroes.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.calrirex.piano_heroes.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.calrirex.piano_heroes.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.calrirex.piano_heroes.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.calrirex.piano_heroes.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.calrirex.piano_heroes.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.calrirex.piano_heroes.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * Sent through LocalBroadcastManager, so only receivers registered with it in this process get
	 * them.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = "com.calrirex.piano_heroes.Audioplayer_1578023932_8a817aa435_83ed09431a.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.calrirex.piano_heroes.Audioplayer_1578023932_8a817aa435_83ed09431a.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.calrirex.piano_heroes.Audioplayer_1578023932_8a817aa435_83ed09431a.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.calrirex.piano_heroes.Audioplayer_1578023932_8a817aa435_83ed09431a.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.calrirex.piano_heroes.Audioplayer_1578023932_8a817aa435_83ed09431a.PlaylistManager.broadcast.ERROR";

    /**
     * Name of the preference file that holds the last status under the key "STATUS".
     */
    private static final String PREFS_NAME = "com.calrirex.piano_heroes.Audioplayer_1578023932_8a817aa435_83ed09431a.PlaylistManager";

	/**
	 * Static so it outlives a single service instance: set by a successful load or expand and read
	 * by expand and save.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loadTask;
	private volatile Playlist.PlaylistExpander expandTask;
	/**
	 * Set only by a cancel request and never cleared here, so it stays true for the rest of this
	 * service instance.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private LocalBroadcastManager broadcastManager;

    @SuppressWarnings("WeakerAccess")
	public Audioplayer_1578023932_8a817aa435_83ed09431a_PlaylistManager() {
		// Names the worker thread that runs onHandleIntent.
		super("Audioplayer_1578023932_8a817aa435_83ed09431a_PlaylistManager");
	}

    /**
	 * Get the intent for loading a playlist
	 */
	static Intent loadIntent(Context context, String filename) {
		// Explicit intent for this service; a max age of 0 turns off the age check in
		// loadPlaylist.
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1578023932_8a817aa435_83ed09431a_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

    /**
     * Returns the loaded playlist, or null when the load was cancelled, failed, too old or not
     * found; the status tells these apart, except a cancelled load leaves the status unchanged.
     */
    private Playlist loadPlaylist(String filename, long cacheAgeMillisecs) {
        Playlist playlist = null;
        // Kept in the field so onStartCommand and onDestroy can mark it cancelled.
        loadTask = new Playlist.PlaylistLoader();
        if (loadTask == null) {
            return playlist;
        }
        try {
            long loadTime = System.currentTimeMillis();
            loadTask.load(this, filename);
            // If file was not cancelled while loading
            if (!loadTask.isCancelled() && !loadTask.hasFailed()) {
                // Example: the file was stamped 1000 ms before loadTime, so age is 1000; with a
                // limit of 86400000 it counts as FRESH. A stamp in the future gives a negative
                // age, which counts as STALE unless the limit is 0 or less.
                long age = loadTime - loadTask.timestamp;
                // && binds tighter than ||, so a limit of 0 or less accepts any age.
                if (cacheAgeMillisecs <= 0 || age >= 0 && age <= cacheAgeMillisecs) {
                    playlist = loadTask.createPlaylist(this);

                    setStatus(PlaylistStatus.FRESH);

                    // AudioService hears of the playlist here, before the caller checks for
                    // cancellation or sends any broadcast.
                    AudioService.onPlaylistLoaded(playlist);
                } else {
                    setStatus(PlaylistStatus.STALE);
                }
            } else if (loadTask.hasFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }

        } catch (FileNotFoundException e) {
            // This catch must stay above the IOException catch, because FileNotFoundException is a
            // subclass of IOException.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    /**
     * Reads the persisted status, so it works from any context and still reflects the last written
     * value after the service has stopped; returns UNKNOWN when no status was ever saved.
     */
    static PlaylistStatus getStatus(ContextWrapper resourceManager) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = resourceManager.getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Every action and broadcast name in this class starts with this prefix, so receivers can
     * match on it.
     */
    public static String getActionPrefix() {
        return "com.calrirex.piano_heroes.Audioplayer_1578023932_8a817aa435_83ed09431a.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Reports ERROR_SAVING plus an error broadcast when the playlist is null, the filename is null
     * or empty, or the save throws IOException.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean isError = true;
        if (playlist != null) {
            if (filename != null && !"".equals(filename)) {
                setStatus(PlaylistStatus.SAVING);

                isError = false;
                // The wrapping loader is stored in loadTask so a cancel can reach it; onDestroy
                // leaves it alone while the status is SAVING.
                loadTask = new Playlist.PlaylistLoader(playlist);
                if (loadTask == null) {
                    return;
                }
                try {
                    loadTask.save(this, filename);

                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    isError = true;
                }
            }
        }
        if (isError) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Writes the field and the preferences together, so getStatus sees the same value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }

    private void broadcastPlaylistSaved(String filename) {
        // Send broadcast to inform views that the playlist was saved
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        this.broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void saveStatus(String prefKey, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(prefKey, value.name());
                // commit writes synchronously, so the status is on disk before setStatus returns;
                // this runs on the worker thread.
                prefsEditor.commit();
            }
        }
    }

    /**
     * Sends the current status name, so callers must call setStatus before this.
     */
    private void broadcastError(String filename, String playlistId) {
        // Send broadcast to inform views of the failed or cancelled task
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        this.broadcastManager.sendBroadcast(broadcastIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @SuppressWarnings("WeakerAccess")
    static boolean isExpanding(ContextWrapper resourceManager) {
        // This helper and the two below read the persisted status, not a service instance's field.
        return getStatus(resourceManager) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper resourceManager) {
        PlaylistStatus status = getStatus(resourceManager);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper resourceManager) {
        PlaylistStatus status = getStatus(resourceManager);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

	@Override
	public void onCreate() {
		super.onCreate();

        // Created before any intent reaches onHandleIntent, so every broadcast method can use it.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {

        // Give existing SAVE tasks a chance to complete
        if (status != PlaylistStatus.SAVING) {
            // Only a loader that is pending or running is cancelled, and this is done by writing
            // its state field directly.
            if (loadTask != null && (loadTask.isPending() || loadTask.isRunning())) {
                loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
		}
		
		// The expander is cancelled whatever the status is, including during a save.
		if (expandTask != null) {
			if (expandTask.isPending() || expandTask.isRunning()) {
				expandTask.cancel();
			}
		}
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// IntentService delivers queued intents here one at a time, in arrival order.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
                // Set before the filename is checked, so isLoadingOrExpanding is true for the
                // whole request.
                setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The one-day default applies only when the extra is absent; loadIntent always
				// sets 0.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                    // Any of three cancel sources wins even over a successful load. For example,
                    // if a cancel arrived during load, the result is CANCELLED_LOADING and an
                    // error broadcast, although AudioService was already told of the playlist.
                    if (!cancelled && (loadTask == null || !loadTask.isCancelled()) && (expandTask == null || !expandTask.isCancelled())) {
                        if (playlist != null) {
							if (playlist != null) {
								// Send broadcast to inform views of new playlist
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Assigned before sending, so receivers that call
								// getCurrentPlaylist see the new playlist.
								currentPlaylist = playlist;
								broadcastIntent.putExtra(EXTRA_FILENAME, filename);
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						        this.broadcastManager.sendBroadcast(broadcastIntent);
							}
                        } else {
                            // Send broadcast to inform views that no playlist was loaded
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status tells receivers why nothing loaded: STALE, NOT_FOUND or
                            // ERROR_LOADING.
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            this.broadcastManager.sendBroadcast(broadcastIntent);
                        }

					} else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    // A null or empty filename is reported as a load error without touching any
                    // file.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
				
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				// With no current playlist, nothing is built and the error path sends
				// ERROR_EXPANDING with a null playlist id.
				Playlist playlist = currentPlaylist;
				Playlist expandedPlaylist = null;

				String playlistId = null;
				boolean isError = true;
				if (playlist != null) {
					isError = false;
                    playlistId = playlist.id;

					// Get parameters from intent
                    int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    boolean saveAfterExpanding = false;
                    // A null filename also passes this test; savePlaylist then rejects it and
                    // reports ERROR_SAVING.
                    if (!"".equals(filename)) {
                        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }

                    // A cancel seen before work starts returns early, which skips the generic
                    // error block at the end.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;

                    } else if (playlist != null) {
                        Resources resources = getResources();

                        if (resources != null) {
                            // The new playlist keeps the id and title, gets creator, info,
                            // annotation and image copied from the old one, and takes its tracks
                            // from four parallel string arrays.
                            expandTask = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (expandTask != null) {
                                String[] files = resources.getStringArray(filesResourceId);
                                String[] titles = resources.getStringArray(titlesResourceId);
                                String[] descriptions = resources.getStringArray(descriptionsResourceId);
                                String[] trackTypes = resources.getStringArray(trackTypesResourceId);

                                expandTask.creator = playlist.creator;
                                expandTask.info = playlist.info;
                                expandTask.annotation = playlist.annotation;
                                expandTask.image = playlist.image;
                                expandedPlaylist = expandTask
                                        .addTracks(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }

					// A cancel that reached the expander during addTracks or build wins over a
					// built playlist.
					if (expandTask != null && expandTask.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
						
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService is told before currentPlaylist is replaced and before the
                        // broadcast is sent.
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        {
							// Send broadcast to inform views of new playlist
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before the optional save below, so savePlaylist writes the
							// expanded playlist.
							currentPlaylist = expandedPlaylist;
		                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
					        this.broadcastManager.sendBroadcast(broadcastIntent);
						}
						
                        if (saveAfterExpanding) {
                            // Moves the status on from EXPANDED to SAVING and then to SAVED or
                            // ERROR_SAVING.
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        // Reached when resources were unavailable, so nothing was built.
                        isError = true;
                    }
                }	// end if playlist != null
				if (isError) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }

            } else if (ACTION_SAVE.equals(action)) {
                // Setting SAVING here keeps onDestroy from cancelling the loader; savePlaylist
                // sets it again only when its arguments are valid.
                setStatus(PlaylistStatus.SAVING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                // Saves whatever the last load, expand or setCurrentPlaylist left in the static
                // field.
                savePlaylist(currentPlaylist, filename);

			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread for every start request, before the intent is queued, so a
		// cancel can reach a task already running on the worker thread.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loadTask != null) {
					loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expandTask != null) {
					expandTask.cancel();
				}
				// Requests a stop, which leads to onDestroy cancelling the tasks again; the cancel
				// intent is still passed to super below.
				stopSelf();
			}
		}
        // super queues every intent, cancel included, for onHandleIntent and returns
        // IntentService's restart mode.
        return super.onStartCommand(intent, flags, startId);
    }

}
