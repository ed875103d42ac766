package com.calrirex.piano_heroes;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * A foreground service recording a finished download in the cache file it was started for, when
 * that file is no longer AudioCacheService's current one
 */
public class AudioCacheUpdater extends IntentService
{
    static final String ACTION_SET_DOWNLOADED = "com.calrirex.piano_heroes.AudioCacheUpdater.action.SET_DOWNLOADED";
    static final String SAVED_ACTION = "com.calrirex.piano_heroes.AudioCacheUpdater.broadcast.SAVED";
    static final String ERROR_ACTION = "com.calrirex.piano_heroes.AudioCacheUpdater.broadcast.ERROR";
    static final String PATH_EXTRA = "com.calrirex.piano_heroes.extra.PATH";

    public AudioCacheUpdater()
    {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // started with startForegroundService
        AudioCacheSaver.startForeground(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent == null || !ACTION_SET_DOWNLOADED.equals(intent.getAction()))
            return;
        String fileName = intent.getStringExtra(FileDownloader.AUDIO_CACHE_FILENAME_EXTRA);
        String key = intent.getStringExtra(AudioCacheService.KEY_EXTRA);
        String path = intent.getStringExtra(PATH_EXTRA);
        Intent reply = new Intent(ERROR_ACTION);
        if (fileName != null && fileName.length() > 0 && key != null && key.length() > 0
                && path != null && path.length() > 0)
        {
            try
            {
                // the map of the file: the one kept in the table, else the one in the file, else a new one
                AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
                if (map == null)
                {
                    try
                    {
                        map = AudioCacheLoader.readCacheFile(this, fileName);
                    }
                    catch (FileNotFoundException ex)
                    {
                        map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                    }
                }
                map.setPath(key, path);
                map.setAvailable(key, true);
                map.setStatus(key, CacheItem.Status.DOWNLOADED);
                AudioCacheSaver.writeCacheFile(this, fileName, map);
                reply = new Intent(SAVED_ACTION)
                        .putExtra(PATH_EXTRA, path)
                        .putExtra(FileDownloader.AUTOPLAY_EXTRA, intent.getBooleanExtra(FileDownloader.AUTOPLAY_EXTRA, false));
                PendingIntent autoplayIntent = intent.getParcelableExtra(FileDownloader.AUTOPLAY_INTENT_EXTRA);
                if (autoplayIntent != null)
                    reply.putExtra(FileDownloader.AUTOPLAY_INTENT_EXTRA, autoplayIntent);
            }
            catch (IOException | JSONException | RuntimeException ex)
            {
                // answered with ERROR
            }
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(AudioCacheService.KEY_EXTRA, key));
    }

    /**
     * the queue is done: leave the foreground
     */
    @Override
    public void onDestroy()
    {
        stopForeground(true);
        super.onDestroy();
    }
}
