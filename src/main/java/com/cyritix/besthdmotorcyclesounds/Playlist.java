/*
 * Keeps an ordered list of AudioItems with a cursor, currentIndex, that next and previous move
 * according to the shuffle and repeat modes; -1 means no current track. PlaylistExpander builds a
 * Playlist from parallel resource string arrays, replacing each .m3u entry with the tracks listed
 * in that file, and build copies its fields and items into a new Playlist. PlaylistFile saves a
 * Playlist as JSON in the app's private files and reads it back. Both nested classes keep a
 * volatile state that cancel or another thread can set, and loops check it between lines or
 * entries. Reading an asset .m3u depends on the static appContext, which PlaylistExpander(Context)
 * or PlaylistFile.toPlaylist must have set first.
 */
package com.cyritix.besthdmotorcyclesounds;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * An ordered list of tracks with a cursor (the current track) and the repeat and shuffle modes
 * that move it.
 */
public class Playlist {
  public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

  public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

  public enum Ordering { MANUAL }

  public enum SkipReason { MANUAL }

  private static final Random random = new Random();

  public String id;
  public String name;
  /** Asset folder the track uris are relative to; "" is the assets root. */
  public String folder = "";
  public String description;
  public String imageUrl;
  public String creator;
  public String language;
  public RepeatMode repeatMode = RepeatMode.OFF;
  public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
  public Ordering ordering = Ordering.MANUAL;
  public AudioService.State serviceState = AudioService.State.STOPPED;
  public int rowSize;
  public int rowStyle;
  public int rowLayout;
  public int rowColor;
  private final List<AudioItem> items = new ArrayList<>();
  /**
   * -1 while no track is current; fromJson restores the saved value without checking it against
   * the track count.
   */
  private int currentIndex = -1;

  public int size() {
    return items.size();
  }

  public AudioItem getItem(int index) {
    return isValidIndex(index) ? items.get(index) : null;
  }

  public AudioItem getCurrentItem() {
    return getItem(currentIndex);
  }

  public int getCurrentIndex() {
    return currentIndex;
  }

  /**
   * Not checked: an out-of-range index makes getCurrentItem return null until the cursor moves
   * again.
   */
  public void setCurrentIndex(int index) {
    currentIndex = index;
  }

  public boolean isCurrentIndex(int index) {
    // -1 never counts as current, even when the cursor is -1.
    return index != -1 && index == currentIndex;
  }

  public boolean isValidIndex(int index) {
    return index >= 0 && index < items.size();
  }

  public int indexOf(AudioItem item) {
    return items.indexOf(item);
  }

  public int indexOfUri(String uri) {
    for (int i = 0; i < items.size(); i++) {
      // Tracks with a null uri are skipped; with duplicate uris the lowest index wins.
      if (items.get(i).uri != null && items.get(i).uri.equals(uri)) {
        return i;
      }
    }
    return -1;
  }

  /** The cache key of a track, its uri. */
  public String getEntry(int index) {
    AudioItem item = getItem(index);
    return item != null ? item.uri : null;
  }

  /**
   * Moves the cursor to the next track, a random one when shuffling. Past the end it wraps only
   * when repeating all tracks; otherwise -1 is returned and the cursor stays.
   */
  public int next(SkipReason reason) {
    int size = items.size();
    if (size == 0) {
      return -1;
    }
    // From -1 (no current track) this gives 0, the first track.
    int index = currentIndex + 1;
    if (shuffleMode == ShuffleMode.SHUFFLE) {
      // Shuffle can pick the current track again and ignores the repeat mode, so it never returns
      // -1 on a non-empty list.
      index = random.nextInt(size);
    } else if (index >= size) {
      // Example: 3 tracks, cursor 2: index 3 is past the end, so OFF or ONE_TRACK return -1 and
      // ALL_TRACKS wraps to 0.
      if (repeatMode != RepeatMode.ALL_TRACKS) {
        return -1;
      }
      index = 0;
    }
    currentIndex = index;
    return index;
  }

  /** Moves the cursor back one track, wrapping to the last only when repeating all tracks. */
  public int previous() {
    int index = currentIndex - 1;
    // Example under ALL_TRACKS with 3 tracks: cursor 0 (or -1) gives a negative index and wraps to
    // 2; an empty list returns -1.
    if (index < 0) {
      if (repeatMode != RepeatMode.ALL_TRACKS || items.isEmpty()) {
        return -1;
      }
      index = items.size() - 1;
    }
    currentIndex = index;
    return index;
  }

  public boolean isSame(Playlist other) {
    // Identity is the id alone; a playlist with a null id is not the same even as itself.
    return other != null && id != null && id.equals(other.id);
  }

  /** Same playlist holding the same tracks in the same order, at the same current track. */
  public boolean isEqualTo(Object other) {
    if (!(other instanceof Playlist) || !isSame((Playlist) other)) {
      return false;
    }
    Playlist playlist = (Playlist) other;
    if (playlist.size() != size() || playlist.currentIndex != currentIndex) {
      return false;
    }
    for (int i = 0; i < size(); i++) {
      if (!AudioItem.areSame(getItem(i), playlist.getItem(i))) {
        return false;
      }
    }
    return true;
  }

  private static boolean isPlaylistFile(String file) {
    // Case-insensitive, so "Idle.M3U" also counts.
    return file != null && file.toLowerCase().endsWith(".m3u");
  }

  /** True when one of the track files is an .m3u playlist that expanding turns into tracks. */
  public static boolean isExpandable(Context context, int typesId, int filesId) {
    // Only the files array is examined.
    for (String file : context.getResources().getStringArray(filesId)) {
      if (isPlaylistFile(file)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Builds a playlist from the parallel track arrays. An .m3u entry becomes one track per entry
   * of that file; cancel stops between entries.
   */
  public static class PlaylistExpander {
    /**
     * PENDING until the first addTracks, RUNNING while adding, FINISHED after build; CANCELLED is
     * kept once set.
     */
    private enum State { PENDING, RUNNING, FINISHED, CANCELLED }

    /**
     * Kept for the asset .m3u files of expanders made without a Context; a loaded PlaylistFile
     * also sets it.
     */
    private static Context appContext;

    public String id;
    public String name;
    public Ordering ordering = Ordering.MANUAL;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public String description;
    public String imageUrl;
    public String creator;
    public String language;
    public int rowSize;
    public int rowStyle;
    public int rowLayout;
    public int rowColor;
    private final List<AudioItem> items = new ArrayList<>();
    private volatile State state = State.PENDING;
    private boolean failed;

    public PlaylistExpander(Context context) {
      // Only stores the context; id and name stay null until assigned.
      appContext = context.getApplicationContext();
    }

    public PlaylistExpander(String id, String name) {
      this.id = id;
      this.name = name;
    }

    public PlaylistExpander addTracks(Context context, int filesId, int titlesId,
        int descriptionsId, int typesId) {
      Resources res = context.getResources();
      return addTracks(res.getStringArray(filesId), res.getStringArray(titlesId),
          res.getStringArray(descriptionsId), res.getStringArray(typesId));
    }

    public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions,
        String[] types) {
      // Only the first call moves PENDING to RUNNING, so a cancel made earlier still stops the
      // loop.
      if (state == State.PENDING) {
        state = State.RUNNING;
      }
      // The four arrays are read at the same index, so titles, descriptions and types need at
      // least as many entries as files; the title of an .m3u entry is not used.
      for (int i = 0; i < files.length && !isCancelled(); i++) {
        AudioItem.Type type = AudioItem.Type.fromName(types[i]);
        if (isPlaylistFile(files[i])) {
          addPlaylistFile(files[i], type, descriptions[i]);
        } else {
          items.add(new AudioItem(titles[i], files[i], descriptions[i], type));
        }
      }
      return this;
    }

    /** Reads an asset or URL .m3u: "#EXTINF:length,title" names the entry that follows it. */
    private void addPlaylistFile(String file, AudioItem.Type type, String description) {
      // ASSET .m3u files are opened through appContext's assets; every other type is opened as a
      // URL.
      try (InputStream in = type == AudioItem.Type.ASSET
          ? appContext.getAssets().open(file) : new URL(file).openStream()) {
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        String title = null;
        String line;
        while ((line = reader.readLine()) != null && !isCancelled()) {
          line = line.trim();
          // Example: "#EXTINF:42,Engine idle" sets the title "Engine idle" for the next entry
          // line.
          if (line.startsWith("#EXTINF:") && line.indexOf(',') > 0) {
            title = line.substring(line.indexOf(',') + 1).trim();
          } else if (line.length() > 0 && !line.startsWith("#")) {
            // A line without "://" is taken as an asset path; a full URL inside an asset .m3u
            // becomes URL, otherwise the .m3u's own type is kept.
            AudioItem.Type entryType = !line.contains("://") ? AudioItem.Type.ASSET
                : type == AudioItem.Type.ASSET ? AudioItem.Type.URL : type;
            // Without an #EXTINF title the name after the last '/' is used, e.g. "sounds/idle.mp3"
            // gives "idle.mp3".
            items.add(new AudioItem(title != null ? title : line.substring(line.lastIndexOf('/') + 1),
                line, description, entryType));
            // Reset so each #EXTINF title names only the entry that follows it.
            title = null;
          }
        }
      } catch (IOException e) {
        e.printStackTrace();
        // Entries read before the error stay in items, but build will return null.
        failed = true;
      }
    }

    /** The playlist, or null when an .m3u could not be read. */
    public Playlist build() {
      // A cancelled expander still builds from the tracks gathered so far; folder is not copied
      // and currentIndex stays -1.
      if (state != State.CANCELLED) {
        state = State.FINISHED;
      }
      if (failed) {
        return null;
      }
      Playlist playlist = new Playlist();
      playlist.id = id;
      playlist.name = name;
      playlist.ordering = ordering;
      playlist.shuffleMode = shuffleMode;
      playlist.repeatMode = repeatMode;
      playlist.description = description;
      playlist.imageUrl = imageUrl;
      playlist.creator = creator;
      playlist.language = language;
      playlist.rowSize = rowSize;
      playlist.rowStyle = rowStyle;
      playlist.rowLayout = rowLayout;
      playlist.rowColor = rowColor;
      // Copied into the new playlist's own list, so tracks added later do not reach it.
      playlist.items.addAll(items);
      return playlist;
    }

    public void cancel() {
      state = State.CANCELLED;
    }

    public boolean isCancelled() {
      return state == State.CANCELLED;
    }

    public boolean isPending() {
      return state == State.PENDING;
    }

    public boolean isRunning() {
      return state == State.RUNNING;
    }
  }

  /** A playlist saved as JSON in the app's files, with the time it was saved. */
  public static class PlaylistFile {
    public enum FileState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

    /**
     * Volatile so a cancel set on another thread is seen by the read loop.
     */
    public volatile FileState state = FileState.PENDING;
    public long savedTimeMillis;
    private Playlist playlist;

    public PlaylistFile() {
    }

    public PlaylistFile(Playlist playlist) {
      this.playlist = playlist;
    }

    /**
     * Throws FileNotFoundException when there is no such file; content that is not a saved
     * playlist leaves the FAILED state.
     */
    public void read(Context context, String name) throws IOException {
      if (isCancelled()) {
        return;
      }
      state = FileState.RUNNING;
      StringBuilder text = new StringBuilder();
      try (InputStream in = context.openFileInput(name)) {
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        String line;
        // Lines are joined without line breaks, which JSON parsing does not need.
        while ((line = reader.readLine()) != null && !isCancelled()) {
          text.append(line);
        }
      }
      if (isCancelled()) {
        return;
      }
      try {
        JSONObject json = new JSONObject(text.toString());
        savedTimeMillis = json.getLong("savedTimeMillis");
        playlist = fromJson(json.getJSONObject("playlist"));
        state = FileState.DONE;
      } catch (JSONException | IllegalArgumentException e) {
        state = FileState.FAILED;
      }
    }

    public void write(Context context, String name) throws IOException {
      state = FileState.RUNNING;
      // A JSONException marks FAILED and is rethrown as an IOException; an IOException from
      // opening or writing propagates with state still RUNNING.
      try (OutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE)) {
        JSONObject json = new JSONObject();
        json.put("savedTimeMillis", System.currentTimeMillis());
        json.put("playlist", toJson(playlist));
        out.write(json.toString().getBytes(StandardCharsets.UTF_8));
      } catch (JSONException e) {
        state = FileState.FAILED;
        throw new IOException(e);
      }
      state = FileState.DONE;
    }

    public Playlist toPlaylist(Context context) {
      // Sets the shared context for asset .m3u reading; the playlist is null until read has
      // reached DONE or a constructor supplied one.
      PlaylistExpander.appContext = context.getApplicationContext();
      return playlist;
    }

    public boolean isCancelled() {
      return state == FileState.CANCELLED;
    }

    public boolean hasFailed() {
      return state == FileState.FAILED;
    }

    public boolean isPending() {
      return state == FileState.PENDING;
    }

    public boolean isRunning() {
      return state == FileState.RUNNING;
    }

    private static JSONObject toJson(Playlist playlist) throws JSONException {
      // ordering and serviceState are not saved, so a loaded playlist has MANUAL and STOPPED; a
      // null field passed to put leaves its key out.
      JSONObject json = new JSONObject()
          .put("id", playlist.id).put("name", playlist.name).put("folder", playlist.folder)
          .put("description", playlist.description).put("imageUrl", playlist.imageUrl)
          .put("creator", playlist.creator).put("language", playlist.language)
          .put("repeatMode", playlist.repeatMode.name())
          .put("shuffleMode", playlist.shuffleMode.name())
          .put("rowSize", playlist.rowSize).put("rowStyle", playlist.rowStyle)
          .put("rowLayout", playlist.rowLayout).put("rowColor", playlist.rowColor)
          .put("currentIndex", playlist.currentIndex);
      JSONArray tracks = new JSONArray();
      for (AudioItem item : playlist.items) {
        tracks.put(new JSONObject().put("title", item.title).put("album", item.album)
            .put("artist", item.artist).put("year", item.year).put("uri", item.uri)
            .put("description", item.description).put("type", item.type.name()));
      }
      return json.put("tracks", tracks);
    }

    private static Playlist fromJson(JSONObject json) throws JSONException {
      Playlist playlist = new Playlist();
      playlist.id = string(json, "id");
      playlist.name = string(json, "name");
      playlist.folder = string(json, "folder");
      playlist.description = string(json, "description");
      playlist.imageUrl = string(json, "imageUrl");
      playlist.creator = string(json, "creator");
      playlist.language = string(json, "language");
      // getString throws JSONException when the key is missing, giving the FAILED state in read.
      playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
      playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
      playlist.rowSize = json.getInt("rowSize");
      playlist.rowStyle = json.getInt("rowStyle");
      playlist.rowLayout = json.getInt("rowLayout");
      playlist.rowColor = json.getInt("rowColor");
      playlist.currentIndex = json.getInt("currentIndex");
      JSONArray tracks = json.getJSONArray("tracks");
      for (int i = 0; i < tracks.length(); i++) {
        JSONObject track = tracks.getJSONObject(i);
        AudioItem item = new AudioItem(string(track, "title"), string(track, "uri"),
            string(track, "description"), AudioItem.Type.valueOf(track.getString("type")));
        item.album = string(track, "album");
        item.artist = string(track, "artist");
        item.year = string(track, "year");
        playlist.items.add(item);
      }
      return playlist;
    }

    /** A JSON string, or null where null was saved (a null value leaves the key out). */
    private static String string(JSONObject json, String key) throws JSONException {
      // A missing key gives null, matching toJson, which leaves out null fields.
      return json.has(key) ? json.getString(key) : null;
    }
  }
}
