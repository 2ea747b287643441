package com.cyritix.besthdmotorcyclesounds;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the AudioCacheMap of the cache file FILENAME (in the app's files folder), registers it with
 * AudioCacheService under that name and then broadcasts "...AudioCacheLoader.broadcast." LOADED,
 * FILE_NOT_FOUND or ERROR with FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

    private static final String BROADCAST = "com.cyritix.besthdmotorcyclesounds.AudioCacheLoader.broadcast.";
    private static final String EXTRA_MERGE_AND_DELETE = "com.cyritix.besthdmotorcyclesounds.extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent request) {
        if (request == null) {
            return;
        }
        String filename = request.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        String result = "ERROR";
        if (filename != null && filename.length() > 0) {
            try (InputStream in = openFileInput(filename)) {
                // Registered before the broadcast: the service's receiver looks the map up by name.
                AudioCacheService.registerCache(filename,
                        AudioCacheMap.read(in, AudioCacheService.defaultCacheSize()));
                result = "LOADED";
            } catch (FileNotFoundException e) {
                result = "FILE_NOT_FOUND";
            } catch (IOException e) {
                result = "ERROR";
            }
        }
        Intent intent = new Intent(BROADCAST + result);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MERGE_AND_DELETE, request.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
