package com.calrirex.piano_heroes;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * A service reading the app-private cache file of a name into a new cache map, which it puts in
 * AudioCacheService's table under that name
 */
public class AudioCacheLoader extends IntentService
{
    static final String LOADED_ACTION = "com.calrirex.piano_heroes.AudioCacheLoader.broadcast.LOADED";
    static final String FILE_NOT_FOUND_ACTION = "com.calrirex.piano_heroes.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    static final String ERROR_ACTION = "com.calrirex.piano_heroes.AudioCacheLoader.broadcast.ERROR";
    static final String MERGE_AND_DELETE_EXTRA = "com.calrirex.piano_heroes.extra.MERGE_AND_DELETE";

    public AudioCacheLoader()
    {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent == null)
            return;
        String fileName = intent.getStringExtra(AudioCacheService.FILENAME_EXTRA);
        String action;
        try
        {
            AudioCacheService.putCacheMap(fileName, readCacheFile(this, fileName));
            action = LOADED_ACTION;
        }
        catch (FileNotFoundException ex)
        {
            action = FILE_NOT_FOUND_ACTION;
        }
        catch (IOException | JSONException | RuntimeException ex)
        {
            action = ERROR_ACTION;
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(AudioCacheService.FILENAME_EXTRA, fileName)
                .putExtra(MERGE_AND_DELETE_EXTRA, intent.getBooleanExtra(MERGE_AND_DELETE_EXTRA, false)));
    }

    /**
     * read the cache map of an app-private file; a missing file throws FileNotFoundException
     */
    static AudioCacheMap readCacheFile(Context context, String fileName) throws IOException, JSONException
    {
        try (InputStream in = context.openFileInput(fileName))
        {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1)
                bytes.write(buffer, 0, count);
            return AudioCacheMap.fromJson(new String(bytes.toByteArray(), StandardCharsets.UTF_8),
                    AudioCacheService.defaultCacheSize());
        }
    }
}
