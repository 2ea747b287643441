/*
 * Drives AudioService and SoundboardService by starting them with intents and letting Host run
 * each start to completion. It then checks the current track, the playing state, the position, and
 * the STATE_CHANGED and ERROR broadcasts recorded in events. setUp must run first: Host.install
 * resets the services and the LocalBroadcastManager singleton and gives every media source a 1000
 * ms duration, and only after that is the receiver registered on the fresh manager. start sends
 * START, takes the live instance from Host and hands it a playlist. Each later send goes through
 * Host.run, so assertions see the service after every looper is idle.
 */
package com.cyritix.besthdmotorcyclesounds;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

/** The playback services driven by the intents the app sends, repeat modes included. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
  /**
   * Each test completes these prefixes with a suffix such as "TRACK_INDEX", "PLAY" or
   * "STATE_CHANGED". AUDIO builds AudioService actions and BOARD builds SoundboardService actions.
   */
  private static final String EXTRA = "com.cyritix.besthdmotorcyclesounds.extra.";
  private static final String AUDIO = "com.cyritix.besthdmotorcyclesounds.audio.action.";
  private static final String BOARD = "com.cyritix.besthdmotorcyclesounds.soundboard.action.";
  private static final String BROADCAST = "com.cyritix.besthdmotorcyclesounds.broadcast.";

  private final Context ctx = RuntimeEnvironment.getApplication();
  /** STATE_CHANGED states and "ERROR:message", in the order broadcast. */
  private final List<String> events = new ArrayList<>();

  @Before
  public void setUp() throws Exception {
    // This must come before registering the receiver, because install clears the
    // LocalBroadcastManager singleton and a receiver registered earlier would sit on a discarded
    // instance. The 1000 ms track length is what the repeat-mode timings below count on.
    Host.install(1000);
    IntentFilter filter = new IntentFilter(BROADCAST + "STATE_CHANGED");
    filter.addAction(BROADCAST + "ERROR");
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(ctx).registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        // An ERROR broadcast is stored as "ERROR:" plus its message, and any other broadcast as
        // its bare STATE extra. Tests can then compare one flat list such as PREPARING, PLAYING,
        // PAUSED, PLAYING.
        events.add(intent.getAction().endsWith("ERROR")
            ? "ERROR:" + intent.getStringExtra(EXTRA + "ERROR_MESSAGE")
            : intent.getStringExtra(EXTRA + "STATE"));
      }
    }, filter);
  }

  private static Playlist playlist(String id, String... uris) {
    String[] types = new String[uris.length];
    for (int i = 0; i < uris.length; i++) {
      types[i] = uris[i].contains("://") ? "url" : "asset";
    }
    return new Playlist.PlaylistExpander(id, id).addTracks(uris, uris, uris, types).build();
  }

  private void send(Intent intent) {
    // Host.run delivers this started intent and idles every looper, so the service has finished
    // handling it when send returns.
    ctx.startService(intent);
    Host.run();
  }

  private void send(Class<?> cls, String action, int track) {
    // Actions that take no track are sent with index -1.
    send(new Intent(action, null, ctx, cls).putExtra(EXTRA + "TRACK_INDEX", track));
  }

  /** Starts the service and hands it a playlist, as the activity does once bound. */
  private <T extends AudioService> T start(Class<T> cls, String prefix, Playlist playlist) {
    // START makes Host create the instance. The playlist is then set directly on it rather than
    // through an intent.
    send(cls, prefix + "START", -1);
    T service = Host.get(cls);
    service.setPlaylist(playlist);
    return service;
  }

  private static void idle(long ms) {
    // Advances the main looper's clock by ms, which moves the shadow player's position and fires
    // any completion or scheduled error that falls within that span.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
  }

  @Test
  public void transportIntentsAndPlayOfAnotherPlaylist() throws Exception {
    // Saves a second playlist with id "saved" to the file the load intent below names; its index 1
    // is start.wav.
    new Playlist.PlaylistFile(playlist("saved", "horn.wav", "start.wav"))
        .write(ctx, "Audio59792_playlist.json");
    // Both service classes go through the same sequence and differ only in action prefix.
    for (Class<? extends AudioService> cls : asList(AudioService.class, SoundboardService.class)) {
      String prefix = cls == AudioService.class ? AUDIO : BOARD;
      events.clear();
      AudioService service = start(cls, prefix, playlist("a", "idle.wav", "rev.wav", "horn.wav"));
      send(cls, prefix + "PLAY", 1);
      assertEquals("rev.wav", service.getCurrentItem().uri);
      assertTrue(service.isPlaying());
      idle(300);
      send(cls, prefix + "PAUSE", -1);
      // After 300 ms of play the paused position is at least 300. A PLAY of the same index resumes
      // rather than restarts, so the position still equals the paused one and no second PREPARING
      // is broadcast.
      int position = service.getPosition();
      idle(300);
      send(cls, prefix + "PLAY", 1);
      assertTrue(service.isPlaying());
      assertTrue(position >= 300);
      assertEquals(position, service.getPosition());
      assertEquals(asList("PREPARING", "PLAYING", "PAUSED", "PLAYING"), events);
      // NEXT moves from index 1 to 2, and PREVIOUS moves back to 1 with playback continuing.
      send(cls, prefix + "NEXT", -1);
      assertEquals("horn.wav", service.getCurrentItem().uri);
      send(cls, prefix + "PREVIOUS", -1);
      assertEquals(1, service.getPlaylist().getCurrentIndex());
      assertTrue(service.isPlaying());
      send(cls, prefix + "STOP", -1);
      assertTrue(service.isStopped());

      // The service holds "a": a PLAY for "saved" goes through the manager's LOAD first.
      Intent load = Audio59792_PlaylistManager.createLoadIntent(ctx, "Audio59792_playlist.json");
      // The PendingIntent wraps the manager's LOAD. The start it produces is picked up by the same
      // Host.run loop, so when send returns the service already holds "saved" and plays its index
      // 1, start.wav.
      send(new Intent(prefix + "PLAY", null, ctx, cls)
          .putExtra(EXTRA + "TRACK_INDEX", 1)
          .putExtra(EXTRA + "PLAYLIST_ID", "saved")
          .putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(ctx, 0, load, 0)));
      assertEquals("saved", service.getPlaylist().id);
      assertEquals("start.wav", service.getCurrentItem().uri);
      assertTrue(service.isPlaying());
      send(cls, prefix + "STOP", -1);
    }
  }

  @Test
  public void completionAppliesRepeatMode() {
    AudioService service =
        start(SoundboardService.class, BOARD, playlist("a", "idle.wav", "rev.wav", "horn.wav"));
    Playlist playlist = service.getPlaylist();
    service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
    send(SoundboardService.class, BOARD + "PLAY", 1);
    events.clear();
    // Each track lasts 1000 ms, so 1100 ms passes the end of rev.wav. With ONE_TRACK the same
    // index restarts and broadcasts PREPARING and PLAYING again, leaving the position under 200 ms
    // into the replay.
    idle(1100);
    assertEquals(1, playlist.getCurrentIndex());
    assertEquals(asList("PREPARING", "PLAYING"), events);
    assertTrue(service.getPosition() < 200);

    service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
    // Under ALL_TRACKS, each further 1000 ms ends the current track: index 1 goes to 2, and the
    // end of the last track then wraps to 0.
    idle(1000);
    assertEquals(2, playlist.getCurrentIndex());
    idle(1000);
    assertEquals(0, playlist.getCurrentIndex());
    assertTrue(service.isPlaying());
    // With ALL_TRACKS still set, PREVIOUS from index 0 wraps to the last index, 2.
    send(SoundboardService.class, BOARD + "PREVIOUS", -1);
    assertEquals(2, playlist.getCurrentIndex());

    // Without repeat NEXT at the last track does nothing and the track's end stops playback.
    service.setRepeatMode(Playlist.RepeatMode.OFF);
    send(SoundboardService.class, BOARD + "NEXT", -1);
    assertEquals(2, playlist.getCurrentIndex());
    assertTrue(service.isPlaying());
    // Index 2 is the last track, so its end with repeat OFF leaves the service stopped on index 2.
    idle(1000);
    assertTrue(service.isStopped());
    assertEquals(2, playlist.getCurrentIndex());
  }

  @Test
  public void playerErrorsBroadcastError() {
    // From here on, every source reports a 1000 ms length and an unknown error 200 ms in,
    // replacing the provider Host.install set.
    ShadowMediaPlayer.setMediaInfoProvider(ds -> {
      MediaInfo info = new MediaInfo(1000, 0);
      info.scheduleErrorAtOffset(200, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
      return info;
    });
    AudioService service = start(AudioService.class, AUDIO, playlist("a", "idle.wav", "gone.wav"));
    send(AudioService.class, AUDIO + "PLAY", 0);
    assertTrue(service.isPlaying());
    // 300 ms passes the error scheduled at 200 ms. The service broadcasts STOPPED and then an
    // ERROR that names the track's uri.
    idle(300);
    assertEquals(asList("PREPARING", "PLAYING", "STOPPED", "ERROR:Unable to play idle.wav"),
        events);

    events.clear();
    // Playing index 1 leaves the service stopped, and the only thing recorded is the ERROR for
    // gone.wav, with no state change.
    send(AudioService.class, AUDIO + "PLAY", 1);
    assertTrue(service.isStopped());
    assertEquals(asList("ERROR:Unable to play gone.wav"), events);
  }

  @Test
  public void urlTrackPlaysCachedFileElseStreams() throws Exception {
    // Collects each DataSource handed to a player so the checks can see what the latest prepare
    // opened.
    List<DataSource> sources = new ArrayList<>();
    ShadowMediaPlayer.setMediaInfoProvider(ds -> {
      sources.add(ds);
      return new MediaInfo(1000, 0);
    });
    String streamed = "http://localhost/a.mp3";
    String cached = "http://localhost/b.mp3";
    String fileGone = "http://localhost/c.mp3";
    // Both cached and fileGone are marked cached with file names, but only cached's file is
    // created on disk.
    AudioCacheMap map = new AudioCacheMap(10, null);
    for (String key : asList(cached, fileGone)) {
      map.setCached(key, true);
      map.setFileName(key, map.createFileName(key));
    }
    File file = new File(map.getFilePath(cached));
    // mkdirs and createNewFile return true only when the directory and the file are new, so this
    // also checks that nothing was left behind.
    assertTrue(file.getParentFile().mkdirs() && file.createNewFile());
    // Makes the map the one the service finds under "audio_cache.dat". The finally block
    // unregisters it so later tests see no cache.
    AudioCacheService.registerCache("audio_cache.dat", map);
    try {
      AudioService service =
          start(AudioService.class, AUDIO, playlist("u", streamed, cached, fileGone));
      send(AudioService.class, AUDIO + "PLAY", 0);
      // An uncached url is handed to the player as the url itself, and isStreaming is true.
      assertTrue(service.isPlaying() && service.isStreaming());
      assertEquals(DataSource.toDataSource(streamed), sources.get(sources.size() - 1));
      send(AudioService.class, AUDIO + "PLAY", 1);
      assertTrue(service.isPlaying());
      assertFalse(service.isStreaming());
      // A cached url whose file exists plays from the local file path instead.
      assertEquals(DataSource.toDataSource(file.getPath()), sources.get(sources.size() - 1));
      send(AudioService.class, AUDIO + "PLAY", 2);
      // fileGone is marked cached but has no file behind it, so playback falls back to streaming.
      assertTrue(service.isPlaying() && service.isStreaming());
    } finally {
      AudioCacheService.registerCache("audio_cache.dat", null);
    }
  }
}
