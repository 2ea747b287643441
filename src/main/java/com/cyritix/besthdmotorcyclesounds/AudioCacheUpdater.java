package com.cyritix.besthdmotorcyclesounds;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * SET_DOWNLOADED records a finished download in the cache file AUDIO_CACHE_FILENAME, which is not
 * the service's current file: KEY becomes cached and DOWNLOADED with the file name of PATH. The map
 * is the one registered under that name, else read from the file, else a new one; it is written
 * back to the file. Broadcasts "...AudioCacheUpdater.broadcast." SAVED or ERROR with the
 * request's extras. Started with startForegroundService, so each start goes to the foreground first.
 */
public class AudioCacheUpdater extends IntentService {

    public static final String ACTION_SET_DOWNLOADED =
            "com.cyritix.besthdmotorcyclesounds.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String BROADCAST = "com.cyritix.besthdmotorcyclesounds.AudioCacheUpdater.broadcast.";
    private static final String EXTRA_KEY = "com.cyritix.besthdmotorcyclesounds.extra.KEY";
    private static final String EXTRA_PATH = "com.cyritix.besthdmotorcyclesounds.extra.PATH";
    private static final int NOTIFICATION_ID = 2;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(NOTIFICATION_ID, AudioCacheSaver.foregroundNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent request) {
        if (request == null || !ACTION_SET_DOWNLOADED.equals(request.getAction())) {
            stopForeground(true);
            return;
        }
        String filename = request.getStringExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME);
        String key = request.getStringExtra(EXTRA_KEY);
        String path = request.getStringExtra(EXTRA_PATH);
        String result = "ERROR";
        if (filename != null && filename.length() > 0 && key != null && key.length() > 0
                && path != null && path.length() > 0) {
            try {
                AudioCacheMap map = AudioCacheService.findCache(filename);
                if (map == null) {
                    try (InputStream in = openFileInput(filename)) {
                        map = AudioCacheMap.read(in, AudioCacheService.defaultCacheSize());
                    } catch (FileNotFoundException e) {
                        map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                    }
                }
                map.setFileName(key, new File(path).getName());
                map.setCached(key, true);
                map.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
                try (OutputStream out = openFileOutput(filename, Context.MODE_PRIVATE)) {
                    map.write(out);
                }
                result = "SAVED";
            } catch (IOException e) {
                // An unreadable file is left as it is.
                result = "ERROR";
            }
        }
        Intent intent = new Intent(BROADCAST + result);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(request);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        stopForeground(true);
    }
}
