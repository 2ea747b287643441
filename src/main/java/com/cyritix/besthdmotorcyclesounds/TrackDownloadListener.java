/*
 * Passes download callbacks for one AudioItem to Audio59792: a finished download shows that item's
 * track info, and some status codes store the download directory on the owner.
 */
package com.cyritix.besthdmotorcyclesounds;

final class TrackDownloadListener implements Downloader.DownloadListener {
    final Audio59792 audio;
    final AudioItem item;

    TrackDownloadListener(Audio59792 owner, AudioItem audioItem)
    {
        audio = owner;
        item = audioItem;
    }

    @Override
    public final void onDownloadFinished(DownloadResult result)
    {
        audio.showTrackInfo(item, result);
    }

    @Override
    public final void onDownloadStatus(String downloadDir, int permsErrOrNoExtDir)
    {
        // Codes -3 and -1 both store downloadDir in unavailableDownloadDir; any other code leaves
        // that field unchanged.
        switch (permsErrOrNoExtDir) {
        case -3:
            audio.unavailableDownloadDir = downloadDir;
        //Intentional fall-through
        case -1:
            audio.unavailableDownloadDir = downloadDir;
        }
    }
}
