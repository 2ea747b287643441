/*
 * Runs playlist jobs (load from a file, expand with tracks from string-array resources, save to a
 * file) one intent at a time on the IntentService worker thread, choosing the job by the intent's
 * action. Each step goes through setStatus, which keeps the status in a volatile field and also in
 * private SharedPreferences, so the static readStatus helpers can report progress to other
 * components. Results go out as local broadcasts carrying the filename, the playlist id or the
 * status. A successful load or expand is kept in the static loadedPlaylist, which EXPAND builds on
 * and SAVE writes out, so those actions expect an earlier LOAD or setLoadedPlaylist. CANCEL is
 * acted on in onStartCommand on the main thread, where it flags the file or expander task in
 * flight.
 */
package com.cyritix.besthdmotorcyclesounds;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio59421_PlaylistManager extends IntentService {

  /**
   * Current read or write task; volatile because onStartCommand and onDestroy mark it cancelled on
   * the main thread while the worker thread uses it.
   */
  private volatile Playlist.PlaylistFile fileTask;
  private volatile Playlist.PlaylistExpander expandTask;
  /**
   * Last status set; it is sent in error and not-loaded broadcasts, and onDestroy checks it.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Set by a CANCEL start command and never cleared here; it is checked after a load and before an
   * expand.
   */
  private volatile boolean cancelled;
  /**
   * Static, so it outlives a single service instance; it is set on a successful load or expand, or
   * through setLoadedPlaylist, and is read by EXPAND and SAVE.
   */
  private static Playlist loadedPlaylist;
  private LocalBroadcastManager broadcastManager;

  /**
   * Actions and broadcasts use PREFIX, while extra keys use the different EXTRA_PREFIX, so
   * receivers must read extras with these exact keys.
   */
  private static final String PREFIX = "com.cyritix.besthdmotorcyclesounds.Audio59421.PlaylistManager.";
  private static final String PREFS_NAME = "com.cyritix.besthdmotorcyclesounds.Audio59421.PlaylistManager";
  private static final String EXTRA_PREFIX = "com.cyritix.besthdmotorcyclesounds.PlaylistManager.";
  private static final String ACTION_LOAD = PREFIX +  "action.LOAD";
  private static final String ACTION_EXPAND = PREFIX +  "action.EXPAND";
  private static final String ACTION_SAVE = PREFIX +  "action.SAVE";
  private static final String ACTION_CANCEL = PREFIX +  "action.CANCEL";

  private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
  private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
  private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
  private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
  private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
  private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

  private static final String PREF_STATUS = "STATUS";
  private static final String BROADCAST_PLAYLIST_LOADED =  PREFIX +  "broadcast.PLAYLIST_LOADED";
  private static final String BROADCAST_PLAYLIST_NOT_LOADED =  PREFIX +  "broadcast.PLAYLIST_NOT_LOADED";
  private static final String BROADCAST_PLAYLIST_SAVED =  PREFIX +  "broadcast.PLAYLIST_SAVED";
  private static final String BROADCAST_PLAYLIST_EXPANDED =  PREFIX +  "broadcast.PLAYLIST_EXPANDED";
  private static final String BROADCAST_ERROR =  PREFIX +  "broadcast.ERROR";

  /**
   * 86,400,000 ms is 24 hours; it is the max age used when a LOAD intent has no max-age extra.
   */
  private static final long MAX_PLAYLIST_AGE = 86400000L;

  /**
   * Passing a max age of 0 turns off the age check in loadPlaylist, so a file of any saved time is
   * accepted.
   */
  static Intent loadIntent(Context context, String filename) {
    Intent retval = new Intent(ACTION_LOAD, null,
                                context, Audio59421_PlaylistManager.class);
    retval.putExtra(EXTRA_FILENAME, filename);
    retval.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return retval;
  }

  /**
   * The persisted copy is what readStatus and the is... helpers see from other components, even
   * after this service has stopped.
   */
  private void setStatus (PlaylistStatus newStatus) {
    status = newStatus;
    putStatusPref(PREF_STATUS, newStatus);
  }

  private void putStatusPref(String name, PlaylistStatus status) {
    SharedPreferences sharedPrefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if (sharedPrefs != null) {
      SharedPreferences.Editor prefEditor = sharedPrefs.edit();
      if (prefEditor != null) {
        prefEditor.putString(name, status.name());
        // commit writes synchronously; every setStatus call comes from onHandleIntent, so this
        // runs on the worker thread.
        prefEditor.commit();
      }
    }
  }

  private void broadcastError(String filename, String playlistId) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    // The current status tells receivers which failure happened, for example ERROR_SAVING or
    // CANCELLED_LOADING.
    intent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) {
      intent.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null) {
      intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    broadcastManager.sendBroadcast(intent);
  }

  private void broadcastPlaylistSaved(String filename) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_PLAYLIST_SAVED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_FILENAME, filename);
    broadcastManager.sendBroadcast(intent);
  }

  /**
   * A null playlist or a null or empty filename gives ERROR_SAVING with no write. Otherwise the
   * write runs synchronously while the status is SAVING, which onDestroy relies on to let the save
   * finish; it ends with SAVED and a saved broadcast, or with ERROR_SAVING and an error broadcast.
   */
  private void savePlaylist(final Playlist playlist, final String filename) {
    if (playlist == null || filename == null || "".equals(filename)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
    else {
      setStatus(PlaylistStatus.SAVING);
      // Kept in the field so a cancel or onDestroy on the main thread can reach the task.
      fileTask = new Playlist.PlaylistFile(playlist);
      if (fileTask != null) {
        try {
          fileTask.write(this, filename);
          setStatus(PlaylistStatus.SAVED);
          broadcastPlaylistSaved(filename);
        }
        catch (IOException e) {
          e.printStackTrace();
          setStatus(PlaylistStatus.ERROR_SAVING);
          broadcastError(filename, null);
        }
      }
    }
  }

  public Audio59421_PlaylistManager() {
    super("Audio59421_PlaylistManager");
  }


  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // loadIntent supplies 0 here; an intent built without that extra falls back to 24 hours.
        final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                                                         MAX_PLAYLIST_AGE);
        if (filename == null || "".equals(filename)) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
        else {
          final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
          // Cancellation is checked only after loadPlaylist returns. It overrides whatever status
          // loadPlaylist set and drops any playlist read, and a cancelled expandTask left from an
          // earlier EXPAND also counts.
          if (cancelled || (fileTask != null && fileTask.isCancelled()) || (expandTask != null && expandTask.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          }
          else if (playlist != null) {
            if (playlist != null) {
              Intent outIntent = new Intent();
              outIntent.setAction(BROADCAST_PLAYLIST_LOADED);
              outIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // Stored statically so a later EXPAND or SAVE works on this playlist.
              loadedPlaylist = playlist;

              outIntent.putExtra(EXTRA_FILENAME, filename);
              outIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
              broadcastManager.sendBroadcast(outIntent);
            }
          }
          else {
            // Reached when nothing was loaded and there was no cancel; the status left by
            // loadPlaylist (STALE, NOT_FOUND, ERROR_LOADING, or still LOADING after a read that
            // failed without throwing) tells receivers why.
            Intent outIntent = new Intent();
            outIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            outIntent.addCategory(Intent.CATEGORY_DEFAULT);
            outIntent.putExtra(EXTRA_STATUS, status.name());
            outIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(outIntent);
          }
        }
      }
      else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        // A single read of the static gives one snapshot for the whole expand, even if
        // setLoadedPlaylist runs meanwhile.
        final Playlist existingPlaylist = loadedPlaylist;
        if (existingPlaylist == null) {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
        else {
          String playlistId = existingPlaylist.id;
          Playlist playlist = null;
          // The four arrays are fetched by these ids and passed in this order to addTracks, so the
          // callers and the resources must agree on positions.
          int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          final String filename = intent.getStringExtra(EXTRA_FILENAME);
          // Saving needs the boolean extra and a filename that is not empty. A null filename
          // passes this test, and savePlaylist then reports ERROR_SAVING.
          boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, existingPlaylist.id);
            return;
          }
          else if (existingPlaylist != null) {
            Resources resources = getResources();
            if (resources != null) {
              // The new expander keeps the existing id and name, and the next lines copy over the
              // remaining metadata, so the built playlist differs only in the tracks added.
              expandTask = new Playlist.PlaylistExpander(existingPlaylist.id, existingPlaylist.name);
              if (expandTask != null) {
                String[] files = resources.getStringArray(filesResId);
                String[] titles = resources.getStringArray(titlesResId);
                String[] descriptions = resources.getStringArray(descriptionsResId);
                String[] trackTypes = resources.getStringArray(trackTypesResId);
                expandTask.description = existingPlaylist.description;
                expandTask.imageUrl = existingPlaylist.imageUrl;
                expandTask.creator = existingPlaylist.creator;
                expandTask.language = existingPlaylist.language;
                playlist = expandTask.addTracks(files, titles, descriptions, trackTypes).build();
              }
            }
          }

          // Catches expandTask.cancel() called by a CANCEL or onDestroy while addTracks or build
          // was running.
          if (expandTask != null && expandTask.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          }
          else if (playlist != null) {
            setStatus(PlaylistStatus.EXPANDED);
            // AudioService gets the new playlist before the broadcast and before loadedPlaylist is
            // replaced.
            AudioService.onPlaylistExpanded(playlist);
            if (playlist != null) {
              Intent outIntent = new Intent();
              outIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
              outIntent.addCategory(Intent.CATEGORY_DEFAULT);
              loadedPlaylist = playlist;
              outIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
              broadcastManager.sendBroadcast(outIntent);
            }
            if (saveAfterExpanding) {
              // The save runs within the same intent, so SAVED or ERROR_SAVING follows EXPANDED.
              savePlaylist(playlist, filename);
            }
          }
          else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
        }
      }
      else if (ACTION_SAVE.equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        // If nothing has been loaded, the playlist passed is null and savePlaylist reports
        // ERROR_SAVING.
        savePlaylist(getLoadedPlaylist(),
                     intent.getStringExtra(EXTRA_FILENAME));
      }
      else if (ACTION_CANCEL.equals(action)) {
        // Do nothing else
      }
    }
  }

  /**
   * Runs on the main thread as each intent arrives, before it is queued, so a CANCEL reaches a job
   * the worker thread is still running. The CANCEL intent is still passed to super and queued, and
   * onHandleIntent then ignores it.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
      cancelled = true;
      if (fileTask != null) {
        fileTask.state = Playlist.PlaylistFile.FileState.CANCELLED;
      }
      if (expandTask != null) {
        expandTask.cancel();
      }
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Set before any queued intent is handled, so every broadcast helper can use it.
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // A file task is cancelled only when the status is not SAVING, so a write in progress may
    // finish; an expander that is pending or running is always cancelled.
    if (status != PlaylistStatus.SAVING) {
      if (fileTask != null && (fileTask.isPending() || fileTask.isRunning())) {
        fileTask.state = Playlist.PlaylistFile.FileState.CANCELLED;
      }
    }
    if (expandTask != null && (expandTask.isPending() || expandTask.isRunning())) {
      expandTask.cancel();
    }
    super.onDestroy();
  }

  /**
   * Loads a playlist unless the file is too old
   * @param filename The filename of the file to load from
   * @param maxAgeMillisecs The file won't be loaded if it's older than this
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
    Playlist retval = null;
    fileTask = new Playlist.PlaylistFile();
    if (fileTask != null) {
      try {
        // Taken before read so time spent reading does not count toward the file's age.
        long currTime = System.currentTimeMillis();
        fileTask.read(this, filename);
        // If the read was cancelled or failed without throwing, nothing is read and the status
        // stays LOADING.
        if (!(fileTask.isCancelled() || fileTask.hasFailed())) {
          // The age is measured from the saved time recorded in the file. Example: with a max of
          // 86,400,000 and a file saved 90,000,000 ms before currTime, the age exceeds the max, so
          // the status is STALE and null is returned.
          long age = currTime - fileTask.savedTimeMillis;
          // A negative age, meaning a saved time after now, is also treated as stale, but only
          // while the max age is positive.
          if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
            setStatus(PlaylistStatus.STALE);
          }
          else {
            retval = fileTask.toPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService is told about the load before onHandleIntent checks for a cancel or
            // sends the loaded broadcast.
            AudioService.onPlaylistLoaded(retval);
          }
        }
      }
      catch (FileNotFoundException e) {
        // A missing file gets its own NOT_FOUND status, kept apart from other IO errors.
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return retval;
  }

  /**
   * Returns UNKNOWN when no status has ever been stored; Enum.valueOf throws
   * IllegalArgumentException if the stored text does not name a PlaylistStatus constant.
   */
  static PlaylistStatus readStatus(ContextWrapper context) {
    PlaylistStatus retval = PlaylistStatus.UNKNOWN;
    SharedPreferences sharedPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if (sharedPrefs != null && sharedPrefs.contains(PREF_STATUS)) {
      retval = PlaylistStatus.valueOf(sharedPrefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
    }
    return retval;
  }

  /**
   * Reads the persisted status, so it gives the last value written by any instance of this
   * service.
   */
  static boolean isLoadingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }

  static boolean isSavingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }

  static boolean isExpanding(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return status == PlaylistStatus.EXPANDING;
  }

  public static String getPrefix() {
    return PREFIX;
  }

  /**
   * Lets other classes supply the playlist that EXPAND and SAVE work on, without a LOAD.
   */
  static void setLoadedPlaylist(Playlist playlist) {
    loadedPlaylist = playlist;
  }

  static Playlist getLoadedPlaylist() {
    return loadedPlaylist;
  }


}
