/*
 * Runs playlist load, expand and save jobs on the IntentService worker thread and reports each
 * outcome through local broadcasts. onHandleIntent handles one intent at a time: it loads a
 * playlist file, expands the current playlist with track arrays from resources, or saves it. The
 * result goes into the static currentPlaylist, and AudioService is told of loads and expansions.
 * Status changes go through setStatus, which keeps the status in a field for broadcast extras and
 * commits it to shared preferences, where the static getStatus, isLoading, isSaving and
 * isExpanding read it. A CANCEL intent is caught in onStartCommand on the main thread; it sets
 * flags the worker checks and stops the service.
 */
package com.calrirex.piano_heroes;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1578023916_501de7f306_b7614d4849_PlaylistManager
  extends IntentService
{
  /**
   * Static, so one playlist is shared by every instance of the service and by callers of
   * getCurrentPlaylist and setCurrentPlaylist; LOAD and EXPAND replace it, while EXPAND and SAVE
   * read it.
   */
  private static Playlist currentPlaylist;
  /**
   * Written on the worker thread and read by onStartCommand and onDestroy on the main thread,
   * which is why it and the other job fields are volatile.
   */
  private volatile Playlist.PlaylistExpander expander;
  private android.support.v4.content.LocalBroadcastManager broadcastManager;
  /**
   * Set only by a CANCEL intent; LOAD checks it after loading and EXPAND checks it before
   * building.
   */
  private volatile boolean cancelled;
  /**
   * Replaced by each load and each save, so a cancel or onDestroy acts on whichever loader the
   * latest job created.
   */
  private volatile Playlist.PlaylistLoader loader;
  /**
   * Holds the last value passed to setStatus; broadcastError and the not-loaded broadcast copy it
   * into their STATUS extra.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  
  public Audioplayer_1578023916_501de7f306_b7614d4849_PlaylistManager()
  {
    super("Audioplayer_1578023916_501de7f306_b7614d4849_PlaylistManager");
  }
  
  /**
   * The 0 max age means loads requested this way never come back STALE; the 86400000 ms default in
   * onHandleIntent applies only to intents that lack the extra.
   */
  static Intent loadIntent(Context context, String filename)
  {
    Intent intent = new Intent("com.calrirex.piano_heroes.Audioplayer_1578023916_501de7f306_b7614d4849.PlaylistManager.action.LOAD", null, context, Audioplayer_1578023916_501de7f306_b7614d4849_PlaylistManager.class);
    intent.putExtra("com.calrirex.piano_heroes.PlaylistManager.extra.FILENAME", filename);
    intent.putExtra("com.calrirex.piano_heroes.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }
  
  /**
   * Returns null when the file is stale, missing, unreadable, cancelled or in error. Status is set
   * for stale, missing, I/O and loader failures only. After a cancel it stays as the caller left
   * it.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
  {
    // Each call gets its own loader, stored in the field so that onStartCommand and onDestroy can
    // mark it CANCELLED while load is running.
    this.loader = new Playlist.PlaylistLoader();
    Playlist playlist = null;
    if (this.loader != null)
    {
      PlaylistStatus errorStatus;
      try
      {
        // now is read before load, so the time the load itself takes is not added to the age.
        long now = System.currentTimeMillis();
        this.loader.load(this, filename);
        if ((!this.loader.isCancelled()) && (!this.loader.hasFailed()))
        {
          // Example: with maxAge 86400000 and a timestamp 90000000 ms before now, the age is
          // 90000000 and the file counts as stale. A timestamp later than now gives a negative age,
          // which also counts as stale.
          long age = now - this.loader.timestamp;
          // a non-positive max age disables the staleness check
          if ((maxAgeMillisecs > 0L) && ((age < 0L) || (age > maxAgeMillisecs)))
          {
            setStatus(PlaylistStatus.STALE);
            return playlist;
          }
          // AudioService receives the playlist here, before onHandleIntent stores it in
          // currentPlaylist and broadcasts.
          playlist = this.loader.createPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
          AudioService.onPlaylistLoaded(playlist);
        }
        else if (this.loader.hasFailed())
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
      }
      catch (FileNotFoundException e)
      {
        // FileNotFoundException is a subclass of IOException, so its catch must come first for a
        // missing file to map to NOT_FOUND rather than ERROR_LOADING.
        errorStatus = PlaylistStatus.NOT_FOUND;
      }
      catch (IOException e)
      {
        e.printStackTrace();
        errorStatus = PlaylistStatus.ERROR_LOADING;
      }
      setStatus(errorStatus);
    }
    return playlist;
  }
  
  /**
   * Lets other components poll the status without a reference to the service. With no STATUS key
   * yet it returns UNKNOWN; valueOf throws IllegalArgumentException if the stored string matches
   * no constant.
   */
  static PlaylistStatus getStatus(ContextWrapper context)
  {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = context.getSharedPreferences("com.calrirex.piano_heroes.Audioplayer_1578023916_501de7f306_b7614d4849.PlaylistManager", Context.MODE_PRIVATE);
    if ((prefs != null) && (prefs.contains("STATUS"))) {
      status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return status;
  }
  
  /**
   * Every action and broadcast string in this class starts with this prefix; the extra keys use a
   * shorter prefix and do not.
   */
  public static String getActionPrefix()
  {
    return "com.calrirex.piano_heroes.Audioplayer_1578023916_501de7f306_b7614d4849.PlaylistManager.";
  }
  
  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }
  
  private void savePlaylist(Playlist playlist, String filename)
  {
    // A null playlist, or a null or empty filename, skips straight to ERROR_SAVING; an IOException
    // from save also falls through to it.
    if ((playlist != null) && (filename != null) && (!"".equals(filename)))
    {
      setStatus(PlaylistStatus.SAVING);
      // Replacing the loader field means a CANCEL during a save sets this loader's state.
      this.loader = new Playlist.PlaylistLoader(playlist);
      if (this.loader == null) {
        return;
      }
      try
      {
        this.loader.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        broadcastPlaylistSaved(filename);
        return;
      }
      catch (IOException e)
      {
        e.printStackTrace();
      }
    }
    // broadcastError reads the status just set, so setStatus has to come first.
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }
  
  private void setStatus(PlaylistStatus status)
  {
    this.status = status;
    // The field serves this instance alone; the committed preference is what the static getStatus
    // sees.
    saveStatus("STATUS", status);
  }
  
  private void broadcastPlaylistSaved(String filename)
  {
    Intent intent = new Intent();
    intent.setAction("com.calrirex.piano_heroes.Audioplayer_1578023916_501de7f306_b7614d4849.PlaylistManager.broadcast.PLAYLIST_SAVED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.calrirex.piano_heroes.PlaylistManager.extra.FILENAME", filename);
    this.broadcastManager.sendBroadcast(intent);
  }
  
  private void saveStatus(String key, PlaylistStatus status)
  {
    SharedPreferences prefs = getSharedPreferences("com.calrirex.piano_heroes.Audioplayer_1578023916_501de7f306_b7614d4849.PlaylistManager", Context.MODE_PRIVATE);
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString(key, status.name());
        // commit writes synchronously, so the stored status is in place before the broadcast that
        // callers send next.
        editor.commit();
      }
    }
  }
  
  /**
   * Receivers always get STATUS, and get FILENAME or PLAYLIST_ID only when these are non-null.
   */
  private void broadcastError(String filename, String playlistId)
  {
    Intent intent = new Intent();
    intent.setAction("com.calrirex.piano_heroes.Audioplayer_1578023916_501de7f306_b7614d4849.PlaylistManager.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.calrirex.piano_heroes.PlaylistManager.extra.STATUS", this.status.name());
    if (filename != null) {
      intent.putExtra("com.calrirex.piano_heroes.PlaylistManager.extra.FILENAME", filename);
    }
    if (playlistId != null) {
      intent.putExtra("com.calrirex.piano_heroes.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    this.broadcastManager.sendBroadcast(intent);
  }
  
  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }
  
  static boolean isExpanding(ContextWrapper context)
  {
    return getStatus(context) == PlaylistStatus.EXPANDING;
  }
  
  /**
   * EXPANDING counts as loading here and also as saving in isSaving; an expand with save-after
   * reaches SAVING only after EXPANDED.
   */
  static boolean isLoading(ContextWrapper context)
  {
    PlaylistStatus status = getStatus(context);
    return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
  }
  
  static boolean isSaving(ContextWrapper context)
  {
    PlaylistStatus status = getStatus(context);
    return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
  }
  
  @Override
  public void onCreate()
  {
    super.onCreate();
    // Every broadcast helper uses this manager, and onCreate runs before any intent reaches
    // onHandleIntent.
    this.broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
  }
  
  @Override
  public void onDestroy()
  {
    // While SAVING, the loader is left alone so that a save under way is not marked cancelled on
    // destroy; a running or pending load or expansion is still cancelled.
    if ((this.status != PlaylistStatus.SAVING) && (this.loader != null) && ((this.loader.isRunning()) || (this.loader.isPending()))) {
      this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    if ((this.expander != null) && ((this.expander.isRunning()) || (this.expander.isPending()))) {
      this.expander.cancel();
    }
    super.onDestroy();
  }
  
  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent != null)
    {
      String action = intent.getAction();
      if ("com.calrirex.piano_heroes.Audioplayer_1578023916_501de7f306_b7614d4849.PlaylistManager.action.LOAD".equals(action))
      {
        setStatus(PlaylistStatus.LOADING);
        String filename = intent.getStringExtra("com.calrirex.piano_heroes.PlaylistManager.extra.FILENAME");
        long maxAgeMillisecs = intent.getLongExtra("com.calrirex.piano_heroes.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        if ((filename != null) && (!"".equals(filename)))
        {
          Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
          // The load counts as cancelled if the flag, the loader or the expander says so. Any of
          // these leads to CANCELLED_LOADING and an ERROR broadcast, even when a playlist was
          // built.
          if ((!this.cancelled) && ((this.loader == null) || (!this.loader.isCancelled())) && ((this.expander == null) || (!this.expander.isCancelled())))
          {
            if (playlist != null)
            {
              if (playlist != null)
              {
                Intent loadedIntent = new Intent();
                loadedIntent.setAction("com.calrirex.piano_heroes.Audioplayer_1578023916_501de7f306_b7614d4849.PlaylistManager.broadcast.PLAYLIST_LOADED");
                loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // currentPlaylist is set before the broadcast, so a receiver calling
                // getCurrentPlaylist sees the new playlist.
                currentPlaylist = playlist;
                loadedIntent.putExtra("com.calrirex.piano_heroes.PlaylistManager.extra.FILENAME", filename);
                loadedIntent.putExtra("com.calrirex.piano_heroes.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                this.broadcastManager.sendBroadcast(loadedIntent);
              }
              return;
            }
            // The STATUS extra tells receivers why: STALE, NOT_FOUND or ERROR_LOADING.
            Intent notLoadedIntent = new Intent();
            notLoadedIntent.setAction("com.calrirex.piano_heroes.Audioplayer_1578023916_501de7f306_b7614d4849.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            notLoadedIntent.putExtra("com.calrirex.piano_heroes.PlaylistManager.extra.STATUS", this.status.name());
            notLoadedIntent.putExtra("com.calrirex.piano_heroes.PlaylistManager.extra.FILENAME", filename);
            this.broadcastManager.sendBroadcast(notLoadedIntent);
            return;
          }
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
          return;
        }
        // Reached for a null or empty filename; broadcastError then leaves out FILENAME when it is
        // null.
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(filename, null);
        return;
      }
      if ("com.calrirex.piano_heroes.Audioplayer_1578023916_501de7f306_b7614d4849.PlaylistManager.action.EXPAND".equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);
        // Expansion works on whatever the last LOAD, EXPAND or setCurrentPlaylist left. With none,
        // it ends in ERROR_EXPANDING and an ERROR broadcast carrying neither filename nor id.
        Playlist playlist = currentPlaylist;
        if (playlist != null)
        {
          String playlistId = playlist.id;
          boolean saveAfterExpanding = false;
          // The caller must pass all four array IDs; getStringArray throws
          // Resources.NotFoundException for an ID that names no array.
          int filesResId = intent.getIntExtra("com.calrirex.piano_heroes.PlaylistManager.extra.FILES_RES_ID", 0);
          int titlesResId = intent.getIntExtra("com.calrirex.piano_heroes.PlaylistManager.extra.TITLES_RES_ID", 0);
          int descriptionsResId = intent.getIntExtra("com.calrirex.piano_heroes.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int trackTypesResId = intent.getIntExtra("com.calrirex.piano_heroes.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          String filename = intent.getStringExtra("com.calrirex.piano_heroes.PlaylistManager.extra.FILENAME");
          // A missing FILENAME extra gives null, which passes the empty-string test; with
          // SAVE_AFTER_EXPANDING true, savePlaylist then rejects the null name and reports
          // ERROR_SAVING.
          if ((!"".equals(filename)) && (intent.getBooleanExtra("com.calrirex.piano_heroes.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))) {
            saveAfterExpanding = true;
          }
          Playlist expandedPlaylist;
          if (this.cancelled)
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlist.id);
            return;
          }
          else if (playlist != null)
          {
            Resources resources = getResources();
            if (resources != null)
            {
              // The expander goes into the field so a CANCEL arriving during addTracks can reach
              // it; metadata is copied from the current playlist and tracks come from the four
              // parallel arrays.
              this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
              if (this.expander != null)
              {
                String[] files = resources.getStringArray(filesResId);
                String[] titles = resources.getStringArray(titlesResId);
                String[] descriptions = resources.getStringArray(descriptionsResId);
                String[] trackTypes = resources.getStringArray(trackTypesResId);
                this.expander.creator = playlist.creator;
                this.expander.info = playlist.info;
                this.expander.annotation = playlist.annotation;
                this.expander.image = playlist.image;
                expandedPlaylist = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
              }
              else
              {
                expandedPlaylist = null;
              }
            }
            else
            {
              expandedPlaylist = null;
            }
          }
          else
          {
            expandedPlaylist = null;
          }
          // Checked after build, so a cancel during expansion throws away the result and reports
          // CANCELLED_EXPANDING instead of EXPANDED.
          if ((this.expander != null) && (this.expander.isCancelled()))
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
            return;
          }
          if (expandedPlaylist != null)
          {
            setStatus(PlaylistStatus.EXPANDED);
            // AudioService receives the expanded playlist, which currentPlaylist takes just below.
            AudioService.onPlaylistExpanded(expandedPlaylist);
            if (expandedPlaylist != null)
            {
              Intent expandedIntent = new Intent();
              expandedIntent.setAction("com.calrirex.piano_heroes.Audioplayer_1578023916_501de7f306_b7614d4849.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
              expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
              currentPlaylist = expandedPlaylist;
              expandedIntent.putExtra("com.calrirex.piano_heroes.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
              this.broadcastManager.sendBroadcast(expandedIntent);
            }
            // Saving runs after the PLAYLIST_EXPANDED broadcast, so the status moves EXPANDED,
            // SAVING, then SAVED or ERROR_SAVING.
            if (saveAfterExpanding)
            {
              savePlaylist(expandedPlaylist, filename);
              return;
            }
          }
          else
          {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
          return;
        }
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      if ("com.calrirex.piano_heroes.Audioplayer_1578023916_501de7f306_b7614d4849.PlaylistManager.action.SAVE".equals(action))
      {
        // savePlaylist sets SAVING again itself; with no current playlist or no filename, this
        // action ends in ERROR_SAVING.
        setStatus(PlaylistStatus.SAVING);
        savePlaylist(currentPlaylist, intent.getStringExtra("com.calrirex.piano_heroes.PlaylistManager.extra.FILENAME"));
        return;
      }
      // cancelling is handled in onStartCommand
    }
  }
  
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // onStartCommand runs on the main thread while the worker may be busy, so CANCEL takes effect
    // here instead of waiting in the queue.
    if ((intent != null) && ("com.calrirex.piano_heroes.Audioplayer_1578023916_501de7f306_b7614d4849.PlaylistManager.action.CANCEL".equals(intent.getAction())))
    {
      this.cancelled = true;
      if (this.loader != null) {
        this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
      if (this.expander != null) {
        this.expander.cancel();
      }
      stopSelf();
    }
    // The CANCEL intent still goes to super and is queued; onHandleIntent matches no action for it
    // and does nothing.
    return super.onStartCommand(intent, flags, startId);
  }
}
