/*
 * Drives the Audio59792 screen under Robolectric through its toolbar options and the long-press
 * menu of each list row. It checks the share text, the sound-setting actions with their permission
 * steps and refusal toasts, and the track-info dialog with its stream status lookup. Each test
 * calls start first, which may write a saved playlist so that row 0 is a stream and row 1 an
 * asset. Helpers then build a row's context menu, pick an item by group and run Host so posted
 * work finishes before asserting. The queued and seen lists are filled from other threads, so they
 * are copy-on-write.
 */
package com.cyritix.besthdmotorcyclesounds;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RowMenuTest {
  /**
   * The storage permission name, used to grant it, to set its rationale flag and to compare
   * against what the screen requested.
   */
  private static final String STORAGE = "android.permission.WRITE_EXTERNAL_STORAGE";
  private ActivityController<Audio59792> controller;
  private Audio59792 activity;
  /**
   * Async tasks handed to the executor are held here, so a test can look at the progress dialog or
   * cancel it before they run.
   */
  private final List<Runnable> queued = new CopyOnWriteArrayList<>();
  /**
   * Paths requested from the status server and, in the notification test, broadcast actions
   * received; both are added from threads other than the test's.
   */
  private final List<String> seen = new CopyOnWriteArrayList<>();
  private HttpServer server;

  /** Starts the screen; with tracks, from a saved playlist. */
  private void start(String... tracks) throws Exception {
    // Host is installed before the activity is built and run after setup, so work started during
    // creation has finished before the test acts.
    Host.install(60000);
    // Without tracks the screen starts from its default list; shareSendsListeningText relies on
    // that list having Rev at row 1 and Horn at row 2.
    if (tracks.length > 0) {
      // Written before the activity is built so that it loads this list; each array gives one
      // value per track, so Radio is a stream and Idle is an asset.
      new Playlist.PlaylistFile(new Playlist.PlaylistExpander(Audio59792.class.getName(), "saved")
          .addTracks(tracks, new String[] {"Radio", "Idle"}, new String[] {"Live", "Engine idling"},
              new String[] {"stream", "asset"}).build())
          .write(RuntimeEnvironment.getApplication(), "Audio59792_playlist.json");
    }
    controller = Robolectric.buildActivity(Audio59792.class).setup();
    activity = controller.get();
    Host.run();
    // Storage is set to mounted after setup, so every test starts with storage available unless it
    // removes it, as refusalsShowTheirToasts does.
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
  }

  private void writeSettings(boolean allowed) {
    // Switches the write-settings app-op for this package and uid between allowed and errored, the
    // two states the sound-setting tests need.
    shadowOf(activity.getSystemService(AppOpsManager.class)).setMode(
        AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), activity.getPackageName(),
        allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
  }

  private void rationale(boolean show) {
    shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, show);
  }

  private View row(int pos) {
    // Fails with a null pointer if no view holder is laid out at that adapter position.
    return ((RecyclerView) activity.findViewById(R.id.recycler))
        .findViewHolderForAdapterPosition(pos).itemView;
  }

  /** An item of the row's context menu, built as a long press builds it. */
  private MenuItem item(int pos, int group) {
    ContextMenuBuilder menu = new ContextMenuBuilder(activity);
    row(pos).createContextMenu(menu);
    int index = menu.findGroupIndex(group);
    // Null when the row added no item in that group, as with the ringtone entry on a device
    // without phone service.
    return index < 0 ? null : menu.getItem(index);
  }

  private void select(int pos, int group) {
    // The item goes straight to the activity, as the framework would pass it after a long press.
    activity.onContextItemSelected(item(pos, group));
    Host.run();
  }

  private void option(int id) {
    // The id must be one inflated into the toolbar's menu, such as share or stop.
    activity.onOptionsItemSelected(
        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(id));
    Host.run();
  }

  private String shared() {
    // Consumes the next started activity, so each call checks exactly one share; action and type
    // are joined so a mismatch shows both.
    Intent intent = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_SEND + " text/plain", intent.getAction() + " " + intent.getType());
    return intent.getStringExtra(Intent.EXTRA_TEXT);
  }

  private static void click(int button) {
    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
    Host.run();
  }

  /** A section of the info dialog, null when hidden. */
  private static String text(int id) {
    View view = ShadowDialog.getLatestDialog().findViewById(id);
    // Hidden sections give null, so a missing stream section is checked with assertNull.
    return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : null;
  }

  /** Row menu "Track info": dialog 3 shows while the lookup waits, then it runs. */
  private void info(int pos, boolean cancel) {
    // Tasks are queued instead of run, so the progress dialog is still showing when it is checked.
    ShadowPausedAsyncTask.overrideExecutor(queued::add);
    select(pos, 6);
    Dialog progress = ShadowDialog.getLatestDialog();
    assertTrue(progress instanceof ProgressDialog && progress.isShowing());
    if (cancel) {
      progress.cancel();
      Host.run();
    }
    // Runs the lookup only now; Host then delivers its result, which shows dialog 2 unless the
    // progress was cancelled.
    queued.forEach(Runnable::run);
    queued.clear();
    Host.run();
  }

  /** OK on dialog 2, which is also dropped: Robolectric prepares it only when creating it. */
  private void closeInfo() {
    click(BUTTON_POSITIVE);
    activity.removeDialog(2);
  }

  /** Serves a status page; gives a stream uri there. */
  private String serve(String page) throws Exception {
    // Port 0 picks a free port. The stream uri returned ends in /live, but the tests show the
    // status is fetched from /7.html on the same host.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", exchange -> {
      seen.add(exchange.getRequestURI().getPath());
      // page.length() equals the byte count only for ASCII pages, such as those used here.
      exchange.sendResponseHeaders(200, page.length());
      exchange.getResponseBody().write(page.getBytes());
      exchange.close();
    });
    server.start();
    return "http://127.0.0.1:" + server.getAddress().getPort() + "/live";
  }

  @After
  public void stopServer() {
    // Only tests that called serve have a server to stop.
    if (server != null) {
      server.stop(0);
    }
  }

  @Test
  public void shareSendsListeningText() throws Exception {
    start();
    // Before anything has played, the share text uses the app's name.
    option(R.id.share);
    assertEquals("Listening to Best HD Motorcycle Sounds", shared());
    row(1).performClick();
    Host.run();
    option(R.id.share);
    assertEquals("Listening to Rev", shared());
    // After stop, share still names the last track played.
    option(R.id.stop);
    option(R.id.share);
    assertEquals("Listening to Rev", shared());
    // Group 4 on row 2 shares that row's track directly, without playing it.
    select(2, 4);
    assertEquals("Listening to Horn", shared());
  }

  @Test
  public void setAsNotificationSound() throws Exception {
    start();
    String prefix = "com.cyritix.besthdmotorcyclesounds.SetRingtoneService.";
    IntentFilter filter = new IntentFilter(prefix + "RINGTONE_SET");
    filter.addAction(prefix + "ERROR");
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        seen.add(intent.getAction());
      }
    }, filter);
    // Without write-settings, OK on the menu's dialog opens the system settings screen with
    // request code 50.
    writeSettings(false);
    select(0, 2);
    click(BUTTON_POSITIVE);
    ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
    assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS + 50,
        settings.intent.getAction() + settings.requestCode);
    writeSettings(true);
    // -1 is RESULT_OK; with settings now allowed the screen asks for storage, and its request code
    // 2 matches the menu group.
    shadowOf(activity).receiveResult(settings.intent, -1, null);
    ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
    assertEquals(STORAGE + 2, request.requestedPermissions[0] + request.requestCode);
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
    ByteArrayOutputStream copy = new ByteArrayOutputStream();
    // The uri the first insert is expected to return; the stream registered there captures the
    // bytes the screen writes.
    Uri uri = Uri.parse(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/1");
    ShadowContentResolver resolver = shadowOf(activity.getContentResolver());
    resolver.registerOutputStream(uri, copy);
    // 0 is PERMISSION_GRANTED, so the pending notification action resumes.
    activity.onRequestPermissionsResult(2, new String[] {STORAGE}, new int[] {0});
    Host.run();
    // The inserted row is flagged as a notification, the copy is as long as the idle.wav asset,
    // the default points at the new uri and only the success broadcast was sent.
    assertTrue(resolver.getInsertStatements().get(0).getContentValues()
        .getAsBoolean(MediaStore.Audio.AudioColumns.IS_NOTIFICATION));
    assertEquals(activity.getAssets().openFd("idle.wav").getLength(), copy.size());
    assertEquals(uri,
        RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_NOTIFICATION));
    assertEquals(List.of(prefix + "RINGTONE_SET"), seen);
  }

  @Test
  public void permissionRefusalsDropThePendingAction() throws Exception {
    start();
    ShadowActivity shadow = shadowOf(activity);
    // Write settings refused, later granted: nothing resumes.
    writeSettings(false);
    select(0, 3);
    click(BUTTON_POSITIVE);
    // 0 is RESULT_CANCELED. The later onActivityResult(50) calls check that no action is left
    // pending and resumed.
    shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, 0, null);
    writeSettings(true);
    activity.onActivityResult(50, 0, null);
    assertNull(shadow.getLastRequestedPermission());
    // Rationale: cancel drops the action, OK asks.
    rationale(true);
    select(0, 3);
    click(BUTTON_NEGATIVE);
    rationale(false);
    activity.onActivityResult(50, 0, null);
    assertNull(shadow.getLastRequestedPermission());
    rationale(true);
    select(0, 3);
    click(BUTTON_POSITIVE);
    ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
    assertEquals(3, request.requestCode);
    // Storage refused: nothing is set or resumed.
    rationale(false);
    // -1 is PERMISSION_DENIED.
    activity.onRequestPermissionsResult(3, new String[] {STORAGE}, new int[] {-1});
    activity.onActivityResult(50, 0, null);
    // The same request object means nothing new was asked for, and no service was started.
    assertEquals(request, shadow.getLastRequestedPermission());
    assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService());
  }

  @Test
  public void refusalsShowTheirToasts() throws Exception {
    // Track 0 is a stream, so setting it as a sound is refused with a toast before any permission
    // step.
    start("http://127.0.0.1/live", "idle.wav");
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
    select(0, 2);
    assertEquals("Unable to set notification sound: a live stream cannot be used.",
        ShadowToast.getTextOfLatestToast());
    // Taken while the phone type is still the default. After PHONE_TYPE_NONE the menu omits group
    // 1, so selecting this stale item tests the activity's own check.
    MenuItem ringtone = item(1, 1);
    shadowOf(activity.getSystemService(TelephonyManager.class))
        .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
    assertNull(item(1, 1));
    activity.onContextItemSelected(ringtone);
    assertEquals("Unable to set a ringtone: this device has no phone service.",
        ShadowToast.getTextOfLatestToast());
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
    select(1, 3);
    assertEquals("Unable to set alarm sound: no external storage available.",
        ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void trackInfoShowsTitleDescriptionAndStreamStatus() throws Exception {
    // The assertions show how the fields map: 12 current, 40 peak, 100 max, 9 unique and 128 kbps,
    // with the rest, commas included, as the song title.
    start(serve("<html><body>12,1,40,100,9,128,Band - Song, live</body></html>"), "idle.wav");
    info(1, false);
    assertEquals("Idle", text(R.id.title_text));
    assertEquals("Engine idling", text(R.id.description_text));
    assertNull(text(R.id.shoutcast_text));
    closeInfo();
    info(0, false);
    // The asset's lookup made no request; the stream's status came from /7.html.
    assertEquals(List.of("/7.html"), seen);
    assertEquals("Radio\n\nBand - Song, live", text(R.id.title_text));
    assertEquals("Status: online\nCurrent listeners: 12 (9 unique)\nPeak listeners: 40\n"
        + "Max listeners: 100\nBitrate: 128 kbps", text(R.id.shoutcast_text));
    assertEquals("Live", text(R.id.description_text));
    closeInfo();
    // Cancelled: no request, no info dialog.
    info(0, true);
    // Still the single request from before, and the last dialog is the progress one.
    assertEquals(1, seen.size());
    assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
    // Rotated while an asset's info is read: the new screen reads it before its list is back.
    ShadowPausedAsyncTask.overrideExecutor(queued::add);
    select(1, 6);
    // The task queued by the old screen is dropped, so only the new screen's lookup runs.
    queued.clear();
    activity = controller.recreate().get();
    activity.showDialog(3); // the platform's restore of dialog 3, which Robolectric does not save
    queued.forEach(Runnable::run);
    Host.run();
    assertEquals("Idle", text(R.id.title_text));
  }

  @Test
  public void badOrMissingStatusPageShowsNoStreamSection() throws Exception {
    start(serve("<html>Not a status page</html>"), "idle.wav");
    // The first pass gets a page that does not parse and the second a refused connection; both
    // keep one request and hide the stream section.
    for (int i = 0; i < 2; i++) {
      info(0, false);
      assertEquals(1, seen.size());
      assertEquals("Radio", text(R.id.title_text));
      assertNull(text(R.id.shoutcast_text));
      closeInfo();
      server.stop(0); // then refused
    }
  }
}
