package com.calrirex.piano_heroes;

/**
 * An entry of the audio cache: where the cached file of a key is, whether it is there and how
 * far its download has got
 */
public class CacheItem
{
    /**
     * where an entry stands in its download cycle
     */
    public enum Status
    {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    /**
     * path of the cached file, "" when none was given
     */
    public String path = "";

    /**
     * whether the cached file has been downloaded
     */
    public boolean available;

    /**
     * status of the entry
     */
    public Status status = Status.READY;

    /**
     * download progress
     */
    public int progress;

    /**
     * an item for a key the cache does not hold
     */
    public static CacheItem emptyItem()
    {
        return new CacheItem();
    }
}
