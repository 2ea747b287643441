package com.cyritix.besthdmotorcyclesounds;

import android.app.PendingIntent;

/**
 * What a bound client can ask of AudioCacheService: the entries of the current cache file, keyed
 * by a track's uri, and the downloads into the cache folder.
 */
public interface AudioCacheContract {

    /** Told of each change of an entry's status. */
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.CacheStatus status);
    }

    void setCurrentFile(String filename);

    CacheItem getCacheItem(String key);

    void setPinned(String key, boolean pinned);

    void setOffset(String key, int offset);

    boolean isTracked(String key);

    boolean isCached(String key);

    String getFilePath(String key);

    String getUri(String filename);

    String getCachePath();

    void setStatusAt(String key, int position, CacheItem.CacheStatus status);

    void setStatus(String key, CacheItem.CacheStatus status);

    boolean download(String fromUri);

    boolean startDownload(String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    boolean deleteCachedFile(String key);

    void cancelDownload(String fromUri);

    void mergeAndDelete(String filename);
}
