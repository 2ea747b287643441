/*
 * Keeps one AudioCacheMap in memory for the selected cache file and hands loading, saving,
 * downloading and deleting to separate services, which report back through local broadcasts.
 * setCurrentFile and selectFile choose or create the map and start AudioCacheLoader. saveCache
 * starts AudioCacheSaver, and startDownload starts FileDownloader and puts the service in
 * foreground mode. The inner receivers turn each result into status changes, updates to the
 * queued-download set and the foreground count, and re-broadcasts under this service's own
 * actions. The fields pendingSaveName and loadingFileName stop a second request for a file whose
 * save or load is already running. The static caches map lets maps be found by file name from
 * anywhere in the process.
 */
package com.cyritix.besthdmotorcyclesounds;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Loads the AudioCacheMap for the current cache file, maintains it in memory and
 * saves the cache when needed
 */
public class AudioCacheService extends Service implements AudioCacheContract {

    /**
     * Handles results from AudioCacheLoader. A normal load is applied only when it is for
     * currentFileName, and only the load in flight is cleared. A merge-and-delete load folds the
     * current map into the map registered for the loaded file, adopts that map and removes the
     * loaded file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action=intent.getAction();
            if("com.cyritix.besthdmotorcyclesounds.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                // A LOADED result with a null or empty file name is ignored entirely, so no state
                // changes and nothing is broadcast.
                String filename=intent.getStringExtra(EXTRA_FILENAME);
                if(filename!=null && filename.length()>0) {
                    // The flag comes back from requests started by mergeAndDelete, and it
                    // separates that side load from a normal load of the selected file.
                    boolean mergeAndDelete=intent.getBooleanExtra(
                            "com.cyritix.besthdmotorcyclesounds.extra.MERGE_AND_DELETE",false);
                    if(mergeAndDelete) {
                        boolean changed=false;
                        if(filename.length()>0) {
                            // A merge-and-delete for the file that is already current is skipped,
                            // so changed stays false and nothing is broadcast.
                            if(!filename.equals(currentFileName)) {
                                // Only a map already registered under filename in the static
                                // caches is merged. When none is registered, the file is neither
                                // deleted nor marked, and changed stays false.
                                AudioCacheMap filecache=findCache(filename);
                                if (filecache != null) {
                                    if(filecache!=null) {
                                        // Rebinding both listeners to this service makes deletions
                                        // and status changes in the adopted map broadcast from
                                        // here.
                                        filecache.deleteListener = cacheListener;
                                        filecache.statusListener = statusListener;
                                        // The current map's entries are merged into the loaded
                                        // map, which then becomes current. The guard skips a merge
                                        // of a map into itself and a merge of a null map.
                                        if(filecache!=cache && cache!=null) {
                                            filecache.merge(cache);
                                        }
                                        cache = filecache;
                                        // The adopted map is registered under the current file's
                                        // name, so findCache(currentFileName) now returns the
                                        // merged map rather than the old one.
                                        registerCache(currentFileName,cache);
                                    }

                                    // getFileStreamPath resolves the bare name inside the app's
                                    // private files directory, which is where the loaded cache
                                    // file is looked for.
                                    File f = getFileStreamPath(filename);
                                    final String path = f.getAbsolutePath();
                                    if (f.exists()) {
                                        // The outcome of deleting the merged file is ignored, so a
                                        // failed delete leaves the file in place with no
                                        // broadcast.
                                        FileDeleter fd = new FileDeleter(new FileDeleter.ResultCallback() {
                                            @Override
                                            public void onResult(boolean result) {
                                                // nothing to do once the merged file is deleted
                                            }
                                        });
                                        fd.execute(path);
                                    }
                                    // Recording the name as not found makes isNotFound true for
                                    // it, so later mergeAndDelete calls for the same name start no
                                    // loader.
                                    markNotFound(AudioCacheService.this,filename);
                                    if(caches!=null) {
                                        // Dropping the registry entry keeps findCache from
                                        // returning the map that has just been absorbed into the
                                        // current one.
                                        caches.remove(filename);
                                    }
                                    changed=true;
                                }
                            }
                        }

                        if(changed) {
                            // Stamping lastChangeTime makes hasUnsavedChanges true, so the next
                            // saveIfChanged writes the merged map under the current file name.
                            lastChangeTime=System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else {
                        if(filename.equals(currentFileName)) {
                            // selectFile with merge true finds the map registered for filename and
                            // adopts it. If none is registered, it registers a fresh one holding
                            // the outgoing entries. In that case its loadFile call does nothing,
                            // because loadingFileName still equals filename until it is cleared
                            // below.
                            selectFile(filename, true);
                            if(filename.equals(nextFileName)) {
                                // Clearing the deferred name stops AudioCacheSaverReceiver from
                                // loading again a file that has just arrived.
                                nextFileName="";
                            }

                            lastChangeTime=System.currentTimeMillis();
                            broadcastLoaded(filename);
                            // This is cleared only after selectFile has run, so the duplicate-load
                            // guard in loadFile stays active during that call.
                            loadingFileName="";
                        } else if(filename.equals(loadingFileName)) {
                            // A dropped result still ends its load, so loadFile can load that name again.
                            loadingFileName="";
                        }
                    }
                }
            } else if("com.cyritix.besthdmotorcyclesounds.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename=intent.getStringExtra(EXTRA_FILENAME);
                // A cancellation is relayed only for the load in flight; stale cancellations for
                // other names are ignored.
                if(filename!=null && filename.equals(loadingFileName)) {
                    // broadcast cancelled message
                    broadcastCancelled(filename);
                    loadingFileName="";
                }
            } else if("com.cyritix.besthdmotorcyclesounds.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename=intent.getStringExtra(EXTRA_FILENAME);
                // For a merge-and-delete request the name is only recorded as missing, with no
                // error broadcast. markNotFound itself ignores a null or empty name.
                boolean mergeAndDelete=intent.getBooleanExtra(
                        "com.cyritix.besthdmotorcyclesounds.extra.MERGE_AND_DELETE",false);
                if(mergeAndDelete) {
                    markNotFound(AudioCacheService.this,filename);
                } else {
                    // A missing file on a normal load is reported as a generic error, and only
                    // when it matches the load in flight.
                    if(filename!=null && filename.equals(loadingFileName)) {
                        // broadcast error to main app
                        broadcastError();
                        loadingFileName="";
                    }
                }
            } else if("com.cyritix.besthdmotorcyclesounds.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename=intent.getStringExtra(EXTRA_FILENAME);
                boolean mergeAndDelete=intent.getBooleanExtra(
                        "com.cyritix.besthdmotorcyclesounds.extra.MERGE_AND_DELETE",false);
                // Errors from merge-and-delete loads are dropped silently; only an error for the
                // normal load in flight is relayed and clears loadingFileName.
                if(!mergeAndDelete) {
                    if (filename != null && filename.equals(loadingFileName)) {
                        // broadcast error to main app
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles results from AudioCacheUpdater, which FileDownloaderReceiver starts when a download
     * belongs to a cache file other than the selected one. A save fires any autoplay intent and
     * re-broadcasts the download. Save, cancel and error all end the key's hold on foreground mode
     * when the key is queued.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action=intent.getAction();
            if ("com.cyritix.besthdmotorcyclesounds.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.cyritix.besthdmotorcyclesounds.extra.KEY");
                if(key!=null && key.length()>0) {
                    final String path=
                            intent.getStringExtra("com.cyritix.besthdmotorcyclesounds.extra.PATH");
                    final boolean autoplay = intent.getBooleanExtra(
                            EXTRA_AUTOPLAY, false);
                    // The pending intent is sent only when the autoplay flag is set.
                    // CanceledException is swallowed, so a cancelled autoplay target simply does
                    // not play.
                    if (autoplay) {
                        PendingIntent pendingIntent = intent.getParcelableExtra(
                                EXTRA_AUTOPLAY_INTENT);
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException e) {}
                        }
                    }

                    // Only queued keys count against foregroundCount. An unqueued key still gets
                    // its DOWNLOADED broadcast but does not lower the count.
                    if(isQueued(key)) {
                        if(queuedDownloads!=null) {
                            queuedDownloads.remove(key);
                            if(queuedDownloads.isEmpty()) {
                                queuedDownloads=null;
                            }
                        }
                        broadcastDownloaded(key,path);
                        // Each queued download raised the count once in
                        // showForegroundNotification. Example: two queued downloads give 2; the
                        // first result lowers it to 1 and the service stays in the foreground; the
                        // second gives 0, so pending changes are saved and the notification is
                        // removed.
                        --foregroundCount;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key,path);
                    }
                }
            } else if("com.cyritix.besthdmotorcyclesounds.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.cyritix.besthdmotorcyclesounds.extra.KEY");
                // Cancellation ends a queued key's hold on foreground mode exactly as a save does,
                // but sends no broadcast to the app.
                if(key!=null && key.length()>0 && isQueued(key)) {
                   if(queuedDownloads!=null) {
                       queuedDownloads.remove(key);
                       if(queuedDownloads.isEmpty()) {
                           queuedDownloads=null;
                       }
                   }
                    --foregroundCount;
                    if (foregroundCount <= 0) {
                        foregroundCount = 0;
                        saveIfChanged();
                        AudioCacheService.this.stopForeground(true);
                    }
                }
            } else if("com.cyritix.besthdmotorcyclesounds.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.cyritix.besthdmotorcyclesounds.extra.KEY");
                // An updater error is handled like a cancellation: the queued key is removed and
                // foreground mode may end, with no error broadcast.
                if(key!=null && key.length()>0 && isQueued(key)) {
                    if(queuedDownloads!=null) {
                        queuedDownloads.remove(key);
                        if(queuedDownloads.isEmpty()) {
                            queuedDownloads=null;
                        }
                    }
                    --foregroundCount;
                    if (foregroundCount <= 0) {
                        foregroundCount = 0;
                        saveIfChanged();
                        AudioCacheService.this.stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Handles results from AudioCacheSaver. Only the save in flight is acted on. Every outcome,
     * whether saved, cancelled or failed, clears pendingSaveName and then runs any load that was
     * deferred into nextFileName.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action=intent.getAction();
            if ("com.cyritix.besthdmotorcyclesounds.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filepath=intent.getStringExtra(EXTRA_FILENAME);
                // Results for any name other than pendingSaveName are ignored, so a stale result
                // cannot clear the current save.
                if(filepath!=null && filepath.equals(pendingSaveName)) {
                    // lastSaveTime is set only on success. hasUnsavedChanges compares against it,
                    // so after a successful save it returns false until a later change.
                    lastSaveTime=System.currentTimeMillis();
                    broadcastSaved(filepath);
                    pendingSaveName="";
                    if (nextFileName != null && nextFileName.length() > 0) {
                        // loadFile clears nextFileName itself when it starts that load. The reset
                        // below also covers the case where loadFile skipped because the name was
                        // already loading.
                        loadFile(nextFileName);
                        nextFileName = "";
                    }
                }
            } else if("com.cyritix.besthdmotorcyclesounds.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filepath=intent.getStringExtra(EXTRA_FILENAME);
                // A cancelled save still releases the pending slot and runs the deferred load, so
                // a later saveCache for the same name is accepted.
                if(filepath!=null && filepath.equals(pendingSaveName)) {
                    // broadcast cancelled message
                    broadcastCancelled(filepath);
                    pendingSaveName="";
                    if (nextFileName != null && nextFileName.length() > 0) {
                        loadFile(nextFileName);
                        nextFileName = "";
                    }
                }
            } else if("com.cyritix.besthdmotorcyclesounds.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filepath=intent.getStringExtra(EXTRA_FILENAME);
                // A failed save is reported as a generic error. The slot is released the same way,
                // so the next save request for this name is not blocked.
                if(filepath!=null && filepath.equals(pendingSaveName)) {
                    // broadcast error to main app
                    broadcastError();
                    pendingSaveName="";
                    if (nextFileName != null && nextFileName.length() > 0) {
                        loadFile(nextFileName);
                        nextFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles FileDownloader broadcasts. Each broadcast names the cache file its download was
     * started for. The current map is updated when that name is the current file or when the key
     * is tracked in the current map. A finished download that belongs to another cache file is
     * also passed to AudioCacheUpdater, which records it in that file.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action=intent.getAction();
            // This is the value of currentFileName when startDownload or cancelDownload built the
            // request. If the user has switched files since then, isSelectedCache is false.
            String autoplayCacheFile=intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
            boolean isSelectedCache=autoplayCacheFile!=null &&
                    autoplayCacheFile.equals(currentFileName);
            if("com.cyritix.besthdmotorcyclesounds.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String key = intent.getStringExtra(EXTRA_FROM_URI);
                if(key!=null && key.length()>0) {
                    if(isSelectedCache || cache.isTracked(key)) {
                        final String path=
                                intent.getStringExtra(EXTRA_TO_PATH);
                        // setStatus goes through statusListener, which marks the state unsaved and
                        // broadcasts STATUS_CHANGE before the DOWNLOADING broadcast below.
                        cache.setStatus(key, CacheItem.CacheStatus.DOWNLOADING);

                        // Marking the key queued here does not raise foregroundCount. The set
                        // ignores a key that startDownload has already added.
                        markQueued(key);
                        broadcastDownloading(key,path);
                    }
                }
            } else if("com.cyritix.besthdmotorcyclesounds.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String key = intent.getStringExtra(EXTRA_FROM_URI);
                if(key!=null && key.length()>0) {

                    if(isSelectedCache || cache.isTracked(key)) {
                        final String path=
                                intent.getStringExtra(EXTRA_TO_PATH);
                        // The item is flagged as cached before its status changes, so listeners
                        // reacting to DOWNLOADED already see isCached true.
                        cache.setCached(key, true);
                        cache.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);

                        final boolean autoplay = intent.getBooleanExtra(
                                EXTRA_AUTOPLAY, false);
                        if (autoplay) {
                            PendingIntent pendingIntent = intent.getParcelableExtra(
                                    EXTRA_AUTOPLAY_INTENT);
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // queued must be computed before the key leaves queuedDownloads, because
                        // isQueued is false after removal. A download for the selected file counts
                        // as queued even when it is absent from the set.
                        boolean queued=isSelectedCache || isQueued(key);
                        if(queuedDownloads!=null) {
                            queuedDownloads.remove(key);
                            if(queuedDownloads.isEmpty()) {
                                queuedDownloads=null;
                            }
                        }

                        broadcastDownloaded(key,path);
                        if(queued) {
                            --foregroundCount;
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveIfChanged();
                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }
                    // A download for another cache file is written into that file by
                    // AudioCacheUpdater, started as a foreground service. It is started only when
                    // the cache file name, key and path are all non-empty.
                    if(!isSelectedCache) {
                        String path=intent.getStringExtra(EXTRA_TO_PATH);
                        if (autoplayCacheFile != null && autoplayCacheFile.length() > 0 &&
                                key != null && key.length() > 0 &&
                                path != null && path.length() > 0) {
                            Intent serviceIntent = new Intent(
                                    "com.cyritix.besthdmotorcyclesounds.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheUpdater.class);
                            if (intent != null) {
                                // Every extra of the download broadcast is copied, including the
                                // autoplay flag and pending intent. The cache file, key and path
                                // are then set under the names AudioCacheUpdater reads.
                                serviceIntent.putExtras(intent.getExtras());
                            }

                            serviceIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, autoplayCacheFile);
                            serviceIntent.putExtra("com.cyritix.besthdmotorcyclesounds.extra.KEY", key);
                            serviceIntent.putExtra("com.cyritix.besthdmotorcyclesounds.extra.PATH", path);
                            ContextCompat.startForegroundService(AudioCacheService.this, serviceIntent);
                        }
                    }
                }
            } else if("com.cyritix.besthdmotorcyclesounds.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String key = intent.getStringExtra(EXTRA_FROM_URI);
                if(key!=null && key.length()>0) {
                    if(isSelectedCache || cache.isTracked(key)) {
                        // Both counts default to 0 when absent. setProgress takes int max and
                        // progress, so the long byte counts are narrowed with casts.
                        long currentBytes = intent.getLongExtra(
                                "com.cyritix.besthdmotorcyclesounds.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra(
                                "com.cyritix.besthdmotorcyclesounds.extra.TOTAL_BYTES", 0);

                        String path=intent.getStringExtra(EXTRA_TO_PATH);
                        // The notification shows only the last path segment. For example,
                        // "/files/cache/engine.mp3" becomes "engine.mp3". A backslash is used when
                        // no slash exists, a path without separators is shown whole, and a null
                        // path shows "".
                        String filename="";
                        if(path!=null) {
                            filename=path;
                            int s=filename.lastIndexOf('/');
                            if(s<0) {
                                s=filename.lastIndexOf('\\');
                            }
                            if(s>=0) {
                                filename=filename.substring(s+1);
                            }
                        }

                        // The shared builder keeps the title, icon and flags. The notification is
                        // posted under the same id as the foreground notification, so it replaces
                        // it in place.
                        NotificationCompat.Builder builder=createNotificationBuilder();
                        Notification notification=
                                builder
                                        .setContentText(filename)
                                        .setProgress((int)totalBytes,(int)currentBytes,false)
                                        .build();
                        notificationManager.notify(
                                R.id.audio_download_notification,
                                notification);
                    }
                }
            } else if("com.cyritix.besthdmotorcyclesounds.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String key = intent.getStringExtra(EXTRA_FROM_URI);
                if(key!=null && key.length()>0) {
                    if(isSelectedCache || cache.isTracked(key)) {
                        // CANCELLED ends the foreground hold the same way DOWNLOADED does, but
                        // sends no broadcast beyond the STATUS_CHANGE from setStatus.
                        cache.setStatus(key, CacheItem.CacheStatus.CANCELLED);
                        boolean queued=isSelectedCache || isQueued(key);

                        if(queuedDownloads!=null) {
                            queuedDownloads.remove(key);
                            if(queuedDownloads.isEmpty()) {
                                queuedDownloads=null;
                            }
                        }
                        if(queued) {
                            --foregroundCount;
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveIfChanged();
                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }
                }
            } else if("com.cyritix.besthdmotorcyclesounds.FileDownloader.broadcast.ERROR".equals(action)) {
                final String key = intent.getStringExtra(EXTRA_FROM_URI);
                if(key!=null && key.length()>0) {
                    if(isSelectedCache || cache.isTracked(key)) {
                        cache.setStatus(key, CacheItem.CacheStatus.ERROR);

                        String errorMsg=intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                        // The downloader's own message is relayed when it is non-empty; otherwise
                        // a generic error without text is sent.
                        if(errorMsg!=null && errorMsg.length()>0) {
                            broadcastErrorMessage(errorMsg);
                        } else {
                            broadcastError();
                        }
                        // As for DOWNLOADED, the queued state is read before the key is removed
                        // from the set.
                        boolean queued=isSelectedCache || isQueued(key);
                        if(queuedDownloads!=null) {
                            queuedDownloads.remove(key);
                            if(queuedDownloads.isEmpty()) {
                                queuedDownloads=null;
                            }
                        }
                        if(queued) {
                            --foregroundCount;
                            if (foregroundCount <= 0) {
                                foregroundCount=0;
                                saveIfChanged();
                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    // intent actions
    public final static String ACTION_START=
            "com.cyritix.besthdmotorcyclesounds.AudioCache.action.START";
    /**
     * Saves the map under EXTRA_FILENAME, or under the current file when that extra is empty.
     * EXTRA_ONLY_IF_CHANGED limits the save to a state with unsaved changes.
     */
    public final static String ACTION_SAVE_CACHE=
            "com.cyritix.besthdmotorcyclesounds.AudioCache.action.SAVE_CACHE";
    /**
     * Loads EXTRA_FILENAME, or the current file when that extra is empty, through loadFile and its
     * duplicate-load guard.
     */
    public final static String ACTION_LOAD_CACHE=
            "com.cyritix.besthdmotorcyclesounds.AudioCache.action.LOAD_CACHE";
    public final static String ACTION_SET_ITEM=
            "com.cyritix.besthdmotorcyclesounds.AudioCache.action.SET_ITEM";
    /**
     * Reads EXTRA_FROM_URI, EXTRA_OVERWRITE, EXTRA_AUTOPLAY and EXTRA_AUTOPLAY_INTENT and passes
     * them to startDownload.
     */
    public final static String ACTION_DOWNLOAD=
            "com.cyritix.besthdmotorcyclesounds.AudioCache.action.DOWNLOAD";
    /**
     * Reads EXTRA_FROM_URI and passes it to deleteCachedFile.
     */
    public final static String ACTION_DELETE=
            "com.cyritix.besthdmotorcyclesounds.AudioCache.action.DELETE";

    // extras
    public final static String EXTRA_FILENAME=
            "com.cyritix.besthdmotorcyclesounds.extra.FILENAME";
    public final static String EXTRA_FROM_URI=
            "com.cyritix.besthdmotorcyclesounds.extra.FROM_URI";
    public final static String EXTRA_TO_PATH=
            "com.cyritix.besthdmotorcyclesounds.extra.TO_PATH";
    /**
     * This is read from DOWNLOAD requests, but the value sent on to FileDownloader is false.
     */
    public final static String EXTRA_OVERWRITE=
            "com.cyritix.besthdmotorcyclesounds.extra.OVERWRITE";
    public final static String EXTRA_ERROR_MESSAGE=
            "com.cyritix.besthdmotorcyclesounds.extra.ERROR_MESSAGE";
    public final static String EXTRA_AUTOPLAY=
            "com.cyritix.besthdmotorcyclesounds.extra.AUTOPLAY";
    public final static String EXTRA_AUTOPLAY_INTENT=
            "com.cyritix.besthdmotorcyclesounds.extra.AUTOPLAY_INTENT";
    /**
     * This tags downloader intents with the cache file they apply to, so FileDownloaderReceiver
     * can tell downloads for the selected file from those for another file.
     */
    public final static String EXTRA_AUDIO_CACHE_FILENAME=
            "com.cyritix.besthdmotorcyclesounds.extra.AUDIO_CACHE_FILENAME";
    public final static String EXTRA_TIMESTAMP=
            "com.cyritix.besthdmotorcyclesounds.extra.TIMESTAMP";
    /**
     * With this set to true, ACTION_SAVE_CACHE saves only while lastChangeTime is later than
     * lastSaveTime.
     */
    public final static String EXTRA_ONLY_IF_CHANGED= "com.cyritix.besthdmotorcyclesounds.extra.ONLY_IF_CHANGED";

    // broadcast actions
    public final static String ACTION_LOADED_BROADCAST=
            "com.cyritix.besthdmotorcyclesounds.AudioCache.broadcast.LOADED";
    public final static String ACTION_CANCELLED_BROADCAST=
            "com.cyritix.besthdmotorcyclesounds.AudioCache.broadcast.CANCELLED";
    public final static String ACTION_SAVED_BROADCAST=
            "com.cyritix.besthdmotorcyclesounds.AudioCache.broadcast.SAVED";
    public final static String ACTION_ERROR_BROADCAST=
            "com.cyritix.besthdmotorcyclesounds.AudioCache.broadcast.ERROR";
    public final static String ACTION_DOWNLOADED_BROADCAST=
            "com.cyritix.besthdmotorcyclesounds.AudioCache.broadcast.DOWNLOADED";
    public final static String ACTION_DELETED_BROADCAST=
            "com.cyritix.besthdmotorcyclesounds.AudioCache.broadcast.DELETED";
    public final static String ACTION_ALREADY_IN_CACHE_BROADCAST=
            "com.cyritix.besthdmotorcyclesounds.AudioCache.broadcast.ALREADY_IN_CACHE";
    public final static String ACTION_DOWNLOADING_BROADCAST=
            "com.cyritix.besthdmotorcyclesounds.AudioCache.broadcast.DOWNLOADING";
    /**
     * Sent by statusListener for every status change, carrying the status enum's name() and the
     * key.
     */
    public final static String ACTION_STATUS_CHANGE_BROADCAST=
            "com.cyritix.besthdmotorcyclesounds.AudioCache.broadcast.STATUS_CHANGE";

    // extras on broadcasts
    public final static String EXTRA_FILENAME_BROADCAST=
            "com.cyritix.besthdmotorcyclesounds.extra.FILENAME";
    /**
     * This holds CacheStatus.name(), so receivers can rebuild the value with CacheStatus.valueOf.
     */
    public final static String EXTRA_STATUS_BROADCAST=
            "com.cyritix.besthdmotorcyclesounds.extra.STATUS";
    /**
     * Depending on the sender, this holds an item key, an error text from broadcastErrorMessage,
     * or "" from the generic broadcastError.
     */
    public final static String EXTRA_FILE_BROADCAST=
            "com.cyritix.besthdmotorcyclesounds.extra.FILE";

    /**
     * The string matches EXTRA_FROM_URI, and EXTRA_TO_PATH_BROADCAST matches EXTRA_TO_PATH, so
     * either constant reads the same extra.
     */
    public final static String EXTRA_FROM_URI_BROADCAST=
            "com.cyritix.besthdmotorcyclesounds.extra.FROM_URI";
    public final static String EXTRA_TO_PATH_BROADCAST=
            "com.cyritix.besthdmotorcyclesounds.extra.TO_PATH";
    public final static String EXTRA_ERROR_MESSAGE_BROADCAST=
            "com.cyritix.besthdmotorcyclesounds.extra.ERROR_MESSAGE";

    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Both values are wall-clock milliseconds. hasUnsavedChanges compares them, and statusListener
     * and the loader receiver advance lastChangeTime.
     */
    private long lastSaveTime;
    private long lastChangeTime;
    private int foregroundCount; // number of overlapping startForeground(notification) calls
    /**
     * This is the name whose save is in flight, or "" when no save is running. saveCache refuses a
     * second save for the same name while it is set.
     */
    private String pendingSaveName;
    /**
     * This is the name whose load is in flight, or "". Loader results that do not match it are
     * ignored, and loadFile will not restart it.
     */
    private String loadingFileName;
    /**
     * This stays "" until setCurrentFile runs. While it is empty, saveIfChanged does nothing,
     * because saveCache rejects empty names.
     */
    private String currentFileName="";
    /**
     * This holds a load deferred until the pending save reports. AudioCacheSaverReceiver starts it
     * and then empties the field.
     */
    private String nextFileName="";
    /**
     * This is null whenever no download is queued. The receivers set it back to null after
     * removing the last key, and isQueued treats null as empty.
     */
    private Set<String> queuedDownloads;
    LocalBroadcastManager broadcastManager;
    /**
     * This is static, so it is shared by every instance and outlives onDestroy. It is created
     * lazily as a ConcurrentHashMap keyed by cache file name.
     */
    private static Map<String,AudioCacheMap> caches;

    private void showForegroundNotification(Notification notification) {
        // Every call adds one hold. All calls reuse the same notification id, so a later call
        // updates the shown notification instead of adding another.
        ++foregroundCount;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Maps a cache file name to its map, creating the registry on first use. A null map removes
     * the entry, and a null or empty name is ignored.
     */
    public static void registerCache(String filename, AudioCacheMap cache) {
        if(filename!=null && filename.length()>0) {
            if(caches==null) {
                caches=new ConcurrentHashMap<>();
            }
            if(caches!=null) {
                if(cache!=null) {
                    caches.put(filename,cache);
                } else {
                    caches.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, when the registry has not been created yet, or when
     * nothing is registered under the name.
     */
    public static AudioCacheMap findCache(String filename) {
        if(filename!=null && filename.length()>0) {
            if(caches!=null) {
                return caches.get(filename);
            }
        }
        return null;
    }

    /**
     * Stores "notfound_" followed by the name as true in the private "AudioCacheService"
     * preferences. apply() writes asynchronously. Nothing in this class resets the flag, so a
     * marked name stays skipped by mergeAndDelete.
     */
    private static void markNotFound(Context context, String filename) {
        if(filename!=null && filename.length()>0) {
            SharedPreferences sharedPrefs=
                    context.getSharedPreferences("AudioCacheService",Context.MODE_PRIVATE);
            if(sharedPrefs!=null) {
                SharedPreferences.Editor editor=sharedPrefs.edit();
                if(editor!=null) {
                    editor.putBoolean("notfound_"+filename,true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Reads the flag written by markNotFound and returns false for a null or empty name or an
     * absent entry.
     */
    private static boolean isNotFound(Context context, String filename) {
        if(filename!=null && filename.length()>0) {
            SharedPreferences sharedPrefs=
                    context.getSharedPreferences("AudioCacheService",Context.MODE_PRIVATE);
            if(sharedPrefs!=null) {
                return sharedPrefs.getBoolean("notfound_"+filename,false);
            }
        }
        return false;
    }

    /**
     * AudioCacheMap reports file deletions through this listener, which relays success as DELETED
     * and failure as ERROR with a localized message naming the file.
     */
    private AudioCacheMap.DeleteListener cacheListener=new AudioCacheMap.DeleteListener() {
        public void onFileDeleted(String key, final String fileName, boolean success) {
            if(success) {
                // broadcast success
                broadcastDeleted(key,fileName);
            } else {
                // broadcast error
                broadcastError(key,
                        getString(R.string.unable_to_delete_file, fileName)
                );
            }
        }
    };

    /**
     * Every status change stamps lastChangeTime, which makes the state count as unsaved. It then
     * broadcasts STATUS_CHANGE and forwards the change to the optional listener.
     */
    private AudioCacheContract.StatusListener statusListener=new AudioCacheContract.StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.CacheStatus status) {
            lastChangeTime=System.currentTimeMillis();

            Intent intent=new Intent();
            intent.setAction(ACTION_STATUS_CHANGE_BROADCAST);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_STATUS_BROADCAST, status.name());
            intent.putExtra(EXTRA_FILE_BROADCAST,key);
            broadcastManager.sendBroadcast(intent);

            if(listener!=null) {
                listener.onStatusChanged(key,status);
            }
        }
    };

    /**
     * The initial map is created with the field and carries cacheListener from the start. onCreate
     * attaches statusListener.
     */
    private AudioCacheMap cache=new AudioCacheMap(defaultCacheSize(),cacheListener);
    private AudioCacheContract.StatusListener listener;

    static int defaultCacheSize() {
        return 1024;
    }

    /**
     * The set is created on first use because the receivers null it once it empties.
     */
    private void markQueued(String key) {
        if(queuedDownloads==null) {
            queuedDownloads=new ArraySet<>();
        }
        queuedDownloads.add(key);
    }

    final void loadFile(final String filename) {
        // A request for a name already loading is dropped. loadingFileName is set before
        // startService, so a repeated request is filtered immediately, and the result returns
        // through AudioCacheLoaderReceiver.
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFileName)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra(EXTRA_FILENAME, filename);
            loadingFileName = filename;
            startService(intent);
            if (filename.equals(nextFileName)) {
                // make sure we don't try to reload the same file twice
                nextFileName = "";
            }
        }
    }

    /**
     * When no map is registered for filename, a fresh one is registered and a load from disk
     * starts. With merge true, the outgoing map's entries are folded into the found or fresh map.
     */
    private void selectFile(String filename, boolean merge) {
        AudioCacheMap filecache=findCache(filename);
        if(filecache==null) {
            // The outgoing map is kept so its entries can still be merged after cache points at
            // the fresh map.
            AudioCacheMap outgoing=cache;
            cache = new AudioCacheMap(defaultCacheSize(),cacheListener);
            if(merge && outgoing!=null) {
                cache.merge(outgoing);
            }
            cache.statusListener = statusListener;
            // The fresh map is registered before its load starts, so the LOADED handler's
            // selectFile finds it and adopts it without another load.
            registerCache(filename,cache);
            loadFile(filename);
        } else {
            // An already registered map is adopted as it is, with no reload, after its listeners
            // are rebound to this service.
            filecache.deleteListener = cacheListener;
            filecache.statusListener = statusListener;
            if(merge && cache!=null && filecache!=cache) {
                filecache.merge(cache);
            }
            cache=filecache;
        }
        // The name is updated only after the map is chosen, so the code above still sees the
        // previous file name.
        currentFileName=filename;
    }

    private boolean hasUnsavedChanges() {
        // Example: lastSaveTime 1000 and a status change at 1500 give true. A successful save at
        // 1600 makes it false again.
        return lastChangeTime>lastSaveTime;
    }

    private void saveFileCache(String filename) {
        saveCache(filename,cache);
    }

    /**
     * Save the file cache for the current cache file if it is changed from the last save.
     */
    private void saveIfChanged() {
        // This always uses the current name. With currentFileName still "", saveCache returns
        // without saving.
        if(hasUnsavedChanges()) {
            System.currentTimeMillis();
            saveCache(currentFileName,cache);
        }
    }

    private void saveCache(String filename, AudioCacheMap cache) {
        // A null or empty name or a null map is ignored. A save for a name already pending is
        // dropped, not queued.
        if (filename != null && filename.length() > 0 && cache!=null) {
            if(!filename.equals(pendingSaveName)) {
                Intent intent = new Intent(this, AudioCacheSaver.class);
                // Registering before the saver starts makes findCache return this map for the name
                // while the save runs.
                registerCache(filename,cache);
                intent.putExtra(EXTRA_FILENAME, filename);
                pendingSaveName = filename;
                // The saver is started as a foreground service. Its outcome arrives through
                // AudioCacheSaverReceiver, which clears pendingSaveName.
                ContextCompat.startForegroundService(this, intent);
            }
        }
    }

    final void broadcastLoaded(String filename) {
        Intent intent=new Intent();
        intent.setAction(ACTION_LOADED_BROADCAST);
        // Every broadcast here uses CATEGORY_DEFAULT through the in-process LocalBroadcastManager,
        // so receivers must filter on that category to get them.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME_BROADCAST, filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent=new Intent();
        intent.setAction(ACTION_CANCELLED_BROADCAST);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME_BROADCAST, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastSaved(String filename) {
        Intent intent=new Intent();
        intent.setAction(ACTION_SAVED_BROADCAST);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME_BROADCAST, filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastError() {
        Intent intent=new Intent();
        intent.setAction(ACTION_ERROR_BROADCAST);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // An empty FILE extra marks a generic error that names no file or key.
        intent.putExtra(EXTRA_FILE_BROADCAST,"");
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastError(String key, String errorMessage) {
        Intent intent=new Intent();
        intent.setAction(ACTION_ERROR_BROADCAST);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Deletion errors carry both the localized text and the key, so a receiver can tell which
        // item failed.
        intent.putExtra(EXTRA_ERROR_MESSAGE_BROADCAST,errorMessage);
        intent.putExtra(EXTRA_FILE_BROADCAST,key);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastAlreadyInCache(String key, String filename) {
        Intent intent=new Intent();
        intent.setAction(ACTION_ALREADY_IN_CACHE_BROADCAST);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI_BROADCAST,key);
        intent.putExtra(EXTRA_TO_PATH_BROADCAST,filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String key, String filename) {
        Intent intent=new Intent();
        intent.setAction(ACTION_DELETED_BROADCAST);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI_BROADCAST,key);
        intent.putExtra(EXTRA_TO_PATH_BROADCAST,filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String key, String filename) {
        Intent intent=new Intent();
        intent.setAction(ACTION_DOWNLOADED_BROADCAST);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI_BROADCAST,key);
        intent.putExtra(EXTRA_TO_PATH_BROADCAST,filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloading(String key, String filename) {
        Intent intent=new Intent();
        intent.setAction(ACTION_DOWNLOADING_BROADCAST);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI_BROADCAST,key);
        intent.putExtra(EXTRA_TO_PATH_BROADCAST,filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastErrorMessage(String error) {
        Intent intent=new Intent();
        intent.setAction(ACTION_ERROR_BROADCAST);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The error text travels under EXTRA_FILE_BROADCAST, so receivers read it from that extra
        // rather than from EXTRA_ERROR_MESSAGE_BROADCAST.
        intent.putExtra(EXTRA_FILE_BROADCAST,error);
        broadcastManager.sendBroadcast(intent);
    }

    private NotificationCompat.Builder createNotificationBuilder() {
        // The builder is created once and shared. Callers change its content text and progress,
        // and those settings carry over to later builds until they are overwritten. Its channel id
        // matches the channel created in onCreate.
        if(notificationBuilder==null) {
            notificationBuilder=
                    new NotificationCompat.Builder(getApplicationContext(),
                            "audio_cache")
                            .setContentTitle(getString(R.string.status_downloading))
                            .setCategory(NotificationCompat.CATEGORY_SERVICE)
                            .setSmallIcon(android.R.drawable.stat_sys_download)
                            .setTicker("")
                            .setOnlyAlertOnce(true)
                            .setOngoing(true)
                            .setShowWhen(false);
        }
        return notificationBuilder;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder wrapping this instance, which lets bound clients
        // call the AudioCacheContract methods directly.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // All broadcasts sent and received by this service go through this in-process manager, so
        // they never leave the app.
        broadcastManager=LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(
                Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create the NotificationChannel, but only on API 26+ because
            // the NotificationChannel class is new and not in the support library
            NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            // The channel is made silent and hidden from the lock screen, without badges, lights
            // or vibration, because it only shows download progress.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // The EMPTY sentinel is replaced with a real map so the status and cache setters have a
        // working map to act on.
        if(cache==null || cache==AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(defaultCacheSize(),cacheListener);
        }
        cache.statusListener = statusListener;

        // Each receiver is created and registered only once. The saver and loader registrations
        // also reset their in-flight names to "".
        if(downloaderReceiver==null) {
            IntentFilter intentFilter = new IntentFilter("com.cyritix.besthdmotorcyclesounds.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.cyritix.besthdmotorcyclesounds.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.cyritix.besthdmotorcyclesounds.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.cyritix.besthdmotorcyclesounds.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.cyritix.besthdmotorcyclesounds.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
            }
        }
        if(saverReceiver==null) {
            IntentFilter intentFilter = new IntentFilter("com.cyritix.besthdmotorcyclesounds.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.cyritix.besthdmotorcyclesounds.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.cyritix.besthdmotorcyclesounds.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, intentFilter);
                pendingSaveName="";
            }
        }
        if(loaderReceiver==null) {
            IntentFilter intentFilter = new IntentFilter("com.cyritix.besthdmotorcyclesounds.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.cyritix.besthdmotorcyclesounds.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.cyritix.besthdmotorcyclesounds.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.cyritix.besthdmotorcyclesounds.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, intentFilter);
                loadingFileName="";
            }
        }
        if(updaterReceiver==null) {
            IntentFilter intentFilter = new IntentFilter("com.cyritix.besthdmotorcyclesounds.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.cyritix.besthdmotorcyclesounds.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.cyritix.besthdmotorcyclesounds.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, intentFilter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first so no late result can act on the map while it is being
        // detached.
        if(downloaderReceiver!=null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver=null;
        }
        if(saverReceiver!=null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver=null;
            pendingSaveName="";
        }
        if(loaderReceiver!=null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver=null;
            loadingFileName="";
        }
        if(updaterReceiver!=null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver=null;
        }

        // The save runs before cache is nulled, because saveCache ignores a null map. The static
        // registry keeps the map after this instance is gone.
        saveIfChanged();

        if(cache!=null) {
            cache.statusListener = null;
            cache.deleteListener=null;
        }
        cache=null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // ACTION_START and ACTION_SET_ITEM lead to no work. START_NOT_STICKY means the system does
        // not restart the service after killing it.
        final String action=intent.getAction();
        if(!action.equals(ACTION_START)) {
            if(action.equals(ACTION_SAVE_CACHE)) {
                String filename=intent.getStringExtra(EXTRA_FILENAME);
                // An empty file name falls back to the current file. When both are empty,
                // saveCache receives an empty name and does nothing.
                if((filename==null || filename.length()==0) &&
                        currentFileName!=null && currentFileName.length()>0) {
                    filename=currentFileName;
                }
                boolean onlyIfChanged=intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED,false);
                // Without EXTRA_ONLY_IF_CHANGED the save runs even when nothing changed since the
                // last one.
                if(!onlyIfChanged || hasUnsavedChanges()) {
                    saveFileCache(filename);
                }
            } else if(action.equals(ACTION_LOAD_CACHE)) {
                String filename=intent.getStringExtra(EXTRA_FILENAME);
                if((filename==null || filename.length()==0) &&
                        currentFileName!=null && currentFileName.length()>0) {
                    filename=currentFileName;
                }
                loadFile(filename);
            } else if(action.equals(ACTION_SET_ITEM)) {
            } else if(action.equals(ACTION_DOWNLOAD)) {
                String key=intent.getStringExtra(EXTRA_FROM_URI);
                boolean overwrite=intent.getBooleanExtra(EXTRA_OVERWRITE,false);
                boolean autoplay=intent.getBooleanExtra(EXTRA_AUTOPLAY,false);
                PendingIntent pendingIntent = intent.getParcelableExtra(
                        EXTRA_AUTOPLAY_INTENT);
                startDownload(key,overwrite,autoplay,pendingIntent);
            } else if(action.equals(ACTION_DELETE)) {
                String key=intent.getStringExtra(EXTRA_FROM_URI);
                deleteCachedFile(key);
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Called when all clients have disconnected from a particular interface
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    @Override
    public final void setCurrentFile(String filename) {
        // An empty name is ignored, and selecting the file that is already current does nothing
        // while a map exists.
        if(filename.length()>0) {
            boolean merge=false;
            if(cache==null || !filename.equals(currentFileName)) {
                if(cache!=null) {
                    // A named current file is saved before the switch. A map that has no file name
                    // yet is instead merged into the new file's map. For example, downloads
                    // tracked before any file is chosen carry over to the first file selected.
                    if (currentFileName != null && currentFileName.length()>0) {
                        persistCurrent();
                    } else {
                        merge=true;
                    }
                }
                selectFile(filename,merge);
            }
        }
    }

    private void persistCurrent() {
        // Registering keeps the outgoing map findable under its name after cache switches to
        // another map.
        registerCache(currentFileName, cache);
        saveFileCache(currentFileName);
    }

    @Override
    public final CacheItem getCacheItem(String key) {
        // Every accessor below falls back to an empty result once onDestroy has set cache to null.
        if(cache!=null) {
            return cache.getItem(key);
        }
        return CacheItem.empty();
    }

    @Override
    public final void setPinned(String key, boolean pinned) {
        if (cache != null) {
            // Pinning is stored as the item's cached flag.
            cache.setCached(key, pinned);
        }
    }

    @Override
    public final void setOffset(String key, int offset) {
        if (cache != null) {
            cache.setOffset(key, offset);
        }
    }

    @Override
    public final boolean isTracked(String key) {
        if(cache!=null) {
            return cache.isTracked(key);
        }
        return false;
    }

    @Override
    public final boolean isCached(String key) {
        if(cache!=null) {
            return cache.isCached(key);
        }
        return false;
    }

    @Override
    public final String getFilePath(String key) {
        if(cache!=null) {
            return cache.getFilePath(key);
        }
        return "";
    }

    @Override
    public final String getUri(String filename) {
        if (cache != null) {
            return cache.getUri(filename);
        }
        return "";
    }

    @Override
    public final String getCachePath() {
        if(cache!=null) {
            return cache.getCachePath();
        }
        return "";
    }

    @Override
    public final void setStatusAt(String key, int position, CacheItem.CacheStatus status) {
        if (cache != null) {
            cache.setStatus(key, position, status);
        }
    }

    @Override
    public final void setStatus(String key, CacheItem.CacheStatus status) {
        if(cache!=null) {
            cache.setStatus(key, status);
        }
    }

    final boolean isQueued(String filename) {
        // A null key or a null set counts as not queued.
        return queuedDownloads!=null && filename!=null &&
                queuedDownloads.contains(filename);
    }

    @Override
    public final boolean download(String fromUri) {
        return startDownload(fromUri, /* overwrite */ false,
                /* autoplay */ false, /* autoplayIntent */ null);
    }

    @Override
    public final boolean startDownload(String key, boolean overwrite,
                                 boolean autoplay, PendingIntent autoplayIntent) {
        // A key that is already queued returns true without starting a second download or raising
        // foregroundCount.
        if(this.isQueued(key)) {
            return true;
        }
        if(cache!=null && key!=null && key.length()>0) {
            // When the item is cached and its file still exists, nothing is downloaded: the status
            // becomes READY, autoplay fires, and ALREADY_IN_CACHE is sent. A cached item whose
            // file is missing falls through and is downloaded again.
            if(!overwrite && cache.isCached(key)) {
                String filename=cache.getFilePath(key);
                File f=new File(filename);
                if(f.exists()) {
                    cache.setStatus(key, CacheItem.CacheStatus.READY);
                    if (autoplay && autoplayIntent != null) {
                        try {
                            autoplayIntent.send();
                        } catch (PendingIntent.CanceledException e) {}
                    }
                    broadcastAlreadyInCache(key, filename);
                    return true;
                }
            }
            // With caching disabled in preferences, nothing is queued and the method returns
            // false.
            if(CachePreferences.isCacheEnabled()) {
                NotificationCompat.Builder builder=createNotificationBuilder();
                Notification notification=
                        builder
                                .setContentText("")
                                .build();
                // Foreground mode starts only for a queued download, so each raise of
                // foregroundCount is matched by the receivers that end that download.
                showForegroundNotification(notification);
                cache.setStatus(key, CacheItem.CacheStatus.QUEUED);
                // The cache directory is created first so the downloader has a folder to write
                // into.
                new File(cache.getCachePath()).mkdirs();
                // The generated name is stored on the item before the intent is built, so
                // getFilePath(key) returns the destination path.
                String filename=cache.createFileName(key);
                cache.setFileName(key,filename);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra(EXTRA_FROM_URI,key);
                intent.putExtra(EXTRA_TO_PATH,cache.getFilePath(key));
                intent.putExtra("com.cyritix.besthdmotorcyclesounds.extra.ACCEPT_HEADER","audio/*");
                intent.putExtra(EXTRA_AUTOPLAY,autoplay);
                // pass the filename of the cache that this download applies to
                intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME,currentFileName);
                // The timestamp records when the request was made and travels with the download
                // intent.
                intent.putExtra(EXTRA_TIMESTAMP,System.currentTimeMillis());
                if(autoplayIntent!=null) {
                    intent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
                }
                intent.putExtra(EXTRA_OVERWRITE,false);

                ArrayList<String> list=new ArrayList<>();
                list.add("text/html");
                intent.putStringArrayListExtra(
                        "com.cyritix.besthdmotorcyclesounds.extra.UNACCEPTABLE_MIME_TYPES",list);

                startService(intent);
                // The key is marked queued right after the downloader starts. Later calls for the
                // same key return early until a receiver removes it.
                markQueued(key);
                return true;
            }
        }
        return false;
    }

    @Override
    public final boolean deleteCachedFile(String key) {
        boolean result=false;
        // The method returns true whenever the item is cached, before deletion finishes. The
        // actual outcome arrives as a DELETED or ERROR broadcast.
        if(cache!=null && key!=null && key.length()>0) {
            if(CachePreferences.isCacheEnabled()) {
                if(cache.isCached(key)) {
                    result=true;
                    final String path = cache.getFilePath(key);
                    if(path!=null && path.length()>0) {
                        File f = new File(path);
                        if (f.exists()) {
                            FileDeleter fd = new FileDeleter(new FileDeleter.ResultCallback() {
                                @Override
                                public void onResult(boolean result) {
                                    // When the callback runs after onDestroy, the null check skips
                                    // updating the item, but DELETED is still broadcast.
                                    if (result) {
                                        // onDestroy sets cache to null while a deletion may run.
                                        if (cache != null) {
                                            cache.setCached(key, false);
                                            cache.setStatus(key, CacheItem.CacheStatus.READY);
                                        }
                                        broadcastDeleted(key, path);
                                    } else {
                                        broadcastError(key,
                                                getString(R.string.unable_to_delete_file, path)
                                        );
                                    }
                                }
                            });
                            fd.execute(path);
                        } else {
                            // A cached item whose file is already gone is reset to uncached and
                            // READY immediately, without a DELETED broadcast.
                            cache.setCached(key, false);
                            cache.setStatus(key, CacheItem.CacheStatus.READY);
                        }
                    }
                }
            }
        }
        return result;
    }

    @Override
    public final void cancelDownload(String fromUri) {
        if(cache!=null && fromUri!=null && fromUri.length()>0) {
            // A cancel request is sent only for QUEUED or DOWNLOADING items. The downloader
            // reports through the CANCELLED broadcast handled in FileDownloaderReceiver.
            CacheItem.CacheStatus status=cache.getStatus(fromUri);
            if (status == CacheItem.CacheStatus.QUEUED ||
                    status == CacheItem.CacheStatus.DOWNLOADING) {
                Intent intent = new Intent("com.cyritix.besthdmotorcyclesounds.FileDownloader.action.CANCEL", null,
                        getApplicationContext(), FileDownloader.class);
                intent.putExtra(EXTRA_FROM_URI, fromUri);
                intent.putExtra(EXTRA_TIMESTAMP,System.currentTimeMillis());
                // The current file name is included so the cancellation can be matched to the
                // cache file of the download.
                intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME,currentFileName);
                startService(intent);
            }
        }
    }

    @Override
    public final void mergeAndDelete(String filename) {
        // Names marked not found and the current file start no loader. The flagged load returns
        // through AudioCacheLoaderReceiver, which performs the merge and the deletion.
        if(filename.length()>0 && !isNotFound(this,filename)) {
            if (!filename.equals(currentFileName)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra(EXTRA_FILENAME, filename);
                intent.putExtra("com.cyritix.besthdmotorcyclesounds.extra.MERGE_AND_DELETE",true);
                startService(intent);
            }
        }
    }
}
