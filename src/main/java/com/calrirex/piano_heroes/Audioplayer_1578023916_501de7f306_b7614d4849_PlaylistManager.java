package com.calrirex.piano_heroes;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that runs LOAD, EXPAND and SAVE one at a time on its worker thread. Each status
 * change is written to SharedPreferences, so other components can read it through the static
 * getters without binding to the service.
 */
public class Audioplayer_1578023916_501de7f306_b7614d4849_PlaylistManager
  extends IntentService
{
  /**
   * Static, so the loaded or expanded playlist outlives this service instance. It is replaced only
   * after a successful load or expand.
   */
  private static Playlist currentPlaylist;
  private volatile Playlist.PlaylistExpander expander;
  private android.support.v4.content.LocalBroadcastManager broadcastManager;
  /**
   * Volatile because onStartCommand sets it on the main thread while onHandleIntent reads it on
   * the worker thread.
   */
  private volatile boolean cancelled;
  private volatile Playlist.PlaylistLoader loader;
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  
  public Audioplayer_1578023916_501de7f306_b7614d4849_PlaylistManager()
  {
    super("Audioplayer_1578023916_501de7f306_b7614d4849_PlaylistManager");
  }
  
  /**
   * A max age of 0 turns off the staleness check. If the extra is missing, onHandleIntent falls
   * back to 86400000 ms (one day) instead.
   */
  static Intent loadIntent(Context paramContext, String paramString)
  {
    Intent localIntent = new Intent("com.calrirex.piano_heroes.Audioplayer_1578023916_501de7f306_b7614d4849.PlaylistManager.action.LOAD", null, paramContext, Audioplayer_1578023916_501de7f306_b7614d4849_PlaylistManager.class);
    localIntent.putExtra("com.calrirex.piano_heroes.PlaylistManager.extra.FILENAME", paramString);
    localIntent.putExtra("com.calrirex.piano_heroes.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return localIntent;
  }
  
  /**
   * Returns null when the file is stale, missing, unreadable, cancelled or in error. Status is set
   * for stale, missing, I/O and loader failures only. After a cancel it stays as the caller left
   * it.
   */
  private Playlist loadPlaylist(String paramString, long paramLong)
  {
    this.loader = new Playlist.PlaylistLoader();
    Playlist.PlaylistLoader localPlaylistLoader = this.loader;
    Playlist localPlaylist = null;
    if (localPlaylistLoader != null)
    {
      PlaylistStatus localPlaylistStatus;
      try
      {
        // The time is taken before the read, so a slow read does not add to the age.
        long l1 = System.currentTimeMillis();
        this.loader.load(this, paramString);
        if ((!this.loader.isCancelled()) && (!this.loader.hasFailed()))
        {
          // Example: with maxAge 86400000 and a timestamp 90000000 ms before l1, the age is
          // 90000000 and the file counts as stale. A timestamp later than l1 gives a negative age,
          // which also counts as stale.
          long l2 = l1 - this.loader.timestamp;
          // a non-positive max age disables the staleness check
          if ((paramLong > 0L) && ((l2 < 0L) || (l2 > paramLong)))
          {
            setStatus(PlaylistStatus.STALE);
            return localPlaylist;
          }
          localPlaylist = this.loader.createPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
          // AudioService is told before the caller broadcasts PLAYLIST_LOADED.
          AudioService.onPlaylistLoaded(localPlaylist);
        }
        else if (this.loader.hasFailed())
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return localPlaylist;
      }
      catch (FileNotFoundException localFileNotFoundException)
      {
        localPlaylistStatus = PlaylistStatus.NOT_FOUND;
      }
      catch (IOException localIOException)
      {
        localIOException.printStackTrace();
        localPlaylistStatus = PlaylistStatus.ERROR_LOADING;
      }
      setStatus(localPlaylistStatus);
    }
    return localPlaylist;
  }
  
  /**
   * Returns UNKNOWN when nothing has been stored yet. A stored name that is not a PlaylistStatus
   * constant makes valueOf throw IllegalArgumentException.
   */
  static PlaylistStatus getStatus(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = PlaylistStatus.UNKNOWN;
    SharedPreferences localSharedPreferences = paramContextWrapper.getSharedPreferences("com.calrirex.piano_heroes.Audioplayer_1578023916_501de7f306_b7614d4849.PlaylistManager", 0);
    if ((localSharedPreferences != null) && (localSharedPreferences.contains("STATUS"))) {
      localPlaylistStatus = PlaylistStatus.valueOf(localSharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return localPlaylistStatus;
  }
  
  public static String getActionPrefix()
  {
    return "com.calrirex.piano_heroes.Audioplayer_1578023916_501de7f306_b7614d4849.PlaylistManager.";
  }
  
  static void setCurrentPlaylist(Playlist paramPlaylist)
  {
    currentPlaylist = paramPlaylist;
  }
  
  /**
   * A null playlist, or a null or empty filename, leads straight to ERROR_SAVING. An IOException
   * during the write falls through to the same error path.
   */
  private void savePlaylist(Playlist paramPlaylist, String paramString)
  {
    if ((paramPlaylist != null) && (paramString != null) && (!"".equals(paramString)))
    {
      setStatus(PlaylistStatus.SAVING);
      this.loader = new Playlist.PlaylistLoader(paramPlaylist);
      if (this.loader == null) {
        return;
      }
      try
      {
        this.loader.save(this, paramString);
        setStatus(PlaylistStatus.SAVED);
        broadcastPlaylistSaved(paramString);
        return;
      }
      catch (IOException localIOException)
      {
        localIOException.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(paramString, null);
  }
  
  /**
   * Keep both copies in step. The in-memory value feeds the STATUS extra of broadcasts, and the
   * stored value feeds getStatus.
   */
  private void setStatus(PlaylistStatus paramPlaylistStatus)
  {
    this.status = paramPlaylistStatus;
    saveStatus("STATUS", paramPlaylistStatus);
  }
  
  private void broadcastPlaylistSaved(String paramString)
  {
    Intent localIntent = new Intent();
    localIntent.setAction("com.calrirex.piano_heroes.Audioplayer_1578023916_501de7f306_b7614d4849.PlaylistManager.broadcast.PLAYLIST_SAVED");
    localIntent.addCategory("android.intent.category.DEFAULT");
    localIntent.putExtra("com.calrirex.piano_heroes.PlaylistManager.extra.FILENAME", paramString);
    this.broadcastManager.sendBroadcast(localIntent);
  }
  
  private void saveStatus(String paramString, PlaylistStatus paramPlaylistStatus)
  {
    SharedPreferences localSharedPreferences = getSharedPreferences("com.calrirex.piano_heroes.Audioplayer_1578023916_501de7f306_b7614d4849.PlaylistManager", 0);
    if (localSharedPreferences != null)
    {
      SharedPreferences.Editor localEditor = localSharedPreferences.edit();
      if (localEditor != null)
      {
        localEditor.putString(paramString, paramPlaylistStatus.name());
        // commit writes synchronously, so the status is stored before the broadcast that follows
        // it.
        localEditor.commit();
      }
    }
  }
  
  /**
   * The STATUS extra comes from this.status, so setStatus must run before every call. Null
   * arguments leave their extras out.
   */
  private void broadcastError(String paramString1, String paramString2)
  {
    Intent localIntent = new Intent();
    localIntent.setAction("com.calrirex.piano_heroes.Audioplayer_1578023916_501de7f306_b7614d4849.PlaylistManager.broadcast.ERROR");
    localIntent.addCategory("android.intent.category.DEFAULT");
    localIntent.putExtra("com.calrirex.piano_heroes.PlaylistManager.extra.STATUS", this.status.name());
    if (paramString1 != null) {
      localIntent.putExtra("com.calrirex.piano_heroes.PlaylistManager.extra.FILENAME", paramString1);
    }
    if (paramString2 != null) {
      localIntent.putExtra("com.calrirex.piano_heroes.PlaylistManager.extra.PLAYLIST_ID", paramString2);
    }
    this.broadcastManager.sendBroadcast(localIntent);
  }
  
  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }
  
  static boolean isExpanding(ContextWrapper paramContextWrapper)
  {
    return getStatus(paramContextWrapper) == PlaylistStatus.EXPANDING;
  }
  
  static boolean isLoading(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = getStatus(paramContextWrapper);
    // EXPANDING counts as loading here and as saving in isSaving.
    return (localPlaylistStatus == PlaylistStatus.LOADING) || (localPlaylistStatus == PlaylistStatus.EXPANDING);
  }
  
  static boolean isSaving(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = getStatus(paramContextWrapper);
    return (localPlaylistStatus == PlaylistStatus.SAVING) || (localPlaylistStatus == PlaylistStatus.EXPANDING);
  }
  
  @Override
  public void onCreate()
  {
    super.onCreate();
    this.broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
  }
  
  @Override
  public void onDestroy()
  {
    // The loader is left running while SAVING, so a write in progress is not cut off by destroy.
    if ((this.status != PlaylistStatus.SAVING) && (this.loader != null) && ((this.loader.isRunning()) || (this.loader.isPending()))) {
      this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    if ((this.expander != null) && ((this.expander.isRunning()) || (this.expander.isPending()))) {
      this.expander.cancel();
    }
    super.onDestroy();
  }
  
  @Override
  protected void onHandleIntent(Intent paramIntent)
  {
    if (paramIntent != null)
    {
      String str1 = paramIntent.getAction();
      if ("com.calrirex.piano_heroes.Audioplayer_1578023916_501de7f306_b7614d4849.PlaylistManager.action.LOAD".equals(str1))
      {
        setStatus(PlaylistStatus.LOADING);
        String str2 = paramIntent.getStringExtra("com.calrirex.piano_heroes.PlaylistManager.extra.FILENAME");
        long l1 = paramIntent.getLongExtra("com.calrirex.piano_heroes.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        // A missing or empty filename skips the load and reports ERROR_LOADING.
        if ((str2 != null) && (!"".equals(str2)))
        {
          Playlist localPlaylist1 = loadPlaylist(str2, l1);
          // A cancel from any source (the flag, the loader or the expander) wins over the load
          // result and reports CANCELLED_LOADING.
          if ((!this.cancelled) && ((this.loader == null) || (!this.loader.isCancelled())) && ((this.expander == null) || (!this.expander.isCancelled())))
          {
            if (localPlaylist1 != null)
            {
              if (localPlaylist1 != null)
              {
                Intent localIntent1 = new Intent();
                localIntent1.setAction("com.calrirex.piano_heroes.Audioplayer_1578023916_501de7f306_b7614d4849.PlaylistManager.broadcast.PLAYLIST_LOADED");
                localIntent1.addCategory("android.intent.category.DEFAULT");
                currentPlaylist = localPlaylist1;
                localIntent1.putExtra("com.calrirex.piano_heroes.PlaylistManager.extra.FILENAME", str2);
                localIntent1.putExtra("com.calrirex.piano_heroes.PlaylistManager.extra.PLAYLIST_ID", localPlaylist1.id);
                this.broadcastManager.sendBroadcast(localIntent1);
              }
              return;
            }
            // The STATUS extra tells receivers why: STALE, NOT_FOUND or ERROR_LOADING.
            Intent localIntent2 = new Intent();
            localIntent2.setAction("com.calrirex.piano_heroes.Audioplayer_1578023916_501de7f306_b7614d4849.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            localIntent2.addCategory("android.intent.category.DEFAULT");
            localIntent2.putExtra("com.calrirex.piano_heroes.PlaylistManager.extra.STATUS", this.status.name());
            localIntent2.putExtra("com.calrirex.piano_heroes.PlaylistManager.extra.FILENAME", str2);
            this.broadcastManager.sendBroadcast(localIntent2);
            return;
          }
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(str2, null);
          return;
        }
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(str2, null);
        return;
      }
      if ("com.calrirex.piano_heroes.Audioplayer_1578023916_501de7f306_b7614d4849.PlaylistManager.action.EXPAND".equals(str1))
      {
        setStatus(PlaylistStatus.EXPANDING);
        Playlist localPlaylist3 = currentPlaylist;
        // Expanding works on the current playlist. Without one it reports ERROR_EXPANDING with no
        // filename or id.
        if (localPlaylist3 != null)
        {
          String str3 = localPlaylist3.id;
          boolean bool = false;
          // All four resource ids default to 0. getStringArray below needs each to name a
          // string-array resource.
          int j = paramIntent.getIntExtra("com.calrirex.piano_heroes.PlaylistManager.extra.FILES_RES_ID", 0);
          int k = paramIntent.getIntExtra("com.calrirex.piano_heroes.PlaylistManager.extra.TITLES_RES_ID", 0);
          int m = paramIntent.getIntExtra("com.calrirex.piano_heroes.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int n = paramIntent.getIntExtra("com.calrirex.piano_heroes.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          String str4 = paramIntent.getStringExtra("com.calrirex.piano_heroes.PlaylistManager.extra.FILENAME");
          // A save is requested only when the flag is set and the filename is not empty. A null
          // filename passes this check, and savePlaylist then reports ERROR_SAVING.
          if ((!"".equals(str4)) && (paramIntent.getBooleanExtra("com.calrirex.piano_heroes.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))) {
            bool = true;
          }
          Playlist localPlaylist4;
          // A CANCEL received before this point stops the expand before any resources are read.
          if (this.cancelled)
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, localPlaylist3.id);
            return;
          }
          else if (localPlaylist3 != null)
          {
            Resources localResources = getResources();
            if (localResources != null)
            {
              this.expander = new Playlist.PlaylistExpander(localPlaylist3.id, localPlaylist3.title);
              if (this.expander != null)
              {
                String[] arrayOfString1 = localResources.getStringArray(j);
                String[] arrayOfString2 = localResources.getStringArray(k);
                String[] arrayOfString3 = localResources.getStringArray(m);
                String[] arrayOfString4 = localResources.getStringArray(n);
                Playlist.PlaylistExpander localPlaylistExpander = this.expander;
                localPlaylistExpander.creator = localPlaylist3.creator;
                localPlaylistExpander.info = localPlaylist3.info;
                localPlaylistExpander.annotation = localPlaylist3.annotation;
                localPlaylistExpander.image = localPlaylist3.image;
                localPlaylist4 = localPlaylistExpander.addTracks(arrayOfString1, arrayOfString2, arrayOfString3, arrayOfString4).build();
              }
              else
              {
                localPlaylist4 = null;
              }
            }
            else
            {
              localPlaylist4 = null;
            }
          }
          else
          {
            localPlaylist4 = null;
          }
          // A cancel during expand is checked before the result, so a partly built playlist is
          // never published or saved.
          if ((this.expander != null) && (this.expander.isCancelled()))
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, str3);
            return;
          }
          if (localPlaylist4 != null)
          {
            setStatus(PlaylistStatus.EXPANDED);
            // AudioService receives the expanded playlist, which currentPlaylist takes just below.
            AudioService.onPlaylistExpanded(localPlaylist4);
            if (localPlaylist4 != null)
            {
              Intent localIntent3 = new Intent();
              localIntent3.setAction("com.calrirex.piano_heroes.Audioplayer_1578023916_501de7f306_b7614d4849.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
              localIntent3.addCategory("android.intent.category.DEFAULT");
              currentPlaylist = localPlaylist4;
              localIntent3.putExtra("com.calrirex.piano_heroes.PlaylistManager.extra.PLAYLIST_ID", localPlaylist4.id);
              this.broadcastManager.sendBroadcast(localIntent3);
            }
            if (bool)
            {
              savePlaylist(localPlaylist4, str4);
              return;
            }
          }
          else
          {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, str3);
          }
          return;
        }
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      if ("com.calrirex.piano_heroes.Audioplayer_1578023916_501de7f306_b7614d4849.PlaylistManager.action.SAVE".equals(str1))
      {
        setStatus(PlaylistStatus.SAVING);
        savePlaylist(currentPlaylist, paramIntent.getStringExtra("com.calrirex.piano_heroes.PlaylistManager.extra.FILENAME"));
        return;
      }
      // cancelling is handled in onStartCommand
      "com.calrirex.piano_heroes.Audioplayer_1578023916_501de7f306_b7614d4849.PlaylistManager.action.CANCEL".equals(str1);
    }
  }
  
  /**
   * CANCEL is acted on here, on the main thread, because onHandleIntent would only see it after
   * the running work finishes. The intent is still passed to super and later reaches
   * onHandleIntent, which ignores it.
   */
  @Override
  public int onStartCommand(Intent paramIntent, int paramInt1, int paramInt2)
  {
    if ((paramIntent != null) && ("com.calrirex.piano_heroes.Audioplayer_1578023916_501de7f306_b7614d4849.PlaylistManager.action.CANCEL".equals(paramIntent.getAction())))
    {
      this.cancelled = true;
      if (this.loader != null) {
        // The loader state is set directly, while the expander is cancelled through its method.
        this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
      if (this.expander != null) {
        this.expander.cancel();
      }
      stopSelf();
    }
    return super.onStartCommand(paramIntent, paramInt1, paramInt2);
  }
}
