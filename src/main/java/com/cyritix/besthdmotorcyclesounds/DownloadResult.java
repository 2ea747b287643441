package com.cyritix.besthdmotorcyclesounds;

/**
 * A stream server's status (Shoutcast 7.html). status is non-zero when the stream is up. The one
 * empty instance stands for "no status" and is compared by identity.
 */
final class DownloadResult {
  private static final DownloadResult EMPTY = new DownloadResult(0, 0, 0, 0, 0, 0, "");

  public int status;
  public int currentListeners;
  public int uniqueListeners;
  public int peakListeners;
  public int maxListeners;
  public int bitrate;
  private final String text;

  DownloadResult(int status, int currentListeners, int uniqueListeners, int peakListeners,
      int maxListeners, int bitrate, String text)
  {
    this.status = status;
    this.currentListeners = currentListeners;
    this.uniqueListeners = uniqueListeners;
    this.peakListeners = peakListeners;
    this.maxListeners = maxListeners;
    this.bitrate = bitrate;
    this.text = text;
  }

  static DownloadResult empty()
  {
    return EMPTY;
  }

  /** The current song, "" if none. */
  String getText()
  {
    return text;
  }
}
