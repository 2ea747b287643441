/*
 * Robolectric tests drive the Audio59792 screen the way its user does, through rows, transport
 * buttons and the options menu. Each helper performs one action and then calls Host.run, so the
 * work the action started has finished before the asserts. The recorder keeps the playlist
 * manager's LOADED and EXPANDED broadcasts in heard. That shows whether a screen read the saved
 * JSON file or expanded the playlist again. Every launched controller is recorded, so tearDown
 * closes them all.
 */
package com.cyritix.besthdmotorcyclesounds;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/** The soundboard screen (Audio59792) as its user drives it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class Audio59792Test {
  /**
   * The same string is the broadcast action prefix and the name of the manager's shared
   * preferences, which j10 edits directly.
   */
  private static final String MANAGER = "com.cyritix.besthdmotorcyclesounds.Audio59792.PlaylistManager";
  private static final String LOADED = MANAGER + ".broadcast.PLAYLIST_LOADED";
  private static final String EXPANDED = MANAGER + ".broadcast.PLAYLIST_EXPANDED";
  /**
   * Expected titles in row order; index 2 is "Horn", the AutoPlayTrack target.
   */
  private static final List<String> TRACKS = asList("Idle", "Rev", "Horn", "Exhaust", "Start");

  private final List<ActivityController<Audio59792>> controllers = new ArrayList<>();
  /** The playlist manager's LOADED and EXPANDED broadcasts, in order. */
  private final List<String> heard = new ArrayList<>();
  /**
   * Stores only the action, in arrival order, so tests can compare the exact sequence.
   */
  private final BroadcastReceiver recorder = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      heard.add(intent.getAction());
    }
  };
  private LocalBroadcastManager broadcasts;

  @Before
  public void setUp() throws Exception {
    Host.install(1000);
    broadcasts = LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication());
    // The filter includes CATEGORY_DEFAULT because the broadcasts carry it, and an intent whose
    // category is not in the filter does not match.
    IntentFilter filter = new IntentFilter(LOADED);
    filter.addAction(EXPANDED);
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    broadcasts.registerReceiver(recorder, filter);
  }

  @After
  public void tearDown() {
    broadcasts.unregisterReceiver(recorder);
    controllers.forEach(ActivityController::close); // unregisters the screens' receivers
  }

  private ActivityController<Audio59792> launch(Intent intent) {
    // setup() takes the activity through create, start and resume, and makes it visible.
    ActivityController<Audio59792> controller =
        Robolectric.buildActivity(Audio59792.class, intent).setup();
    controllers.add(controller);
    return controller;
  }

  /** Starts the screen and lets the host run what it started. */
  private Audio59792 start() {
    // A null intent carries no AutoPlayTrack extra.
    Audio59792 activity = launch(null).get();
    Host.run();
    return activity;
  }

  private static View row(Audio59792 activity, int position) {
    RecyclerView list = activity.findViewById(R.id.recycler);
    // findViewByPosition returns null for rows not laid out; the default 640dp height fits all
    // five, which j1 checks.
    return list.getLayoutManager().findViewByPosition(position);
  }

  private static String text(View view, int id) {
    return ((TextView) view.findViewById(id)).getText().toString();
  }

  private static String statusText(ActivityController<Audio59792> controller) {
    // Searched from the window's decor view, so the status title is found wherever it sits in the
    // layout.
    return text(controller.get().getWindow().getDecorView(), R.id.track_title);
  }

  private static void tap(Audio59792 activity, int position) {
    row(activity, position).performClick();
    Host.run();
  }

  /** Advances playback. */
  private static void idle(long millis) {
    // Moves the main looper's clock forward and runs everything due in that window; tracks end as
    // time passes.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    Host.run();
  }

  private static void click(Audio59792 activity, int id) {
    activity.findViewById(id).performClick();
    Host.run();
  }

  private static void menu(Audio59792 activity, int id) {
    shadowOf(activity).clickMenuItem(id);
    Host.run();
  }

  private static MenuItem menuItem(Audio59792 activity, int id) {
    return shadowOf(activity).getOptionsMenu().findItem(id);
  }

  private static void assertPlaying(SoundboardService service, String title) {
    assertTrue(service.isPlaying());
    assertEquals(title, service.getCurrentItem().title);
  }

  private static File savedPlaylist() {
    // The file the screen saves its playlist to, in the app's files directory.
    return new File(RuntimeEnvironment.getApplication().getFilesDir(), "Audio59792_playlist.json");
  }

  @Test
  public void j1_openExpandsTheM3uAndSavesItThenLoadsTheSavedFile() {
    Audio59792 activity = start();
    assertEquals(activity.getString(R.string.Audio59792_activity_title),
        activity.getSupportActionBar().getTitle());
    for (int i = 0; i < TRACKS.size(); i++) {
      assertEquals(TRACKS.get(i), text(row(activity, i), R.id.title));
    }
    // Five laid-out children at this screen size means every track has a row.
    assertEquals(5, ((RecyclerView) activity.findViewById(R.id.recycler)).getChildCount());
    assertEquals("Engine revving", text(row(activity, 1), R.id.description));
    assertEquals("More motorcycle sounds", text(row(activity, 4), R.id.description));
    // The refresh action view is collapsed again once the expansion has finished.
    assertFalse(menuItem(activity, R.id.refresh).isActionViewExpanded());
    assertTrue(savedPlaylist().exists());
    // A first launch expands and saves, with no LOADED broadcast.
    assertEquals(asList(EXPANDED), heard);

    // Closing the first screen before the second starts leaves only the saved file to load from.
    controllers.get(0).close();
    heard.clear();
    Audio59792 second = start();
    assertEquals(asList(LOADED), heard);
    assertEquals("Start", text(row(second, 4), R.id.title));
  }

  @Test
  public void j2_tappingARowPlaysItsTrackAndMarksTheRow() {
    Audio59792 activity = start();
    tap(activity, 1);
    assertPlaying(Host.get(SoundboardService.class), "Rev");
    assertEquals(View.VISIBLE, row(activity, 1).findViewById(R.id.play_state).getVisibility());
    assertEquals(View.GONE, row(activity, 0).findViewById(R.id.play_state).getVisibility());
  }

  @Test
  public void j3_transportButtons() {
    // Launched without Host.run, so the playlist is still loading when next is pressed.
    Audio59792 activity = launch(null).get();
    click(activity, R.id.next); // the list is not there yet
    assertEquals(activity.getString(R.string.error_no_playlist), ShadowToast.getTextOfLatestToast());
    // The Host.run inside click() let loading finish, so the service now holds all five tracks.
    SoundboardService service = Host.get(SoundboardService.class);
    Playlist playlist = service.getPlaylist();
    assertEquals(5, playlist.size());

    // While the service holds another playlist, next and previous only move the list's cursor.
    service.setPlaylist(new Playlist());
    click(activity, R.id.next);
    click(activity, R.id.next);
    click(activity, R.id.next);
    click(activity, R.id.prev);
    // Three nexts and one prev leave the cursor on index 1, and nothing played, because the
    // service held the other playlist.
    assertEquals(1, playlist.getCurrentIndex());
    assertTrue(service.isStopped());

    // Play starts the track at the cursor, index 1, "Rev".
    click(activity, R.id.play);
    assertPlaying(service, "Rev");
    click(activity, R.id.next);
    assertPlaying(service, "Horn");
    click(activity, R.id.prev);
    assertPlaying(service, "Rev");
    click(activity, R.id.pause);
    assertTrue(service.isPaused());
    click(activity, R.id.play);
    assertPlaying(service, "Rev");
    click(activity, R.id.stop);
    assertTrue(service.isStopped());
  }

  @Test
  public void j4_repeatCyclesIsPersistedAndAppliedWhenATrackEnds() {
    Audio59792 activity = start();
    // Four clicks return to the first mode, so repeat cycles through exactly three modes.
    int[] toasts = {R.string.repeating_current_song, R.string.repeating_all_songs,
        R.string.repeat_is_off, R.string.repeating_current_song};
    for (int toast : toasts) {
      click(activity, R.id.indicator_repeat);
      assertEquals(activity.getString(toast), ShadowToast.getTextOfLatestToast());
    }

    SoundboardService service = Host.get(SoundboardService.class);
    tap(activity, 4);
    idle(1500); // ended once and played again
    assertPlaying(service, "Start");
    menu(activity, R.id.repeat_mode_all);
    idle(1000); // the last track ended: wraps to the first
    assertPlaying(service, "Idle");
    menu(activity, R.id.repeat_mode_off);
    // With repeat off, the ended track is followed by nothing.
    idle(1000);
    assertTrue(service.isStopped());

    // Set before closing so the second screen can show that the mode was persisted.
    menu(activity, R.id.repeat_mode_all);
    controllers.get(0).close();
    Audio59792 second = start();
    assertTrue(menuItem(second, R.id.repeat_mode_all).isChecked());
    assertFalse(menuItem(second, R.id.repeat_mode_off).isChecked());
  }

  /**
   * The shorter screen cannot show all five rows, so scrolling changes the first visible row.
   */
  @Test
  @Config(qualifiers = "w360dp-h470dp")
  public void j8_refreshExpandsAgainSavesAndKeepsThePosition() {
    Audio59792 activity = start();
    tap(activity, 1);
    RecyclerView list = activity.findViewById(R.id.recycler);
    LinearLayoutManager layout = (LinearLayoutManager) list.getLayoutManager();
    list.scrollToPosition(4);
    Host.run();
    int first = layout.findFirstCompletelyVisibleItemPosition();
    // A first visible row after 0 proves the list really scrolled.
    assertTrue(first > 0);
    MenuItem refresh = menuItem(activity, R.id.refresh);
    // Deleted so that exists() below proves the refresh itself saved the file.
    savedPlaylist().delete();
    heard.clear();

    // Clicked without Host.run, so the action view is seen expanded while the refresh is still
    // pending.
    shadowOf(activity).clickMenuItem(R.id.refresh);
    assertTrue(refresh.isActionViewExpanded());
    Host.run();
    assertFalse(refresh.isActionViewExpanded());
    assertEquals(asList(EXPANDED), heard);
    assertTrue(savedPlaylist().exists());
    // The refreshed list keeps the scroll position from before the refresh.
    assertEquals(first, layout.findFirstCompletelyVisibleItemPosition());

    // The track that played on is still the current one.
    list.scrollToPosition(0);
    Host.run();
    assertEquals(View.VISIBLE, row(activity, 1).findViewById(R.id.play_state).getVisibility());
    click(activity, R.id.next);
    assertPlaying(Host.get(SoundboardService.class), "Horn");
  }

  @Test
  public void j9_goToCurrentTrackAndStop() {
    Audio59792 activity = start();
    // With nothing played there is no current track, only a toast.
    menu(activity, R.id.goto_current_track);
    assertEquals(activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    tap(activity, 2);
    SoundboardService service = Host.get(SoundboardService.class);
    assertPlaying(service, "Horn");
    menu(activity, R.id.stop);
    assertTrue(service.isStopped());
    // After stop, the row of the stopped track hides its play-state icon.
    assertEquals(View.GONE, row(activity, 2).findViewById(R.id.play_state).getVisibility());
  }

  @Test
  public void j10_recreationStopAndRestart() {
    ActivityController<Audio59792> controller = launch(null);
    Host.run();
    // A track that cannot be read: its error is the status text, which recreation restores.
    ShadowMediaPlayer.setMediaInfoProvider(dataSource -> null);
    // The media player cannot read the track, so playing row 0 ends in the unable_to_play message
    // for "Idle".
    tap(controller.get(), 0);
    String error = controller.get().getString(R.string.unable_to_play, "Idle");
    assertEquals(error, statusText(controller));
    // Recreation replaces the activity; the status text must come back unchanged.
    controller.recreate();
    Host.run();
    assertEquals(error, statusText(controller));

    savedPlaylist().delete();
    // Pausing and stopping the screen writes the saved playlist.
    controller.pause().stop();
    Host.run();
    assertTrue(savedPlaylist().exists());
    heard.clear();
    controller.restart();
    Host.run();
    // Restarting after a save loads the file instead of expanding.
    assertEquals(asList(LOADED), heard);

    controller.stop();
    Host.run();
    // The manager's status as an expansion that was not saved leaves it.
    RuntimeEnvironment.getApplication().getSharedPreferences(MANAGER, 0)
        .edit().putString("STATUS", "EXPANDED").commit();
    heard.clear();
    controller.restart();
    Host.run();
    // With that status the restart expands again; heard holds EXPANDED only.
    assertEquals(asList(EXPANDED), heard);
  }

  @Test
  public void j10_autoPlayKeepsPlayingOnRotationAndStopsOnHome() {
    // Asks the screen to play track 2, "Horn", on launch.
    Intent intent = new Intent(RuntimeEnvironment.getApplication(), Audio59792.class)
        .putExtra("AutoPlayTrack", 2);
    ActivityController<Audio59792> controller = launch(intent);
    Host.run();
    SoundboardService service = Host.get(SoundboardService.class);
    assertPlaying(service, "Horn");
    Audio59792 activity = controller.get();
    tap(activity, 1);

    RuntimeEnvironment.setQualifiers("+land");
    // The +land change recreates the activity, and assertNotSame confirms a new instance.
    controller.configurationChange();
    Host.run();
    assertNotSame(activity, controller.get());
    assertPlaying(service, "Rev"); // neither stopped nor replaced by the autoplay track

    // userLeaving simulates the user pressing Home, which must stop playback.
    controller.userLeaving();
    Host.run();
    assertTrue(service.isStopped());
  }
}
