package com.cyritix.besthdmotorcyclesounds;

/**
 * Receives the result of a TrackInfoTask on the main thread. A callback that only handles stream
 * results still hears of a tag lookup: it gets the empty result.
 */
interface TrackInfoCallback {
  default void onDownloadComplete(DownloadResult result) {}

  default void onTrackInfo(TrackInfo info)
  {
    onDownloadComplete(DownloadResult.empty());
  }
}
