package com.cyritix.besthdmotorcyclesounds;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import java.io.IOException;

/**
 * A cancellable background lookup of a track's info. The result goes to the callback on the main
 * thread, and not at all once the task is cancelled.
 */
abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
  final TrackInfoCallback callback;

  TrackInfoTask(TrackInfoCallback callback)
  {
    this.callback = callback;
  }

  // Frees the retriever's native resources. Its IOException (declared from API 33) is not a lookup failure.
  static void release(MediaMetadataRetriever retriever)
  {
    try {
      retriever.release();
    }
    catch (IOException e) {
      e.printStackTrace();
    }
  }
}
