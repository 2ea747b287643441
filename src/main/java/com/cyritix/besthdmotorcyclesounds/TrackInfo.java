package com.cyritix.besthdmotorcyclesounds;

import android.media.MediaMetadataRetriever;

/** A track's tags; a missing or blank tag is "". */
final class TrackInfo {
  public String artist;
  public String album;
  public String year;

  TrackInfo(String artist, String album, String year)
  {
    this.artist = artist;
    this.album = album;
    this.year = year;
  }

  /** Reads the tags of the retriever's data source. */
  static TrackInfo read(MediaMetadataRetriever retriever)
  {
    return new TrackInfo(
        tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST),
        tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM),
        tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR));
  }

  private static String tag(MediaMetadataRetriever retriever, int key)
  {
    String value = retriever.extractMetadata(key);
    return value == null ? "" : value.trim();
  }
}
