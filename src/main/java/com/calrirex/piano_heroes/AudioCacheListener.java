package com.calrirex.piano_heroes;

/**
 * Listeners of the audio cache
 */
public interface AudioCacheListener
{
    /**
     * told of each change of an entry's status
     */
    interface StatusListener
    {
        void onStatusChanged(String key, CacheItem.Status status);
    }
}
