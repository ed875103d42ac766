package com.calrirex.piano_heroes;

import android.app.IntentService;
import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * A foreground service writing the cache map AudioCacheService keeps for a cache file name to
 * the app-private file of that name
 */
public class AudioCacheSaver extends IntentService
{
    static final String SAVED_ACTION = "com.calrirex.piano_heroes.AudioCacheSaver.broadcast.SAVED";
    static final String ERROR_ACTION = "com.calrirex.piano_heroes.AudioCacheSaver.broadcast.ERROR";

    /**
     * notification channel, created by AudioCacheService
     */
    private static final String CHANNEL_ID = "audio_cache";

    public AudioCacheSaver()
    {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // started with startForegroundService
        startForeground(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent == null)
            return;
        String fileName = intent.getStringExtra(AudioCacheService.FILENAME_EXTRA);
        AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
        String action = ERROR_ACTION;
        if (map != null)
        {
            try
            {
                writeCacheFile(this, fileName, map);
                action = SAVED_ACTION;
            }
            catch (IOException | JSONException | IllegalArgumentException ex)
            {
                // answered with ERROR
            }
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(AudioCacheService.FILENAME_EXTRA, fileName));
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

    /**
     * put a cache service in the foreground with its notification
     */
    static void startForeground(Service service)
    {
        Notification notification = new NotificationCompat.Builder(service, CHANNEL_ID)
                .setContentTitle(service.getString(R.string.app_name))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false)
                .build();
        service.startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * write a map to an app-private file, through a partial file renamed over it so a failed
     * write leaves the previous file whole
     */
    static synchronized void writeCacheFile(Context context, String fileName, AudioCacheMap map) throws IOException, JSONException
    {
        byte[] bytes = map.toJson().getBytes(StandardCharsets.UTF_8);
        String partName = fileName + ".part";
        try (OutputStream out = context.openFileOutput(partName, Context.MODE_PRIVATE))
        {
            out.write(bytes);
        }
        File part = context.getFileStreamPath(partName);
        if (!part.renameTo(context.getFileStreamPath(fileName)))
        {
            part.delete();
            throw new IOException("unable to write " + fileName);
        }
    }
}
