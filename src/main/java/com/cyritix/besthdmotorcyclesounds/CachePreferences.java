package com.cyritix.besthdmotorcyclesounds;

/**
 * Cache settings. This app has no settings screen for them: the cache is on and nothing is
 * downloaded without being asked.
 */
public final class CachePreferences {

    private CachePreferences() {
    }

    public static boolean isCacheEnabled() {
        return true;
    }

    public static boolean isAutoDownloadEnabled() {
        return false;
    }
}
