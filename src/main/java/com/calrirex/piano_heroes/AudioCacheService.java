package com.calrirex.piano_heroes;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A service to run background tasks to download and cache audio files
 */
public class AudioCacheService extends Service implements AudioCacheListener
{
    // BROADCAST ACTIONS

    public static final String SAVED_ACTION = "com.calrirex.piano_heroes.AudioCache.broadcast.SAVED";
    public static final String LOADED_ACTION = "com.calrirex.piano_heroes.AudioCache.broadcast.LOADED";
    public static final String ERROR_ACTION = "com.calrirex.piano_heroes.AudioCache.broadcast.ERROR";
    public static final String DOWNLOADING_ACTION = "com.calrirex.piano_heroes.AudioCache.broadcast.DOWNLOADING";
    public static final String DOWNLOADED_ACTION = "com.calrirex.piano_heroes.AudioCache.broadcast.DOWNLOADED";
    public static final String CANCELLED_ACTION = "com.calrirex.piano_heroes.AudioCache.broadcast.CANCELLED";
    public static final String DELETED_ACTION = "com.calrirex.piano_heroes.AudioCache.broadcast.DELETED";
    public static final String ALREADY_IN_CACHE_ACTION = "com.calrirex.piano_heroes.AudioCache.broadcast.ALREADY_IN_CACHE";
    public static final String STATUS_CHANGE_ACTION = "com.calrirex.piano_heroes.AudioCache.broadcast.STATUS_CHANGE";
    public static final String FROM_URI_EXTRA = "com.calrirex.piano_heroes.extra.FROM_URI";
    public static final String TO_PATH_EXTRA = "com.calrirex.piano_heroes.extra.TO_PATH";
    public static final String STATUS_EXTRA = "com.calrirex.piano_heroes.extra.STATUS";

    // INTENT ACTIONS

    private static final String ACTION_START = "com.calrirex.piano_heroes.AudioCache.action.START";
    public static final String ACTION_SAVE_CACHE = "com.calrirex.piano_heroes.AudioCache.action.SAVE_CACHE";
    public static final String ACTION_LOAD_CACHE = "com.calrirex.piano_heroes.AudioCache.action.LOAD_CACHE";
    public static final String ACTION_SET_ITEM = "com.calrirex.piano_heroes.AudioCache.action.SET_ITEM";
    public static final String ACTION_DOWNLOAD = "com.calrirex.piano_heroes.AudioCache.action.DOWNLOAD";
    public static final String ACTION_DELETE = "com.calrirex.piano_heroes.AudioCache.action.DELETE";

    // EXTRAS

    public static final String FILENAME_EXTRA = "com.calrirex.piano_heroes.extra.FILENAME";
    public static final String ONLY_IF_CHANGED_EXTRA = "com.calrirex.piano_heroes.extra.ONLY_IF_CHANGED";
    public static final String KEY_EXTRA = "com.calrirex.piano_heroes.extra.KEY";
    public static final String OVERWRITE_EXTRA = "com.calrirex.piano_heroes.extra.OVERWRITE";

    private static final String PREFS_NAME = "AudioCacheService";
    private static final String NOTFOUND_PREFIX = "notfound_";

    /**
     * default cache size
     */
    static int defaultCacheSize()
    {
        return 1024;
    }

    /**
     * cache maps by cache file name
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * local broadcast manager
     */
    LocalBroadcastManager localBroadcastManager;

    /**
     * forward status events
     */
    private AudioCacheListener.StatusListener statusListener;

    /**
     * receiver for AudioCacheSaver broadcasts
     */
    private AudioCacheSaverReceiver saverReceiver;

    /**
     * file Name of cache being saved
     */
    private String savingFileName;

    /**
     * receiver for AudioCacheLoader broadcasts
     */
    private AudioCacheLoaderReceiver loaderReceiver;

    /**
     * file Name of cache to load
     */
    private String loadingFileName;

    /**
     * receiver for AudioCacheUpdater broadcasts, used to change the cache
     * of a stopped service
     */
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * receiver for FileDownloader broadcasts
     */
    private FileDownloaderReceiver downloaderReceiver;

    /**
     * notification manager used when posting download notifications
     */
    private NotificationManager notificationManager;

    /**
     * general notification builder (for download notification)
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * counter for number of foreground notifications in progress
     */
    private int foregroundCount = 0;

    /**
     * time of most recent change status event
     */
    private long lastChangeTime;

    /**
     * time of most recent save event
     */
    private long lastSaveTime;

    /**
     * set of keys being actively downloaded
     */
    private Set<String> activeDownloads;

    /**
     * name of the current cache file
     */
    private String currentFileName = "";

    /**
     * the pending file to load after saving the current file
     */
    private String pendingFileName = "";

    /**
     * broadcasts the results of file deletes by the cache map
     */
    private AudioCacheMap.FileDeleteListener fileDeleteListener = new AudioCacheMap.FileDeleteListener()
    {
        @Override
        public final void onFileDeleted(final String key, final String path, final boolean success)
        {
            if (success)
            {
                broadcastDeleted(key, path);
                return;
            }
            broadcastError(key, getString(R.string.unable_to_delete_file, path));
        }
    };

    /**
     * cache map of the current file
     */
    private AudioCacheMap cacheMap = new AudioCacheMap(defaultCacheSize(), fileDeleteListener);

    /**
     * records the time of the last status change and broadcasts the change
     */
    private AudioCacheListener.StatusListener statusChangeListener = new AudioCacheListener.StatusListener()
    {
        @Override
        public final void onStatusChanged(String key, CacheItem.Status status)
        {
            // update time of last status change
            // Every status change moves lastChangeTime forward, which drives hasChangedSinceSave.
            lastChangeTime = System.currentTimeMillis();
            Intent intent = (new Intent())
                    .setAction(STATUS_CHANGE_ACTION)
                    .addCategory(Intent.CATEGORY_DEFAULT)
                    .putExtra(STATUS_EXTRA, status.name())
                    .putExtra("com.calrirex.piano_heroes.extra.FILE", key);
            localBroadcastManager.sendBroadcast(intent);
            // forward event to listener
            if (statusListener != null)
                statusListener.onStatusChanged(key, status);
        }
    };

    /**
     * default constructor
     */
    public AudioCacheService()
    {

    }

    /**
     * create broadcast receiver to handle file saver events
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.calrirex.piano_heroes.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                String filename = intent.getStringExtra(FILENAME_EXTRA);
                // Only the save this instance started is acted on. Replies for other file names
                // are ignored.
                if (filename != null && filename.equals(savingFileName))
                {
                    // now that the cache has been saved successfully, update the timestamp
                    lastSaveTime = System.currentTimeMillis();
                    // broadcast that the file has been saved
                    broadcastSaved(filename);
                    // reset saving
                    savingFileName = "";
                    // if a pending load is set, start the load service to cache the pending file in the background
                    if (pendingFileName != null && pendingFileName.length() > 0)
                    {
                        startLoad(pendingFileName);
                        // This is cleared even if startLoad returned early because the same file
                        // was already loading.
                        pendingFileName = "";
                    }
                }
            }
            else if ("com.calrirex.piano_heroes.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                String filename = intent.getStringExtra(FILENAME_EXTRA);
                if (filename != null && filename.equals(savingFileName))
                {
                    // broadcast that the file saver was cancelled
                    broadcastCancelled(filename);
                    // reset saving
                    savingFileName = "";
                    // if a pending load is set, start the load service to cache the pending file in the background
                    if (pendingFileName != null && pendingFileName.length() > 0)
                    {
                        startLoad(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
            else if ("com.calrirex.piano_heroes.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                String filename = intent.getStringExtra(FILENAME_EXTRA);
                if (filename != null && filename.equals(savingFileName))
                {
                    // broadcast that an error occurred
                    broadcastError();
                    // reset saving
                    savingFileName = "";
                    // if a pending load is set, start the load service to cache the pending file in the background
                    if (pendingFileName != null && pendingFileName.length() > 0)
                    {
                        startLoad(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
        }
    }// AudioCacheSaverReceiver

    /**
     * create broadcast receiver to handle file loader events
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.calrirex.piano_heroes.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                String filename = intent.getStringExtra(FILENAME_EXTRA);
                if (filename != null && filename.length() > 0)
                {
                    // Merge loads are matched by the merge flag, not loadingFileName, and do not
                    // reset loadingFileName.
                    if (intent.getBooleanExtra("com.calrirex.piano_heroes.extra.MERGE_AND_DELETE", false))
                    {
                        if (mergeAndDelete(filename))
                        {
                            // The merged entries now differ from the saved cache, so the next
                            // saveCurrentCache writes them.
                            lastChangeTime = System.currentTimeMillis();
                            // broadcast that the file has been merged
                            broadcastLoaded(filename);
                        }
                    }
                    else if (filename.equals(currentFileName))
                    {
                        // The map loaded into the table becomes current, with the entries gathered
                        // before loading merged into it.
                        setCurrentFile(filename, true);// merge with current cache
                        // if this was the pending file, reset pending
                        if (filename.equals(pendingFileName))
                            pendingFileName = "";
                        lastChangeTime = System.currentTimeMillis();
                        // broadcast that the file has been loaded
                        broadcastLoaded(filename);
                        // reset loading
                        loadingFileName = "";
                    }
                }
            }
            else if ("com.calrirex.piano_heroes.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                String filename = intent.getStringExtra(FILENAME_EXTRA);
                if (filename != null && filename.equals(loadingFileName))
                {
                    // broadcast that the file loader was cancelled
                    broadcastCancelled(filename);
                    // reset loading
                    loadingFileName = "";
                }
            }
            else if ("com.calrirex.piano_heroes.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
            {
                String filename = intent.getStringExtra(FILENAME_EXTRA);
                if (intent.getBooleanExtra("com.calrirex.piano_heroes.extra.MERGE_AND_DELETE", false))
                {
                    // This remembers the missing file so mergeCacheFile does not ask the loader
                    // for it again.
                    markNotFound(AudioCacheService.this, filename);
                }
                else if (filename != null && filename.equals(loadingFileName))
                {
                    // broadcast that an error occurred
                    broadcastError();
                    // reset loading
                    loadingFileName = "";
                }
            }
            else if ("com.calrirex.piano_heroes.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                String filename = intent.getStringExtra(FILENAME_EXTRA);
                if (intent.getBooleanExtra("com.calrirex.piano_heroes.extra.MERGE_AND_DELETE", false))
                {
                    // errors of merge loads are ignored
                }
                else if (filename != null && filename.equals(loadingFileName))
                {
                    // broadcast that an error occurred
                    broadcastError();
                    // reset loading
                    loadingFileName = "";
                }
            }
        }
    }// AudioCacheLoaderReceiver

    /**
     * create broadcast receiver to handle file downloader events
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            // whether the download belongs to the current cache file
            final String filename = intent.getStringExtra("com.calrirex.piano_heroes.extra.AUDIO_CACHE_FILENAME");
            // The download is foreground only while its cache file is still the current one.
            // Events for other files are still handled when the current map holds the key.
            final boolean foreground = (filename != null && filename.equals(currentFileName));
            // == downloading event ==
            if ("com.calrirex.piano_heroes.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                String key = intent.getStringExtra(FROM_URI_EXTRA);
                if (key != null && key.length() > 0 && (foreground || cacheMap.contains(key)))
                {
                    String path = intent.getStringExtra(TO_PATH_EXTRA);
                    // ready the map
                    cacheMap.setStatus(key, CacheItem.Status.DOWNLOADING);
                    // add to active downloads list
                    addActiveDownload(key);
                    broadcastDownloading(key, path);
                }
            }
            // == downloaded event ==, downloads of other cache files are passed
            // to the AudioCacheUpdater
            if ("com.calrirex.piano_heroes.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                String key = intent.getStringExtra(FROM_URI_EXTRA);
                if (key != null && key.length() > 0)
                {
                    // The current map is updated when the key is foreground or already in it. The
                    // non-foreground case is also routed to the updater below.
                    if (foreground || cacheMap.contains(key))
                    {
                        String path = intent.getStringExtra(TO_PATH_EXTRA);
                        // ready the map
                        cacheMap.setAvailable(key, true);
                        cacheMap.setStatus(key, CacheItem.Status.DOWNLOADED);
                        // send autoplay intent
                        boolean autoplay = intent.getBooleanExtra("com.calrirex.piano_heroes.extra.AUTOPLAY", false);
                        if (autoplay)
                        {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.calrirex.piano_heroes.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null)
                            {
                                try
                                {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException ex)
                                {
                                    // the autoplay intent is no longer valid
                                }
                            }
                        }
                        // remove from active downloads
                        boolean isActive = (foreground || isActiveDownload(key));
                        if (activeDownloads != null)
                        {
                            activeDownloads.remove(key);
                            if (activeDownloads.isEmpty())
                                activeDownloads = null;
                        }
                        broadcastDownloaded(key, path);
                        if (isActive)
                        {
                            // decrement foreground count and stop if this is the last one
                            --foregroundCount;
                            if (foregroundCount <= 0)
                            {
                                // The count is clamped at zero so extra end events cannot make it
                                // negative.
                                foregroundCount = 0;
                                saveCurrentCache();
                                stopForeground(true);// huzzah!
                            }
                        }
                    }
                    // use the AudioCacheUpdater to add the event to the correct cache map, even on a stopped service
                    if (!foreground)
                    {
                        final String path = intent.getStringExtra(TO_PATH_EXTRA);
                        if (filename != null && filename.length() > 0 && key != null && key.length() > 0
                                && path != null && path.length() > 0)
                        {
                            Intent updaterIntent = new Intent("com.calrirex.piano_heroes.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null)
                                updaterIntent.putExtras(intent.getExtras());
                            updaterIntent.putExtra("com.calrirex.piano_heroes.extra.AUDIO_CACHE_FILENAME", filename);
                            updaterIntent.putExtra(KEY_EXTRA, key);
                            updaterIntent.putExtra("com.calrirex.piano_heroes.extra.PATH", path);
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            }
            // == progress event ==
            else if ("com.calrirex.piano_heroes.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                String key = intent.getStringExtra(FROM_URI_EXTRA);
                if (key != null && key.length() > 0 && (foreground || cacheMap.contains(key)))
                {
                    long current = intent.getLongExtra("com.calrirex.piano_heroes.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.calrirex.piano_heroes.extra.TOTAL_BYTES", 0);
                    String path = intent.getStringExtra(TO_PATH_EXTRA);
                    String to_file = "";
                    if (path != null)
                    {
                        // Only the last path segment is shown, e.g. "/x/cache/song.mp3" shows
                        // "song.mp3". Backslash is tried only when there is no slash. With no
                        // separator, the whole path is shown.
                        int start = path.lastIndexOf('/');
                        if (start < 0)
                            start = path.lastIndexOf('\\');
                        if (start >= 0)
                            to_file = path.substring(start+1);
                        else
                            to_file = path;
                    }
                    Notification notification = getNotificationBuilder()
                            .setContentText(to_file)
                            .setProgress((int)total, (int)current, false)
                            .build();
                    // update the download notification
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            // == cancelled event ==
            else if ("com.calrirex.piano_heroes.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                String key = intent.getStringExtra(FROM_URI_EXTRA);
                if (key != null && key.length() > 0 && (foreground || cacheMap.contains(key)))
                {
                    // ready the map
                    cacheMap.setStatus(key, CacheItem.Status.CANCELLED);
                    // remove from active downloads
                    if (!foreground && !isActiveDownload(key))
                        return;
                    if (activeDownloads != null)
                    {
                        activeDownloads.remove(key);
                        if (activeDownloads.isEmpty())
                            activeDownloads = null;
                    }
                    // decrement foreground count and stop if this is the last one
                    --foregroundCount;
                    if (foregroundCount <= 0)
                    {
                        foregroundCount = 0;
                        saveCurrentCache();
                        stopForeground(true);// huzzah!
                    }
                }
            }
            // == error event ==
            else if ("com.calrirex.piano_heroes.FileDownloader.broadcast.ERROR".equals(action))
            {
                String key = intent.getStringExtra(FROM_URI_EXTRA);
                if (key != null && key.length() > 0 && (foreground || cacheMap.contains(key)))
                {
                    // ready the map
                    cacheMap.setStatus(key, CacheItem.Status.ERROR);
                    // broadcast error
                    String message = intent.getStringExtra("com.calrirex.piano_heroes.extra.ERROR_MESSAGE");
                    if (message != null && message.length() > 0)
                    {
                        Intent errorIntent = (new Intent())
                                .setAction(ERROR_ACTION)
                                .addCategory(Intent.CATEGORY_DEFAULT)
                                .putExtra("com.calrirex.piano_heroes.extra.ERROR_MESSAGE", message)
                                .putExtra("com.calrirex.piano_heroes.extra.FILE", key);
                        localBroadcastManager.sendBroadcast(errorIntent);
                    }
                    else
                        broadcastError();
                    // remove from active downloads
                    if (!foreground && !isActiveDownload(key))
                        return;
                    if (activeDownloads != null)
                    {
                        activeDownloads.remove(key);
                        if (activeDownloads.isEmpty())
                            activeDownloads = null;
                    }
                    // decrement foreground count and stop if this is the last one
                    --foregroundCount;
                    if (foregroundCount <= 0)
                    {
                        foregroundCount = 0;
                        saveCurrentCache();
                        stopForeground(true);// huzzah!
                    }
                }
            }
        }// onReceive
    }// FileDownloaderReceiver

    /**
     * create broadcast receiver to handle updates from AudioCacheUpdater
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.calrirex.piano_heroes.AudioCacheUpdater.broadcast.SAVED".equals(action))
            {
                String key = intent.getStringExtra(KEY_EXTRA);
                if (key != null && key.length() > 0)
                {
                    String path = intent.getStringExtra("com.calrirex.piano_heroes.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.calrirex.piano_heroes.extra.AUTOPLAY", false);
                    // send autoplay intent
                    if (autoplay)
                    {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.calrirex.piano_heroes.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null)
                        {
                            try
                            {
                                autoplayIntent.send();
                            }
                            catch (PendingIntent.CanceledException ex)
                            {
                                // the autoplay intent is no longer valid
                            }
                        }
                    }
                    // update cache
                    if (isActiveDownload(key))
                    {
                        if (activeDownloads != null)
                        {
                            activeDownloads.remove(key);
                            if (activeDownloads.isEmpty())
                                activeDownloads = null;
                        }
                        broadcastDownloaded(key, path);
                        // decrement foreground count and stop if this is the last one
                        --foregroundCount;
                        if (foregroundCount <= 0)
                        {
                            foregroundCount = 0;
                            saveCurrentCache();
                            stopForeground(true);// huzzah!
                        }
                    }
                    else
                        broadcastDownloaded(key, path);
                }
            }
            else if ("com.calrirex.piano_heroes.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
            {
                String key = intent.getStringExtra(KEY_EXTRA);
                if (key != null && key.length() > 0)
                {
                    if (isActiveDownload(key))
                    {
                        if (activeDownloads != null)
                        {
                            activeDownloads.remove(key);
                            if (activeDownloads.isEmpty())
                                activeDownloads = null;
                        }
                        // decrement foreground count and stop if this is the last one
                        --foregroundCount;
                        if (foregroundCount <= 0)
                        {
                            foregroundCount = 0;
                            saveCurrentCache();
                            stopForeground(true);// huzzah!
                        }
                    }
                }
            }
            else if ("com.calrirex.piano_heroes.AudioCacheUpdater.broadcast.ERROR".equals(action))
            {
                String key = intent.getStringExtra(KEY_EXTRA);
                if (key != null && key.length() > 0)
                {
                    if (isActiveDownload(key))
                    {
                        if (activeDownloads != null)
                        {
                            activeDownloads.remove(key);
                            if (activeDownloads.isEmpty())
                                activeDownloads = null;
                        }
                        // decrement foreground count and stop if this is the last one
                        --foregroundCount;
                        if (foregroundCount <= 0)
                        {
                            foregroundCount = 0;
                            saveCurrentCache();
                            stopForeground(true);// huzzah!
                        }
                    }
                }
            }
        }
    }// AudioCacheUpdaterReceiver

    /**
     * put a cache map into the table, or remove it if the map is null
     */
    public static void putCacheMap(String fileName, AudioCacheMap cacheMap)
    {
        // An empty name is ignored. A null map removes the entry for that name.
        if (fileName == null || fileName.length() <= 0)
            return;
        // The table is static and created lazily, so maps outlive a single service instance and
        // survive onDestroy.
        if (cacheMaps == null)
            cacheMaps = new ConcurrentHashMap<>();
        if (cacheMaps != null)
        {
            if (cacheMap != null)
                cacheMaps.put(fileName, cacheMap);
            else
                cacheMaps.remove(fileName);
        }
    }

    /**
     * get cached map from hashtable
     */
    public static AudioCacheMap getCacheMap(String fileName)
    {
        if (fileName == null || fileName.length() <= 0
                || cacheMaps == null)
            return null;
        return cacheMaps.get(fileName);
    }

    /**
     * mark a cache file as not found
     */
    private static void markNotFound(Context context, String fileName)
    {
        if (fileName != null && fileName.length() > 0)
        {
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putBoolean(NOTFOUND_PREFIX + fileName, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * start the AudioCacheSaver service to save the specified map to the specified cache file
     */
    private void startSave(String fileName, AudioCacheMap cacheMap)
    {
        // A second save of a file already being saved is dropped, not queued.
        if (fileName == null || fileName.length() <= 0 || cacheMap == null || fileName.equals(savingFileName))
            return;
        Intent saver_intent = new Intent(this, AudioCacheSaver.class);
        // The saver is sent only the file name, so the map must be in the table before it starts.
        putCacheMap(fileName, cacheMap);
        saver_intent.putExtra(FILENAME_EXTRA, fileName);
        savingFileName = fileName;
        // On API 26+ the saver must call startForeground soon after being started this way.
        ContextCompat.startForegroundService(this, saver_intent);
    }

    /**
     * start the AudioCacheLoader service on the specified file name
     */
    final void startLoad(String fileName)
    {
        // A load of the file already loading is dropped.
        if (fileName == null || fileName.length() <= 0 || fileName.equals(loadingFileName))
            return;
        Intent loader_intent = new Intent(this, AudioCacheLoader.class);
        loader_intent.putExtra(FILENAME_EXTRA, fileName);
        loadingFileName = fileName;
        startService(loader_intent);
        if (fileName.equals(pendingFileName))
            pendingFileName = "";
    }

    /**
     * start the AudioCacheLoader service to merge the specified cache file into
     * the current cache and delete it, unless it was marked as not found
     */
    public final void mergeCacheFile(String fileName)
    {
        // fileName must not be null. A null name throws here.
        if (fileName.length() > 0)
        {
            boolean notFound = false;
            if (fileName.length() > 0)
            {
                SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
                if (prefs != null)
                    notFound = prefs.getBoolean(NOTFOUND_PREFIX + fileName, false);
            }
            // A file marked not found is skipped, and the current file is never merged into
            // itself.
            if (!notFound && !fileName.equals(currentFileName))
            {
                Intent loader_intent = new Intent(this, AudioCacheLoader.class);
                loader_intent.putExtra(FILENAME_EXTRA, fileName);
                loader_intent.putExtra("com.calrirex.piano_heroes.extra.MERGE_AND_DELETE", true);
                startService(loader_intent);
            }
        }
    }

    /**
     * forward cache map progress events
     */
    public final void setProgress(String key, int progress)
    {
        if (cacheMap != null)
            cacheMap.setProgress(key, progress);
    }

    /**
     * forward cache map progress events
     */
    public final void setProgress(String key, int progress, CacheItem.Status status)
    {
        if (cacheMap != null)
            cacheMap.setProgress(key, progress, status);
    }

    /**
     * forward cache map status change events
     */
    public final void setStatus(String key, CacheItem.Status status)
    {
        if (cacheMap != null)
            cacheMap.setStatus(key, status);
    }

    /**
     * forward cache map availability changes
     */
    public final void setAvailable(String key, boolean available)
    {
        if (cacheMap != null)
            cacheMap.setAvailable(key, available);
    }

    /**
     * get the cache path of the current cache map
     */
    public final String getCachePath()
    {
        if (cacheMap != null)
            return cacheMap.getCachePath();
        return "";
    }

    /**
     * get the cache item of a key
     */
    public final CacheItem getItem(String key)
    {
        if (cacheMap != null)
            return cacheMap.getItem(key);
        return CacheItem.emptyItem();
    }

    /**
     * whether the current cache map contains a key
     */
    public final boolean contains(String key)
    {
        if (cacheMap != null)
            return cacheMap.contains(key);
        return false;
    }

    /**
     * whether the file of a key is available in the cache
     */
    public final boolean isAvailable(String key)
    {
        if (cacheMap != null)
            return cacheMap.isAvailable(key);
        return false;
    }

    /**
     * get the cached file path of a key
     */
    public final String getPath(String key)
    {
        if (cacheMap != null)
            return cacheMap.getPath(key);
        return "";
    }

    /**
     * get the cached file name of a key
     */
    public final String getFileName(String key)
    {
        if (cacheMap != null)
            return cacheMap.getFileName(key);
        return "";
    }

    /**
     * start the service in the foreground and count the foreground notification
     */
    private void startForegroundNotification(Notification notification)
    {
        foregroundCount++;
        // Every download shares one notification id, so repeated calls replace the same
        // notification.
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * uncount a foreground notification that started no download, and stop if it was the last one
     */
    private void stopForegroundNotification()
    {
        --foregroundCount;
        if (foregroundCount <= 0)
        {
            foregroundCount = 0;
            stopForeground(true);
        }
    }

    /**
     * get the general notification builder instance to use when creating the notification
     */
    private NotificationCompat.Builder getNotificationBuilder()
    {
        if (notificationBuilder == null)
        {
            // The builder is shared and mutable, so each caller sets its own content text before
            // build.
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);// don't show time received or duration
        }
        return notificationBuilder;
    }

    /**
     * download a file into the cache unless it is already cached
     */
    public final boolean downloadFile(String key)
    {
        return downloadFile(key, false, false, null);
    }

    /**
     * download a file into the cache
     */
    public final boolean downloadFile(String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent)
    {
        // A key already downloading returns at once, without counting a second foreground
        // notification.
        if (isActiveDownload(key))
            return true;
        // This counts one foreground notification before the key, the cache or storage is checked.
        // The count falls on a downloaded, cancelled or error event for a foreground or active
        // key, or below when no download is started.
        startForegroundNotification(getNotificationBuilder().setContentText("").build());
        if (cacheMap != null && key != null && key.length() > 0)
        {
            // the file is already in the cache
            if (!overwrite && cacheMap.isAvailable(key))
            {
                String path = cacheMap.getPath(key);
                // The map can say available while the file is gone. In that case this falls
                // through and downloads again.
                if (new File(path).exists())
                {
                    cacheMap.setStatus(key, CacheItem.Status.READY);
                    broadcastAlreadyInCache(key, path);
                    stopForegroundNotification();
                    return true;
                }
            }
            if (StorageUtils.isStorageAvailable())
            {
                cacheMap.setStatus(key, CacheItem.Status.QUEUED);
                // The cache directory must exist before createPath builds a file path inside it.
                new File(cacheMap.getCachePath()).mkdirs();
                String path = cacheMap.createPath(key);
                cacheMap.setPath(key, path);
                Intent downloadIntent = new Intent(this, FileDownloader.class);
                downloadIntent.putExtra(FROM_URI_EXTRA, key);
                downloadIntent.putExtra(TO_PATH_EXTRA, cacheMap.getPath(key));
                downloadIntent.putExtra("com.calrirex.piano_heroes.extra.ACCEPT_HEADER", "audio/*");
                downloadIntent.putExtra("com.calrirex.piano_heroes.extra.AUTOPLAY", autoplay);
                // This tags the download with the current cache file, so the receiver can tell
                // later whether it still belongs to the current cache.
                downloadIntent.putExtra("com.calrirex.piano_heroes.extra.AUDIO_CACHE_FILENAME", currentFileName);
                downloadIntent.putExtra("com.calrirex.piano_heroes.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null)
                    downloadIntent.putExtra("com.calrirex.piano_heroes.extra.AUTOPLAY_INTENT", autoplayIntent);
                downloadIntent.putExtra(OVERWRITE_EXTRA, false);
                // An HTML reply, such as an error page, is rejected instead of being cached as
                // audio.
                ArrayList<String> unacceptable = new ArrayList<>();
                unacceptable.add("text/html");
                downloadIntent.putStringArrayListExtra("com.calrirex.piano_heroes.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
                startService(downloadIntent);
                // The key is marked active only after the downloader is started. A failed or
                // storage-less call leaves it inactive.
                addActiveDownload(key);
                return true;
            }
        }
        stopForegroundNotification();
        return false;
    }

    /**
     * cancel a queued or running download
     */
    public final void cancelDownload(String key)
    {
        if (cacheMap != null && key != null && key.length() > 0)
        {
            CacheItem.Status status = cacheMap.getStatus(key);
            // Only queued or running downloads are cancelled. The result comes back as a CANCELLED
            // broadcast.
            if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING)
            {
                Intent cancelIntent = new Intent("com.calrirex.piano_heroes.FileDownloader.action.CANCEL", null,
                        getApplicationContext(), FileDownloader.class);
                cancelIntent.putExtra(FROM_URI_EXTRA, key);
                cancelIntent.putExtra("com.calrirex.piano_heroes.extra.TIMESTAMP", System.currentTimeMillis());
                cancelIntent.putExtra("com.calrirex.piano_heroes.extra.AUDIO_CACHE_FILENAME", currentFileName);
                startService(cancelIntent);
            }
        }
    }

    /**
     * delete the cached file of a key
     */
    public final boolean deleteCache(final String key)
    {
        // This returns true once a delete is started, before it completes. A file already gone is
        // marked unavailable with no broadcast.
        if (cacheMap != null && key != null && key.length() > 0 && StorageUtils.isStorageAvailable() && cacheMap.isAvailable(key))
        {
            final String path = cacheMap.getPath(key);
            if (path != null && path.length() > 0)
            {
                if (new File(path).exists())
                {
                    new FileDeleteTask(new FileDeleteTask.DeleteResultListener()
                    {
                        @Override
                        public final void onDeleteResult(boolean result)
                        {
                            if (result)
                            {
                                cacheMap.setAvailable(key, false);
                                // After a delete, the key stays in the map as READY but
                                // unavailable.
                                cacheMap.setStatus(key, CacheItem.Status.READY);
                                broadcastDeleted(key, path);
                                return;
                            }
                            broadcastError(key, getString(R.string.unable_to_delete_file, path));
                        }
                    }).execute(path);
                }
                else
                {
                    cacheMap.setAvailable(key, false);
                    cacheMap.setStatus(key, CacheItem.Status.READY);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * broadcast downloading event
     */
    final void broadcastDownloading(String fromPath, String toPath)
    {
        Intent intent = (new Intent())
                .setAction(DOWNLOADING_ACTION)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(FROM_URI_EXTRA, fromPath)
                .putExtra(TO_PATH_EXTRA, toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * broadcast downloaded event
     */
    final void broadcastDownloaded(String fromPath, String toPath)
    {
        Intent intent = (new Intent())
                .setAction(DOWNLOADED_ACTION)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(FROM_URI_EXTRA, fromPath)
                .putExtra(TO_PATH_EXTRA, toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * broadcast deleted event
     */
    final void broadcastDeleted(String fromPath, String toPath)
    {
        Intent intent = (new Intent())
                .setAction(DELETED_ACTION)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(FROM_URI_EXTRA, fromPath)
                .putExtra(TO_PATH_EXTRA, toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * broadcast already in cache event
     */
    private void broadcastAlreadyInCache(String fromPath, String toPath)
    {
        Intent intent = (new Intent())
                .setAction(ALREADY_IN_CACHE_ACTION)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(FROM_URI_EXTRA, fromPath)
                .putExtra(TO_PATH_EXTRA, toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * broadcast error event
     */
    final void broadcastError()
    {
        Intent intent = (new Intent())
                .setAction(ERROR_ACTION)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.calrirex.piano_heroes.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * broadcast error event with a message for a file
     */
    final void broadcastError(String file, String message)
    {
        Intent intent = (new Intent())
                .setAction(ERROR_ACTION)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.calrirex.piano_heroes.extra.ERROR_MESSAGE", message)
                .putExtra("com.calrirex.piano_heroes.extra.FILE", file);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * broadcast cancelled event
     */
    final void broadcastCancelled(String filename)
    {
        Intent intent = (new Intent())
                .setAction(CANCELLED_ACTION)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(FILENAME_EXTRA, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * broadcast saved event
     */
    final void broadcastSaved(String filename)
    {
        Intent intent = (new Intent())
                .setAction(SAVED_ACTION)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(FILENAME_EXTRA, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * broadcast loaded event
     */
    final void broadcastLoaded(String filename)
    {
        Intent intent = (new Intent())
                .setAction(LOADED_ACTION)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(FILENAME_EXTRA, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // Each bind returns a new binder wrapping this service.
        return new LocalBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        // request onRebind for later binds
        return true;
    }

    /**
     * called when the service is instantiated
     */
    @Override
    public void onCreate()
    {
        super.onCreate();

        // init local broadcast manager
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // get the notification manager
        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        // set the notification channel on android 8.0 (api-26)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            CharSequence channelName = getString(R.string.audio_manager_notification_channel);
            // The channel id must match the one given to the notification builder. The
            // lock-screen, badge, light and vibration settings keep it quiet.
            NotificationChannel channel = new NotificationChannel("audio_cache", channelName, NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // The empty-map sentinel is replaced so the service always owns a map it can write to.
        if (cacheMap == null || cacheMap == AudioCacheMap.emptyMap)
            cacheMap = new AudioCacheMap(defaultCacheSize(), fileDeleteListener);
        // forward status changes of the current cache map
        cacheMap.statusListener = statusChangeListener;

        // listen for file downloader events
        if (downloaderReceiver == null)
        {
            IntentFilter downloader_filter = new IntentFilter("com.calrirex.piano_heroes.FileDownloader.broadcast.DOWNLOADED");
            downloader_filter.addAction("com.calrirex.piano_heroes.FileDownloader.broadcast.DOWNLOADING");
            downloader_filter.addAction("com.calrirex.piano_heroes.FileDownloader.broadcast.PROGRESS");
            downloader_filter.addAction("com.calrirex.piano_heroes.FileDownloader.broadcast.CANCELLED");
            downloader_filter.addAction("com.calrirex.piano_heroes.FileDownloader.broadcast.ERROR");
            downloader_filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                localBroadcastManager.registerReceiver(downloaderReceiver, downloader_filter);
        }

        // listen for file saver events
        if (saverReceiver == null)
        {
            IntentFilter saver_filter = new IntentFilter("com.calrirex.piano_heroes.AudioCacheSaver.broadcast.SAVED");
            saver_filter.addAction("com.calrirex.piano_heroes.AudioCacheSaver.broadcast.CANCELLED");
            saver_filter.addAction("com.calrirex.piano_heroes.AudioCacheSaver.broadcast.ERROR");
            saver_filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null)
            {
                localBroadcastManager.registerReceiver(saverReceiver, saver_filter);
                // No save can be in flight for a receiver that was just registered.
                savingFileName = "";
            }
        }

        if (loaderReceiver == null)
        {
            IntentFilter loader_filter = new IntentFilter("com.calrirex.piano_heroes.AudioCacheLoader.broadcast.LOADED");
            loader_filter.addAction("com.calrirex.piano_heroes.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loader_filter.addAction("com.calrirex.piano_heroes.AudioCacheLoader.broadcast.CANCELLED");
            loader_filter.addAction("com.calrirex.piano_heroes.AudioCacheLoader.broadcast.ERROR");
            loader_filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null)
            {
                localBroadcastManager.registerReceiver(loaderReceiver, loader_filter);
                loadingFileName = "";
            }
        }

        if (updaterReceiver == null)
        {
            IntentFilter updater_filter = new IntentFilter("com.calrirex.piano_heroes.AudioCacheUpdater.broadcast.SAVED");
            updater_filter.addAction("com.calrirex.piano_heroes.AudioCacheUpdater.broadcast.CANCELLED");
            updater_filter.addAction("com.calrirex.piano_heroes.AudioCacheUpdater.broadcast.ERROR");
            updater_filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
                localBroadcastManager.registerReceiver(updaterReceiver, updater_filter);
        }
    }

    /**
     * handle the service commands
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // The intent and its action must not be null. A missing action throws here.
        String action = intent.getAction();
        if (action.equals(ACTION_START))
        {
            // nothing to do
        }
        else if (action.equals(ACTION_SAVE_CACHE))
        {
            // if filename is not specified, save the current cache file
            String filename = intent.getStringExtra(FILENAME_EXTRA);
            // This falls back to the current file. If both are empty, startSave ignores the
            // request.
            if ((filename == null || filename.length() <= 0) && currentFileName != null && currentFileName.length() > 0)
                filename = currentFileName;
            // With ONLY_IF_CHANGED set, the save runs only when a change is newer than the last
            // successful save.
            if (!intent.getBooleanExtra(ONLY_IF_CHANGED_EXTRA, false) || hasChangedSinceSave())
                saveCache(filename);
        }
        else if (action.equals(ACTION_LOAD_CACHE))
        {
            // if filename is not specified, load the current cache file
            String filename = intent.getStringExtra(FILENAME_EXTRA);
            if ((filename == null || filename.length() <= 0) && currentFileName != null && currentFileName.length() > 0)
                filename = currentFileName;
            // start loading
            startLoad(filename);
        }
        else if (action.equals(ACTION_SET_ITEM))
        {
            // nothing to do
        }
        else if (action.equals(ACTION_DOWNLOAD))
        {
            // trigger a download
            downloadFile(intent.getStringExtra(FROM_URI_EXTRA),
                    intent.getBooleanExtra(OVERWRITE_EXTRA, false),
                    intent.getBooleanExtra("com.calrirex.piano_heroes.extra.AUTOPLAY", false),
                    intent.getParcelableExtra("com.calrirex.piano_heroes.extra.AUTOPLAY_INTENT"));
        }
        else if (action.equals(ACTION_DELETE))
        {
            // trigger a delete
            deleteCache(intent.getStringExtra(FROM_URI_EXTRA));
        }
        // The service is not recreated after being killed, so a null intent never reaches this
        // method.
        return START_NOT_STICKY;
    }

    /**
     * handle event when the service is stopped
     */
    @Override
    public void onDestroy()
    {
        // clean up
        if (downloaderReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // The receivers are already unregistered here, so the SAVED reply never reaches this
        // instance and lastSaveTime is not updated. savingFileName was reset to "" above, so
        // startSave's duplicate guard cannot drop this save.
        saveCurrentCache();// save if the cache has changed

        if (cacheMap != null)
        {
            // The listeners are detached because the map may outlive the service in the static
            // table and must not call back into a destroyed service.
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        // so must the maps of earlier cache files that switchToFile kept in the table
        if (cacheMaps != null)
        {
            for (AudioCacheMap map : cacheMaps.values())
            {
                map.statusListener = null;
                map.deleteListener = null;
            }
        }
        // From here on every accessor falls back to its default: empty path, empty item, false.
        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * save the current cache map to the specified file
     */
    private void saveCache(String fileName)
    {
        startSave(fileName, cacheMap);
    }

    /**
     * save the current cache if it has changed
     */
    void saveCurrentCache()
    {
        if (hasChangedSinceSave())
        {
            startSave(currentFileName, cacheMap);
        }
    }

    /**
     * whether the cache data has changed since last save
     */
    private boolean hasChangedSinceSave()
    {
        // Example: a change at 5000 ms and a save at 4000 ms gives true. Equal times give false.
        return lastChangeTime > lastSaveTime;
    }

    /**
     * set current file for cache
     */
    private void setCurrentFile(String fileName, boolean merge)
    {
        // With no map for the file in the table, an empty map is created, stored and loaded. When
        // the LOADED reply arrives, this runs again and finds the loaded map.
        final AudioCacheMap nullableCache = getCacheMap(fileName);
        if (nullableCache == null)
        {
            // create an empty map and load the file into it
            cacheMap = new AudioCacheMap(defaultCacheSize(), fileDeleteListener);
            cacheMap.statusListener = statusChangeListener;
            putCacheMap(fileName, cacheMap);
            // startLoad runs before currentFileName is set. The reply is a later broadcast, so it
            // is compared with the new name.
            startLoad(fileName);
        }
        else
        {
            // ready the map
            nullableCache.deleteListener = fileDeleteListener;
            nullableCache.statusListener = statusChangeListener;
            // This copies the previous map's entries into the stored map only when asked and when
            // they are distinct objects.
            if (merge && cacheMap != null && nullableCache != cacheMap)
                nullableCache.mergeFrom(cacheMap);
            cacheMap = nullableCache;
        }
        currentFileName = fileName;
    }

    /**
     * switch to the specified file, saving the cache of the previous file
     */
    public final void switchToFile(String fileName)
    {
        // fileName must not be null. An empty name is ignored.
        if (fileName.length() <= 0)// empty filename isn't supported
            return;
        if (cacheMap != null)
        {
            if (fileName.equals(currentFileName))
                return;
            // With no named file yet, the entries gathered so far are merged into the first file's
            // map and nothing is saved.
            if (currentFileName == null || currentFileName.length() <= 0)// merge if this is the first cache file
            {
                setCurrentFile(fileName, true);
                return;
            }
            // keep the old cache in the table and save it
            putCacheMap(currentFileName, cacheMap);
            saveCache(currentFileName);
        }
        // set the specified cache
        setCurrentFile(fileName, false);
    }

    /**
     * whether a key is actively being downloaded
     */
    final boolean isActiveDownload(String key)
    {
        // A null set means no active downloads.
        return (activeDownloads != null && key != null && activeDownloads.contains(key));
    }

    /**
     * add a key to the list of active downloads
     */
    private void addActiveDownload(String key)
    {
        // The set is created on demand. The receivers set it back to null once it is empty.
        if (activeDownloads == null)
            activeDownloads = new ArraySet<>();
        activeDownloads.add(key);
    }

    /**
     * merge a loaded cache file with the current cache and delete the file
     */
    boolean mergeAndDelete(String fileName)
    {
        boolean mergeAndDelete = false;
        // The current file is never merged into itself.
        if (fileName != null && fileName.length() > 0 && !fileName.equals(currentFileName))
        {
            AudioCacheMap mergedCache = getCacheMap(fileName);
            // Nothing happens, and false is returned, unless the loader has put the file's map in
            // the table.
            if (mergedCache != null)
            {
                if (mergedCache != null)
                {
                    // ready the map
                    mergedCache.deleteListener = fileDeleteListener;
                    mergedCache.statusListener = statusChangeListener;
                    // merge the current cache
                    if (mergedCache != cacheMap && cacheMap != null)
                        mergedCache.mergeFrom(cacheMap);
                    // The loaded map takes over as current under the current file name, holding
                    // both sets of entries.
                    cacheMap = mergedCache;
                    putCacheMap(currentFileName, cacheMap);
                }
                // delete the merged cache file
                final File file = getFileStreamPath(fileName);
                final String fullName = file.getAbsolutePath();
                if (file.exists())
                    new FileDeleteTask(new FileDeleteTask.DeleteResultListener()
                    {
                        @Override
                        public final void onDeleteResult(boolean result)
                        {
                            // the result is ignored
                        }
                    }).execute(fullName);
                // keep notFound flag to avoid trying twice for this file
                markNotFound(this, fileName);
                // clear loaded file
                if (fileName != null && fileName.length() > 0 && cacheMaps != null)
                    cacheMaps.remove(fileName);
                mergeAndDelete = true;
            }
        }
        return mergeAndDelete;
    }
}
