package com.cyritix.besthdmotorcyclesounds;

/**
 * One entry of an AudioCacheMap: whether the track's file is in the cache, the file's name in the
 * cache folder, its status and the playback offset.
 */
public class CacheItem {

    public enum CacheStatus {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR
    }

    public boolean cached;
    /** File name inside the cache folder, "" when none was given. */
    public String filePath = "";
    public CacheStatus status = CacheStatus.NONE;
    public int offset;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
