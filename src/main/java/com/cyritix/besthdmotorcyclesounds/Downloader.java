package com.cyritix.besthdmotorcyclesounds;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the status page (7.html) at the root of a live stream's Shoutcast server. Any failure
 * gives DownloadResult.empty().
 */
final class Downloader extends TrackInfoTask<String, DownloadResult> {
  private static final int TIMEOUT_MILLIS = 10000;

  /** Told of a download's end and of a download folder that cannot be used. */
  interface DownloadListener {
    void onDownloadFinished(DownloadResult result);

    void onDownloadStatus(String downloadDir, int permsErrOrNoExtDir);
  }

  Downloader(TrackInfoCallback callback)
  {
    super(callback);
  }

  @Override
  protected DownloadResult doInBackground(String... uris)
  {
    HttpURLConnection connection = null;
    try {
      URL stream = new URL(uris[0]);
      URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
      connection = (HttpURLConnection) page.openConnection();
      connection.setConnectTimeout(TIMEOUT_MILLIS);
      connection.setReadTimeout(TIMEOUT_MILLIS);
      // Shoutcast v1 answers 7.html only to a browser.
      connection.setRequestProperty("User-Agent", "Mozilla/5.0");
      ByteArrayOutputStream body = new ByteArrayOutputStream();
      try (InputStream in = connection.getInputStream()) {
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1; ) {
          body.write(buffer, 0, n);
        }
      }
      return parse(body.toString("UTF-8"));
    }
    catch (IOException | RuntimeException e) {
      e.printStackTrace();
      return DownloadResult.empty();
    }
    finally {
      if (connection != null) {
        connection.disconnect();
      }
    }
  }

  @Override
  protected void onPostExecute(DownloadResult result)
  {
    callback.onDownloadComplete(result);
  }

  /**
   * Parses "CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,
   * SONGTITLE" inside the page's markup; the title may hold commas. A page not of that form gives
   * the empty result.
   */
  static DownloadResult parse(String page)
  {
    String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
    if (fields.length < 7) {
      return DownloadResult.empty();
    }
    try {
      return new DownloadResult(
          Integer.parseInt(fields[1].trim()),
          Integer.parseInt(fields[0].trim()),
          Integer.parseInt(fields[4].trim()),
          Integer.parseInt(fields[2].trim()),
          Integer.parseInt(fields[3].trim()),
          Integer.parseInt(fields[5].trim()),
          fields[6].trim());
    }
    catch (NumberFormatException e) {
      return DownloadResult.empty();
    }
  }
}
