/*
 * Drives two playlist manager services, Audio59792_PlaylistManager and Audio59421_PlaylistManager,
 * with LOAD, EXPAND, SAVE and CANCEL intents. It checks the broadcasts they send, the status
 * readStatus reports, the playlist each one holds and the saved file in app storage. setUp resets
 * Host and both managers' static playlists. listen registers the shared receiver for one manager's
 * broadcast actions, and tearDown unregisters it. Most intents go through run, which has Host
 * deliver them and idle all loopers; the cancel test instead starts the service by hand so two
 * starts can overlap with its worker.
 */
package com.cyritix.besthdmotorcyclesounds;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** The playlist managers driven by the intents the screen sends. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
  /**
   * P is the app package prefix, A and B are each manager's action and broadcast prefix, and X is
   * the extras prefix. intent and the tests choose the manager by comparing prefix with A by
   * reference, so callers pass these constants themselves.
   */
  private static final String P = "com.cyritix.besthdmotorcyclesounds.";
  private static final String A = "com.cyritix.besthdmotorcyclesounds.Audio59792.PlaylistManager.";
  private static final String B = "com.cyritix.besthdmotorcyclesounds.Audio59421.PlaylistManager.";
  private static final String X = "com.cyritix.besthdmotorcyclesounds.PlaylistManager.extra.";
  private static final String FILE = "Audio59792_playlist.json";
  /**
   * One day in milliseconds, used as the age limit for LOAD.
   */
  private static final long DAY = 86400000L;

  private final Application app = RuntimeEnvironment.getApplication();
  private final List<String> heard = new ArrayList<>();
  private final BroadcastReceiver receiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      String status = intent.getStringExtra(X + "STATUS");
      // Keeps only what follows the last dot and appends any STATUS. For example, a
      // PLAYLIST_NOT_LOADED broadcast with status NOT_FOUND becomes
      // "PLAYLIST_NOT_LOADED:NOT_FOUND".
      action = action.substring(action.lastIndexOf('.') + 1);
      heard.add(status != null ? action + ":" + status : action);
    }
  };

  @Before
  public void setUp() throws Exception {
    // Host.install also resets the LocalBroadcastManager singleton, so listen registers on a fresh
    // instance. Clearing both managers' static playlists keeps one test's playlist out of the next
    // test.
    Host.install(1000);
    Audio59792_PlaylistManager.setCurrentPlaylist(null);
    Audio59421_PlaylistManager.setLoadedPlaylist(null);
  }

  @After
  public void tearDown() {
    LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
  }

  private void listen(String prefix) {
    IntentFilter filter = new IntentFilter();
    // All five broadcast actions are matched, so each test sees the full sequence, errors
    // included.
    for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED",
        "PLAYLIST_EXPANDED", "ERROR"}) {
      filter.addAction(prefix + "broadcast." + b);
    }
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
  }

  private Intent intent(String prefix, String action, String file) {
    // A selects Audio59792_PlaylistManager, and any other prefix selects
    // Audio59421_PlaylistManager.
    Class<?> cls =
        prefix == A ? Audio59792_PlaylistManager.class : Audio59421_PlaylistManager.class;
    Intent intent = new Intent(prefix + "action." + action, null, app, cls);
    // A null file leaves out FILENAME, which is how the tests build requests that lack one.
    return file == null ? intent : intent.putExtra(X + "FILENAME", file);
  }

  private Intent load(String prefix, String file, long maxAge) {
    // MAX_AGE_MILLISECS limits how old the saved file may be. staleSavedFilesAreNotLoaded shows
    // that 0 still accepts a file ten days old.
    return intent(prefix, "LOAD", file).putExtra(X + "MAX_AGE_MILLISECS", maxAge);
  }

  /** The EXPAND intent Audio59792.expandPlaylist sends. */
  private Intent expand(String prefix, String file) {
    // The EXPAND carries the resource ids of four parallel string arrays and asks for a save after
    // expanding. That is why PLAYLIST_SAVED follows PLAYLIST_EXPANDED in the broadcasts.
    return intent(prefix, "EXPAND", file).putExtra(X + "SAVE_AFTER_EXPANDING", true)
        .putExtra(X + "FILES_RES_ID", R.array.Audio59792_track_files)
        .putExtra(X + "TITLES_RES_ID", R.array.Audio59792_track_titles)
        .putExtra(X + "DESCRIPTIONS_RES_ID", R.array.Audio59792_track_descriptions)
        .putExtra(X + "TRACK_TYPES_RES_ID", R.array.Audio59792_track_types);
  }

  private void run(Intent intent) {
    app.startService(intent);
    Host.run();
  }

  /** The unexpanded playlist the screen hands the manager; assets come through context. */
  private static Playlist unexpanded(Context context) {
    // No tracks are added here; EXPAND later fills in five. The tests that swap this context's
    // AssetManager show that the .m3u entry is read through it during EXPAND.
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
    expander.id = Audio59792.class.getName();
    expander.name = "Audio59792/playlist_1";
    return expander.build();
  }

  /** A context that is its own application context, with assets from the supplier. */
  private Context withAssets(Supplier<AssetManager> assets) {
    return new ContextWrapper(app) {
      @Override
      public Context getApplicationContext() {
        // Returning itself means code that asks this context for its application context still
        // reaches the overridden getAssets rather than the real application's.
        return this;
      }

      @Override
      public AssetManager getAssets() {
        return assets.get();
      }
    };
  }

  @Test
  public void audio59792LoadsExpandsSavesAndReloads() {
    listen(A);
    // Nothing has been saved yet, so LOAD reports NOT_FOUND both in the broadcast and in
    // readStatus.
    run(load(A, FILE, DAY));
    assertEquals(asList("PLAYLIST_NOT_LOADED:NOT_FOUND"), heard);
    assertEquals(PlaylistStatus.NOT_FOUND, Audio59792_PlaylistManager.readStatus(app));

    // EXPAND works on the manager's current playlist, so the unexpanded playlist is installed
    // first.
    Audio59792_PlaylistManager.setCurrentPlaylist(unexpanded(app));
    run(expand(A, FILE));
    assertEquals(asList("PLAYLIST_NOT_LOADED:NOT_FOUND", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"),
        heard);
    assertEquals(PlaylistStatus.SAVED, Audio59792_PlaylistManager.readStatus(app));
    assertTrue(app.getFileStreamPath(FILE).isFile());
    Playlist expanded = Audio59792_PlaylistManager.getCurrentPlaylist();
    // The five tracks come from the resource arrays, and index 4 is start.wav, an asset.
    assertEquals(5, expanded.size());
    assertEquals("Exhaust", expanded.getItem(3).title);
    assertEquals("start.wav", expanded.getItem(4).uri);
    assertEquals("More motorcycle sounds", expanded.getItem(4).description);
    assertEquals(AudioItem.Type.ASSET, expanded.getItem(4).type);

    heard.clear();
    // Clearing the held playlist before LOAD makes the comparison below check what was read back
    // from the file.
    Audio59792_PlaylistManager.setCurrentPlaylist(null);
    run(load(A, FILE, DAY));
    assertEquals(asList("PLAYLIST_LOADED"), heard);
    assertEquals(PlaylistStatus.FRESH, Audio59792_PlaylistManager.readStatus(app));
    // The reloaded playlist is a new object read from the file, so isEqualTo is used rather than
    // assertSame.
    assertTrue(expanded.isEqualTo(Audio59792_PlaylistManager.getCurrentPlaylist()));

    // CANCEL with nothing running sends nothing and leaves the status.
    run(intent(A, "CANCEL", null));
    assertEquals(asList("PLAYLIST_LOADED"), heard);
    assertEquals(PlaylistStatus.FRESH, Audio59792_PlaylistManager.readStatus(app));
  }

  @Test
  public void audio59421LoadsExpandsSavesAndReloads() {
    // Runs the same sequence for the second manager, which holds its playlist through
    // setLoadedPlaylist and getLoadedPlaylist and uses its own file name.
    listen(B);
    String file = "Audio59421_playlist.json";
    run(load(B, file, DAY));
    Audio59421_PlaylistManager.setLoadedPlaylist(unexpanded(app));
    run(expand(B, file));
    // The expanded playlist is kept before clearing so the reload can be compared with it.
    Playlist expanded = Audio59421_PlaylistManager.getLoadedPlaylist();
    Audio59421_PlaylistManager.setLoadedPlaylist(null);
    run(load(B, file, DAY));
    assertEquals(asList("PLAYLIST_NOT_LOADED:NOT_FOUND", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED",
        "PLAYLIST_LOADED"), heard);
    assertEquals(PlaylistStatus.FRESH, Audio59421_PlaylistManager.readStatus(app));
    assertEquals(5, expanded.size());
    assertTrue(expanded.isEqualTo(Audio59421_PlaylistManager.getLoadedPlaylist()));
    // The other manager's status is its own.
    assertEquals(PlaylistStatus.UNKNOWN, Audio59792_PlaylistManager.readStatus(app));
  }

  @Test
  public void expandAfterLoadInANewProcessReadsTheM3u() throws Exception {
    // Runs once for each manager; prefix picks both the manager and the player service.
    for (String prefix : new String[] {A, B}) {
      // Both iterations write and load the same FILE, holding the unexpanded playlist.
      new Playlist.PlaylistFile(unexpanded(app)).write(app, FILE);
      // A new process: no screen has kept a context for the asset .m3u.
      ReflectionHelpers.setStaticField(Playlist.PlaylistExpander.class, "appContext", null);
      heard.clear();
      listen(prefix);
      // LOAD succeeds with the unexpanded playlist, which has no fifth track.
      run(load(prefix, FILE, DAY));
      // A PLAY of the fifth track, which only the expanded playlist holds, sends the EXPAND.
      Class<? extends AudioService> player =
          prefix == A ? AudioService.class : SoundboardService.class;
      // Host.run keeps delivering started intents, so the EXPAND the player fires, and the save
      // that follows it, are handled before the player's track is checked.
      run(new Intent(P + (prefix == A ? "audio" : "soundboard") + ".action.PLAY", null, app, player)
          .putExtra(P + "extra.TRACK_INDEX", 4)
          .putExtra(P + "extra.PLAYLIST_ID", Audio59792.class.getName())
          .putExtra(P + "extra.PLAYLIST_LOAD_INTENT",
              PendingIntent.getService(app, 0, expand(prefix, FILE), 0)));
      assertEquals("start.wav", Host.get(player).getCurrentItem().uri);
      // Unregistering inside the loop means the next iteration's listen starts clean, and heard
      // receives only the next manager's broadcasts.
      LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
      assertEquals(asList("PLAYLIST_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), heard);
      Playlist expanded = prefix == A ? Audio59792_PlaylistManager.getCurrentPlaylist()
          : Audio59421_PlaylistManager.getLoadedPlaylist();
      assertEquals(5, expanded.size());
      assertEquals("Exhaust", expanded.getItem(3).title);
      // The title "Start" comes from the titles array, which expansion read even though no context
      // was kept for the .m3u.
      assertEquals("Start", expanded.getItem(4).title);
    }
  }

  /** Dates the saved file age ms back, then LOADs it; returns the broadcast heard. */
  private String loadAged(long age, long maxAge) throws Exception {
    // Rewrites savedTimeMillis in the saved JSON to now minus age and leaves the rest as saved. A
    // negative age puts the save time in the future.
    File file = app.getFileStreamPath(FILE);
    JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()),
        StandardCharsets.UTF_8));
    json.put("savedTimeMillis", System.currentTimeMillis() - age);
    try (FileOutputStream out = new FileOutputStream(file)) {
      out.write(json.toString().getBytes(StandardCharsets.UTF_8));
    }
    heard.clear();
    run(load(A, FILE, maxAge));
    return heard.get(0);
  }

  @Test
  public void staleSavedFilesAreNotLoaded() throws Exception {
    listen(A);
    Audio59792_PlaylistManager.setCurrentPlaylist(unexpanded(app));
    // SAVE writes the current playlist to FILE, giving loadAged a file to edit.
    run(intent(A, "SAVE", FILE));
    // maxAge 0 loads a ten-day-old file, so 0 sets no age limit.
    assertEquals("PLAYLIST_LOADED", loadAged(10 * DAY, 0));
    // A save time 60 s in the future counts as STALE, even with a day's limit.
    assertEquals("PLAYLIST_NOT_LOADED:STALE", loadAged(-60000, DAY));
    // One millisecond over a day counts as STALE.
    assertEquals("PLAYLIST_NOT_LOADED:STALE", loadAged(DAY + 1, DAY));
    assertEquals(PlaylistStatus.STALE, Audio59792_PlaylistManager.readStatus(app));
    // The wall clock runs on during the LOAD, so "within" gets a few seconds' slack.
    assertEquals("PLAYLIST_LOADED", loadAged(DAY - 5000, DAY));
    assertEquals(PlaylistStatus.FRESH, Audio59792_PlaylistManager.readStatus(app));
  }

  @Test
  public void corruptFileIsNotLoaded() throws Exception {
    listen(A);
    try (FileOutputStream out = app.openFileOutput(FILE, 0)) {
      out.write("not a playlist".getBytes(StandardCharsets.UTF_8));
    }
    // maxAge 0 takes age out of the check, so only the unreadable content can stop the load.
    run(load(A, FILE, 0));
    // The FAILED read leaves the LOADING status, which the broadcast carries.
    assertEquals(asList("PLAYLIST_NOT_LOADED:LOADING"), heard);
    assertEquals(PlaylistStatus.LOADING, Audio59792_PlaylistManager.readStatus(app));
    // The failed read sets no playlist.
    assertNull(Audio59792_PlaylistManager.getCurrentPlaylist());
  }

  @Test
  public void requestsWithoutWhatTheyNeedFail() {
    listen(A);
    // LOAD without FILENAME reports ERROR_LOADING. EXPAND without a current playlist, which setUp
    // cleared, reports ERROR_EXPANDING and writes no file. SAVE with a playlist but no FILENAME
    // reports ERROR_SAVING.
    run(intent(A, "LOAD", null));
    run(expand(A, FILE));
    assertFalse(app.getFileStreamPath(FILE).exists());
    Audio59792_PlaylistManager.setCurrentPlaylist(unexpanded(app));
    run(intent(A, "SAVE", null));
    assertEquals(asList("ERROR:ERROR_LOADING", "ERROR:ERROR_EXPANDING", "ERROR:ERROR_SAVING"),
        heard);
    // The status holds only the latest failure.
    assertEquals(PlaylistStatus.ERROR_SAVING, Audio59792_PlaylistManager.readStatus(app));

    // An .m3u entry that cannot be read: no asset behind it.
    heard.clear();
    Audio59792_PlaylistManager.setCurrentPlaylist(
        unexpanded(withAssets(() -> Resources.getSystem().getAssets())));
    run(expand(A, FILE));
    assertEquals(asList("ERROR:ERROR_EXPANDING"), heard);
    assertEquals(PlaylistStatus.ERROR_EXPANDING, Audio59792_PlaylistManager.readStatus(app));
    assertFalse(app.getFileStreamPath(FILE).exists());
  }

  @Test
  public void cancelDuringExpansionDiscardsIt() throws Exception {
    listen(A);
    // reached tells the test that the worker is inside getAssets, and resume holds the worker
    // there until CANCEL has been handed over.
    CountDownLatch reached = new CountDownLatch(1);
    CountDownLatch resume = new CountDownLatch(1);
    // The worker stops at the .m3u entry until the CANCEL has been delivered.
    Audio59792_PlaylistManager.setCurrentPlaylist(unexpanded(withAssets(() -> {
      reached.countDown();
      try {
        // The 10 s bound keeps a failing test from blocking the worker forever.
        resume.await(10, TimeUnit.SECONDS);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      }
      return app.getAssets();
    })));
    Playlist before = Audio59792_PlaylistManager.getCurrentPlaylist();
    // Delivered as the host would, but without waiting for the worker between the two starts.
    Audio59792_PlaylistManager service =
        Robolectric.buildService(Audio59792_PlaylistManager.class).create().get();
    service.onStartCommand(expand(A, FILE), 0, 1);
    assertTrue(reached.await(10, TimeUnit.SECONDS));
    assertEquals(PlaylistStatus.EXPANDING, Audio59792_PlaylistManager.readStatus(app));
    // CANCEL arrives with startId 2 while the worker is still blocked in getAssets.
    service.onStartCommand(intent(A, "CANCEL", null), 0, 2);
    resume.countDown();
    // mServiceLooper is the worker's looper. Idling it and then the main looper lets the expansion
    // end and its broadcast be delivered before the checks.
    Looper worker = ReflectionHelpers.getField(service, "mServiceLooper");
    shadowOf(worker).idle();
    shadowOf(Looper.getMainLooper()).idle();
    service.onDestroy();
    assertEquals(asList("ERROR:CANCELLED_EXPANDING"), heard);
    assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio59792_PlaylistManager.readStatus(app));
    // The held playlist is still the same unexpanded object, and no file was written.
    assertSame(before, Audio59792_PlaylistManager.getCurrentPlaylist());
    assertFalse(app.getFileStreamPath(FILE).exists());
  }
}
