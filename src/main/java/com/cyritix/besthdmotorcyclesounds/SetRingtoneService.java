/*
 * Runs on IntentService's worker thread, one intent at a time. It reads the item, folder and type
 * extras, checks the type, and builds the MediaStore row. On Android Q and later MediaStore
 * creates the entry and hands out its stream. Earlier versions open a plain file in the public
 * folder, then register its path. copy() fills the stream, and only then is the row made the
 * default for the type. Any exception on that path leaves result at ERROR, so exactly one
 * broadcast goes out per intent.
 */
package com.cyritix.besthdmotorcyclesounds;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Makes a track the default ringtone (type 1), notification sound (2) or alarm sound (4): copies
 * it into the shared folder of that type, registers it in MediaStore and sets it as the default.
 * The outcome is a local broadcast, RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {
  /**
   * PREFIX namespaces both the extra keys and the two broadcast actions, so a receiver listens for
   * PREFIX + "RINGTONE_SET" and PREFIX + "ERROR".
   */
  private static final String PREFIX = "com.cyritix.besthdmotorcyclesounds.SetRingtoneService.";

  public SetRingtoneService() {
    super("SetRingtoneService");
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    // ERROR until the last step succeeds, so a missing AUDIO_ITEM extra (a NullPointerException on
    // item), a bad type or any I/O failure still ends in an ERROR broadcast.
    String result = "ERROR";
    try {
      AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
      String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
      int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
      // Resolved before anything is written, so a type other than 1, 2 or 4 throws with no file or
      // row created.
      String directory = getDirectory(type);
      // Only the last segment names the copy: an item uri "sounds/rev.mp3" gives "rev.mp3".
      String name = Uri.parse(item.uri).getLastPathSegment();
      // An extension the map does not know yields null, and the row then falls back to
      // "audio/mpeg".
      String mimeType = MimeTypeMap.getSingleton()
          .getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name));
      ContentValues values = new ContentValues();
      values.put(MediaStore.MediaColumns.TITLE, item.title);
      values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
      // getDirectory has already limited type to the three constants, so exactly one of the three
      // flags is true.
      values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
      values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
          type == RingtoneManager.TYPE_NOTIFICATION);
      values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
      values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
      ContentResolver resolver = getContentResolver();
      Uri uri;
      OutputStream out;
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        // Scoped storage: MediaStore places the file in the shared folder and hands out a stream.
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        // Gives a path such as "Ringtones/", relative to the shared storage root.
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory + "/");
        uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        // The stream is opened only for a row that insert actually created; a null out is rejected
        // below.
        out = uri != null ? resolver.openOutputStream(uri) : null;
      } else {
        File dir = Environment.getExternalStoragePublicDirectory(directory);
        // mkdirs' result is not checked; if the folder cannot be made, the FileOutputStream below
        // throws and the result stays ERROR.
        dir.mkdirs();
        File file = new File(dir, name);
        // Overwrites any existing file of the same name in that folder.
        out = new FileOutputStream(file);
        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        // Here the row is inserted after the file is open, and a refused insert only shows up as a
        // null uri after the copy.
        uri = resolver.insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()),
            values);
      }
      if (out == null) {
        throw new IOException("MediaStore refused " + name);
      }
      // copy closes out whether or not the copy succeeds.
      copy(item, folder, out);
      if (uri == null) {
        throw new IOException("MediaStore refused " + name);
      }
      // Any exception from setting the default is caught below and reported as ERROR.
      RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
      result = "RINGTONE_SET";
    } catch (Exception e) {
      e.printStackTrace();
    }
    Intent broadcast = new Intent(PREFIX + result);
    // The broadcast carries CATEGORY_DEFAULT, so a receiver's filter must list that category or it
    // will not match.
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
  }

  private static String getDirectory(int type) {
    switch (type) {
      case RingtoneManager.TYPE_RINGTONE:
        return Environment.DIRECTORY_RINGTONES;
      case RingtoneManager.TYPE_NOTIFICATION:
        return Environment.DIRECTORY_NOTIFICATIONS;
      case RingtoneManager.TYPE_ALARM:
        return Environment.DIRECTORY_ALARMS;
      default:
        throw new IllegalArgumentException("Invalid type: " + type);
    }
  }

  /** Copies an asset (from the playlist folder) or downloads a URL track into out, closing it. */
  private void copy(AudioItem item, String folder, OutputStream out) throws IOException {
    HttpURLConnection connection = null;
    // The try-with-resources closes the caller's stream on every path, including a failed HTTP
    // status.
    try (OutputStream output = out) {
      InputStream in;
      if (item.isAsset()) {
        // A null or empty folder leaves the asset path as item.uri; folder "sounds" with uri
        // "rev.mp3" gives "sounds/rev.mp3".
        String path = folder == null || folder.isEmpty() ? item.uri : folder + "/" + item.uri;
        in = getAssets().open(path);
      } else {
        connection = (HttpURLConnection) new URL(item.uri).openConnection();
        int status = connection.getResponseCode();
        // Any status but 200, 404 for example, aborts before the output is touched.
        if (status != HttpURLConnection.HTTP_OK) {
          throw new IOException("HTTP " + status + " for " + item.uri);
        }
        in = connection.getInputStream();
      }
      try (InputStream input = in) {
        // Copies in 8 KiB chunks until read reports end of stream with -1.
        byte[] buffer = new byte[8192];
        int count;
        while ((count = input.read(buffer)) != -1) {
          output.write(buffer, 0, count);
        }
      }
    } finally {
      // Only URL tracks open a connection; asset copies have nothing to disconnect.
      if (connection != null) {
        connection.disconnect();
      }
    }
  }
}
