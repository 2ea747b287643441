/*
 * Start intents drive the state. A play moves from STOPPED to PREPARING, onPrepared moves to
 * PLAYING, pause toggles to PAUSED, and stop, errors and completion without repeat return to
 * STOPPED. A PLAY naming a playlist the service does not hold stores the service, playlist id and
 * index in static fields and sends the playlist's load intent. The manager's later static handOver
 * call then posts playback to the main thread. setState mirrors each state into the playlist and
 * broadcasts only real changes. Callbacks from a released player are dropped by comparing them
 * with the current one.
 */
package com.cyritix.besthdmotorcyclesounds;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of one playlist with a MediaPlayer: assets from the playlist folder, URL tracks
 * from the audio cache when downloaded, else streamed. Driven by the intents of getPlayAction()
 * and its siblings; every state change is a local STATE_CHANGED broadcast.
 */
public class AudioService extends Service
    implements MediaPlayer.OnPreparedListener,
    MediaPlayer.OnCompletionListener,
    MediaPlayer.OnErrorListener {
  public enum State { STOPPED, PREPARING, PLAYING, PAUSED }

  private static final String EXTRA = "com.cyritix.besthdmotorcyclesounds.extra.";
  private static final String BROADCAST = "com.cyritix.besthdmotorcyclesounds.broadcast.";

  /**
   * A PLAY for a playlist the service does not hold waits here until a playlist manager hands
   * that playlist over through onPlaylistLoaded or onPlaylistExpanded.
   */
  private static volatile AudioService waitingService;
  /**
   * Static because handOver is called without a reference to the service; all three are cleared
   * together once the awaited playlist arrives.
   */
  private static volatile String waitingPlaylistId;
  private static volatile int waitingTrackIndex = -1;

  /**
   * Echoed in every STATE_CHANGED broadcast.
   */
  public int playerType;
  private Playlist playlist;
  private AudioItem currentItem;
  private MediaPlayer player;
  private State state = State.STOPPED;
  /**
   * Used only while no playlist is set; otherwise the playlist's repeatMode rules.
   */
  private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
  private boolean streaming;
  /**
   * When set while a track prepares, onPrepared stops instead of starting; each play resets it.
   */
  private boolean stopRequested;

  protected String getActionPrefix() {
    return "com.cyritix.besthdmotorcyclesounds.audio.action.";
  }

  public String getPlayAction() {
    return getActionPrefix() + "PLAY";
  }

  public String getPauseAction() {
    return getActionPrefix() + "PAUSE";
  }

  public String getStopAction() {
    return getActionPrefix() + "STOP";
  }

  public String getNextAction() {
    return getActionPrefix() + "NEXT";
  }

  public String getPreviousAction() {
    return getActionPrefix() + "PREVIOUS";
  }

  public static void onPlaylistLoaded(Playlist playlist) {
    handOver(playlist);
  }

  public static void onPlaylistExpanded(Playlist playlist) {
    handOver(playlist);
  }

  /** Called on a manager's worker thread; playback itself starts on the main thread. */
  private static void handOver(final Playlist playlist) {
    final AudioService service = waitingService;
    final int trackIndex = waitingTrackIndex;
    // Other playlists and indexes it does not hold are ignored, and the wait stays set for a later
    // call.
    if (service == null || playlist == null || playlist.id == null
        || !playlist.id.equals(waitingPlaylistId) || !playlist.isValidIndex(trackIndex)) {
      return;
    }
    // Cleared before posting, so a second load or expand of the same playlist finds no service and
    // does not start the track twice.
    waitingService = null;
    waitingPlaylistId = null;
    waitingTrackIndex = -1;
    // Moves the work to the main thread, where onStartCommand also runs, so the playlist and
    // player fields are not changed from the worker.
    new Handler(Looper.getMainLooper()).post(new Runnable() {
      @Override
      public void run() {
        service.setPlaylist(playlist);
        service.play(trackIndex);
      }
    });
  }

  @Override
  public IBinder onBind(Intent intent) {
    return new ServiceBinder<AudioService>(this);
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    String action = intent != null ? intent.getAction() : null;
    if (action == null) {
      return START_NOT_STICKY;
    }
    // Kept from an earlier start when this intent lacks the extra.
    playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);
    if (action.equals(getPlayAction())) {
      onPlay(intent);
    } else if (action.equals(getPauseAction())) {
      // PAUSE acts only while playing; while preparing it is ignored.
      if (state == State.PLAYING) {
        player.pause();
        setState(State.PAUSED);
      }
    } else if (action.equals(getStopAction())) {
      stop();
    } else if (action.equals(getNextAction())) {
      if (playlist != null) {
        // play does nothing when the playlist reports an index it holds no item for.
        play(playlist.next(Playlist.SkipReason.MANUAL));
      }
    } else if (action.equals(getPreviousAction())) {
      if (playlist != null) {
        play(playlist.previous());
      }
    }
    // START only brings the service up.
    return START_NOT_STICKY;
  }

  private void onPlay(Intent intent) {
    int trackIndex = intent.getIntExtra(EXTRA + "TRACK_INDEX", -1);
    String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
    PendingIntent loadIntent = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
    // Only a PLAY that names another playlist and carries a load intent goes through the wait; the
    // track starts later in handOver.
    if (playlistId != null && loadIntent != null
        && (playlist == null || !playlistId.equals(playlist.id))) {
      waitingService = this;
      waitingPlaylistId = playlistId;
      waitingTrackIndex = trackIndex;
      try {
        loadIntent.send();
      } catch (PendingIntent.CanceledException e) {
        // Sending failed, so no handover will come, and without a waiting service handOver ignores
        // any playlist.
        waitingService = null;
        broadcastError(e.toString());
      }
      return;
    }
    if (playlist == null) {
      return;
    }
    // An out-of-range index, such as the default -1 when TRACK_INDEX is missing, falls back to the
    // current track, or to 0 when there is none.
    if (!playlist.isValidIndex(trackIndex)) {
      int current = playlist.getCurrentIndex();
      trackIndex = playlist.isValidIndex(current) ? current : 0;
    }
    // Resumes only when paused on the same index with the same item; otherwise the track restarts,
    // since the list may now hold another item at that index.
    if (state == State.PAUSED && playlist.isCurrentIndex(trackIndex)
        && AudioItem.areSame(currentItem, playlist.getItem(trackIndex))) {
      player.start();
      setState(State.PLAYING);
    } else {
      play(trackIndex);
    }
  }

  /** Starts the track at trackIndex from the beginning; an invalid index does nothing. */
  private void play(int trackIndex) {
    AudioItem item = playlist != null ? playlist.getItem(trackIndex) : null;
    if (item == null) {
      return;
    }
    // Frees the previous player first; its late callbacks are then ignored by the mp != player
    // checks.
    release();
    stopRequested = false;
    playlist.setCurrentIndex(trackIndex);
    currentItem = item;
    player = new MediaPlayer();
    player.setOnPreparedListener(this);
    player.setOnCompletionListener(this);
    player.setOnErrorListener(this);
    try {
      if (item.isAsset()) {
        String folder = playlist.folder;
        // Assets sit under the playlist's folder when one is set, e.g. folder "sounds" and uri
        // "a.mp3" open "sounds/a.mp3".
        AssetFileDescriptor fd = getAssets().openFd(
            folder == null || folder.isEmpty() ? item.uri : folder + "/" + item.uri);
        player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
        // The player keeps its own reference to the data, so the descriptor can be closed once
        // setDataSource returns.
        fd.close();
      } else {
        String file = getCachedFile(item.uri);
        if (file != null) {
          player.setDataSource(file);
        } else {
          player.setDataSource(item.uri);
          // isStreaming reports true until the next release; a track played from its cached file
          // counts as not streaming.
          streaming = true;
        }
      }
      // Preparation ends in onPrepared or onError, and the state stays PREPARING meanwhile.
      player.prepareAsync();
      setState(State.PREPARING);
    } catch (IOException | RuntimeException e) {
      release();
      setState(State.STOPPED);
      broadcastError(errorMessage());
    }
  }

  /** The downloaded file of a URL track in the app's audio cache, or null. */
  private static String getCachedFile(String uri) {
    // Looks up the map registered under "audio_cache.dat"; when none is registered, URL tracks are
    // streamed.
    AudioCacheMap cache = AudioCacheService.findCache("audio_cache.dat");
    if (cache != null && cache.isCached(uri)) {
      String path = cache.getFilePath(uri);
      // An entry can say cached while its file is gone, so the file's existence is checked before
      // it is used.
      if (path.length() > 0 && new File(path).exists()) {
        return path;
      }
    }
    return null;
  }

  private void stop() {
    release();
    setState(State.STOPPED);
  }

  private void release() {
    if (player != null) {
      player.release();
      player = null;
    }
    streaming = false;
  }

  private void setState(State newState) {
    if (playlist != null) {
      // The playlist gets every state even when it is unchanged, and the broadcast below goes out
      // only on a change.
      playlist.serviceState = newState;
    }
    if (state != newState) {
      state = newState;
      Intent intent = new Intent(BROADCAST + "STATE_CHANGED");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra(EXTRA + "STATE", newState.name());
      intent.putExtra(EXTRA + "PLAYER_TYPE", playerType);
      LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
  }

  private void broadcastError(String message) {
    Intent intent = new Intent(BROADCAST + "ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA + "ERROR_MESSAGE", message);
    LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
  }

  private String errorMessage() {
    return getString(R.string.unable_to_play, currentItem != null ? currentItem.title : "");
  }

  /** Starts the prepared track, or stops when a stop was requested while it was preparing. */
  @Override
  public void onPrepared(MediaPlayer mp) {
    if (mp != player) {
      return;
    }
    if (stopRequested) {
      stop();
    } else {
      mp.start();
      setState(State.PLAYING);
    }
  }

  /** Applies the repeat mode: the same track again, the next one (wrapping), or stop. */
  @Override
  public void onCompletion(MediaPlayer mp) {
    if (mp != player) {
      return;
    }
    Playlist.RepeatMode mode = getRepeatMode();
    int current = playlist.getCurrentIndex();
    // ONE_TRACK replays the current index from the start.
    if (mode == Playlist.RepeatMode.ONE_TRACK && playlist.isValidIndex(current)) {
      play(current);
      return;
    }
    // Completion also advances with SkipReason.MANUAL. With any other mode, or when next returns
    // -1, playback stops.
    int next = mode == Playlist.RepeatMode.ALL_TRACKS
        ? playlist.next(Playlist.SkipReason.MANUAL) : -1;
    if (next != -1) {
      play(next);
    } else {
      stop();
    }
  }

  @Override
  public boolean onError(MediaPlayer mp, int what, int extra) {
    if (mp == player) {
      stop();
      broadcastError(errorMessage());
    }
    // Returning true tells MediaPlayer the error was handled, so onCompletion does not follow it.
    return true;
  }

  @Override
  public void onDestroy() {
    release();
    // A service that is destroyed while waiting must not be handed a playlist later.
    if (waitingService == this) {
      waitingService = null;
    }
    super.onDestroy();
  }

  public Playlist getPlaylist() {
    return playlist;
  }

  public void setPlaylist(Playlist playlist) {
    this.playlist = playlist;
    // The new playlist takes this service's state, but the repeat mode kept here is not copied
    // into it.
    if (playlist != null) {
      playlist.serviceState = state;
    }
  }

  public void setStopRequested(boolean stopRequested) {
    this.stopRequested = stopRequested;
  }

  public AudioItem getCurrentItem() {
    return currentItem;
  }

  /** Stops playback and forgets the current track. */
  public void clearCurrentTrack() {
    stop();
    currentItem = null;
  }

  public String getNowPlayingText() {
    if (currentItem != null && currentItem.title != null && currentItem.title.length() > 0) {
      return currentItem.title;
    }
    return getString(R.string.no_track);
  }

  /** Playback position in milliseconds, -1 while nothing is playing or paused. */
  public int getPosition() {
    // isActive excludes PREPARING and STOPPED, when the player may be null or not yet prepared.
    return isActive() ? player.getCurrentPosition() : -1;
  }

  public Playlist.RepeatMode getRepeatMode() {
    return playlist != null ? playlist.repeatMode : repeatMode;
  }

  public void setRepeatMode(Playlist.RepeatMode repeatMode) {
    // Stored here too, so the mode still applies while no playlist is set.
    this.repeatMode = repeatMode;
    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }
  }

  public Playlist.ShuffleMode getShuffleMode() {
    return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
  }

  public State getServiceState() {
    return state;
  }

  public boolean isActive() {
    return state == State.PLAYING || state == State.PAUSED;
  }

  public boolean isPaused() {
    return state == State.PAUSED;
  }

  public boolean isPlaying() {
    return state == State.PLAYING;
  }

  public boolean isStopped() {
    return state == State.STOPPED;
  }

  /** True while the current track comes from a URL rather than a file. */
  public boolean isStreaming() {
    return streaming;
  }
}
