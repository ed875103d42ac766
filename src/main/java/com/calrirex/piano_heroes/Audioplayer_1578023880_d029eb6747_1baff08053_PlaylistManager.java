/*
 * Runs as an IntentService that takes load, expand, save and cancel requests as intents, handles
 * load, expand and save one at a time on its worker thread, and reports each outcome as a local
 * broadcast. A load reads a playlist file through a PlaylistLoader, turns it away if it is older
 * than the allowed age, and then passes the result to AudioService and to the static current
 * playlist. An expand builds a new playlist from the current one plus tracks taken from four
 * string-array resources, and it may save that playlist afterwards. Each status change is held in
 * a field and also committed to shared preferences, so other components can query progress through
 * the static status helpers. A cancel request is acted on in onStartCommand on the main thread,
 * where it flags the active loader or expander.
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
 * This class is responsible for loading, expanding, and saving playlists.
 */
public class Audioplayer_1578023880_d029eb6747_1baff08053_PlaylistManager extends IntentService {
  /**
   * Also serves as the prefix of the shared preferences file that holds the status, so changing it
   * orphans any stored status.
   */
  private static final String INTENT_PACKAGE = "com.calrirex.piano_heroes.Audioplayer_1578023880_d029eb6747_1baff08053";
  private static final String INTENT_ACTION_PREFIX = INTENT_PACKAGE + ".PlaylistManager.action.";
  public static final String INTENT_ACTION_LOAD = INTENT_ACTION_PREFIX + "LOAD";
  public static final String INTENT_ACTION_EXPAND = INTENT_ACTION_PREFIX + "EXPAND";
  public static final String INTENT_ACTION_SAVE = INTENT_ACTION_PREFIX + "SAVE";
  public static final String INTENT_ACTION_CANCEL = INTENT_ACTION_PREFIX + "CANCEL";
  public static final String INTENT_BROADCAST_PREFIX = INTENT_PACKAGE + ".PlaylistManager.broadcast.";
  public static final String INTENT_BROADCAST_PLAYLIST_LOADED = INTENT_BROADCAST_PREFIX +
      "PLAYLIST_LOADED";
  public static final String INTENT_BROADCAST_PLAYLIST_NOT_LOADED = INTENT_BROADCAST_PREFIX +
      "PLAYLIST_NOT_LOADED";
  public static final String INTENT_BROADCAST_PLAYLIST_EXPANDED = INTENT_BROADCAST_PREFIX +
      "PLAYLIST_EXPANDED";
  public static final String INTENT_BROADCAST_PLAYLIST_SAVED = INTENT_BROADCAST_PREFIX +
      "PLAYLIST_SAVED";
  public static final String INTENT_BROADCAST_ERROR = INTENT_BROADCAST_PREFIX + "ERROR";
  /**
   * Extras use a different prefix from actions and broadcasts, so senders and receivers must use
   * these constants rather than build keys from the action prefix.
   */
  public static final String INTENT_EXTRA_PREFIX = "com.calrirex.piano_heroes.PlaylistManager.extra.";
  public static final String INTENT_EXTRA_FILENAME = INTENT_EXTRA_PREFIX + "FILENAME";
  public static final String INTENT_EXTRA_FILES_RES_ID = INTENT_EXTRA_PREFIX + "FILES_RES_ID";
  public static final String INTENT_EXTRA_TITLES_RES_ID = INTENT_EXTRA_PREFIX + "TITLES_RES_ID";
  public static final String INTENT_EXTRA_DESCRIPTIONS_RES_ID = INTENT_EXTRA_PREFIX +
      "DESCRIPTIONS_RES_ID";
  public static final String INTENT_EXTRA_TRACK_TYPES_RES_ID = INTENT_EXTRA_PREFIX +
      "TRACK_TYPES_RES_ID";
  public static final String INTENT_EXTRA_MAX_AGE_MILLISECS = INTENT_EXTRA_PREFIX +
      "MAX_AGE_MILLISECS";
  public static final String INTENT_EXTRA_SAVE_AFTER_EXPANDING = INTENT_EXTRA_PREFIX +
      "SAVE_AFTER_EXPANDING";
  public static final String INTENT_EXTRA_STATUS = INTENT_EXTRA_PREFIX + "STATUS";
  public static final String INTENT_EXTRA_PLAYLIST_ID = INTENT_EXTRA_PREFIX + "PLAYLIST_ID";

  /**
   * Volatile because it is written on the worker thread and read in onDestroy on the main thread;
   * it mirrors the value last committed by setStatus.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  private LocalBroadcastManager broadcastManager;
  /**
   * Set fresh by each load or save, and read from the main thread by onStartCommand and onDestroy
   * to cancel work in progress.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  /**
   * Set only by a CANCEL intent and not cleared afterwards, so every later request to this
   * instance ends as cancelled until a new instance is created.
   */
  private volatile boolean cancelled;
  /**
   * Static, so it is shared by all instances and outlives the service for as long as the process
   * lives; expand and save read it, and load and expand replace it.
   */
  private static Playlist currentPlaylist;


  /**
   * Returns a prefix that lacks the trailing "action." or "broadcast." segment, so it matches both
   * kinds of names.
   */
  public static String getActionPrefix() {
    return INTENT_PACKAGE + ".PlaylistManager.";
  }


  /**
   * Creates an intent for the PlaylistManager IntentService to load a playlist.
   * @param context the context within which the intent is created.
   * @param playlistFileName the playlist's file name.
   */
  static Intent createLoadIntent(Context context, String playlistFileName) {
    Intent intent = new Intent(INTENT_ACTION_LOAD, null, context,
        Audioplayer_1578023880_d029eb6747_1baff08053_PlaylistManager.class);
    intent.putExtra(INTENT_EXTRA_FILENAME, playlistFileName);
    // A max age of 0 turns off the staleness check in loadPlaylist, so a load started through this
    // method accepts a file of any age.
    intent.putExtra(INTENT_EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }


  public Audioplayer_1578023880_d029eb6747_1baff08053_PlaylistManager() {
    super("Audioplayer_1578023880_d029eb6747_1baff08053_PlaylistManager");
  }


  @Override
  public void onCreate() {
    super.onCreate();

    // Get an instance of the local broadcast manager.
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }


  /**
   * A loader that is writing during SAVING is left alone so that a half-written file is not
   * abandoned; an expander is cancelled no matter what the status is.
   */
  @Override
  public void onDestroy() {
    // Do not cancel a save operation.
    if ( (this.status != PlaylistStatus.SAVING) &&
        (this.loader != null) && (this.loader.isPending() || this.loader.isRunning())) {
      this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }

    if ( (this.expander != null) && (this.expander.isPending() || this.expander.isRunning())) {
      this.expander.cancel();
    }

    super.onDestroy();
  }


  /**
   * Runs on the worker thread, one intent at a time; each branch sets a status before it
   * broadcasts, because the broadcasts carry that status name.
   */
  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      if (INTENT_ACTION_LOAD.equals(action)) {
        this.setStatus(PlaylistStatus.LOADING);
        String filename = intent.getStringExtra(INTENT_EXTRA_FILENAME);
        // Defaults to one day.
        long maxAgeMillisecs = intent.getLongExtra(INTENT_EXTRA_MAX_AGE_MILLISECS, 86400000L);
        // A null or empty name fails before any loader is created, so the error broadcast carries
        // no filename extra.
        if ( (filename == null) || "".equals(filename)) {
          this.setStatus(PlaylistStatus.ERROR_LOADING);
          this.broadcastError(filename, null);
          return;
        }

        Playlist playlist = this.loadPlaylist(filename, maxAgeMillisecs);
        // Cancellation is checked after the load returns, so a cancelled load reports
        // CANCELLED_LOADING even if a playlist was produced; AudioService may already have been
        // told about it.
        if (this.cancelled || ( (this.loader != null) && this.loader.isCancelled()) || ( (this.expander != null) && this.expander.isCancelled())) {
          this.setStatus(PlaylistStatus.CANCELLED_LOADING);
          this.broadcastError(filename, null);
          return;
        }

        // The status extra gives the reason: STALE, NOT_FOUND or ERROR_LOADING.
        if (playlist == null) {
          Intent broadcastIntent = new Intent();
          broadcastIntent.setAction(INTENT_BROADCAST_PLAYLIST_NOT_LOADED);
          broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
          broadcastIntent.putExtra(INTENT_EXTRA_STATUS, this.status.name());
          broadcastIntent.putExtra(INTENT_EXTRA_FILENAME, filename);
          this.broadcastManager.sendBroadcast(broadcastIntent);
          return;
        }

        if (playlist != null) {
          Intent broadcastIntent = new Intent();
          broadcastIntent.setAction(INTENT_BROADCAST_PLAYLIST_LOADED);
          broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
          setCurrentPlaylist(playlist);
          broadcastIntent.putExtra(INTENT_EXTRA_FILENAME, filename);
          broadcastIntent.putExtra(INTENT_EXTRA_PLAYLIST_ID, playlist.id);
          this.broadcastManager.sendBroadcast(broadcastIntent);
        }
        return;

      } else if (INTENT_ACTION_EXPAND.equals(action)) {
        this.setStatus(PlaylistStatus.EXPANDING);
        Playlist playlist = null;
        Playlist originalPlaylist = getCurrentPlaylist();
        // The id is captured now so that later error broadcasts can carry it after the expander
        // has taken over.
        String playlistId = ( (originalPlaylist == null) ? null : originalPlaylist.id);
        if (originalPlaylist == null) {
          this.setStatus(PlaylistStatus.ERROR_EXPANDING);
          this.broadcastError(null, playlistId);
          return;
        }

        // Each id must name a string-array resource; an absent extra reads as 0.
        int filesResId = intent.getIntExtra(INTENT_EXTRA_FILES_RES_ID, 0);
        int titlesResId = intent.getIntExtra(INTENT_EXTRA_TITLES_RES_ID, 0);
        int descriptionsResId = intent.getIntExtra(INTENT_EXTRA_DESCRIPTIONS_RES_ID, 0);
        int trackTypesResId = intent.getIntExtra(INTENT_EXTRA_TRACK_TYPES_RES_ID, 0);
        String customPlaylistFilename = intent.getStringExtra(INTENT_EXTRA_FILENAME);
        // A null filename counts as not empty here, so a true flag with no filename leads to a
        // savePlaylist call that ends in ERROR_SAVING.
        boolean saveAfterExpanding = (!"".equals(customPlaylistFilename) && intent.getBooleanExtra(INTENT_EXTRA_SAVE_AFTER_EXPANDING, false));

        // Only a cancel received before this point is caught here; a cancel during expansion is
        // caught through the expander afterwards.
        if (this.cancelled) {
          this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          this.broadcastError(null, originalPlaylist.id);
          return;

        } else if (originalPlaylist != null) {
          Resources res = this.getResources();
          if (res != null) {
            this.expander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.title);
            if (this.expander != null) {
              String[] filenames = res.getStringArray(filesResId);
              String[] titles = res.getStringArray(titlesResId);
              String[] descriptions = res.getStringArray(descriptionsResId);
              String[] trackTypeNames = res.getStringArray(trackTypesResId);
              this.expander.creator = originalPlaylist.creator;
              // The expanded playlist keeps the original's creator, info, annotation and image.
              this.expander.info = originalPlaylist.info;
              this.expander.annotation = originalPlaylist.annotation;
              this.expander.image = originalPlaylist.image;
              playlist = this.expander.addTracks(filenames, titles, descriptions, trackTypeNames).build();
            }
          }
        }

        // A cancel from onStartCommand or onDestroy while addTracks or build was running turns the
        // result into CANCELLED_EXPANDING, whatever build returned.
        if ( (this.expander != null) && this.expander.isCancelled()) {
          this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          this.broadcastError(null, playlistId);
          return;
        }

        if (playlist != null) {
          this.setStatus(PlaylistStatus.EXPANDED);
          // AudioService receives the expanded playlist, not the original one.
          AudioService.onPlaylistExpanded(playlist);

          if (playlist != null) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(INTENT_BROADCAST_PLAYLIST_EXPANDED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            setCurrentPlaylist(playlist);
            broadcastIntent.putExtra(INTENT_EXTRA_PLAYLIST_ID, playlist.id);
            this.broadcastManager.sendBroadcast(broadcastIntent);
          }

          // Saving runs on the same worker thread after the EXPANDED broadcast, so receivers may
          // see the expanded playlist before it is written to disk.
          if (saveAfterExpanding) {
            this.savePlaylist(playlist, customPlaylistFilename);
          }

        } else {
          this.setStatus(PlaylistStatus.ERROR_EXPANDING);
          this.broadcastError(null, playlistId);
        }
        return;

      } else if (INTENT_ACTION_SAVE.equals(action)) {
        this.setStatus(PlaylistStatus.SAVING);

        // No early check is made here: a missing current playlist or filename falls through to the
        // ERROR_SAVING path in savePlaylist.
        this.savePlaylist(getCurrentPlaylist(), intent.getStringExtra(INTENT_EXTRA_FILENAME));
        return;

      } else if (INTENT_ACTION_CANCEL.equals(action)) {
        // Cancellation is handled in onStartCommand().
        return;
      }
    }
  }


  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // This runs on the main thread before the intent is queued, so it can interrupt a load or
    // expand that is still running on the worker thread.
    if ( (intent != null) && (intent.getAction() != null) && INTENT_ACTION_CANCEL.equals(intent.getAction())) {
      this.cancelled = true;

      if (this.loader != null) {
        this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }

      if (this.expander != null) {
        this.expander.cancel();
      }

      // stopSelf leads to onDestroy, which also cancels any pending or running loader or expander.
      this.stopSelf();
    }

    // The CANCEL intent is still passed to the superclass and queued; onHandleIntent ignores it.
    return super.onStartCommand(intent, flags, startId);
  }


  /**
   * Returns null for cancel, failure, missing file or stale file, after recording which case it
   * was in status; only a FRESH result reaches AudioService.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
    this.loader = new Playlist.PlaylistLoader();
    if (this.loader != null) {
      try {
        // Taken before loading so that a slow read does not add its own duration to the computed
        // age.
        long now = System.currentTimeMillis();
        this.loader.load(this, filename);
        Playlist playlist;
        // A cancelled load leaves the status at LOADING here, and the caller then replaces it with
        // CANCELLED_LOADING.
        if (this.loader.isCancelled() || this.loader.hasFailed()) {
          playlist = null;
          if (this.loader.hasFailed()) {
            this.setStatus(PlaylistStatus.ERROR_LOADING);
          }

        } else {
          long age = now - this.loader.timestamp;
          // With the one-day default, a file stamped 90000000 ms ago gives age > 86400000 and is
          // STALE; a timestamp in the future gives a negative age and is also STALE.
          if ( (maxAgeMillisecs > 0) && ( (age < 0) || (age > maxAgeMillisecs))) {
            this.setStatus(PlaylistStatus.STALE);
            playlist = null;

          } else {
            playlist = this.loader.createPlaylist(this);
            this.setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
          }
        }
        return playlist;

      } catch (FileNotFoundException e) {
        this.setStatus(PlaylistStatus.NOT_FOUND);

      } catch (IOException e) {
        e.printStackTrace();
        this.setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }

    return null;
  }


  /**
   * Writes the given playlist under filename and broadcasts either PLAYLIST_SAVED or an error; a
   * null playlist, a null filename or an empty filename skips the write.
   */
  private void savePlaylist(Playlist playlist, String filename) {
    if ( (playlist != null) && (filename != null) && !"".equals(filename)) {
      this.setStatus(PlaylistStatus.SAVING);

      // This replaces any loader left from a load, so onDestroy sees the writing loader and its
      // SAVING guard applies.
      this.loader = new Playlist.PlaylistLoader(playlist);
      if (this.loader != null) {
        try {
          this.loader.save(this, filename);
          this.setStatus(PlaylistStatus.SAVED);
          this.broadcastPlaylistSaved(filename);
          return;

        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    }

    // Reached both for rejected input and for an IOException during the write.
    this.setStatus(PlaylistStatus.ERROR_SAVING);
    this.broadcastError(filename, null);
  }


  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }


  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }


  /**
   * The status is committed synchronously on each call, so a reader in another component sees it
   * as soon as this returns.
   */
  private void setStatus(PlaylistStatus status) {
    this.status = status;
    this.saveStatus("STATUS", status);
  }


  /**
   * The status name always goes in the broadcast; the filename and playlist id extras are added
   * only when they are not null.
   */
  private void broadcastError(String filename, String playlistId) {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(INTENT_BROADCAST_ERROR);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra(INTENT_EXTRA_STATUS, this.status.name());
    if (filename != null) {
      broadcastIntent.putExtra(INTENT_EXTRA_FILENAME, filename);
    }

    if (playlistId != null) {
      broadcastIntent.putExtra(INTENT_EXTRA_PLAYLIST_ID, playlistId);
    }

    this.broadcastManager.sendBroadcast(broadcastIntent);
  }


  private void broadcastPlaylistSaved(String filename) {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(INTENT_BROADCAST_PLAYLIST_SAVED);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra(INTENT_EXTRA_FILENAME, filename);
    this.broadcastManager.sendBroadcast(broadcastIntent);
  }


  private void saveStatus(String key, PlaylistStatus status) {
    // The same file name and "STATUS" key are used by readStatus; the two must stay in step.
    SharedPreferences prefs = this.getSharedPreferences(INTENT_PACKAGE + ".PlaylistManager", MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor prefsEditor = prefs.edit();
      if (prefsEditor != null) {
        prefsEditor.putString(key, status.name());
        // commit writes synchronously and blocks the calling thread, which here is the worker
        // thread for status changes made during a request.
        prefsEditor.commit();
      }
    }
  }


  /**
   * Returns UNKNOWN when no status has ever been stored; otherwise it maps the stored name back to
   * the enum constant.
   */
  static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = contextWrapper.getSharedPreferences(INTENT_PACKAGE + ".PlaylistManager", MODE_PRIVATE);
    if ( (prefs != null) && prefs.contains("STATUS")) {
      status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return status;
  }


  /**
   * These helpers read the persisted status, not the field, so they work from any component that
   * has a ContextWrapper, even when no service instance exists.
   */
  static boolean isExpanding(ContextWrapper contextWrapper) {
    return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
  }


  static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
    PlaylistStatus status = readStatus(contextWrapper);
    return ( (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));

  }


  static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
    PlaylistStatus status = readStatus(contextWrapper);
    return ( (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));

  }
}
