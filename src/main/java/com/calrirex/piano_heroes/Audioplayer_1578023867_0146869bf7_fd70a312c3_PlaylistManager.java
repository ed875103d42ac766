/*
 * Runs playlist work on the IntentService worker thread: loading a playlist file, expanding the
 * shared current playlist with tracks from string-array resources, and saving a playlist to a
 * file. Each job moves the status through setStatus, which keeps a volatile field and a
 * SharedPreferences copy in step, so the static is… helpers can answer from any component. Results
 * go out as local broadcasts, and the loaded and expanded broadcasts also set the static
 * currentPlaylist that later expand and save requests start from. A cancel request is seen at once
 * in onStartCommand on the main thread, which flags the running loader or expander. The worker
 * checks those flags once the job returns.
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
 * Service that loads, expands and saves playlists.
 *
 * This is an {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audioplayer_1578023867_0146869bf7_fd70a312c3_PlaylistManager extends IntentService {
    /**
     * Shared by the request actions and the broadcast actions below, so a receiver can filter on
     * one prefix.
     */
    private static final String ACTION_PREFIX = "com.calrirex.piano_heroes.Audioplayer_1578023867_0146869bf7_fd70a312c3.PlaylistManager.";
    /**
     * Name of the SharedPreferences file whose "STATUS" key holds the last PlaylistStatus name;
     * writeStatusPref writes it and readStatus reads it.
     */
    private static final String PREFS_NAME = "com.calrirex.piano_heroes.Audioplayer_1578023867_0146869bf7_fd70a312c3.PlaylistManager";
    /**
     * Intent actions for processing playlists.
     */
    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * Broadcast actions for playlist events
     */
    public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    private static final String EXTRA_PREFIX = "com.calrirex.piano_heroes.PlaylistManager.";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    /**
     * Zero or negative turns off the age check in loadPlaylist; when the extra is absent
     * onHandleIntent uses 86400000 ms, which is 24 × 60 × 60 × 1000.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    /**
     * Takes effect only together with EXTRA_FILENAME, which names the file the expanded playlist
     * is saved to.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    /**
     * Holds PlaylistStatus.name() in error and not-loaded broadcasts, read from the status field
     * at send time.
     */
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

    /**
     * Static, so it outlives each service instance and is shared with code that calls the package
     * accessors. sendPlaylistLoaded and sendPlaylistExpanded set it; ACTION_EXPAND and ACTION_SAVE
     * read it.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because the worker thread writes it and onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status;

    public static String getActionPrefix () { return ACTION_PREFIX; }
    static Playlist getCurrentPlaylist() {return currentPlaylist;}
    static void setCurrentPlaylist(Playlist playlist) {currentPlaylist = playlist;}
    /**
     * Only onStartCommand writes this, so once a cancel arrives it stays true for the rest of this
     * instance's life.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * Holds whichever loader ran last, the loading one or the saving one, so cancel and onDestroy
     * act on that one.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * The name passed to super names the worker thread. The UNKNOWN status is set only in memory;
     * the preference is left as it was.
     */
    public Audioplayer_1578023867_0146869bf7_fd70a312c3_PlaylistManager() {
        super("Audioplayer_1578023867_0146869bf7_fd70a312c3_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * A max age of 0 disables the freshness check, so the file loads however old it is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(Audioplayer_1578023867_0146869bf7_fd70a312c3_PlaylistManager.ACTION_LOAD,
                null, context, Audioplayer_1578023867_0146869bf7_fd70a312c3_PlaylistManager.class);
        intent.putExtra (Audioplayer_1578023867_0146869bf7_fd70a312c3_PlaylistManager.EXTRA_FILENAME, filename);
        intent.putExtra (Audioplayer_1578023867_0146869bf7_fd70a312c3_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }


    @Override
    public void onCreate () {
        super.onCreate();
        // Must exist before the first onHandleIntent call, since every send method uses it without
        // a null check.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand (Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                this.cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand (intent, flags, startId);
    }

    @Override
    public void onDestroy () {
        // While status is SAVING the loader is the save loader, so it is left alone and a save in
        // progress is not marked cancelled when the service is destroyed.
        if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if ((expander != null) && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * These static checks read the persisted status rather than a live instance, so they work
     * without a running service. They report whatever status was written last, even by an earlier
     * run.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);

        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);

        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);

        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }


    /**
     * Handle actions in the provided background thread with the provided
     * parameters.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // The branches below run one at a time on the worker thread, in the order the intents were
        // queued.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus (PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra gives a one-day limit; createLoadIntent always passes 0 instead.
                final long maxAgeMilliseconds = intent.getLongExtra (EXTRA_MAX_AGE_MILLISECS, 86400000L);
                // A null or empty filename fails at once with ERROR_LOADING; sendError then leaves
                // out the filename extra when it is null.
                if ((filename == null) || "".equals(filename)) {
                    setStatus (PlaylistStatus.ERROR_LOADING);
                    sendError (filename, null);
                } else {
                    // Load the playlist.
                    Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);
                    // A loader or expander cancelled by the time loadPlaylist returns drops the
                    // result.
                    if (this.cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
                        // The cancelled checks come before the null check, so a cancelled load
                        // reports CANCELLED_LOADING even if a playlist came back.
                        setStatus (PlaylistStatus.CANCELLED_LOADING);
                        sendError (filename, null);
                    } else {
                        if (playlist != null) {
                            // sendPlaylistLoaded makes this the shared currentPlaylist;
                            // loadPlaylist has already set status to FRESH.
                            sendPlaylistLoaded (playlist, filename, playlist.id);
                        } else {
                            // By now loadPlaylist has set status to STALE, NOT_FOUND or
                            // ERROR_LOADING, and that name goes out in EXTRA_STATUS.
                            sendPlaylistNotLoaded (filename);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus (PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // Taken once into a local, so the base stays the same even if currentPlaylist is
                // replaced during the expand.
                Playlist basePlaylist = currentPlaylist;
                String baseID = null;
                if (basePlaylist != null) {
                    baseID = basePlaylist.id;
                    // Each ID defaults to 0 when absent, and all four are passed to
                    // getStringArray, so the caller must supply every one.
                    final int filesRes = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesRes = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsRes = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int typesRes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test; savePlaylist then rejects it with
                    // ERROR_SAVING after the expanded broadcast.
                    boolean saveAfterExpanding = (!"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    // Expand the playlist.
                    if (this.cancelled) {
                        // A cancel that arrived before the expand began stops it here, before any
                        // resources are read.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendError(null, basePlaylist.id);
                        return;
                    } else if (basePlaylist != null) {
                        Resources r = getResources();
                        if (r != null) {
                            // The new playlist keeps the base id and title; creator, info,
                            // annotation and image are copied over below.
                            this.expander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.title);
                            if (expander != null) {
                                String[] files = r.getStringArray(filesRes);
                                String[] titles = r.getStringArray(titlesRes);
                                String[] descriptions = r.getStringArray(descriptionsRes);
                                String[] types = r.getStringArray(typesRes);
                                expander.creator = basePlaylist.creator;
                                expander.info = basePlaylist.info;
                                expander.annotation = basePlaylist.annotation;
                                expander.image = basePlaylist.image;
                                // The four arrays are passed as parallel lists; build then gives
                                // the expanded playlist, or null.
                                playlist = expander.addTracks(files, titles, descriptions, types).build();
                            }
                        }
                    }
                    // As with loading, an expander cancelled by the time build returns drops the
                    // result.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendError(null, baseID);
                    } else {
                        if (playlist != null) {
                            // The status is set to EXPANDED before anyone is told, so a receiver
                            // that checks isExpanding already sees false.
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService is told about the expanded playlist before the broadcast
                            // makes it currentPlaylist.
                            AudioService.onPlaylistExpanded(playlist);
                            if (playlist != null) {
                                sendPlaylistExpanded (playlist, playlist.id);
                            }
                            // The save runs after the broadcast, and savePlaylist moves the status
                            // on from EXPANDED to SAVING and then SAVED or ERROR_SAVING.
                            if (saveAfterExpanding) {
                                savePlaylist (playlist, filename);
                            }
                        } else {
                            setStatus (PlaylistStatus.ERROR_EXPANDING);
                            sendError (null, baseID);
                        }
                    }
                } else {
                    // With no current playlist, baseID is still null, so the error broadcast
                    // carries only the status.
                    setStatus (PlaylistStatus.ERROR_EXPANDING);
                    sendError (null, baseID);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever currentPlaylist holds at this moment; a null playlist or filename
                // ends in ERROR_SAVING.
                setStatus (PlaylistStatus.SAVING);
                Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist (playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    /**
     * Returns null when the file is missing, stale or unreadable, or when the loader was
     * cancelled; the status set here tells which.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
        // Status stays LOADING if the loader reports cancelled without failing; onHandleIntent
        // then reports the cancel.
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before load, so the age is measured from when the request started, not
                // from when reading finished.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    final long playlistTimestamp = loader.timestamp;
                    final long ageMilliseconds = now - playlistTimestamp;
                    // Example: with a limit of 86400000 and a playlist stamped two hours earlier,
                    // the age is 7200000 and the playlist is fresh. A timestamp in the future
                    // gives a negative age and is stale unless the limit is zero or less.
                    if ((maxAgeMilliseconds <= 0) || ((ageMilliseconds >= 0) && (ageMilliseconds <= maxAgeMilliseconds))) {
                        playlist = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService learns of the playlist before the loaded broadcast sets
                        // currentPlaylist.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException ex) {
                // This catch must come before the IOException one, since FileNotFoundException is
                // a subclass and would otherwise be caught as a general read error.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return (playlist);
    }

    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist == null) || (filename == null) || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the load loader with one wrapping this playlist. While status is SAVING,
            // onDestroy leaves it running.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    sendPlaylistSaved(filename);
                } catch (IOException ex) {
                    ex.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    sendError(filename, null);
                }
            }
        }
    }

    /**
     * valueOf throws on a name that is not a PlaylistStatus constant; values written by
     * writeStatusPref always use name(), so they match.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences(Audioplayer_1578023867_0146869bf7_fd70a312c3_PlaylistManager.PREFS_NAME, Context.MODE_PRIVATE);
        if ((settings != null) && settings.contains("STATUS")) {
            status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return (status);
    }

    /**
     * Every status change goes through here, so the field and the stored preference never drift
     * apart.
     */
    private void setStatus (PlaylistStatus status) {
        this.status = status;
        writeStatusPref ("STATUS", status);
    }

    /**
     * Broadcasts that the playlist was loaded successfully
     */
    private void sendPlaylistLoaded(Playlist playlist, String fileName, String playlistID) {
        Intent intent = new Intent();
        intent.setAction (Audioplayer_1578023867_0146869bf7_fd70a312c3_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
        intent.addCategory (Intent.CATEGORY_DEFAULT);
        // Set before the broadcast so a receiver reading getCurrentPlaylist gets the new playlist.
        currentPlaylist = playlist;

        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcasts that the playlist was saved successfully
     */
    private void sendPlaylistSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction (Audioplayer_1578023867_0146869bf7_fd70a312c3_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
        intent.addCategory (Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcasts that the playlist was loaded unsuccessfully
     */
    private void sendPlaylistNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction (Audioplayer_1578023867_0146869bf7_fd70a312c3_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory (Intent.CATEGORY_DEFAULT);
        // Carries the status loadPlaylist left behind, which tells why nothing was loaded.
        intent.putExtra(EXTRA_STATUS, this.status.name());

        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcasts that the playlist was expanded successfully
     */
    private void sendPlaylistExpanded (Playlist playlist, String basePlaylistID) {
        Intent intent = new Intent();
        intent.setAction (Audioplayer_1578023867_0146869bf7_fd70a312c3_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
        intent.addCategory (Intent.CATEGORY_DEFAULT);
        // As in sendPlaylistLoaded, the shared playlist is replaced before receivers hear about
        // it.
        currentPlaylist = playlist;

        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(intent);
    }

    private void sendError (String filename, String playlistID) {
        Intent intent = new Intent();
        intent.setAction (Audioplayer_1578023867_0146869bf7_fd70a312c3_PlaylistManager.BROADCAST_ERROR);
        intent.addCategory (Intent.CATEGORY_DEFAULT);
        // The status is always sent; filename and playlist id are added only when the caller has
        // them.
        intent.putExtra(EXTRA_STATUS, this.status.name());

        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistID != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        }
        broadcastManager.sendBroadcast(intent);
    }

    private void writeStatusPref (String key, PlaylistStatus value) {
        SharedPreferences settings =
                this.getSharedPreferences(Audioplayer_1578023867_0146869bf7_fd70a312c3_PlaylistManager.PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes at once on this worker thread, so the status is stored before the
                // broadcast that follows and readStatus elsewhere sees it.
                editor.commit();
            }
        }
    }
}
