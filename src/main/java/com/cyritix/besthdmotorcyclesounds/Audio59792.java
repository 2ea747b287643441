/*
 * Runs a soundboard screen that lists the tracks of one playlist, sends playback commands to a
 * bound audio service, and lets the user set a track as a ringtone, notification or alarm sound,
 * share it, or manage its cached download. When the resource arrays mark the playlist as
 * expandable, a separate playlist manager service loads, expands and saves it as JSON, and its
 * results come back as local broadcasts. Otherwise the playlist is built directly from the arrays.
 * onStart binds the audio and cache services and registers three receivers, and onStop saves,
 * unbinds and unregisters them. Permission prompts hold the chosen action in pendingRequestCode
 * and pendingTrackIndex until the system answers.
 */
package com.cyritix.besthdmotorcyclesounds;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.WindowManager;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is itself the click and context-menu listener for its rows. That is why refreshList
 * passes this to the TrackAdapter constructor three times: as context, as click listener and as
 * menu listener.
 */
public class Audio59792 extends AndromoActivity
    implements View.OnClickListener,
    TrackAdapter.TrackClickListener,
    TrackAdapter.TrackMenuListener {
  /**
   * Static, so one checker is shared by every instance of this screen. isParentReachable asks it
   * about the "material" parent.
   */
  private static AndromoActivity.ParentChecker parentChecker =
    new AndromoActivity.ParentChecker();
  private LocalBroadcastManager broadcastManager;
  private Audio59792.CacheSyncTask cacheTask;
  private View trackInfoView;
  /**
   * Vertical scroll offset of the track info dialog. onSaveInstanceState captures it from the live
   * view, and onPrepareDialog posts a scrollTo with it, so a recreated dialog reopens at the same
   * spot.
   */
  int trackInfoScrollY;
  /**
   * The six track* strings are the text of the track info dialog (id 2). showTrackInfo fills them,
   * the instance-state bundle carries them across recreation, and onPrepareDialog hides any
   * section whose string is null or empty.
   */
  String trackTitle;
  String trackAlbum;
  String trackArtist;
  String trackYear;
  String trackShoutcast;
  String trackDescription;
  /**
   * Item whose details are being fetched while progress dialog 3 is up. It is saved as the
   * "GettingTrackInfo" parcelable, so a recreated activity can prepare dialog 3 again and restart
   * the fetch.
   */
  AudioItem trackInfoItem;
  String unavailableDownloadDir;
  /**
   * The running background fetch for track info. It is cancelled when the progress dialog is
   * cancelled and in onDestroy, and showTrackInfo clears it once a result arrives.
   */
  TrackInfoTask trackInfoTask;
  /**
   * Compared with a stream uri by hasNewHtml. It is restored from, and saved under, the bundle key
   * "LastBad7Html".
   */
  volatile String lastErrorHtml;
  /**
   * True when the resource arrays describe a playlist that the manager service must expand. It
   * decides whether onCreate loads the JSON file, whether onStop saves it and whether onRestart
   * reloads it.
   */
  private boolean playlistExpandable;
  /**
   * When true, track 0 starts as soon as both the service connection and the playlist are
   * available. Whichever of onServiceConnected and refreshList starts it also clears the flag.
   */
  private boolean autoPlayPending;
  /**
   * Set by onRetainCustomNonConfigurationInstance, which runs after onPause during a configuration
   * change. onDestroy and onUserLeaveHint check it so a rotation does not stop playback. onPause
   * resets it, so it is true only between those two callbacks.
   */
  private boolean retainingInstance;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * Toolbar refresh item whose expanded action view acts as the progress spinner. It is null
   * before the options menu exists and whenever refreshNeeded removed the item.
   */
  private MenuItem refreshItem;
  /**
   * Remembers a request to show the refresh spinner that arrived before refreshItem existed.
   * onCreateOptionsMenu replays it, and it is saved across recreation as
   * "StartProgressWhenActionReady".
   */
  private boolean progressPending;
  /**
   * Whether the refresh item stays in the options menu. Only expandable playlists set it.
   */
  private boolean refreshNeeded;
  /**
   * True while the track info dialog is meant to be visible. Both its OK button and its cancel
   * listener reset it.
   */
  boolean showingTrackInfo;
  private Playlist playlist;
  private AudioCacheContract extraItemInfo;
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView trackTitleView;
  /**
   * Last text passed to setTrackTitle. It is kept so onCreate can put the same status back on the
   * title view after recreation.
   */
  private String statusText;
  private int toolbarColor;
  /**
   * -1 means the theme colour has not been resolved yet. onCreate resolves it once, and share
   * labels use it through ThemeUtils.getLabel.
   */
  int themeColor = -1;
  /**
   * -1 in both pending fields means no set-as-sound action is waiting. While one waits, the
   * request code is 1 (ringtone), 2 (notification) or 3 (alarm), and the index is the track row.
   */
  private int pendingRequestCode = -1;
  private int pendingTrackIndex = -1;
  /**
   * Overwritten from PodcastPreferences in every onStart.
   */
  private PlayerType playerType =
      PlayerType.STREAM;
  private Toast toast = null;
  private int pendingSeek = -536870913;
  private int lastSeek = -536870913;
  /**
   * serviceBound turns true only when the connection callback arrives. serviceStarted turns true
   * as soon as bindService is called. Checking both stops a second bind while the first connection
   * is still pending.
   */
  private boolean serviceBound = false;
  private boolean serviceStarted = false;
  /**
   * These flags decide which context-menu entries buildTrackMenu adds and whether
   * onContextItemSelected acts on them. shareInActionBar decides whether share is pinned to the
   * toolbar or removed.
   */
  private boolean ringtoneEnabled = true;
  private boolean notificationEnabled = true;
  private boolean alarmEnabled = true;
  private boolean shareEnabled = true;
  private boolean shareInActionBar = true;
  /**
   * Which visibility the next blink tick applies. The runnable flips it after each tick.
   */
  private boolean blinkVisible = false;
  /**
   * Created with the activity on its thread. Posted runnables therefore run on that same UI
   * thread, whichever thread posted them.
   */
  private final Handler handler = new Handler();
  /**
   * Display rotation recorded in onCreate. onPause compares the current rotation with it to tell a
   * rotation apart from the user leaving.
   */
  private int initialRotation = -1;
  /**
   * Track index from the launching intent's "AutoPlayTrack" extra, or -1 for none. It is used
   * once, by whichever of onServiceConnected and refreshList first finds both a playlist and a
   * service, and then reset to -1.
   */
  private int autoPlayTrack = -1;
  private AudioService audioService;
  private AudioCacheService cacheService;
  private Audio59792.AudioServiceReceiver audioReceiver;
  private Audio59792.SetRingtoneReceiver ringtoneReceiver;
  private Audio59792.PlaylistManagerReceiver playlistReceiver;
  private boolean cacheBound;
  /**
   * Receives the audio service from both onStart and playTrack binds. On connect it makes the
   * activity and the service agree on one playlist object, and then runs any pending auto-play.
   */
  private ServiceConnection audioConnection =
      new ServiceConnection() {
        @Override
        public final void onServiceConnected(
            ComponentName componentName, IBinder iBinder) {
          // The binder holds the service through serviceReference. If get() yields null,
          // audioService stays null and the null check below skips all playlist work.
          Audio59792.this.audioService =
              (AudioService) ((ServiceBinder) iBinder).serviceReference.get();
          Audio59792.this.serviceBound = true;
          if (Audio59792.this.playlist != null && Audio59792.this.audioService != null) {
            Playlist audioServicePlaylist =
                Audio59792.this.audioService.getPlaylist();
            // When the service already holds a non-empty playlist for the same list, the activity
            // adopts the service's copy, which keeps the service's current position, and gives it
            // to the adapter. When the service holds a different list, both sides keep their own
            // playlist.
            if (audioServicePlaylist != null && audioServicePlaylist.size() != 0) {
              boolean isSamePlaylist = Audio59792.this.playlist.isSame(audioServicePlaylist);
              if (isSamePlaylist) {
                Audio59792.this.playlist = audioServicePlaylist;
                Audio59792.this.audioService.playerType = 1;
                Audio59792.this.audioService.setStopRequested(false);
                TrackAdapter adapter =
                    (TrackAdapter)
                        Audio59792.this.recyclerView.getAdapter();
                if (adapter != null) {
                  adapter.setPlaylist(audioServicePlaylist);
                }
              }
            } else {
              // When the service has no playlist or an empty one, it takes the activity's
              // playlist.
              Audio59792.this.audioService.setPlaylist(Audio59792.this.playlist);
              Audio59792.this.audioService.playerType = 1;
              Audio59792.this.audioService.setStopRequested(false);
            }

            // An explicit track from the intent takes priority over the generic pending flag. Both
            // are cleared so refreshList does not start playback a second time.
            if (Audio59792.this.autoPlayTrack >= 0) {
              Audio59792.this.playTrack(Audio59792.this.autoPlayTrack);
              Audio59792.this.autoPlayTrack = -1;
              Audio59792.this.autoPlayPending = false;
            } else if (Audio59792.this.autoPlayPending) {
              Audio59792.this.playTrack(0);
              Audio59792.this.autoPlayPending = false;
            }
          }
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
          // Only the flag is cleared. audioService keeps its reference until onDestroy clears it.
          Audio59792.this.serviceBound = false;
        }
      };
  /**
   * Binds the cache service. On connect it sets "audio_cache.dat" as the current file and passes
   * this screen's own "Audio59792_cache.dat" to mergeAndDelete. On disconnect it drops the extra
   * item info.
   */
  private ServiceConnection cacheConnection =
      new ServiceConnection() {
        @Override
        public final void onServiceConnected(
            ComponentName componentName, IBinder iBinder) {
          Audio59792.this.cacheService =
              (AudioCacheService) ((ServiceBinder) iBinder).serviceReference.get();
          Audio59792.this.cacheBound = true;
          Audio59792.this.cacheService.setCurrentFile("audio_cache.dat");
          Audio59792.this.cacheService.mergeAndDelete("Audio59792_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
          Audio59792.this.cacheBound = false;
          Audio59792.this.extraItemInfo = null;
        }
      };
  /**
   * Toggles the time label between VISIBLE and INVISIBLE. INVISIBLE keeps its layout space, so the
   * row does not shift while it blinks.
   */
  private BlinkTimer blinkTimer =
      new BlinkTimer(
          new Runnable() {
            @Override
            public final void run() {
              if (Audio59792.this.currentTimeView != null) {
                int visibility;
                if (Audio59792.this.blinkVisible) {
                  visibility = View.VISIBLE;
                  Audio59792.this.currentTimeView.setVisibility(visibility);
                } else {
                  visibility = View.INVISIBLE;
                  Audio59792.this.currentTimeView.setVisibility(visibility);
                }

                // The flag flips after the visibility is applied. Starting from false, the first
                // tick hides the label, the second shows it, and so on.
                Audio59792.this.blinkVisible = !Audio59792.this.blinkVisible;
              }
            }
          });
  /**
   * Moves the seek bar and time label to the service's position. It reposts itself on the seek bar
   * every 1000 ms while the service reports playing, so the loop ends by itself at the first tick
   * after playback stops.
   */
  private Runnable progressUpdater =
      new Runnable() {
        @Override
        public final void run() {
          if (Audio59792.this.audioService != null
              && Audio59792.this.seekBar != null) {
            int position = Audio59792.this.audioService.getPosition();
            // A position of -1 means there is no position. The label is forced to "0:00", and the
            // -1 passed to setProgress is clamped by the progress bar to its minimum.
            if (position != -1) {
              Audio59792.this.seekBar.setProgress(position);
              // The time label is looked up on first use and then cached in the field.
              if (Audio59792.this.currentTimeView == null) {
                Audio59792.this.currentTimeView =
                    Audio59792.this.findViewById(R.id.time_current);
              }

              if (Audio59792.this.currentTimeView != null) {
                Audio59792.this.currentTimeView.setText(TimeFormatter.format(position));
              }
            } else {
              Audio59792.this.seekBar.setProgress(position);
              if (Audio59792.this.currentTimeView == null) {
                Audio59792.this.currentTimeView =
                    Audio59792.this.findViewById(R.id.time_current);
              }

              if (Audio59792.this.currentTimeView != null) {
                Audio59792.this.currentTimeView.setText("0:00");
              }
            }

            if (Audio59792.this.audioService.isPlaying()) {
              Audio59792.this.seekBar.postDelayed(Audio59792.this.progressUpdater, 1000L);
            }
          }
        }
      };

  /**
   * Builds the share text for one item. The non-empty title gets the present album, artist and
   * year in parentheses, separated by commas. For example, title "Idle", album "Vol 1" and artist
   * "V" give "Idle (Vol 1, V)". A url item then gets a space and its uri. An item without a title
   * falls back to its uri. The result is always passed through the listening_to format string,
   * even when the label is empty.
   */
  private String buildTrackLabel(AudioItem item) {
    String label = "";
    if (item != null) {
      String text = item.title;
      if (text != null && text.length() > 0) {
        String album = item.album;
        String artist = item.artist;
        String year = item.year;
        boolean hasAlbum = album != null && album.length() > 0;
        boolean hasArtist = artist != null && artist.length() > 0;
        boolean hasYear = year != null && year.length() > 0;
        if (hasAlbum || hasArtist || hasYear) {
          text = text + " (";
          if (hasAlbum) {
            if (hasArtist) {
              text = text + album + ", " + artist;
            } else {
              text = text + album;
            }

            if (hasYear) {
              text = text + ", " + year;
            }
          } else {
            if (hasArtist) {
              text = text + artist;
              if (hasYear) {
                text = text + ", " + year;
              }
            } else if (hasYear) {
              text = text + year;
            }
          }

          text = text + ")";
        }

        if (item.isUrl()) {
          if (text.length() > 0) {
            text = text + " ";
          }

          text = text + item.uri;
        }

        label = text;
      } else {
        String fileName = item.uri;
        if (fileName != null && fileName.length() > 0) {
          label = item.uri;
        }
      }
    }

    return this.getString(R.string.listening_to, label);
  }

  /**
   * The pending pair is stored before any prompt, so the rationale dialog and
   * onRequestPermissionsResult can find the track later.
   */
  private void requestSetAsSound(int requestCode, int trackIndex) {
    this.pendingRequestCode = requestCode;
    this.pendingTrackIndex = trackIndex;
    // A result other than PERMISSION_GRANTED means the storage permission is missing. Either a
    // rationale dialog is shown first, or the system prompt is requested directly.
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        != PackageManager.PERMISSION_GRANTED) {
      // When the system says a rationale is due, an explanatory dialog comes first. Its positive
      // button issues the real request with the stored request code.
      if (ActivityCompat.shouldShowRequestPermissionRationale(
          this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        DialogInterface.OnClickListener listener =
            new DialogInterface.OnClickListener() {
              @Override
              public final void onClick(DialogInterface dialogInterface, int which) {
                // The positive button re-requests the permission with the stored request code. The
                // negative button and anything else abandon the action and clear the pending pair.
                switch (which) {
                  case DialogInterface.BUTTON_NEGATIVE:
                  default:
                    Audio59792.this.pendingRequestCode = -1;
                    Audio59792.this.pendingTrackIndex = -1;
                    break;
                  case DialogInterface.BUTTON_POSITIVE:
                    ActivityCompat.requestPermissions(
                        Audio59792.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        Audio59792.this.pendingRequestCode);
                }
              }
            };
        DialogInterface.OnCancelListener cancelListener =
            new DialogInterface.OnCancelListener() {
              @Override
              public final void onCancel(DialogInterface dialogInterface) {
                Audio59792.this.pendingRequestCode = -1;
                Audio59792.this.pendingTrackIndex = -1;
              }
            };
        String message =
            this.getString(R.string.file_save_permission_request);
        showPermissionDialog(message, listener, cancelListener);
        return;
      }

      // The system prompt answers through onRequestPermissionsResult, which runs setAsSound and
      // clears the pending pair.
      ActivityCompat.requestPermissions(
          this,
          new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
          requestCode);
    } else {
      // The permission is already held, so the action runs at once. Codes 1, 2 and 3 become
      // ringtone, notification and alarm. Any other code does nothing, and the pair is cleared
      // either way.
      switch (requestCode) {
        case 1:
          this.setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
          break;
        case 2:
          this.setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case 3:
          this.setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
      }

      this.pendingRequestCode = -1;
      this.pendingTrackIndex = -1;
    }
  }

  /**
   * Asks the playlist manager service to load "Audio59792_playlist.json", passing the maximum age
   * in milliseconds. The outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED at
   * PlaylistManagerReceiver.
   */
  private void loadPlaylist(long maxAgeMilliseconds) {
    Intent loadIntent =
        new Intent(
            "com.cyritix.besthdmotorcyclesounds.Audio59792.PlaylistManager.action.LOAD",
            null,
            this,
            Audio59792_PlaylistManager.class);
    loadIntent.putExtra(
        "com.cyritix.besthdmotorcyclesounds.PlaylistManager.extra.FILENAME",
        "Audio59792_playlist.json");
    loadIntent.putExtra(
        "com.cyritix.besthdmotorcyclesounds.PlaylistManager.extra.MAX_AGE_MILLISECS",
        maxAgeMilliseconds);
    this.startService(loadIntent);
  }

  /**
   * Both the fetch callbacks and the error path call this. The task and item are cleared first, so
   * onSaveInstanceState no longer records a fetch in progress. The dialog work is posted to the
   * handler so it runs on the activity's thread.
   */
  void showTrackInfo(
      final AudioItem info, final DownloadResult result) {
    this.trackInfoTask = null;
    this.trackInfoItem = null;
    if (this.handler != null) {
      this.handler.post(
          new Runnable() {
            @Override
            public final void run() {
              //noinspection deprecation
              Audio59792.this.removeDialog(3);
              String shoutcast;
              // A null result, or the shared empty result (compared by identity), shows only the
              // title and leaves the listener section empty.
              if (result != null && result != DownloadResult.empty()) {
                String newLine = System.getProperty("line.separator");

                // Result text, when present, goes below the title after a blank line. With title
                // "T" and text "X", for example, the title becomes T, newline, newline, X.
                Audio59792.this.trackTitle =
                    result.getText().length() > 0
                        ? info.title
                            + newLine
                            + newLine
                            + result.getText()
                        : info.title;
                // The listener section stacks five formatted lines: online or offline status (a
                // non-zero status means online), current and unique listeners, peak, maximum and
                // bitrate.
                shoutcast =
                    Audio59792.this.getString(
                        result.status != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)
                        + newLine
                        + Audio59792.this.getString(
                        R.string.metadata_current_listeners,
                        result.currentListeners,
                        result.uniqueListeners)
                        + newLine
                        + Audio59792.this.getString(
                        R.string.metadata_peak_listeners, result.peakListeners)
                        + newLine
                        + Audio59792.this.getString(
                        R.string.metadata_max_listeners, result.maxListeners)
                        + newLine
                        + Audio59792.this.getString(
                        R.string.metadata_bitrate, result.bitrate);
              } else {
                Audio59792.this.trackTitle = info.title;
                shoutcast = "";
              }

              Audio59792.this.trackShoutcast = shoutcast;
              // Artist, album and year are blanked, so onPrepareDialog hides those three sections.
              Audio59792.this.trackArtist = "";
              Audio59792.this.trackAlbum = "";
              Audio59792.this.trackYear = "";
              Audio59792.this.trackDescription = info.description;
              Audio59792.this.trackInfoScrollY = 0;
              Audio59792.this.showingTrackInfo = true;
              // showDialog(2) creates the info dialog once and then calls onPrepareDialog, which
              // copies the fields just set into its views.
              Audio59792.this.showDialog(2);
              Audio59792.this.hasNewHtml(info.uri);
            }
          });
    }
  }

  /**
   * Applies the repeat mode to the service and the local playlist. It also persists the mode under
   * "REPEAT_MODE" in the same preferences file loadRepeatMode reads, so later screens start with
   * it. commit writes synchronously.
   */
  private void setRepeatMode(
      Playlist.RepeatMode repeatMode, String message) {
    if (this.audioService != null) {
      this.audioService.setRepeatMode(repeatMode);
    }

    if (this.playlist != null) {
      this.playlist.repeatMode = repeatMode;
    }

    SharedPreferences settings =
        this.getSharedPreferences(
            "com.cyritix.besthdmotorcyclesounds.SoundBoardActivity", Context.MODE_PRIVATE);
    if (settings != null) {
      SharedPreferences.Editor editor = settings.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }

    if (message != null && message.length() > 0 && message != null && message.length() > 0) {
      // One Toast is reused, so quick repeated taps replace its text instead of queueing toasts.
      // The options menu passes a null message and gets no toast.
      if (this.toast == null) {
        this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }

      if (this.toast != null) {
        this.toast.setText(message);
        this.toast.show();
      }
    }
  }

  /**
   * Both buttons use okListener, which tells them apart by its which argument. Back or a tap
   * outside the dialog goes to cancelListener.
   */
  private void showPermissionDialog(String message,
      DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener) {
    AlertDialog.Builder builder =
        new AlertDialog.Builder(this);
    Dialog dialog =
        builder
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, okListener)
            .setNegativeButton(android.R.string.cancel, okListener)
            .setOnCancelListener(cancelListener)
            .create();
    dialog.show();
  }

  /**
   * True when the uri is non-null and differs from lastErrorHtml. For example, with lastErrorHtml
   * null and uri "u" it returns true, and a null uri always returns false.
   */
  private boolean hasNewHtml(String html) {
    boolean hasNewHtml = false;
    if (html != null && !html.equals(this.lastErrorHtml)) {
      hasNewHtml = true;
    }

    return hasNewHtml;
  }

  // True when the cache service has a file for this name on disk.
  private boolean cachedFileExists(String fileName) {
    return this.cacheService != null
        && fileName != null
        && fileName.length() > 0
        && new File(this.cacheService.getFilePath(fileName)).exists();
  }

  /**
   * Stores the pending pair and explains why system-settings write access is needed. The positive
   * button opens the system screen for this package with request code 50, and onActivityResult
   * matches that code to resume the action.
   */
  private void requestWriteSettings(int requestCode, int trackIndex) {
    this.pendingRequestCode = requestCode;
    this.pendingTrackIndex = trackIndex;
    DialogInterface.OnClickListener listener =
        new DialogInterface.OnClickListener() {
          @Override
          public final void onClick(DialogInterface dialogInterface, int which) {
            // The positive button leaves the pending pair in place for onActivityResult. Any other
            // button clears it.
            switch (which) {
              case DialogInterface.BUTTON_NEGATIVE:
              default:
                Audio59792.this.pendingRequestCode = -1;
                Audio59792.this.pendingTrackIndex = -1;
                break;
              case DialogInterface.BUTTON_POSITIVE:
                Intent writeSettingsIntent =
                    new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                writeSettingsIntent.setData(Uri.parse("package:com.cyritix.besthdmotorcyclesounds"));
                Audio59792.this.startActivityForResult(
                    writeSettingsIntent, 50);
            }
          }
        };
    DialogInterface.OnCancelListener cancelListener =
        new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialogInterface) {
            Audio59792.this.pendingRequestCode = -1;
            Audio59792.this.pendingTrackIndex = -1;
          }
        };
    String message =
        this.getString(R.string.write_settings_permission_request);
    this.showPermissionDialog(message, listener, cancelListener);
  }

  // Brings the service's playlist in line with a newly loaded one.
  private void syncServicePlaylist(Playlist playlist) {
    // When the service's playlist already equals the activity's playlist, only the service state
    // is copied before the handover. When the service holds a different list altogether, the
    // method returns and the service keeps it.
    if (this.audioService != null && playlist != null) {
      Playlist audioServicePlaylist = this.audioService.getPlaylist();
      if (audioServicePlaylist != null) {
        if (!audioServicePlaylist.isEqualTo(this.playlist)) {
          if (!audioServicePlaylist.isSame(playlist)) {
            return;
          }

          // The service's current index is kept if the item there is still the one the service is
          // playing. Otherwise the playing item is searched for in the new playlist, first as an
          // item and then by uri. For example, if the service is at index 2 and still playing that
          // item, the new playlist's current index becomes 2.
          int trackToPlay = audioServicePlaylist.getCurrentIndex();
          if (trackToPlay == -1
              || !AudioItem.areSame(
                  audioServicePlaylist.getItem(trackToPlay),
                  this.audioService.getCurrentItem())) {
            AudioItem current = this.audioService.getCurrentItem();
            if (current != null) {
              trackToPlay = playlist.indexOf(current);
              if (trackToPlay == -1) {
                trackToPlay = playlist.indexOfUri(current.uri);
              }
            } else {
              trackToPlay = -1;
            }
          }

          if (playlist.isValidIndex(trackToPlay)) {
            playlist.setCurrentIndex(trackToPlay);
          }
        }

        // The new playlist takes over the service's state before it replaces the service's
        // playlist.
        playlist.serviceState = this.audioService.getServiceState();
      }

      this.audioService.setPlaylist(playlist);
      this.audioService.playerType = 1;
    }
  }

  /**
   * Stores the text in statusText so it can be restored after recreation. The view is looked up
   * again when needed, because playTrack and onStop clear the cached reference.
   */
  private void setTrackTitle(String title) {
    this.statusText = title;
    if (this.trackTitleView == null) {
      this.trackTitleView = this.findViewById(R.id.track_title);
    }

    if (this.trackTitleView != null) {
      this.trackTitleView.setText(title);
    }
  }

  /**
   * Moves the playlist cursor and then reads the item through the adapter, so nothing plays until
   * refreshList has installed an adapter. The play command goes out as a started-service intent
   * carrying TRACK_INDEX.
   */
  private void playTrack(int trackIndex) {
    if (this.playlist != null) {
      this.playlist.setCurrentIndex(trackIndex);
    }

    TrackAdapter adapter = (TrackAdapter) this.recyclerView.getAdapter();
    AudioItem item = null;
    if (adapter != null) {
      item = adapter.getItem(trackIndex);
    }

    if (item != null && this.audioService != null) {
      this.audioService.setPlaylist(this.playlist);
      this.audioService.playerType = 1;
      this.audioService.setStopRequested(false);
      Intent playIntent =
          new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
      playIntent.putExtra(
          "com.cyritix.besthdmotorcyclesounds.extra.TRACK_INDEX",
          trackIndex);
      this.startService(playIntent);
      // The cached title view is dropped so the next setTrackTitle looks it up again.
      this.trackTitleView = null;
      // Binding here makes sure the connection callback, and with it playlist syncing, still
      // happens when onStart's bind has not produced a connection yet.
      if (!this.serviceBound) {
        this.serviceStarted = true;
        this.bindService(
            playIntent, this.audioConnection, Context.BIND_AUTO_CREATE);
      }
    }
  }

  /**
   * Checks run in order: storage mounted, playlist present, index valid, not a live stream, and
   * telephony when the type is 1 (ringtone). Each failure shows a long toast and sends nothing.
   */
  private void setAsSound(int trackIndex, int soundType) {
    if (isStorageMounted()) {
      if (this.playlist != null) {
        AudioItem item = null;
        if (this.playlist.isValidIndex(trackIndex)) {
          item = this.playlist.getItem(trackIndex);
        }

        if (item != null) {
          Intent serviceIntent;
          if (item.type.isLiveStream()) {
            String unable_to_set =
                this.getString(
                    R.string.unable_to_set_live_stream,
                    getSoundTypeName(soundType));
            Toast.makeText(this, unable_to_set, Toast.LENGTH_LONG).show();
            return;
          }

          if (!this.hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(
                this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
                .show();
            return;
          }

          // The intent carries the item, the playlist folder and the sound type. The service
          // reports back with RINGTONE_SET or ERROR broadcasts, which SetRingtoneReceiver listens
          // for.
          serviceIntent =
              new Intent(this, SetRingtoneService.class);
          serviceIntent.putExtra(
              "com.cyritix.besthdmotorcyclesounds.SetRingtoneService.AUDIO_ITEM",
              item);
          serviceIntent.putExtra(
              "com.cyritix.besthdmotorcyclesounds.SetRingtoneService.AUDIO_FOLDER",
              this.playlist.folder);
          serviceIntent.putExtra(
              "com.cyritix.besthdmotorcyclesounds.SetRingtoneService.RINGTONE_TYPE",
              soundType);
          this.startService(serviceIntent);
        } else {
          Toast.makeText(
              this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
              .show();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else {
      String unable_to_set =
          this.getString(
              R.string.unable_to_set_no_external_storage,
              getSoundTypeName(soundType));
      Toast.makeText(this, unable_to_set, Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Maps RingtoneManager types to display names: 1 to ringtone, 2 to notification, 4 to alarm. Any
   * other value, including 3, throws IllegalArgumentException, so callers must pass one of the
   * three constants.
   */
  private String getSoundTypeName(int soundType) {
    int stringId;
    switch (soundType) {
      case RingtoneManager.TYPE_RINGTONE:
        stringId = R.string.ringtone;
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        stringId = R.string.notification_sound;
        break;
      case 3:
      default:
        throw new IllegalArgumentException(
            "Invalid type: " + soundType);
      case RingtoneManager.TYPE_ALARM:
        stringId = R.string.alarm_sound;
    }

    return this.getString(stringId);
  }

  /**
   * Returns "soundboard_event".
   */
  private static String getEventName() {
    return "Soundboard".toLowerCase() + "_event";
  }

  /**
   * Builds a playlist shell with a name, manual ordering, the current modes and this class's name
   * as id, but no tracks. It is placed in the manager's static current-playlist slot before the
   * EXPAND intent starts, so the manager finds it there. The intent names the four parallel track
   * arrays and asks for a save once expansion is done.
   */
  private void expandPlaylist() {
    Intent expandIntent =
        new Intent(
            "com.cyritix.besthdmotorcyclesounds.Audio59792.PlaylistManager.action.EXPAND",
            null,
            this.getApplicationContext(),
            Audio59792_PlaylistManager.class);
    Playlist.PlaylistExpander expander =
        new Playlist.PlaylistExpander(this);
    expander.name = "Audio59792/playlist_1";
    expander.ordering = Playlist.Ordering.MANUAL;
    expander.shuffleMode = this.getShuffleMode();
    expander.repeatMode = this.getRepeatMode();
    expander.id = this.getClass().getName();
    Playlist unexpanded = expander.build();
    Audio59792_PlaylistManager.setCurrentPlaylist(unexpanded);
    expandIntent.putExtra(
        "com.cyritix.besthdmotorcyclesounds.PlaylistManager.extra.FILES_RES_ID",
        R.array.Audio59792_track_files);
    expandIntent.putExtra(
        "com.cyritix.besthdmotorcyclesounds.PlaylistManager.extra.TITLES_RES_ID",
        R.array.Audio59792_track_titles);
    expandIntent.putExtra(
        "com.cyritix.besthdmotorcyclesounds.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        R.array.Audio59792_track_descriptions);
    expandIntent.putExtra(
        "com.cyritix.besthdmotorcyclesounds.PlaylistManager.extra.TRACK_TYPES_RES_ID",
        R.array.Audio59792_track_types);
    expandIntent.putExtra(
        "com.cyritix.besthdmotorcyclesounds.PlaylistManager.extra.FILENAME",
        "Audio59792_playlist.json");
    expandIntent.putExtra(
        "com.cyritix.besthdmotorcyclesounds.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
        true);
    this.startService(expandIntent);
    // The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives at
    // PlaylistManagerReceiver.
    this.startRefreshProgress();
  }

  /**
   * Creates the adapter on the first call and swaps the playlist on later ones, then restores the
   * saved scroll row. Auto-play starts only when the service is stopped, or paused on a different
   * playlist, so audio that is already playing is never interrupted. autoPlayTrack is cleared even
   * when it did not play.
   */
  private void refreshList() {
    if (this.recyclerView != null) {
      RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
      if (adapter == null) {
        adapter =
            new TrackAdapter(
                this,
                this,
                this,
                this.playlist,
                R.layout.audio_list_row_audio59792);
        this.recyclerView.setAdapter(adapter);
      } else {
        TrackAdapter trackAdapter = (TrackAdapter) adapter;
        trackAdapter.setPlaylist(this.playlist);
      }

      this.restoreListPosition();
      if (this.playlist != null && this.audioService != null) {
        boolean isSamePlaylist;
        if (this.autoPlayTrack >= 0) {
          isSamePlaylist = this.playlist.isSame(
              this.audioService.getPlaylist());
          if (this.audioService.isStopped()
              || this.audioService.isPaused() && !isSamePlaylist) {
            this.playTrack(this.autoPlayTrack);
          }

          this.autoPlayTrack = -1;
        } else if (this.autoPlayPending) {
          isSamePlaylist = this.playlist.isSame(
              this.audioService.getPlaylist());
          if (this.audioService.isStopped()
              || this.audioService.isPaused() && !isSamePlaylist) {
            this.playTrack(0);
          }
        } else {
          return;
        }

        this.autoPlayPending = false;
      }
    }
  }

  /**
   * Falls back to the playlist, then the service, then OFF only when loadRepeatMode returns null.
   * That happens when no preferences object comes back, because a missing key already yields OFF.
   */
  private Playlist.RepeatMode getRepeatMode() {
    Playlist.RepeatMode repeatMode =
        this.loadRepeatMode();
    if (repeatMode == null) {
      if (this.playlist != null) {
        repeatMode = this.playlist.repeatMode;
      } else if (this.audioService != null) {
        repeatMode = this.audioService.getRepeatMode();
      } else {
        repeatMode = Playlist.RepeatMode.OFF;
      }
    }

    return repeatMode;
  }

  private Playlist.ShuffleMode getShuffleMode() {
    Playlist.ShuffleMode shuffleMode =
        Playlist.ShuffleMode.SEQUENTIAL;
    if (shuffleMode == null) {
      if (this.playlist != null) {
        shuffleMode = this.playlist.shuffleMode;
      } else if (this.audioService != null) {
        shuffleMode = this.audioService.getShuffleMode();
      } else {
        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }

    return shuffleMode;
  }

  /**
   * Reads the mode stored by setRepeatMode, defaulting to OFF. Enum valueOf throws
   * IllegalArgumentException if the stored name matches no RepeatMode constant.
   */
  private Playlist.RepeatMode loadRepeatMode() {
    SharedPreferences settings =
        this.getSharedPreferences(
            "com.cyritix.besthdmotorcyclesounds.SoundBoardActivity", Context.MODE_PRIVATE);
    Playlist.RepeatMode repeatMode = null;
    if (settings != null) {
      String repeatModeStr =
          settings.getString(
              "REPEAT_MODE", Playlist.RepeatMode.OFF.name());
      repeatMode =
          Playlist.RepeatMode.valueOf(repeatModeStr);
    }

    return repeatMode;
  }

  /**
   * Scrolls to the row saved by saveListPosition in this activity's private preferences, or to row
   * 0 when none was saved.
   */
  private void restoreListPosition() {
    SharedPreferences activityPrefs = this.getPreferences(Context.MODE_PRIVATE);
    if (activityPrefs != null) {
      int listIndex = activityPrefs.getInt("listIndex", 0);
      if (this.layoutManager != null) {
        this.layoutManager.scrollToPosition(listIndex);
      }
    }
  }

  /**
   * Records the first fully visible row. The layout manager returns -1 when no row is fully
   * visible, for example when the list is empty, and that is stored as 0.
   */
  private void saveListPosition() {
    if (this.layoutManager != null) {
      int listIndex =
          this.layoutManager.findFirstCompletelyVisibleItemPosition();
      if (listIndex == -1) {
        listIndex = 0;
      }

      SharedPreferences activityPrefs = this.getPreferences(Context.MODE_PRIVATE);
      if (activityPrefs != null) {
        SharedPreferences.Editor editor = activityPrefs.edit();
        if (editor != null) {
          editor.putInt("listIndex", listIndex);
          editor.commit();
        }
      }
    }
  }

  /**
   * True only when the service holds a playlist that isSame reports as this screen's playlist.
   * Receivers and the prev/next buttons use it to decide between commanding the service and acting
   * locally.
   */
  private boolean isPlaylistActive() {
    boolean isActive = false;
    if (this.audioService != null && this.playlist != null) {
      isActive = this.playlist.isSame(
          this.audioService.getPlaylist());
    }

    return isActive;
  }

  /**
   * Before API 23 there is no runtime write-settings grant, so the answer is true.
   */
  private boolean canWriteSettings() {
    boolean canWrite = true;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      canWrite = Settings.System.canWrite(this);
    }

    return canWrite;
  }

  /**
   * Wi-Fi-only devices report PHONE_TYPE_NONE. A device with no TelephonyManager at all is treated
   * as having telephony.
   */
  private boolean hasTelephony() {
    boolean hasTelephony = true;
    TelephonyManager manager = (TelephonyManager) this.getSystemService(
        Context.TELEPHONY_SERVICE);
    if (manager != null) {
      hasTelephony = manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    return hasTelephony;
  }

  private static boolean isStorageMounted() {
    String state =
        Environment.getExternalStorageState();
    // Read-only media does not count.
    return Environment.MEDIA_MOUNTED.equals(state);
  }

  /**
   * Expanding the refresh action view shows the spinner. When the menu is not built yet,
   * progressPending keeps the request for onCreateOptionsMenu.
   */
  private void startRefreshProgress() {
    boolean progressPending = true;
    if (this.refreshItem != null) {
      MenuItemCompat.expandActionView(this.refreshItem);
      progressPending = false;
    }

    this.progressPending = progressPending;
  }

  private void stopRefreshProgress() {
    if (this.refreshItem != null) {
      MenuItemCompat.collapseActionView(this.refreshItem);
    }

    this.progressPending = false;
  }

  /**
   * Passes the playlist through the manager's static slot and then starts the SAVE action. The
   * resulting PLAYLIST_SAVED broadcast is ignored by the receiver.
   */
  private void savePlaylist() {
    Intent saveIntent =
        new Intent(
            "com.cyritix.besthdmotorcyclesounds.Audio59792.PlaylistManager.action.SAVE",
            null,
            this,
            Audio59792_PlaylistManager.class);
    saveIntent.putExtra(
        "com.cyritix.besthdmotorcyclesounds.PlaylistManager.extra.FILENAME",
        "Audio59792_playlist.json");
    Audio59792_PlaylistManager.setCurrentPlaylist(this.playlist);
    this.startService(saveIntent);
  }

  @Override
  public final void onItemClick(int pos) {
    // Negative positions, such as RecyclerView's -1 for a row no longer in the list, are ignored.
    if (pos >= 0) {
      this.playTrack(pos);
      getEventName();
      getActivityTitleForAnalytics();
      Analytics.logEvent("Soundboard", "Play", "Audio59792");
    }
  }

  /**
   * The group id encodes the action (1 ringtone, 2 notification, 3 alarm, 4 share) and the item id
   * carries the track position. onContextItemSelected reads both back. The ringtone entry appears
   * only on devices with telephony.
   */
  @Override
  public final void buildTrackMenu(ContextMenu menu, int pos) {
    if (this.playlist != null && this.playlist.isValidIndex(pos)) {
      AudioItem info = this.playlist.getItem(pos);
      if (info != null) {
        menu.setHeaderTitle(info.title);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }

      if (this.ringtoneEnabled && this.hasTelephony()) {
        menu.add(1,
            pos, Menu.NONE, R.string.audio_context_menu_ringtone);
      }

      if (this.notificationEnabled) {
        menu.add(2,
            pos, Menu.NONE, R.string.audio_context_menu_notification_sound);
      }

      if (this.alarmEnabled) {
        menu.add(3,
            pos, Menu.NONE, R.string.audio_context_menu_alarm_sound);
      }

      if (this.shareEnabled) {
        menu.add(4,
            pos, Menu.NONE, R.string.audio_context_menu_share);
      }
    }
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return this.getString(R.string.Audio59792_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Soundboard";
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  public String[] getParentClassNamesArray() {
    return this.getResources()
            .getStringArray(
                R.array.activity_000_classes);
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected boolean isParentReachable() {
    return parentChecker.isReachable(
        this, "material");
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Code 50 is the write-settings screen opened by requestWriteSettings. If access was granted,
    // the pending action goes on through requestSetAsSound, which may still ask for the storage
    // permission. If not, the pair is dropped.
    if (requestCode == 50) {
      if (this.canWriteSettings()) {
        if (this.pendingRequestCode != -1 && this.pendingTrackIndex != -1) {
          this.requestSetAsSound(
              this.pendingRequestCode, this.pendingTrackIndex);
        }
      } else {
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
      }
    }

    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  /**
   * Transport buttons. Play, pause and stop always go to the service as started-service intents.
   * Prev and next go to the service only while it runs this playlist; otherwise they just move the
   * local cursor.
   */
  @Override
  public void onClick(View v) {
    if (v != null) {
      int id = v.getId();
      if (id == R.id.play) {
        if (this.audioService != null) {
          this.audioService.setPlaylist(this.playlist);
          this.audioService.playerType = 1;
          Intent playIntent =
              new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
          // Play resumes at the playlist's current index, or at 0 when there is no playlist.
          int trackIndex =
              this.playlist != null ? this.playlist.getCurrentIndex() : 0;
          playIntent.putExtra(
              "com.cyritix.besthdmotorcyclesounds.extra.TRACK_INDEX",
              trackIndex);
          playIntent.putExtra(
              "com.cyritix.besthdmotorcyclesounds.extra.PLAYER_TYPE",
              1);
          this.startService(playIntent);
          getEventName();
          getActivityTitleForAnalytics();
          Analytics.logEvent("Soundboard", "Play", "Audio59792");
        }
      } else if (id == R.id.pause) {
        if (this.audioService != null) {
          Intent pauseIntent =
              new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
          this.startService(pauseIntent);
        }
      } else if (id == R.id.stop) {
        if (this.audioService != null) {
          Intent stopIntent =
              new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
          this.startService(stopIntent);
        }
      } else {
        if (id == R.id.prev) {
          if (this.isPlaylistActive()) {
            Intent prevIntent =
                new Intent(
                    this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
            this.startService(prevIntent);
          } else if (this.playlist != null) {
            // With no active service playlist, only the local cursor moves. The adapter redraw
            // makes the highlighted row follow it.
            this.playlist.previous();
            RecyclerView.Adapter adapter =
                this.recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          } else {
            Toast.makeText(
                this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                .show();
          }

          return;
        }

        if (id == R.id.next) {
          if (this.isPlaylistActive()) {
            Intent nextIntent =
                new Intent(
                    this.audioService.getNextAction(), null, this, this.audioService.getClass());
            this.startService(nextIntent);
          } else if (this.playlist != null) {
            this.playlist.next(
                Playlist.SkipReason.MANUAL);
            RecyclerView.Adapter adapter =
                this.recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          } else {
            Toast.makeText(
                this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                .show();
          }

          return;
        }

        if (id == R.id.indicator_shuffle) {
          Playlist.ShuffleMode shuffleMode;
          if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
            shuffleMode = Playlist.ShuffleMode.SHUFFLE;
            this.getString(R.string.audio_shuffle_is_on);
          } else {
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            this.getString(R.string.audio_shuffle_is_off);
          }

          return;
        }

        // Each tap advances the repeat mode one step in the cycle OFF, ONE_TRACK, ALL_TRACKS and
        // back to OFF, and shows a toast naming the new mode.
        if (id == R.id.indicator_repeat) {
          Playlist.RepeatMode repeatMode =
              this.getRepeatMode();
          String message;
          switch (repeatMode) {
            case OFF:
              repeatMode =
                  Playlist.RepeatMode.ONE_TRACK;
              message =
                  this.getString(R.string.repeating_current_song);
              this.setRepeatMode(repeatMode, message);
              break;
            case ONE_TRACK:
              repeatMode =
                  Playlist.RepeatMode.ALL_TRACKS;
              message =
                  this.getString(R.string.repeating_all_songs);
              this.setRepeatMode(repeatMode, message);
              return;
            case ALL_TRACKS:
              repeatMode =
                  Playlist.RepeatMode.OFF;
              message =
                  this.getString(R.string.repeat_is_off);
              this.setRepeatMode(repeatMode, message);
              return;
            default:
              return;
          }
        }
      }
    }
  }

  /**
   * The item id is the track index placed there by buildTrackMenu, and the group id selects the
   * action. An id of -1 skips the switch and goes straight to the superclass.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    boolean itemSelected = false;
    int trackIndex = item.getItemId();
    if (trackIndex != -1) {
      itemSelected = true;
      Intent serviceIntent;
      switch (item.getGroupId()) {
        // The sound actions first check system-settings write access, then the storage permission.
        // Either prompt may defer the actual work to onActivityResult or
        // onRequestPermissionsResult.
        case 1:
          if (this.ringtoneEnabled) {
            if (this.canWriteSettings()) {
              this.requestSetAsSound(1, trackIndex);
            } else {
              this.requestWriteSettings(1, trackIndex);
            }
          }
          break;
        case 2:
          if (this.notificationEnabled) {
            if (this.canWriteSettings()) {
              this.requestSetAsSound(2, trackIndex);
            } else {
              this.requestWriteSettings(2, trackIndex);
            }
          }
          break;
        case 3:
          if (this.alarmEnabled) {
            if (this.canWriteSettings()) {
              this.requestSetAsSound(3, trackIndex);
            } else {
              this.requestWriteSettings(3, trackIndex);
            }
          }
          break;
        // Shares the track label as plain text. If the label comes back empty, the theme label
        // wrapped in listening_to is shared instead.
        case 4:
          if (this.shareEnabled) {
            serviceIntent = null;
            if (this.playlist != null) {
              AudioItem info = this.playlist.getItem(trackIndex);
              if (info != null) {
                String label = this.buildTrackLabel(info);
                if (label.length() == 0) {
                  label =
                      this.getString(
                          R.string.listening_to,
                          ThemeUtils.getLabel(this, this.themeColor));
                }

                serviceIntent =
                    new Intent(Intent.ACTION_SEND);
                serviceIntent.setType("text/plain");
                serviceIntent.putExtra(
                    Intent.EXTRA_TEXT, label);
              } else {
                Toast.makeText(
                    this,
                    R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG).show();
              }
            } else {
              Toast.makeText(
                  this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                  .show();
            }

            if (serviceIntent != null) {
              this.startActivity(serviceIntent);
            }
          }
          break;
        // Opens the progress dialog. onPrepareDialog(3) starts the fetch for trackInfoItem.
        case 6:
          if (this.playlist != null) {
            AudioItem info = this.playlist.getItem(trackIndex);
            if (info != null) {
              this.trackInfoItem = info;
              this.showDialog(3);
            }
          }
          break;
        case 5:
        case 7:
        case 8:
        case 9:
        case 10:
        default:
          itemSelected = super.onContextItemSelected(item);
          break;
        // Download and then play. The play command is wrapped in a PendingIntent for AudioService,
        // carrying the track, player type, playlist id, manager action prefix and optional title.
        // A second PendingIntent that reloads the playlist file is nested inside it. Each
        // PendingIntent takes a new code from RequestCodes.next, so two outstanding requests do
        // not share one PendingIntent.
        case 11:
          if (this.playlist != null) {
            AudioItem info = this.playlist.getItem(trackIndex);
            if (info != null
                && info.isDownloadable()
                && !info.type.isLiveStream()) {
              int requestCode = RequestCodes.next();
              Playlist queue = this.playlist;
              String title = info.title;
              Intent intent =
                  new Intent(
                      "com.cyritix.besthdmotorcyclesounds.audio.action.PLAY",
                      null,
                      this,
                      AudioService.class);
              intent.putExtra(
                  "com.cyritix.besthdmotorcyclesounds.extra.TRACK_INDEX",
                  trackIndex);
              intent.putExtra(
                  "com.cyritix.besthdmotorcyclesounds.extra.PLAYER_TYPE",
                  1);
              if (queue != null) {
                intent.putExtra(
                    "com.cyritix.besthdmotorcyclesounds.extra.PLAYLIST_ID",
                    queue.id);
              }

              intent.putExtra(
                  "com.cyritix.besthdmotorcyclesounds.extra.PLAYLIST_MANAGER_PREFIX",
                  Audio59792_PlaylistManager.getActionPrefix());
              if (title != null && !title.isEmpty()) {
                intent.putExtra(
                    "com.cyritix.besthdmotorcyclesounds.extra.TITLE",
                    title);
              }

              Intent loadIntent =
                  Audio59792_PlaylistManager.createLoadIntent(
                      this, "Audio59792_playlist.json");
              intent.putExtra(
                  "com.cyritix.besthdmotorcyclesounds.extra.PLAYLIST_LOAD_INTENT",
                  PendingIntent.getService(
                      this, RequestCodes.next(),
                      loadIntent, 0));
              PendingIntent pendingIntent =
                  PendingIntent.getService(
                      this, requestCode,
                      intent, 0);
              if (pendingIntent != null) {
                String uri = info.uri;
                // When the cache service is bound it is called directly. Otherwise a DOWNLOAD
                // intent carrying the uri, the autoplay flag and the PendingIntent starts it.
                if (this.cacheService != null) {
                  this.cacheService.startDownload(
                      uri, false, true,
                      pendingIntent);
                } else {
                  Intent downloadIntent =
                      new Intent(
                          "com.cyritix.besthdmotorcyclesounds.AudioCache.action.DOWNLOAD",
                          null,
                          this.getApplicationContext(),
                          AudioCacheService.class);
                  downloadIntent.putExtra(
                      "com.cyritix.besthdmotorcyclesounds.extra.FROM_URI",
                      uri);
                  downloadIntent.putExtra(
                      "com.cyritix.besthdmotorcyclesounds.extra.AUTOPLAY",
                      true);
                  downloadIntent.putExtra(
                      "com.cyritix.besthdmotorcyclesounds.extra.AUTOPLAY_INTENT",
                      pendingIntent);
                  this.startService(downloadIntent);
                }

                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Soundboard", "Play", "Audio59792");
              } else {
                Toast.makeText(
                    this, R.string.error_unable_to_start_audio_service,
                    Toast.LENGTH_LONG).show();
              }
            }
          }
          break;
        // Download only. The fallback intent sets AUTOPLAY to false and sends no play intent.
        case 12:
          if (this.playlist != null) {
            AudioItem info = this.playlist.getItem(trackIndex);
            if (info != null
                && info.isDownloadable()
                && !info.type.isLiveStream()) {
              if (this.cacheService != null) {
                this.cacheService.download(info.uri);
              } else {
                serviceIntent =
                    new Intent(
                        "com.cyritix.besthdmotorcyclesounds.AudioCache.action.DOWNLOAD",
                        null,
                        this.getApplicationContext(),
                        AudioCacheService.class);
                serviceIntent.putExtra(
                    "com.cyritix.besthdmotorcyclesounds.extra.FROM_URI",
                    info.uri);
                serviceIntent.putExtra(
                    "com.cyritix.besthdmotorcyclesounds.extra.AUTOPLAY",
                    false);
                this.startService(serviceIntent);
              }
            }
          }
          break;
        // Cancelling a download needs the bound cache service. Without it the selection does
        // nothing.
        case 13:
          if (this.playlist != null && this.cacheService != null) {
            AudioItem info = this.playlist.getItem(trackIndex);
            if (info != null) {
              this.cacheService.cancelDownload(info.uri);
            }
          }
          break;
        case 14:
        case 15:
          this.playTrack(trackIndex);
          getEventName();
          getActivityTitleForAnalytics();
          Analytics.logEvent("Soundboard", "Play", "Audio59792");
          break;
        // Pause and stop act only on the service's current track, and only when the service is
        // running this playlist.
        case 16:
          if (this.audioService != null && this.playlist != null
              && this.playlist.isSame(this.audioService.getPlaylist())) {
            boolean isCurrent =
                this.playlist.isCurrentIndex(trackIndex);
            if (isCurrent) {
              this.audioService.playerType = 1;
              this.audioService.setStopRequested(false);
              serviceIntent =
                  new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
              this.startService(serviceIntent);
            }
          }
          break;
        case 17:
          if (this.audioService != null && this.playlist != null
              && this.playlist.isSame(this.audioService.getPlaylist())
              && this.playlist.isCurrentIndex(trackIndex)) {
            this.audioService.playerType = 1;
            this.audioService.setStopRequested(false);
            serviceIntent =
                new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
            this.startService(serviceIntent);
          }
          break;
        // Resets a track. When it is the service's current track, the service forgets it. In every
        // case the cached offset goes back to 0 when the cache service is bound. The list is
        // redrawn only if something was reset.
        case 18:
          if (this.audioService != null && this.playlist != null) {
            boolean changed = false;
            if (this.playlist.isSame(this.audioService.getPlaylist())
                && this.playlist.isCurrentIndex(trackIndex)) {
              this.audioService.playerType = 1;
              this.audioService.setStopRequested(false);
              this.audioService.clearCurrentTrack();
              if (this.cacheService != null) {
                this.cacheService.setOffset(this.playlist.getEntry(trackIndex), 0);
              }

              changed = true;
            } else if (this.cacheService != null) {
              this.cacheService.setOffset(this.playlist.getEntry(trackIndex), 0);
              changed = true;
            }

            if (changed) {
              RecyclerView.Adapter adapter =
                  this.recyclerView.getAdapter();
              if (adapter != null) {
                adapter.notifyDataSetChanged();
              }
            }
          }
          break;
        case 19:
          if (this.playlist != null) {
            AudioItem info = this.playlist.getItem(trackIndex);
            if (info != null) {
              if (this.cacheService != null) {
                this.cacheService.deleteCachedFile(info.uri);
              } else {
                serviceIntent =
                    new Intent(
                        "com.cyritix.besthdmotorcyclesounds.AudioCache.action.DELETE",
                        null,
                        this.getApplicationContext(),
                        AudioCacheService.class);
                serviceIntent.putExtra(
                    "com.cyritix.besthdmotorcyclesounds.extra.FROM_URI",
                    info.uri);
                this.startService(serviceIntent);
              }
            }
          }
          break;
      }

      return itemSelected;
    }
    return super.onContextItemSelected(item);
  }

  /**
   * Sets up the list first, because refreshList below needs recyclerView and layoutManager. Then
   * it restores state, reads the auto-play extra and starts or awaits playlist loading.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    this.broadcastManager =
        LocalBroadcastManager.getInstance(this);
    this.setToolbarTitle(R.string.Audio59792_activity_title);
    this.recyclerView =
        this.findViewById(R.id.recycler);
    this.recyclerView.setHasFixedSize(true);
    this.layoutManager = new LinearLayoutManager(this);
    this.recyclerView.setLayoutManager(this.layoutManager);
    if (this.themeColor == -1) {
      this.themeColor = ThemeUtils.getThemeColor(this);
    }

    boolean setTrackInfoItem = false;
    // These bundle keys mirror the ones written in onSaveInstanceState.
    if (savedInstanceState != null) {
      this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      this.lastErrorHtml = savedInstanceState.getString("LastBad7Html");
      this.trackInfoItem =
          savedInstanceState.getParcelable("GettingTrackInfo");
      if (this.trackInfoItem != null) {
        setTrackInfoItem = true;
      }

      this.trackTitle = savedInstanceState.getString("TrackInfoTitle");
      this.trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
      this.trackArtist = savedInstanceState.getString("TrackInfoArtist");
      this.trackYear = savedInstanceState.getString("TrackInfoYear");
      this.trackShoutcast =
          savedInstanceState.getString("TrackInfoShoutcast");
      this.trackDescription =
          savedInstanceState.getString("TrackInfoDescription");
      this.trackInfoScrollY =
          savedInstanceState.getInt("TrackInfoScrollY", 0);
      this.statusText = savedInstanceState.getString("StatusText");
      if (this.statusText != null) {
        this.setTrackTitle(this.statusText);
      }

      this.progressPending =
          savedInstanceState.getBoolean(
              "StartProgressWhenActionReady");
      this.refreshNeeded =
          savedInstanceState.getBoolean("NeedRefreshAction");
      this.playlistExpandable =
          savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    Intent intent = this.getIntent();
    if (intent != null) {
      this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }

    this.autoPlayPending = false;
    // While the manager is already loading or expanding, no new request is sent and the screen
    // waits for its broadcast. Otherwise an expandable playlist is loaded from its file, with a
    // maximum age of 86,400,000 ms (one day). A non-expandable one is built synchronously from the
    // resource arrays and listed at once.
    if (!Audio59792_PlaylistManager.isLoadingOrExpanding(this)) {
      this.playlistExpandable =
          Playlist.isExpandable(
              this,
              R.array.Audio59792_track_types,
              R.array.Audio59792_track_files);
      if (this.playlistExpandable) {
        this.refreshNeeded = true;
        long maxAgeMillis = 0L;
        // When track info is being shown or fetched across recreation, a maximum age of 0 is
        // passed instead of one day.
        if (!this.showingTrackInfo && !setTrackInfoItem) {
          maxAgeMillis = 86400000L;
        }

        this.loadPlaylist(maxAgeMillis);
      } else {
        Playlist.PlaylistExpander expander =
            new Playlist.PlaylistExpander(this);
        expander.name = "Audio59792/playlist_1";
        expander = expander.addTracks(
            this,
            R.array.Audio59792_track_files,
            R.array.Audio59792_track_titles,
            R.array.Audio59792_track_descriptions,
            R.array.Audio59792_track_types);
        expander.ordering = Playlist.Ordering.MANUAL;
        expander.shuffleMode = this.getShuffleMode();
        expander.repeatMode = this.getRepeatMode();
        expander.id = this.getClass().getName();
        this.playlist = expander.build();
        this.refreshList();
      }
    } else {
      // A restored bundle already carries playlistExpandable and refreshNeeded, so they are
      // recomputed only on a fresh start.
      if (savedInstanceState == null) {
        this.playlistExpandable =
            Playlist.isExpandable(
                this,
                R.array.Audio59792_track_types,
                R.array.Audio59792_track_files);
        this.refreshNeeded = this.playlistExpandable;
      }

      if (Audio59792_PlaylistManager.isExpanding(this)) {
        this.startRefreshProgress();
      }
    }

    // The volume keys change media volume on this screen.
    this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
    AdLoader.loadContentAd(this, this.findViewById(R.id.contentAdLayout));
    WindowManager windowManager =
        (WindowManager) this.getSystemService(WINDOW_SERVICE);
    // The rotation at creation is the baseline for onPause's rotation check.
    Display display = windowManager.getDefaultDisplay();
    if (display != null) {
      this.initialRotation = display.getRotation();
    }
  }

  /**
   * Managed dialogs are created once per id and prepared on every show. Id 2 is the track info
   * dialog, whose inflated view is kept in trackInfoView. Id 3 is the indeterminate fetch
   * progress.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog;
    switch (id) {
      case 2:
        LayoutInflater layoutInflater = LayoutInflater.from(this);
        this.trackInfoView =
            layoutInflater.inflate(
                R.layout.audio_track_info,
                null);
        AlertDialog.Builder builder =
            new AlertDialog.Builder(this);
        dialog =
            builder
                .setTitle(R.string.track_info_dialog_title)
                .setView(this.trackInfoView)
                .setPositiveButton(android.R.string.ok,
                    new DialogInterface.OnClickListener() {
                      @Override
                      public final void onClick(
                          DialogInterface dialog, int id) {
                        Audio59792.this.showingTrackInfo = false;
                      }
                    })
                .setOnCancelListener(
                    new DialogInterface.OnCancelListener() {
                      @Override
                      public final void onCancel(DialogInterface dialog) {
                        Audio59792.this.showingTrackInfo = false;
                      }
                    })
                .create();
        break;
      case 3:
        ProgressDialog progressDialog = new ProgressDialog(this);
        dialog = progressDialog;
        progressDialog.setMessage(
            this.getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(
            new DialogInterface.OnCancelListener() {
              @Override
              public final void onCancel(DialogInterface dialog) {
                // Cancelling the progress dialog stops the fetch and clears its item, so a later
                // save does not restart it.
                if (Audio59792.this.trackInfoTask != null) {
                  Audio59792.this.trackInfoTask.cancel(true);
                  Audio59792.this.trackInfoTask = null;
                  Audio59792.this.trackInfoItem = null;
                  //noinspection deprecation
                  Audio59792.this.removeDialog(3);
                }
              }
            });
        break;
      default:
        dialog = super.onCreateDialog(id);
    }

    return dialog;
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = this.getMenuInflater();
    inflater.inflate(
        R.menu.soundboard_list_options_menu, menu);
    MenuItem shareMenuItem;
    if (this.shareInActionBar) {
      shareMenuItem = menu.findItem(R.id.share);
      if (shareMenuItem != null) {
        // SHOW_AS_ACTION_ALWAYS keeps share on the toolbar.
        shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (shareMenuItem != null) {
          shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareMenuItem.setIcon(
              R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }

    // The refresh item stays only for expandable playlists, and a spinner requested earlier is
    // shown now that the item exists.
    if (this.refreshNeeded) {
      this.refreshItem = menu.findItem(R.id.refresh);
      if (this.progressPending) {
        this.startRefreshProgress();
      }
    } else {
      this.refreshItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(inflater, menu, true);
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdLoader.loadContentAd(this, this.findViewById(R.id.contentAdLayout));
  }

  @Override
  public void onDestroy() {
    // Leaving for good stops playback. During a configuration change retainingInstance is true,
    // and the audio keeps playing.
    if (this.audioService != null
        && !this.retainingInstance
        && this.audioService.isPlaying()) {
      Intent stopIntent =
          new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
      this.startService(stopIntent);
    }

    if (this.trackInfoTask != null) {
      this.trackInfoTask.cancel(true);
      this.trackInfoTask = null;
    }

    this.trackInfoItem = null;
    this.audioService = null;
    super.onDestroy();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean itemSelected = false;
    switch (item.getItemId()) {
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
            .show();
        itemSelected = true;
        break;
      // The list position is saved before the refresh, so restoreListPosition brings the list back
      // to the same row once the expanded playlist arrives.
      case R.id.refresh:
        this.saveListPosition();
        this.expandPlaylist();
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Soundboard", "Refresh", "Audio59792");
        itemSelected = true;
        break;
      case R.id.repeat_mode_off:
        if (this.playlist != null) {
          this.setRepeatMode(Playlist.RepeatMode.OFF, null);
          itemSelected = true;
        }
        break;
      case R.id.repeat_mode_all:
        if (this.playlist != null) {
          this.setRepeatMode(
              Playlist.RepeatMode.ALL_TRACKS,
              null);
          itemSelected = true;
        }
        break;
      case R.id.repeat_mode_single:
        if (this.playlist != null) {
          this.setRepeatMode(
              Playlist.RepeatMode.ONE_TRACK,
              null);
          itemSelected = true;
        }
        break;
      case R.id.shuffle_mode_off:
        Playlist.ShuffleMode shuffleMode =
            Playlist.ShuffleMode.SEQUENTIAL;
        break;
      case R.id.shuffle_mode_on:
        shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        break;
      // The share text is chosen in order: the service's now-playing text with the uri appended
      // for url items, then the label of the playlist's current item, then the theme label. The
      // no_track placeholder counts as no text.
      case R.id.share:
        String track = "";
        if (this.audioService != null
            && this.audioService.isActive()) {
          String title = this.audioService.getNowPlayingText();
          if (title != null
              && title.length() > 0
              && !title.equals(this.getString(R.string.no_track))) {
            track =
                this.getString(R.string.listening_to, title);
          }

          AudioItem info =
              this.audioService.getCurrentItem();
          if (info != null && info.isUrl()) {
            if (track.length() > 0) {
              track = track + " ";
            }

            track = track + info.uri;
          }
        } else if (this.playlist != null
            && this.playlist.getCurrentIndex() != -1) {
          AudioItem info = this.playlist.getCurrentItem();
          track = this.buildTrackLabel(info);
        }

        if (track.length() == 0) {
          track =
              this.getString(R.string.listening_to,
                  ThemeUtils.getLabel(this, this.themeColor));
        }

        Intent trackIntent = new Intent(Intent.ACTION_SEND);
        trackIntent.setType("text/plain");
        trackIntent.putExtra(Intent.EXTRA_TEXT, track);
        this.startActivity(trackIntent);
        itemSelected = true;
        break;
      case R.id.stop:
        if (this.audioService != null) {
          Intent stopIntent =
              new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
          this.startService(stopIntent);
        }

        itemSelected = true;
    }

    return itemSelected || super.onOptionsItemSelected(item);
  }

  /**
   * Playback stops when the screen pauses with the same rotation as at creation, which means the
   * user left. A different rotation, for example created at ROTATION_0 and paused at ROTATION_90,
   * is taken as a rotation, and playback continues.
   */
  @Override
  public void onPause() {
    super.onPause();
    if (this.audioService != null
        && this.audioService.isPlaying()) {
      int rotation = 0;
      WindowManager windowManager = (WindowManager) this.getSystemService(WINDOW_SERVICE);
      Display display = windowManager.getDefaultDisplay();

      Intent stopIntent;
      if (display != null) {
        rotation = display.getRotation();
        if (this.initialRotation == rotation) {
          stopIntent =
              new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
          this.startService(stopIntent);
        }
      }
    }

    this.saveListPosition();
    // Reset here, so only a retain call that follows this pause can mark the coming onDestroy as a
    // configuration change.
    this.retainingInstance = false;
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    // Each optional section toggles its heading, divider and text together. An empty value hides
    // the whole section.
    if (id == 2) {
      // trackInfoView exists only after onCreateDialog(2), and showingTrackInfo guards against
      // preparing a dialog that was dismissed.
      if (this.showingTrackInfo && this.trackInfoView != null) {
        TextView titleText =
            this.trackInfoView.findViewById(R.id.title_text);
        if (titleText != null) {
          String title;
          if (this.trackTitle != null && this.trackTitle.length() > 0) {
            title = this.trackTitle;
          } else {
            title =
                this.getString(R.string.track_has_no_title);
          }

          titleText.setText(title);
        }

        View artistHeading =
            this.trackInfoView.findViewById(R.id.artist_heading);
        View artistLine =
            this.trackInfoView.findViewById(R.id.artist_line);
        TextView artistText =
            this.trackInfoView.findViewById(R.id.artist_text);
        if (this.trackArtist != null && this.trackArtist.length() > 0) {
          if (artistHeading != null) {
            artistHeading.setVisibility(View.VISIBLE);
          }

          if (artistLine != null) {
            artistLine.setVisibility(View.VISIBLE);
          }

          if (artistText != null) {
            artistText.setText(this.trackArtist);
            artistText.setVisibility(View.VISIBLE);
          }
        } else {
          if (artistHeading != null) {
            artistHeading.setVisibility(View.GONE);
          }

          if (artistLine != null) {
            artistLine.setVisibility(View.GONE);
          }

          if (artistText != null) {
            artistText.setVisibility(View.GONE);
          }
        }

        View albumHeading =
            this.trackInfoView.findViewById(R.id.album_heading);
        View albumLine =
            this.trackInfoView.findViewById(R.id.album_line);
        TextView albumText =
            this.trackInfoView.findViewById(R.id.album_text);
        if (this.trackAlbum != null && this.trackAlbum.length() > 0) {
          if (albumHeading != null) {
            albumHeading.setVisibility(View.VISIBLE);
          }

          if (albumLine != null) {
            albumLine.setVisibility(View.VISIBLE);
          }

          if (albumText != null) {
            albumText.setText(this.trackAlbum);
            albumText.setVisibility(View.VISIBLE);
          }
        } else {
          if (albumHeading != null) {
            albumHeading.setVisibility(View.GONE);
          }

          if (albumLine != null) {
            albumLine.setVisibility(View.GONE);
          }

          if (albumText != null) {
            albumText.setVisibility(View.GONE);
          }
        }

        View yearHeading =
            this.trackInfoView.findViewById(R.id.year_heading);
        View yearLine =
            this.trackInfoView.findViewById(R.id.year_line);
        TextView yearText =
            this.trackInfoView.findViewById(R.id.year_text);
        if (this.trackYear != null && this.trackYear.length() > 0) {
          if (yearHeading != null) {
            yearHeading.setVisibility(View.VISIBLE);
          }

          if (yearLine != null) {
            yearLine.setVisibility(View.VISIBLE);
          }

          if (yearText != null) {
            yearText.setText(this.trackYear);
            yearText.setVisibility(View.VISIBLE);
          }
        } else {
          if (yearHeading != null) {
            yearHeading.setVisibility(View.GONE);
          }

          if (yearLine != null) {
            yearLine.setVisibility(View.GONE);
          }

          if (yearText != null) {
            yearText.setVisibility(View.GONE);
          }
        }

        View shoutcastHeading =
            this.trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLine =
            this.trackInfoView.findViewById(R.id.shoutcast_line);
        TextView shoutcastText =
            this.trackInfoView.findViewById(R.id.shoutcast_text);
        if (this.trackShoutcast != null
            && this.trackShoutcast.length() > 0) {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(View.VISIBLE);
          }

          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(View.VISIBLE);
          }

          if (shoutcastText != null) {
            shoutcastText.setText(this.trackShoutcast);
            shoutcastText.setVisibility(View.VISIBLE);
          }
        } else {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(View.GONE);
          }

          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(View.GONE);
          }

          if (shoutcastText != null) {
            shoutcastText.setVisibility(View.GONE);
          }
        }

        View descriptionHeading =
            this.trackInfoView.findViewById(R.id.description_heading);
        View descriptionLine =
            this.trackInfoView.findViewById(R.id.description_line);
        TextView descriptionText =
            this.trackInfoView.findViewById(R.id.description_text);

        if (this.trackDescription != null
            && this.trackDescription.length() > 0) {
          if (descriptionHeading != null) {
            descriptionHeading.setVisibility(View.VISIBLE);
          }

          if (descriptionLine != null) {
            descriptionLine.setVisibility(View.VISIBLE);
          }

          if (descriptionText != null) {
            descriptionText.setText(this.trackDescription);
            descriptionText.setVisibility(View.VISIBLE);
            // The scroll is posted so it runs after layout, when the scroll view knows its content
            // height.
            ScrollView scrollView =
                    this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
              scrollView.post(
                  new Runnable() {
                    @Override
                    public final void run() {
                      scrollView.scrollTo(
                          0, Audio59792.this.trackInfoScrollY);
                    }
                  });
            }
          }
        } else {
          if (descriptionHeading != null) {
            descriptionHeading.setVisibility(View.GONE);
          }

          if (descriptionLine != null) {
            descriptionLine.setVisibility(View.GONE);
          }

          if (descriptionText != null) {
            descriptionText.setVisibility(View.GONE);
          }
        }
      }
    } else if (id == 3) {
      // Starts the fetch behind progress dialog 3. Live streams are fetched only when hasNewHtml
      // accepts their uri, and are otherwise shown with the empty result. Assets are read through
      // an AssetFileDescriptor, and other items by uri.
      final AudioItem info = this.trackInfoItem;
      if (info != null) {
        if (info.type.isLiveStream()) {
          if (this.hasNewHtml(info.uri)) {
            this.trackInfoItem = info;
            TrackInfoCallback callback =
                new TrackInfoCallback() {
                  @Override
                  public final void onDownloadComplete(
                      DownloadResult result) {
                    Audio59792.this.showTrackInfo(info, result);
                  }
                };
            Downloader task =
                new Downloader(callback);
            this.trackInfoTask = task;
            task.execute(new String[]{info.uri});
          } else {
            this.showTrackInfo(info, DownloadResult.empty());
          }
        } else {
          this.trackInfoItem = info;
          TrackInfoCallback callback =
              new TrackInfoCallback() {
                @Override
                public final void onDownloadComplete(
                    DownloadResult result) {
                  Audio59792.this.showTrackInfo(info, result);
                }
              };
          if (info.isAsset()) {
            AssetInfoTask infoTask = new AssetInfoTask(callback);
            this.trackInfoTask = infoTask;

            try {
              String fileName = info.uri;
              // Asset paths are relative to the playlist folder when one is set. Example: folder
              // "sounds" and uri "a.mp3" open "sounds/a.mp3".
              // A restored dialog can be prepared before the playlist is back; assets then open
              // from the root.
              String rootFolder = this.playlist != null ? this.playlist.folder : null;
              if (rootFolder != null && !"".equals(rootFolder)) {
                fileName = rootFolder + "/" + fileName;
              }

              AssetFileDescriptor fd = this.getAssets().openFd(fileName);
              infoTask.execute(new AssetFileDescriptor[]{fd});
            } catch (IOException e) {
              e.printStackTrace();
              this.trackInfoTask = null;
              this.trackInfoItem = null;
              if (this.handler != null) {
                this.handler.post(new Runnable() {
                  @Override
                  public final void run() {
                    Audio59792.this.showTrackInfo(info, null);
                  }
                });
              }
            }
          } else {
            FileInfoTask infoTask = new FileInfoTask(callback);
            this.trackInfoTask = infoTask;
            infoTask.execute(new String[]{info.uri});
          }
        }
      } else if (this.handler != null) {
        this.handler.post(new Runnable() {
          @Override
          public final void run() {
            Audio59792.this.removeDialog(3);
          }
        });
      }
    }
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
    if (repeatMenuItem != null) {
      SubMenu repeatMenu = repeatMenuItem.getSubMenu();
      if (repeatMenu != null) {
        // Checks the submenu entry that matches the current repeat mode. Any mode other than
        // ONE_TRACK or ALL_TRACKS checks the OFF entry.
        Playlist.RepeatMode repeatMode = this.getRepeatMode();
        int resId = R.id.repeat_mode_off;
        switch (repeatMode) {
          case ONE_TRACK:
            resId = R.id.repeat_mode_single;
            break;
          case ALL_TRACKS:
            resId = R.id.repeat_mode_all;
            break;
          default:
            break;
        }

        MenuItem item = repeatMenu.findItem(resId);
        if (item != null) {
          item.setChecked(true);
        }
      }
    }

    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public void onRequestPermissionsResult(
          int requestCode, String[] permissions, int[] grantResults) {
    // Request codes 1, 2 and 3 map to sound types 1, 2 and 4.
    switch (requestCode) {
      case 1:
        if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          this.setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      case 2:
        if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          this.setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      case 3:
        if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          this.setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
        }
        break;
      default:
        super.onRequestPermissionsResult(
                requestCode, permissions, grantResults);
    }

    // The pair is cleared for every request code, whether the permission was granted or denied and
    // even when the code was passed to the superclass.
    this.pendingRequestCode = -1;
    this.pendingTrackIndex = -1;
  }

  @Override
  protected void onRestart() {
    super.onRestart();
    // Coming back to a stopped screen reloads an expandable playlist according to the manager's
    // stored status. EXPANDED expands again, and SAVED loads the file with a one-day maximum age.
    // Other statuses do nothing.
    if (this.playlistExpandable) {
      AdLoader.reset();
      PlaylistStatus status =
          Audio59792_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        this.expandPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
        this.loadPlaylist(86400000L);
      }
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle state) {
    super.onRestoreInstanceState(state);
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    // Marks the coming onDestroy as part of a configuration change, so playback continues.
    this.retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    if (this.trackInfoItem != null) {
      outState.putParcelable(
          "GettingTrackInfo", this.trackInfoItem);
    }

    outState.putString("LastBad7Html", this.lastErrorHtml);
    outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
    // The scroll offset is read from the live view only while the dialog is showing. Otherwise the
    // last stored value is kept.
    if (this.showingTrackInfo && this.trackInfoView != null) {
      View scrollView =
          this.trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
        this.trackInfoScrollY =
            scrollView.getScrollY();
        outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
      }
    }

    outState.putString("TrackInfoTitle", this.trackTitle);
    outState.putString("TrackInfoAlbum", this.trackAlbum);
    outState.putString("TrackInfoArtist", this.trackArtist);
    outState.putString("TrackInfoYear", this.trackYear);
    outState.putString("TrackInfoShoutcast", this.trackShoutcast);
    outState.putString(
        "TrackInfoDescription", this.trackDescription);
    outState.putBoolean(
        "StartProgressWhenActionReady", this.progressPending);
    outState.putBoolean("NeedRefreshAction", this.refreshNeeded);
    outState.putBoolean(
        "PlaylistIsExpandable", this.playlistExpandable);
    outState.putString("StatusText", this.statusText);
  }

  @Override
  public void onStart() {
    super.onStart();
    // The player type preference is re-read on each start.
    this.playerType =
        PodcastPreferences.getPlayerType(this);
    Intent startIntent;
    // Binds the soundboard service with a START action. Its binder arrives through
    // audioConnection, the same connection that playTrack uses.
    if (!this.serviceBound && !this.serviceStarted) {
      this.serviceStarted = true;
      startIntent =
          new Intent(
              "com.cyritix.besthdmotorcyclesounds.soundboard.action.START",
              null,
              this,
              SoundboardService.class);
      startIntent.putExtra(
          "com.cyritix.besthdmotorcyclesounds.extra.PLAYER_TYPE",
          1);
      this.bindService(
          startIntent, this.audioConnection, Context.BIND_AUTO_CREATE);
    }

    if (!this.cacheBound) {
      // cacheBound takes bindService's return value, so a bind the system accepted is not repeated
      // and onStop will unbind it even before the connection arrives.
      this.cacheBound = this.bindService(new Intent(this, AudioCacheService.class),
          this.cacheConnection, Context.BIND_AUTO_CREATE);
    }

    IntentFilter filter;
    // Each receiver is registered only while its field is null. onStop unregisters it and sets the
    // field back to null, so there is one registration per start.
    if (this.audioReceiver == null) {
      filter =
          new IntentFilter(
              "com.cyritix.besthdmotorcyclesounds.broadcast.STATE_CHANGED");
      filter.addAction(
          "com.cyritix.besthdmotorcyclesounds.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction(
          "com.cyritix.besthdmotorcyclesounds.broadcast.POSITION_CHANGED");
      filter.addAction(
          "com.cyritix.besthdmotorcyclesounds.broadcast.TRACK_CHANGED");
      filter.addAction(
          "com.cyritix.besthdmotorcyclesounds.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      this.audioReceiver = new Audio59792.AudioServiceReceiver();
      if (this.audioReceiver != null) {
        this.broadcastManager.registerReceiver(this.audioReceiver, filter);
      }
    }

    if (this.ringtoneReceiver == null) {
      filter =
          new IntentFilter(
              "com.cyritix.besthdmotorcyclesounds.SetRingtoneService.RINGTONE_SET");
      filter.addAction(
          "com.cyritix.besthdmotorcyclesounds.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      this.ringtoneReceiver = new Audio59792.SetRingtoneReceiver();
      if (this.ringtoneReceiver != null) {
        this.broadcastManager.registerReceiver(this.ringtoneReceiver, filter);
      }
    }

    if (this.playlistReceiver == null) {
      filter =
          new IntentFilter(
              "com.cyritix.besthdmotorcyclesounds.Audio59792.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction(
          "com.cyritix.besthdmotorcyclesounds.Audio59792.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction(
          "com.cyritix.besthdmotorcyclesounds.Audio59792.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction(
          "com.cyritix.besthdmotorcyclesounds.Audio59792.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction(
          "com.cyritix.besthdmotorcyclesounds.Audio59792.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      this.playlistReceiver = new Audio59792.PlaylistManagerReceiver();
      if (this.playlistReceiver != null) {
        this.broadcastManager.registerReceiver(this.playlistReceiver, filter);
      }
    }
  }

  @Override
  public void onStop() {
    super.onStop();
    // The playlist is saved unless the manager is already saving or expanding, because that work
    // already ends in a save.
    if (this.playlistExpandable
        && !Audio59792_PlaylistManager.isSavingOrExpanding(this)) {
      this.savePlaylist();
    }

    // Cancelling stops the sync loop at its next cancellation check and suppresses its list
    // redraw.
    if (this.cacheTask != null) {
      this.cacheTask.cancel(true);
      this.cacheTask = null;
    }

    // Unbinding whenever bindService was called, connected yet or not. Both flags are reset so the
    // next onStart binds again.
    if (this.serviceBound || this.serviceStarted) {
      this.unbindService(this.audioConnection);
      this.serviceBound = false;
      this.serviceStarted = false;
    }

    if (this.cacheBound) {
      this.unbindService(this.cacheConnection);
      this.cacheBound = false;
    }

    if (this.audioReceiver != null) {
      this.broadcastManager.unregisterReceiver(this.audioReceiver);
      this.audioReceiver = null;
    }

    if (this.ringtoneReceiver != null) {
      this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
      this.ringtoneReceiver = null;
    }

    if (this.playlistReceiver != null) {
      this.broadcastManager.unregisterReceiver(this.playlistReceiver);
      this.playlistReceiver = null;
    }

    // View references are dropped, so they are looked up again after the next start.
    this.trackTitleView = null;
    this.seekBar = null;
    this.stopRefreshProgress();
  }

  @Override
  protected void onToolbarSwatchReady(int color, int bodyTextColor) {
    // A colour of -1 means no swatch colour, and the previous toolbar colour is kept.
    if (color != -1) {
      this.toolbarColor = color;
    }
  }

  @Override
  protected void onUserLeaveHint() {
    // Leaving by the user's own navigation, such as the home button, stops playback unless a
    // configuration change is in progress.
    if (this.audioService != null
        && !this.retainingInstance
        && this.audioService.isPlaying()) {
      Intent stopIntent =
          new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
      this.startService(stopIntent);
    }
  }

  @Override
  protected void setContentView() {
    this.setContentView(R.layout.audio_main);
  }

  /**
   * Reconciles the cache service's records with this playlist off the UI thread. It returns a
   * Boolean saying whether any record changed, and onPostExecute redraws the list when one did.
   * The activity field must be set before execute, because doInBackground dereferences it.
   */
  final class CacheSyncTask extends AsyncTask {
    Audio59792 activity;

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final Object doInBackground(Object[] params) {
      Playlist playlist = this.activity.playlist;
      boolean changed = false;
      if (playlist != null && this.activity.cacheService != null) {
        boolean cacheEnabled =
            CachePreferences.isCacheEnabled();
        boolean autoDownload =
            CachePreferences.isAutoDownloadEnabled();
        if (this.activity.audioService != null) {
          // Status syncing with the playing item applies only when the service runs this playlist.
          // Otherwise current is the empty item and no entry counts as current.
          boolean isCurrent =
              this.activity.playlist.isSame(this.activity.audioService.getPlaylist());
          AudioItem current =
              isCurrent ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
          int numItems = this.activity.playlist.size();
          changed = false;
          for (int i = 0; i < numItems && !this.isCancelled(); i++) {
            AudioItem item = this.activity.playlist.getItem(i);
            if (item != null) {
              String fileName = item.uri;
              boolean matchesCurrent =
                  item.isSameAs(current);
              if (this.activity.cacheService.isTracked(fileName)) {
                CacheItem cacheItem =
                    this.activity.cacheService.getCacheItem(fileName);
                // A pinned entry whose file is gone, or whose caching is disabled, is unpinned. A
                // DOWNLOADED but unpinned entry is pinned when its file exists, or else reset to
                // NONE.
                if (cacheItem.cached) {
                  if (!(cacheEnabled && this.activity.cachedFileExists(cacheItem.filePath))) {
                    this.activity.cacheService.setPinned(
                        fileName, false);
                    changed = true;
                  }
                } else if (cacheItem.status
                    == CacheItem.CacheStatus.DOWNLOADED) {
                  if (cacheEnabled && this.activity.cachedFileExists(cacheItem.filePath)) {
                    this.activity.cacheService.setPinned(
                        fileName, true);
                  } else {
                    this.activity.cacheService.setStatus(
                        fileName, CacheItem.CacheStatus.NONE);
                  }

                  changed = true;
                }

                // The status read here comes from the record fetched before the changes above.
                CacheItem.CacheStatus status = cacheItem.status;
                // Queued entries start downloading when auto-download is on, except live streams
                // and items that cannot be downloaded.
                if (autoDownload
                    && status == CacheItem.CacheStatus.QUEUED) {
                  if (item.isDownloadable()
                      && !item.type.isLiveStream()) {
                    this.activity.cacheService.download(item.uri);
                  }
                } else if ((status == CacheItem.CacheStatus.PLAYING
                    || status == CacheItem.CacheStatus.STREAMING)
                    && (!isCurrent || !matchesCurrent)) {
                  this.activity.cacheService.setStatus(
                      fileName, CacheItem.CacheStatus.STOPPED);
                  changed = true;
                }
              }

              // The current item's status mirrors the service: STREAMING or PLAYING while playing,
              // PAUSED while paused. When the service is neither, the status is left unchanged.
              if (isCurrent && matchesCurrent) {
                CacheItem.CacheStatus newStatus;
                if (this.activity.audioService.isPlaying()) {
                  if (this.activity.audioService.isStreaming()) {
                    newStatus = CacheItem.CacheStatus.STREAMING;
                  } else {
                    newStatus = CacheItem.CacheStatus.PLAYING;
                  }
                } else {
                  if (!this.activity.audioService.isPaused()) {
                    continue;
                  }

                  newStatus = CacheItem.CacheStatus.PAUSED;
                }

                this.activity.cacheService.setStatus(fileName, newStatus);
                changed = true;
              }
            }
          }
        } else {
          // Without the audio service only the pin and DOWNLOADED reconciliation runs. Entries
          // that need no change are skipped with continue, so changed stays false for them.
          int numItems = this.activity.playlist.size();
          changed = false;
          for (int i = 0; i < numItems && !this.isCancelled(); i++) {
            AudioItem item = this.activity.playlist.getItem(i);
            if (item != null) {
              String fileName = item.uri;
              if (this.activity.cacheService.isTracked(fileName)) {
                CacheItem cacheItem =
                    this.activity.cacheService.getCacheItem(fileName);
                if (cacheItem.cached) {
                  if (cacheEnabled && this.activity.cachedFileExists(cacheItem.filePath)) {
                    continue;
                  }

                  this.activity.cacheService.setPinned(
                      fileName, false);
                } else {
                  if (cacheItem.status
                      != CacheItem.CacheStatus.DOWNLOADED) {
                    continue;
                  }

                  if (cacheEnabled && this.activity.cachedFileExists(cacheItem.filePath)) {
                    this.activity.cacheService.setPinned(
                        fileName, true);
                  } else {
                    this.activity.cacheService.setStatus(
                        fileName, CacheItem.CacheStatus.NONE);
                  }
                }

                changed = true;
              }
            }
          }
        }
      }

      return changed;
    }

    @Override
    protected final void onPostExecute(Object result) {
      // doInBackground returns a boxed Boolean, so the cast matches.
      Boolean changed = (Boolean) result;
      if (!this.isCancelled() && changed && this.activity.recyclerView != null) {
        RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

  /**
   * Handles the playlist manager's results.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.cyritix.besthdmotorcyclesounds.Audio59792.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Whether the service should keep the new list is decided before the swap. It compares the
        // service's playlist with the old activity playlist, and a service holding no playlist
        // counts as a match.
        boolean continuePlaying = false;
        if (Audio59792.this.audioService != null && (Audio59792.this.audioService.getPlaylist() == null || Audio59792.this.audioService.getPlaylist().isSame(Audio59792.this.playlist))) {
          continuePlaying = true;
        }

        Playlist.RepeatMode repeatMode = Audio59792.this.getRepeatMode();
        Playlist.ShuffleMode shuffleMode = Audio59792.this.getShuffleMode();
        // The loaded playlist comes through the manager's static slot. The saved repeat and
        // shuffle modes are applied to it before the service sees it.
        Playlist playlist = Audio59792_PlaylistManager.getCurrentPlaylist();
        if (playlist != null) {
          Audio59792.this.playlist = playlist;
          Audio59792.this.playlist.repeatMode = repeatMode;
          Audio59792.this.playlist.shuffleMode = shuffleMode;
          Audio59792.this.syncServicePlaylist(Audio59792.this.playlist);
          Audio59792.this.refreshList();
          // The loaded playlist is written back to its file right away.
          Audio59792.this.savePlaylist();
          if (continuePlaying) {
            Audio59792.this.audioService.setPlaylist(Audio59792.this.playlist);
            Audio59792.this.audioService.playerType = 1;
          }
        }
      } else if ("com.cyritix.besthdmotorcyclesounds.Audio59792.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // With no usable saved file, the playlist is built again from the resource arrays.
        Audio59792.this.expandPlaylist();
      } else {
        if ("com.cyritix.besthdmotorcyclesounds.Audio59792.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
          boolean continuePlaying = false;
          if (Audio59792.this.audioService != null && (Audio59792.this.audioService.getPlaylist() == null || Audio59792.this.audioService.getPlaylist().isSame(Audio59792.this.playlist))) {
            continuePlaying = true;
          }

          Playlist.RepeatMode repeatMode = Audio59792.this.getRepeatMode();
          Playlist.ShuffleMode shuffleMode = Audio59792.this.getShuffleMode();
          Playlist playlist = Audio59792_PlaylistManager.getCurrentPlaylist();
          if (playlist != null) {
            Audio59792.this.playlist = playlist;
            Audio59792.this.playlist.repeatMode = repeatMode;
            Audio59792.this.playlist.shuffleMode = shuffleMode;
            Audio59792.this.syncServicePlaylist(Audio59792.this.playlist);
            Audio59792.this.refreshList();
            if (continuePlaying) {
              Audio59792.this.audioService.setPlaylist(Audio59792.this.playlist);
              Audio59792.this.audioService.playerType = 1;
            }
          }

          // The spinner stops on every PLAYLIST_EXPANDED broadcast, even when the slot held no
          // playlist.
          Audio59792.this.stopRefreshProgress();
        } else {
          if ("com.cyritix.besthdmotorcyclesounds.Audio59792.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            return;
          }

          if ("com.cyritix.besthdmotorcyclesounds.Audio59792.PlaylistManager.broadcast.ERROR".equals(action)) {
            String status = intent.getStringExtra("com.cyritix.besthdmotorcyclesounds.PlaylistManager.extra.STATUS");
            PlaylistStatus playlistStatus;
            if (status != null) {
              // Enum valueOf throws IllegalArgumentException for a status name that PlaylistStatus
              // does not define. Only ERROR_EXPANDING stops the spinner.
              playlistStatus = PlaylistStatus.valueOf(status);
              switch (playlistStatus) {
                case ERROR_EXPANDING:
                  Audio59792.this.stopRefreshProgress();
                  break;
                default:
                  break;
              }
            }
          }
        }
      }

    }
  }

  /**
   * Ignores every service broadcast unless the service is playing this screen's playlist. State
   * changes redraw the rows, position changes move the seek bar and time label, and error messages
   * replace the track title.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (Audio59792.this.isPlaylistActive()) {
        if ("com.cyritix.besthdmotorcyclesounds.broadcast.STATE_CHANGED".equals(action)) {
          intent.getStringExtra("com.cyritix.besthdmotorcyclesounds.extra.STATE");
          intent.getIntExtra("com.cyritix.besthdmotorcyclesounds.extra.PLAYER_TYPE", 0);
          RecyclerView.Adapter adapter = Audio59792.this.recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else if ("com.cyritix.besthdmotorcyclesounds.broadcast.POSITION_CHANGED".equals(action)) {
          int position;
          // Position updates are applied only while a seek bar is attached.
          if (Audio59792.this.seekBar != null) {
            position = intent.getIntExtra("com.cyritix.besthdmotorcyclesounds.extra.SEEK_POSITION", 0);
            Audio59792.this.seekBar.setProgress(position);
            if (Audio59792.this.currentTimeView == null) {
              Audio59792.this.currentTimeView = Audio59792.this.findViewById(R.id.time_current);
            }

            if (Audio59792.this.currentTimeView != null) {
              Audio59792.this.currentTimeView.setText(TimeFormatter.format(position));
            }
          }
        } else {
          if ("com.cyritix.besthdmotorcyclesounds.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            return;
          }

          if ("com.cyritix.besthdmotorcyclesounds.broadcast.TRACK_CHANGED".equals(action)) {
            return;
          }

          if ("com.cyritix.besthdmotorcyclesounds.broadcast.ERROR".equals(action)) {
            String errorMessage = intent.getStringExtra("com.cyritix.besthdmotorcyclesounds.extra.ERROR_MESSAGE");
            if (errorMessage != null) {
              Audio59792.this.setTrackTitle(errorMessage);
            }
          }
        }
      }

    }
  }

  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (!"com.cyritix.besthdmotorcyclesounds.SetRingtoneService.RINGTONE_SET".equals(action)) {
        "com.cyritix.besthdmotorcyclesounds.SetRingtoneService.ERROR".equals(action);
      }

    }
  }
}
