package com.cyritix.besthdmotorcyclesounds;

import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The entries of one cache file: track uri (the key) -> CacheItem. Holds at most capacity entries;
 * adding one more evicts the least recently used entry and deletes its file. Used from the main
 * thread and from worker threads, so every access is synchronized.
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onFileDeleted(String key, String fileName, boolean success);
    }

    /** A map that holds nothing: with capacity 0 every entry put into it is evicted at once. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public DeleteListener deleteListener;
    public AudioCacheContract.StatusListener statusListener;

    private final int capacity;
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(int capacity, DeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
        // Access order, so the eldest entry is the least recently used one.
        this.items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                if (size() > AudioCacheMap.this.capacity) {
                    deleteFile(eldest.getKey(), eldest.getValue());
                    return true;
                }
                return false;
            }
        };
    }

    private void deleteFile(String key, CacheItem item) {
        if (item.filePath.length() > 0) {
            File f = new File(getCachePath(), item.filePath);
            if (f.exists()) {
                boolean success = f.delete();
                DeleteListener listener = deleteListener;
                if (listener != null) {
                    listener.onFileDeleted(key, f.getAbsolutePath(), success);
                }
            }
        }
    }

    /** The entry of key, added when absent. */
    private CacheItem entry(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    private static CacheItem copy(CacheItem item) {
        CacheItem c = new CacheItem();
        c.cached = item.cached;
        c.filePath = item.filePath;
        c.status = item.status;
        c.offset = item.offset;
        return c;
    }

    /**
     * Adds the other map's entries that this map lacks. For a key both hold, this map's entry stays
     * unless only the other's entry has its file cached, so no downloaded file is forgotten.
     */
    public void merge(AudioCacheMap other) {
        if (other == null || other == this) {
            return;
        }
        LinkedHashMap<String, CacheItem> theirs = new LinkedHashMap<>();
        synchronized (other) {
            for (Map.Entry<String, CacheItem> e : other.items.entrySet()) {
                theirs.put(e.getKey(), copy(e.getValue()));
            }
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> e : theirs.entrySet()) {
                CacheItem mine = items.get(e.getKey());
                if (mine == null || (!mine.cached && e.getValue().cached)) {
                    items.put(e.getKey(), e.getValue());
                }
            }
        }
    }

    /** A copy of the entry of key, CacheItem.empty() when the key is not tracked. */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? copy(item) : CacheItem.empty();
    }

    public synchronized void setCached(String key, boolean cached) {
        if (key != null) {
            entry(key).cached = cached;
        }
    }

    public synchronized void setOffset(String key, int offset) {
        if (key != null) {
            entry(key).offset = offset;
        }
    }

    public synchronized boolean isTracked(String key) {
        return items.containsKey(key);
    }

    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.cached;
    }

    /**
     * Full path of the file of key in the cache folder, "" when it has no file name. A file name
     * that belongs to an entry is accepted as well (Audio59792 passes CacheItem.filePath).
     */
    public synchronized String getFilePath(String key) {
        CacheItem item = items.get(key);
        String name = item != null ? item.filePath : (findKey(key) != null ? key : "");
        return name.length() > 0 ? getCachePath() + "/" + name : "";
    }

    /** The key whose entry has this file name, "" when none has. */
    public synchronized String getUri(String filename) {
        String key = findKey(filename);
        return key != null ? key : "";
    }

    private String findKey(String filename) {
        if (filename != null && filename.length() > 0) {
            for (Map.Entry<String, CacheItem> e : items.entrySet()) {
                if (filename.equals(e.getValue().filePath)) {
                    return e.getKey();
                }
            }
        }
        return null;
    }

    /** The app's cache folder on external storage. */
    public String getCachePath() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.cyritix.besthdmotorcyclesounds/files/audio_cache").getAbsolutePath();
    }

    public void setStatus(String key, CacheItem.CacheStatus status) {
        setStatus(key, -1, status);
    }

    /** Sets the status and, when position is not negative, the playback offset. */
    public void setStatus(String key, int position, CacheItem.CacheStatus status) {
        if (key == null || status == null) {
            return;
        }
        boolean changed;
        synchronized (this) {
            CacheItem item = entry(key);
            changed = item.status != status;
            item.status = status;
            if (position >= 0) {
                item.offset = position;
            }
        }
        AudioCacheContract.StatusListener listener = statusListener;
        if (changed && listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    public synchronized CacheItem.CacheStatus getStatus(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.status : CacheItem.CacheStatus.NONE;
    }

    /**
     * A file name that stays the same for the same key: the MD5 of the key in hex plus the
     * extension of the URL's last path segment, e.g. "http://host/a/b.mp3?x=1" gives
     * "(32 hex digits).mp3".
     */
    public String createFileName(String key) {
        String name;
        try {
            byte[] md5 = MessageDigest.getInstance("MD5").digest(key.getBytes(StandardCharsets.UTF_8));
            name = String.format(Locale.ROOT, "%032x", new BigInteger(1, md5));
        } catch (NoSuchAlgorithmException e) {
            name = Integer.toHexString(key.hashCode());
        }
        String path = key.split("[?#]", 2)[0];
        String segment = path.substring(path.lastIndexOf('/') + 1);
        int dot = segment.lastIndexOf('.');
        if (dot >= 0 && segment.substring(dot + 1).matches("[A-Za-z0-9]{1,5}")) {
            name += segment.substring(dot);
        }
        return name;
    }

    public synchronized void setFileName(String key, String name) {
        if (key != null) {
            entry(key).filePath = name != null ? name : "";
        }
    }

    /** Writes the entries as a JSON array, least recently used first. */
    public void write(OutputStream out) throws IOException {
        JSONArray array = new JSONArray();
        try {
            synchronized (this) {
                for (Map.Entry<String, CacheItem> e : items.entrySet()) {
                    CacheItem item = e.getValue();
                    array.put(new JSONObject()
                            .put("key", e.getKey())
                            .put("cached", item.cached)
                            .put("file", item.filePath)
                            .put("status", item.status.name())
                            .put("offset", item.offset));
                }
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        out.write(array.toString().getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    /** Reads what write wrote into a new map with no listeners; bad content throws IOException. */
    public static AudioCacheMap read(InputStream in, int capacity) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; ) {
            bytes.write(buffer, 0, n);
        }
        AudioCacheMap map = new AudioCacheMap(capacity, null);
        try {
            JSONArray array = new JSONArray(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                CacheItem item = new CacheItem();
                item.cached = o.getBoolean("cached");
                item.filePath = o.getString("file");
                item.status = CacheItem.CacheStatus.valueOf(o.getString("status"));
                item.offset = o.getInt("offset");
                map.items.put(o.getString("key"), item);
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
        return map;
    }
}
