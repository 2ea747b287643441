/*
 * An AudioItem describes a track by title, uri, description and Type, plus album, artist and year,
 * which default to empty. It travels between components as a Parcelable. Playback identity
 * compares only type, uri and title, so two items that differ in their tags still count as the
 * same track.
 */
package com.cyritix.besthdmotorcyclesounds;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: an asset file, a URL to a file, or a live stream.
 */
public class AudioItem implements Parcelable {
  public enum Type {
    ASSET, URL, LIVE_STREAM;

    public boolean isLiveStream() {
      return this == LIVE_STREAM;
    }

    /** Maps the names used in R.array.Audio59792_track_types: "asset", "url" and "stream". */
    public static Type fromName(String name) {
      if ("stream".equals(name)) {
        return LIVE_STREAM;
      }
      // Any other name, null included, gives ASSET.
      return "url".equals(name) ? URL : ASSET;
    }
  }

  /**
   * One shared instance, returned by every call to empty().
   */
  private static final AudioItem EMPTY = new AudioItem("", "", "", Type.ASSET);

  public String title;
  public String album = "";
  public String artist = "";
  public String year = "";
  public String uri;
  public String description;
  public Type type;

  public AudioItem(String title, String uri, String description, Type type) {
    this.title = title;
    this.uri = uri;
    this.description = description;
    this.type = type;
  }

  public static AudioItem empty() {
    return EMPTY;
  }

  /**
   * True for live streams as well as URL files, so it is not the same as isDownloadable.
   */
  public boolean isUrl() {
    return type != Type.ASSET;
  }

  public boolean isAsset() {
    return type == Type.ASSET;
  }

  /** A URL to a file can be downloaded; a live stream has no end and cannot. */
  public boolean isDownloadable() {
    return type == Type.URL;
  }

  public boolean isSameAs(AudioItem other) {
    // Album, artist, year and description are ignored, and a null uri or title matches another
    // null.
    return other != null && type == other.type && equal(uri, other.uri) && equal(title, other.title);
  }

  public static boolean areSame(AudioItem a, AudioItem b) {
    return a == b || (a != null && a.isSameAs(b));
  }

  private static boolean equal(String a, String b) {
    return a == null ? b == null : a.equals(b);
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel out, int flags) {
    // All seven values go out as one string array, and createFromParcel reads them back by
    // position, so the order here and there must stay in step.
    out.writeStringArray(new String[] {title, album, artist, year, uri, description, type.name()});
  }

  public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
    @Override
    public AudioItem createFromParcel(Parcel in) {
      String[] v = in.createStringArray();
      // Indexes 0, 4, 5 and 6 hold title, uri, description and type, in the order writeToParcel
      // wrote them.
      AudioItem item = new AudioItem(v[0], v[4], v[5], Type.valueOf(v[6]));
      item.album = v[1];
      item.artist = v[2];
      item.year = v[3];
      return item;
    }

    @Override
    public AudioItem[] newArray(int size) {
      return new AudioItem[size];
    }
  };
}
