/*
 * doInBackground reads the tags of the first descriptor through TrackInfo.read, and onPostExecute
 * hands the result, null after a failure, unchanged to the callback kept by TrackInfoTask.
 */
package com.cyritix.besthdmotorcyclesounds;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import java.io.IOException;

/** Reads the tags of an asset and closes its descriptor; null info when they cannot be read. */
final class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {
  AssetInfoTask(TrackInfoCallback callback)
  {
    super(callback);
  }

  @Override
  protected TrackInfo doInBackground(AssetFileDescriptor... fds)
  {
    AssetFileDescriptor fd = fds[0];
    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
    try {
      // The start offset and length limit reading to this asset's bytes, since an asset descriptor
      // can point into a larger packed file.
      retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
      return TrackInfo.read(retriever);
    }
    catch (RuntimeException e) {
      e.printStackTrace();
      return null;
    }
    finally {
      // Runs on success and on failure, so the retriever is released and the descriptor closed
      // whatever TrackInfo.read did.
      release(retriever);
      try {
        fd.close();
      }
      catch (IOException e) {
        e.printStackTrace();
      }
    }
  }

  @Override
  protected void onPostExecute(TrackInfo info)
  {
    callback.onTrackInfo(info);
  }
}
