/*
 * AudioCacheService is exercised against a local HttpServer on a free port. Paths starting "/page"
 * answer as HTML, "/gone" with 404 and "/slow" in two parts. The receiver turns each cache or
 * download broadcast into a short event string, and on PROGRESS it captures the download
 * notification as it is at that moment. fetches counts server requests. The sent and go latches
 * let a test hold the /slow response after its first part. bind() must run after the service
 * exists, so its receiver comes after the service's own.
 */
package com.cyritix.besthdmotorcyclesounds;

import static com.cyritix.besthdmotorcyclesounds.AudioCacheService.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.*;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import com.cyritix.besthdmotorcyclesounds.CacheItem.CacheStatus;
import com.sun.net.httpserver.HttpServer;
import java.io.*;
import java.net.InetSocketAddress;
import java.util.*;
import java.util.concurrent.*;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** AudioCacheService, the row menu's cache groups 11-19, the cache's rules. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
  private static final String P = "com.cyritix.besthdmotorcyclesounds.";
  /**
   * 3000 zero bytes, the body of every 200 response; downloaded files are compared against its
   * length.
   */
  private static final byte[] BODY = new byte[3000];
  private final List<String> events = new ArrayList<>();
  private final AtomicInteger fetches = new AtomicInteger();
  /**
   * Counted down once /slow has sent its first 1000 bytes; go then releases the remaining 2000.
   */
  private final CountDownLatch sent = new CountDownLatch(1);
  private final CountDownLatch go = new CountDownLatch(1);
  private Application app;
  private HttpServer server;
  private Notification progress;
  private final BroadcastReceiver receiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      String file = intent.getStringExtra(EXTRA_FILE_BROADCAST);
      // Keeps the action's last segment plus the file extra: an AudioCache ERROR broadcast with
      // file "HTTP 404 Not Found" becomes "ERROR:HTTP 404 Not Found".
      events.add(action.substring(action.lastIndexOf('.') + 1) + (file != null ? ":" + file : ""));
      if (action.endsWith("PROGRESS")) {
        progress = shadowOf(app.getSystemService(NotificationManager.class))
            .getNotification(R.id.audio_download_notification);
      }
    }
  };

  @Before
  public void setUp() throws Exception {
    Host.install(1000);
    app = RuntimeEnvironment.getApplication();
    ShadowPausedAsyncTask.overrideExecutor(Runnable::run); // FileDeleter ends within Host.run
    // /slow sends a part, then waits for go; /page is HTML; /gone is missing.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", ex -> {
      fetches.incrementAndGet();
      String path = ex.getRequestURI().getPath();
      boolean slow = path.startsWith("/slow");
      int code = path.startsWith("/gone") ? 404 : 200;
      ex.getResponseHeaders().set("Content-Type", path.startsWith("/page") ? "text/html" : "audio/wav");
      // For HttpServer a length of -1 means no body, which is what the 404 sends.
      ex.sendResponseHeaders(code, code == 200 ? BODY.length : -1);
      try (OutputStream out = ex.getResponseBody()) {
        // Bytes written: none for a 404, 1000 for /slow before it waits, all 3000 otherwise.
        out.write(BODY, 0, code != 200 ? 0 : slow ? 1000 : BODY.length);
        out.flush();
        if (slow) {
          sent.countDown();
          // Waits at most ten seconds for go, then sends the rest in any case.
          go.await(10, TimeUnit.SECONDS);
          out.write(BODY, 1000, BODY.length - 1000);
        }
      } catch (InterruptedException e) {
        // The handler may only throw IOException, so an interrupt is wrapped in one.
        throw new IOException(e);
      }
    });
    server.start();
  }

  @After
  public void tearDown() {
    server.stop(0);
    LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    Service service = Host.get(AudioCacheService.class);
    if (service != null) {
      service.onDestroy(); // else its receivers outlive the test
    }
  }

  private String url(String path) {
    return "http://127.0.0.1:" + server.getAddress().getPort() + path;
  }

  private AudioCacheContract bind() {
    // A one-slot array lets the anonymous connection hand the service back to this method.
    AudioCacheContract[] bound = new AudioCacheContract[1];
    app.bindService(new Intent(app, AudioCacheService.class), new ServiceConnection() {
      @Override
      public void onServiceConnected(ComponentName name, IBinder binder) {
        // The binder is a ServiceBinder whose weak reference holds the service itself.
        bound[0] = (AudioCacheContract) ((ServiceBinder<?>) binder).serviceReference.get();
      }

      @Override
      public void onServiceDisconnected(ComponentName name) {}
    }, Context.BIND_AUTO_CREATE);
    Host.run();
    // After the service's receivers, so PROGRESS finds its notification.
    IntentFilter filter = new IntentFilter(P + "FileDownloader.broadcast.PROGRESS");
    for (String name : new String[] {"DOWNLOADED", "DELETED", "ALREADY_IN_CACHE", "ERROR", "SAVED"}) {
      filter.addAction(P + "AudioCache.broadcast." + name);
    }
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(app);
    // Unregistering first keeps a second bind() from registering the receiver twice, which would
    // record every event twice.
    broadcasts.unregisterReceiver(receiver);
    broadcasts.registerReceiver(receiver, filter);
    return bound[0];
  }

  private void start(String action, String extra, String value) {
    // Builds an explicit intent with the given action and no data, then lets Host.run process it.
    app.startService(new Intent(action, null, app, AudioCacheService.class).putExtra(extra, value));
    Host.run();
  }

  private static void select(Audio59792 activity, int group, int track) {
    // The activity reads the row position from the item id and the command from the group, as
    // TrackAdapter's menu items carry them.
    RoboMenuItem item = new RoboMenuItem(track);
    item.setGroupId(group);
    assertTrue(activity.onContextItemSelected(item));
  }

  @Test
  public void cacheServiceDownloadsSavesLoadsMergesAndRecords() throws Exception {
    var cache = bind();
    start(ACTION_START, EXTRA_FILENAME, null);
    cache.setCurrentFile("j14.dat");
    String a = url("/a.wav"), b = url("/b.wav");
    start(ACTION_DOWNLOAD, EXTRA_FROM_URI, a);
    File fileA = new File(cache.getFilePath(a));
    // The downloaded file holds the whole 3000-byte body.
    assertEquals(BODY.length, fileA.length());
    assertTrue(cache.isCached(a) && events.contains("DOWNLOADED"));
    // The captured progress notification names the file and uses the body length as its maximum.
    assertEquals(fileA.getName(), progress.extras.get(Notification.EXTRA_TEXT).toString());
    assertEquals(BODY.length, progress.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
    // No foreground notification is left once the download is done.
    assertNull(shadowOf(Host.get(AudioCacheService.class)).getLastForegroundNotification());

    // old.dat's download ends after the switch back: AudioCacheUpdater records it there.
    cache.setCurrentFile("old.dat");
    // b is requested while old.dat is current, but its download completes only after j14.dat is
    // current again.
    cache.download(b);
    cache.setCurrentFile("j14.dat");
    Host.run();
    // b was recorded in old.dat's map, so j14.dat does not yet track it.
    assertFalse(cache.isTracked(b));
    // Merging old.dat into the current map brings b in, then deletes old.dat.
    cache.mergeAndDelete("old.dat");
    Host.run();
    assertTrue(cache.isCached(a) && cache.isCached(b));
    assertFalse(app.getFileStreamPath("old.dat").exists());
    events.clear();
    start(ACTION_SAVE_CACHE, EXTRA_FILENAME, "j14.dat");
    assertTrue(events.contains("SAVED"));

    // A new instance reads j14.dat back once the process's maps are gone.
    Host.get(AudioCacheService.class).onDestroy();
    // Drops the in-process map for j14.dat so the load below must read the file from disk.
    AudioCacheService.registerCache("j14.dat", null);
    Host.install(1000);
    start(ACTION_LOAD_CACHE, EXTRA_FILENAME, "j14.dat");
    cache = bind();
    cache.setCurrentFile("j14.dat");
    assertTrue(cache.isCached(a) && cache.isCached(b));
    // Deleting a removes both its file and its entry, and broadcasts DELETED.
    start(ACTION_DELETE, EXTRA_FROM_URI, a);
    assertFalse(fileA.exists() || cache.isCached(a));
    assertTrue(events.contains("DELETED"));
  }

  @Test
  public void rowMenuDownloadsPlaysCancelsDeletesAndResets() throws Exception {
    String a = url("/a.wav"), b = url("/b.wav");
    // The playlist a previous session saved: the activity's LOAD finds it fresh.
    Playlist saved = new Playlist.PlaylistExpander(Audio59792.class.getName(), "saved")
        .addTracks(new String[] {a, b}, new String[] {"A", "B"}, new String[] {"", ""},
            new String[] {"url", "url"}).build();
    // Written before the screen starts, so its load finds two URL tracks to act on.
    new Playlist.PlaylistFile(saved).write(app, "Audio59792_playlist.json");
    var controller = Robolectric.buildActivity(Audio59792.class).setup();
    Host.run();
    var activity = controller.get();
    var cache = Host.get(AudioCacheService.class);

    // Group 11 on row 0 downloads the track and plays it from the cache, not as a stream.
    select(activity, 11, 0);
    Host.run();
    var player = Host.get(AudioService.class);
    assertTrue(cache.isCached(a) && player.isPlaying() && !player.isStreaming());
    assertEquals(a, player.getCurrentItem().uri);

    select(activity, 12, 1);
    // Group 13 cancels the download that group 12 has just started.
    select(activity, 13, 1);
    List<Intent> started = shadowOf(app).getAllStartedServices();
    Intent cancel = started.get(started.size() - 1); // after 12's DOWNLOAD
    assertEquals(FileDownloader.ACTION_CANCEL, cancel.getAction());
    assertEquals(b, cancel.getStringExtra(EXTRA_FROM_URI));
    Host.run(); // the download ends before FileDownloader gets the cancel
    assertTrue(cache.isCached(b));

    File fileA = new File(cache.getFilePath(a));
    // Group 19 deletes row 0's cached file.
    select(activity, 19, 0);
    Host.run();
    assertFalse(fileA.exists() || cache.isCached(a));
    // The entry is made PAUSED at offset 700, so group 18 has something to reset to 0.
    cache.setStatusAt(a, 700, CacheStatus.PAUSED);
    select(activity, 18, 0);
    assertEquals(0, cache.getCacheItem(a).offset);
    controller.pause().stop();
  }

  @Test
  public void cachedFileIsReusedAndHtmlOr404EndInError() {
    var cache = bind();
    cache.setCurrentFile("rules.dat");
    String a = url("/a.wav"), page = url("/page.wav"), gone = url("/gone.wav");
    // All three downloads are queued before any runs; Host.run then processes them in turn.
    cache.download(a);
    cache.download(page);
    cache.download(gone);
    Host.run();
    // Reused with autoplay: the autoplay intent goes out and no foreground is left up.
    cache.startDownload(a, false, true, PendingIntent.getService(app, 0,
        new Intent("play").setPackage(app.getPackageName()), 0));
    // a is already cached, so the autoplay intent goes out as soon as the download is requested.
    assertEquals("play", shadowOf(app).getNextStartedService().getAction());
    Host.run();
    assertNull(shadowOf(Host.get(AudioCacheService.class)).getLastForegroundNotification());
    // Three requests in total: the reuse of a fetched nothing.
    assertEquals(3, fetches.get());
    assertTrue(events.contains("ALREADY_IN_CACHE"));
    assertEquals(CacheStatus.READY, cache.getCacheItem(a).status);
    // Both the HTML page and the 404 end as ERROR and leave no file behind.
    for (String key : new String[] {page, gone}) {
      assertEquals(CacheStatus.ERROR, cache.getCacheItem(key).status);
      assertFalse(cache.isCached(key) || new File(cache.getFilePath(key)).exists());
    }
    assertTrue(events.contains("ERROR:Unacceptable content type text/html"));
    assertTrue(events.contains("ERROR:HTTP 404 Not Found"));
    events.clear();
    // A later download that completes is followed by a SAVED broadcast.
    cache.download(url("/c.wav"));
    Host.run();
    assertTrue(events.contains("SAVED"));
  }

  @Test
  public void cancelWhileDownloadingDropsTheFile() throws Exception {
    var cache = bind();
    cache.setCurrentFile("cancel.dat");
    Host.run();
    String slow = url("/slow.wav");
    // The download only starts a FileDownloader intent, which is taken by hand below.
    cache.download(slow);
    // Run here, not by Host (one intent at a time), to take the cancel mid-body.
    Intent request = shadowOf(app).getNextStartedService();
    // A second downloader instance is built here so that both start commands reach the same
    // object.
    var downloader = Robolectric.buildService(FileDownloader.class, request).create().get();
    downloader.onStartCommand(request, 0, 1);
    // Blocks until the server has sent its first part, so the cancel arrives in the middle of the
    // body.
    assertTrue(sent.await(10, TimeUnit.SECONDS));
    cache.cancelDownload(slow);
    // The cancel intent, started by cancelDownload, is delivered as start id 2.
    downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
    go.countDown();
    Host.run();
    downloader.onDestroy();
    // The cancelled download leaves status CANCELLED and no file on disk.
    assertEquals(CacheStatus.CANCELLED, cache.getCacheItem(slow).status);
    assertFalse(cache.isCached(slow) || new File(cache.getFilePath(slow)).exists());
  }

  @Test
  public void loadForFileNoLongerCurrentIsIgnored() throws Exception {
    AudioCacheMap saved = new AudioCacheMap(4, null);
    saved.setStatus("k", CacheStatus.READY);
    // x.dat on disk tracks only "k" at this point.
    try (OutputStream out = app.openFileOutput("x.dat", 0)) {
      saved.write(out);
    }
    var cache = bind();
    // What was tracked before any file was selected is merged into the file's map.
    cache.setPinned("u", true);
    cache.setCurrentFile("x.dat");
    assertTrue(cache.isTracked("u"));
    // y.dat is registered in memory, so switching to it needs no load from disk.
    AudioCacheService.registerCache("y.dat", new AudioCacheMap(4, null));
    // Switching away before x.dat's load completes, so that load's result arrives for a file that
    // is no longer current.
    cache.setCurrentFile("y.dat");
    Host.run();
    // The dropped result still filled x.dat's registered map, but not the current map.
    assertTrue(AudioCacheService.findCache("x.dat").isTracked("k"));
    assertFalse(cache.isTracked("k"));
    // The dropped result ends that load, so a later one reads x.dat again.
    saved.setStatus("k2", CacheStatus.READY);
    try (OutputStream out = app.openFileOutput("x.dat", 0)) {
      saved.write(out);
    }
    // A fresh LOAD_CACHE reads x.dat again and picks up k2.
    start(ACTION_LOAD_CACHE, EXTRA_FILENAME, "x.dat");
    assertTrue(AudioCacheService.findCache("x.dat").isTracked("k2"));
  }

  @Test
  public void mapMergeKeepsCachedEntriesAndEvictionDeletesFile() throws Exception {
    AudioCacheMap mine = new AudioCacheMap(8, null), theirs = new AudioCacheMap(8, null);
    mine.setFileName("both", "mine.wav");
    mine.setCached("both", true);
    mine.setStatus("pending", CacheStatus.ERROR);
    theirs.setFileName("both", "theirs.wav");
    theirs.setCached("both", true);
    theirs.setCached("pending", true);
    theirs.setStatus("new", CacheStatus.READY);
    // For "both", which is cached on each side, mine's file name stays. "pending" takes the cached
    // flag from theirs, and "new" is added.
    mine.merge(theirs);
    assertEquals("mine.wav", mine.getItem("both").filePath);
    assertTrue(mine.isCached("pending") && mine.isTracked("new"));

    List<String> told = new ArrayList<>();
    // The listener records key plus success for each evicted entry, so evicting "b" records
    // "btrue".
    AudioCacheMap map = new AudioCacheMap(2, (key, name, ok) -> told.add(key + ok));
    new File(map.getCachePath()).mkdirs();
    for (String key : new String[] {"a", "b"}) {
      map.setFileName(key, key + ".wav");
      new File(map.getFilePath(key)).createNewFile();
    }
    // Touching "a" makes "b" the least recently used of the two entries.
    map.getItem("a");
    // A third entry in a map built with 2 evicts "b", whose file is deleted and reported to the
    // listener.
    map.setStatus("c", CacheStatus.QUEUED);
    assertEquals(List.of("btrue"), told);
    assertFalse(map.isTracked("b") || new File(map.getCachePath(), "b.wav").exists());
    assertTrue(map.isTracked("a"));
  }
}
