/*
 * Runs playlist load, expand and save requests one at a time on a background worker and reports
 * each outcome as a local broadcast. A LOAD reads a playlist file and checks its age against a
 * limit. If the file is accepted, its playlist becomes the static current playlist. An EXPAND
 * builds a new playlist from that current one plus four string-array resources, and can then save
 * it. A SAVE writes the current playlist to a file. Every step records a PlaylistStatus both in a
 * volatile field and in shared preferences, so the static helpers can read progress from any
 * ContextWrapper, while a CANCEL intent is acted on as soon as it arrives.
 */
package com.calrirex.piano_heroes;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1578023893_22519f5397_1d2ac294c5_PlaylistManager extends IntentService {

    public static String getActionPrefix() {
        return "com.calrirex.piano_heroes.Audioplayer_1578023893_22519f5397_1d2ac294c5.PlaylistManager.";
    }

    /**
     * Last status set by setStatus. broadcastError and broadcastPlaylistNotLoaded copy its name
     * into the STATUS extra, so it must be set before either is called.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Loader for the load or save in progress, replaced on each one. onStartCommand and onDestroy
     * run on the main thread and set its state to CANCELLED while the worker may be using it,
     * hence volatile.
     */
    private volatile Playlist.PlaylistLoader loader;

    private volatile Playlist.PlaylistExpander expander;

    private LocalBroadcastManager broadcaster;

    /**
     * Set to true by a CANCEL and never reset, so a LOAD or EXPAND in this instance that checks it
     * afterwards reports a cancelled status.
     */
    private volatile boolean cancelled;

    /**
     * Static, so it outlives each service instance. It is set by the loaded and expanded
     * broadcasts or by setCurrentPlaylist, and read by EXPAND and SAVE. A playlist must therefore
     * be loaded or set before either of those has anything to work on.
     */
    private static Playlist currentPlaylist;

    /**
     * Both isLoading and isSaving count EXPANDING. All three helpers read the persisted status
     * rather than the service field, so they answer even when no service instance exists.
     */
    static boolean isLoading(android.content.ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(android.content.ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(android.content.ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Gives UNKNOWN until putStatus has written a status. After that, the stored name is turned
     * back into the enum constant that was written.
     */
    static PlaylistStatus getStatus(android.content.ContextWrapper context) {
        PlaylistStatus currentStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(Constants.PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(Constants.PREFS_STATUS)) {
                currentStatus = PlaylistStatus.valueOf(
                        prefs.getString(Constants.PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return currentStatus;
    }

    // Constants defining keys and valid values
    private static class Constants {
        private static final String FILENAME = "com.calrirex.piano_heroes.PlaylistManager.extra.FILENAME";
        private static final String MAX_AGE_MILLISECS = "com.calrirex.piano_heroes.PlaylistManager.extra.MAX_AGE_MILLISECS";
        private static final String STATUS = "com.calrirex.piano_heroes.PlaylistManager.extra.STATUS";
        private static final String PLAYLIST_ID = "com.calrirex.piano_heroes.PlaylistManager.extra.PLAYLIST_ID";
        private static final String FILES_RES_ID = "com.calrirex.piano_heroes.PlaylistManager.extra.FILES_RES_ID";
        private static final String TITLES_RES_ID = "com.calrirex.piano_heroes.PlaylistManager.extra.TITLES_RES_ID";
        private static final String DESCRIPTIONS_RES_ID = "com.calrirex.piano_heroes.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
        private static final String TRACK_TYPES_RES_ID = "com.calrirex.piano_heroes.PlaylistManager.extra.TRACK_TYPES_RES_ID";
        private static final String SAVE_AFTER_EXPANDING = "com.calrirex.piano_heroes.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

        // Shared preferences file and the key under which the status is kept
        private static final String PREFS_NAME = "com.calrirex.piano_heroes.Audioplayer_1578023893_22519f5397_1d2ac294c5.PlaylistManager";
        private static final String PREFS_STATUS = "STATUS";

        /**
         * 24 * 60 * 60 * 1000 = 86,400,000 ms, which is one day. It applies only when a LOAD
         * intent carries no MAX_AGE_MILLISECS extra.
         */
        private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;
    }

    // Actions used to invoke this service and to identify this service in broadcasts
    private static class Actions {
        private static final String LOAD =
                getActionPrefix() + "action.LOAD";
        private static final String EXPAND =
                getActionPrefix() + "action.EXPAND";
        private static final String SAVE =
                getActionPrefix() + "action.SAVE";
        private static final String CANCEL =
                getActionPrefix() + "action.CANCEL";
    }

    // Actions used to identify the broadcasts sent by this service
    static class Broadcasts {
        static final String ERROR =
                getActionPrefix() + "broadcast.ERROR";
        static final String PLAYLIST_LOADED =
                getActionPrefix() + "broadcast.PLAYLIST_LOADED";
        static final String PLAYLIST_NOT_LOADED =
                getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
        static final String PLAYLIST_EXPANDED =
                getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
        static final String PLAYLIST_SAVED =
                getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    }

    /*
     * Static methods to create intents targeted for this service
     */

    /**
     * @param context The context requesting the intent creation
     * @param playlistFilepath The filepath to load the playlist from
     * @return An intent to target this service to load a playlist
     * @see Intent
     */
    static Intent createLoadIntent(Context context, String playlistFilepath) {
        Intent loadIntent = new Intent(Actions.LOAD, null, context, Audioplayer_1578023893_22519f5397_1d2ac294c5_PlaylistManager.class);
        loadIntent.putExtra(Constants.FILENAME, playlistFilepath);
        // A max age of 0 makes loadPlaylist accept the file at any age, so the one-day default
        // never applies to intents made here.
        loadIntent.putExtra(Constants.MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }

    public Audioplayer_1578023893_22519f5397_1d2ac294c5_PlaylistManager() {
        super("Audioplayer_1578023893_22519f5397_1d2ac294c5_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is saving is left alone, so a save in progress is not marked cancelled.
        // Any other pending or running loader, and any active expander, is cancelled before the
        // service goes away.
        if (status != PlaylistStatus.SAVING &&
            loader != null &&
            (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null &&
                (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (Actions.LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(Constants.FILENAME);
                final long maxAgeMillisecs = intent.getLongExtra(
                        Constants.MAX_AGE_MILLISECS,
                        Constants.DEFAULT_MAX_AGE_MILLISECS);

                Playlist playlist = null;
                // An absent or empty filename fails at once with ERROR_LOADING, without creating a
                // loader.
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgeMillisecs);
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // Cancellation is checked after loading ends and wins over a loaded playlist. In
                // that case the result is not broadcast as loaded, and currentPlaylist keeps its
                // old value.
                if (cancelled ||
                    loader != null && loader.isCancelled() ||
                    this.expander != null && this.expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist != null) {
                    // Broadcasting the load also makes this playlist the currentPlaylist that
                    // later EXPAND and SAVE intents use.
                    broadcastPlaylistLoaded(playlist, filename);
                } else {
                    // The status sent here is whatever loadPlaylist left: STALE, NOT_FOUND or
                    // ERROR_LOADING.
                    broadcastPlaylistNotLoaded(filename);
                }
            } else if (Actions.EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // The static reference is read once, so the whole expand works on the same
                // playlist even if currentPlaylist is replaced meanwhile.
                final Playlist playlist = currentPlaylist;
                String playlistId = null;
                Playlist expandedPlaylist = null;
                if (playlist != null) {
                    playlistId = playlist.id;
                    // Missing resource ids default to 0, so a caller must pass all four array ids.
                    // The arrays reach addTracks in files, titles, descriptions, track types
                    // order.
                    final int filesResId = intent.getIntExtra(Constants.FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(Constants.TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(Constants.DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(Constants.TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(Constants.FILENAME);
                    // Saving needs the flag and a filename other than the empty string. A null
                    // filename still passes this test and then ends in ERROR_SAVING inside
                    // savePlaylist.
                    final boolean saveAfterExpanding = !"".equals(filename)
                            && intent.getBooleanExtra(Constants.SAVE_AFTER_EXPANDING, false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else {
                        if (playlist != null) {
                            final Resources resources = getResources();
                            if (resources != null) {
                                // The expander gets the current playlist's id, title, creator,
                                // info, annotation and image before the resource tracks are added
                                // and build produces the expanded playlist.
                                expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                                if (expander != null) {
                                    expander.creator = playlist.creator;
                                    expander.info = playlist.info;
                                    expander.annotation = playlist.annotation;
                                    expander.image = playlist.image;
                                    expandedPlaylist = expander.addTracks(
                                            resources.getStringArray(filesResId),
                                            resources.getStringArray(titlesResId),
                                            resources.getStringArray(descriptionsResId),
                                            resources.getStringArray(trackTypesResId))
                                            .build();
                                }
                            }
                        }
                    }
                    // A cancel that reached the expander during addTracks or build takes
                    // precedence over a built result.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        // Status and AudioService are updated before the broadcast. The broadcast
                        // then replaces currentPlaylist with the expanded playlist before the
                        // optional save writes it.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        broadcastPlaylistExpanded(expandedPlaylist);
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (Actions.SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                // Saves whichever playlist is current when this intent is handled. savePlaylist
                // sets SAVING again and turns a null playlist or filename into ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(Constants.FILENAME));
            } else if (Actions.CANCEL.equals(action)) {
                // Nothing more to do: onStartCommand will have handled this
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // IntentService handles queued intents one at a time on its worker thread, so CANCEL
            // is acted on here, on the main thread, to reach a load or expand already running. The
            // intent still goes to super, which queues it for onHandleIntent, where it does
            // nothing.
            if (Actions.CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before loading, so the age below is measured from when the
                // load began.
                long nowMillisecs = System.currentTimeMillis();

                loader.load(this, filename);
                // A cancelled load that has not failed leaves the status at LOADING and returns
                // null. The caller's own cancel check then reports it as CANCELLED_LOADING.
                if (!(loader.isCancelled() || loader.hasFailed())) {
                    // Example: now 10,000 and file timestamp 4,000 give an age of 6,000. A limit
                    // of 5,000 marks it STALE, while a limit of 0 or 6,000 accepts it. A timestamp
                    // later than now gives a negative age, which only a limit of 0 or less
                    // accepts.
                    long loadedAgeMillisecs = nowMillisecs - loader.timestamp;
                    if (maxAgeMillisecs <= 0
                            || (loadedAgeMillisecs >= 0 && loadedAgeMillisecs <= maxAgeMillisecs)) {
                        playlist = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        boolean errored = false;
        // A null playlist, or a null or empty filename, skips writing and goes straight to
        // ERROR_SAVING with an error broadcast.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The saving loader replaces the loader field. A CANCEL that arrives during the save
            // marks this loader, but onDestroy leaves it alone because the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    // SAVED and the saved broadcast follow only a save call that returned without
                    // an IOException.
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    errored = true;
                }
            }
        } else {
            errored = true;
        }
        if (errored) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
        if (playlist != null) {
            final Intent broadcastIntent = new Intent();

            broadcastIntent.setAction(Broadcasts.PLAYLIST_LOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            broadcastIntent.putExtra(Constants.FILENAME, filename);
            broadcastIntent.putExtra(Constants.PLAYLIST_ID, playlist.id);

            broadcaster.sendBroadcast(broadcastIntent);
        }
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        final Intent broadcastIntent = new Intent();

        broadcastIntent.setAction(Broadcasts.PLAYLIST_NOT_LOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(Constants.STATUS, status.name());
        broadcastIntent.putExtra(Constants.FILENAME, filename);

        broadcaster.sendBroadcast(broadcastIntent);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            final Intent broadcastIntent = new Intent();

            broadcastIntent.setAction(Broadcasts.PLAYLIST_EXPANDED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            broadcastIntent.putExtra(Constants.PLAYLIST_ID, playlist.id);

            broadcaster.sendBroadcast(broadcastIntent);
        }
    }

    /**
     * Filename and playlist id are added only when non-null, so receivers must allow for either
     * extra being absent. The STATUS extra is always present.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent broadcastIntent = new Intent();

        broadcastIntent.setAction(Broadcasts.ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(Constants.STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(Constants.FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(Constants.PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(broadcastIntent);
    }

    private void broadcastSaved(String filename) {
        final Intent broadcastIntent = new Intent();

        broadcastIntent.setAction(Broadcasts.PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(Constants.FILENAME, filename);
        broadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * The field feeds this instance's broadcasts, and the persisted copy feeds getStatus.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus(Constants.PREFS_STATUS, status);
    }

    private void putStatus(String key, PlaylistStatus status) {
        final SharedPreferences prefs = getSharedPreferences(Constants.PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString(key, status.name());
                // commit writes synchronously on the calling thread, so getStatus sees the new
                // status as soon as setStatus returns.
                edit.commit();
            }
        }
    }

}
