/*
 * Reads the tags of one track in the background with MediaMetadataRetriever and passes the
 * resulting TrackInfo, or null when a RuntimeException is thrown, to the callback's onTrackInfo.
 */
package com.cyritix.besthdmotorcyclesounds;

import android.media.MediaMetadataRetriever;
import java.util.HashMap;

/** Reads the tags of a file path or an http(s) url; null info when they cannot be read. */
final class FileInfoTask extends TrackInfoTask<String, TrackInfo> {
  FileInfoTask(TrackInfoCallback callback)
  {
    super(callback);
  }

  @Override
  protected TrackInfo doInBackground(String... uris)
  {
    String uri = uris[0];
    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
    try {
      // An http or https uri uses the overload that takes request headers, here an empty map; any
      // other string is opened as a local file path.
      if (uri.startsWith("http://") || uri.startsWith("https://")) {
        retriever.setDataSource(uri, new HashMap<String, String>());
      }
      else {
        retriever.setDataSource(uri);
      }
      return TrackInfo.read(retriever);
    }
    catch (RuntimeException e) {
      e.printStackTrace();
      return null;
    }
    finally {
      // Runs in finally so the retriever goes to release whether reading returned a result or
      // threw.
      release(retriever);
    }
  }

  @Override
  protected void onPostExecute(TrackInfo info)
  {
    callback.onTrackInfo(info);
  }
}
