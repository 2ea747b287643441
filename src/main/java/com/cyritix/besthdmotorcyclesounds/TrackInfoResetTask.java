/*
 * A Runnable that clears the pending track-info task and item, then shows dialog 2 for one
 * AudioItem with only its title and description filled in and every other track field blank.
 */
package com.cyritix.besthdmotorcyclesounds;

final class TrackInfoResetTask implements Runnable {
  final Audio59792 audio;
  final AudioItem item;

  TrackInfoResetTask(Audio59792 owner, AudioItem audioItem)	{
    audio = owner;
    item = audioItem;
  }

  public final void run()	{
    audio.removeDialog(3);
    audio.trackInfoTask = null;
    audio.trackInfoItem = null;

    audio.trackTitle = item.title;
    audio.trackArtist = "";
    audio.trackAlbum = "";
    audio.trackYear = "";
    audio.trackShoutcast = "";
    audio.trackDescription = item.description;
    audio.trackInfoScrollY = 0;

    audio.showingTrackInfo = true;
    audio.showDialog(2);
  }
}
