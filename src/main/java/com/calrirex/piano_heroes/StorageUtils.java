package com.calrirex.piano_heroes;

import android.os.Environment;

/**
 * Checks on the storage the audio cache lives on
 */
final class StorageUtils
{
    private StorageUtils()
    {
    }

    /**
     * whether external storage is mounted for reading and writing
     */
    static boolean isStorageAvailable()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
