/*
 * Track-info callback for one AudioItem: it removes dialog 3, clears the owner's pending
 * track-info task and item, fills the track fields from the item and the received info, and then
 * shows dialog 2.
 */
package com.cyritix.besthdmotorcyclesounds;

final class TrackInfoReceiver implements TrackInfoCallback {
  final Audio59792 audio;
  final AudioItem item;

  TrackInfoReceiver(Audio59792 owner, AudioItem audioItem)
  {
    audio = owner;
    item = audioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo info)
  {
    audio.removeDialog(3);

    audio.trackInfoTask = null;
    audio.trackInfoItem = null;
    audio.trackTitle = item.title;
    // A null info still opens dialog 2, with artist, album and year blank, which leaves the same
    // state as TrackInfoResetTask.
    if (info != null) {
      audio.trackArtist = info.artist;
      audio.trackAlbum = info.album;
      audio.trackYear = info.year;
    }
    else {
      audio.trackArtist = "";
      audio.trackAlbum = "";
      audio.trackYear = "";
    }

    audio.trackShoutcast = "";
    audio.trackDescription = item.description;
    audio.trackInfoScrollY = 0;
    audio.showingTrackInfo = true;
    audio.showDialog(2);
  }
}
