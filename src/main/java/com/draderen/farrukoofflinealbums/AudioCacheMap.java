package com.draderen.farrukoofflinealbums;

import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cache items of one cache file, keyed by URL. It holds no Context: downloaded files go to a
 * folder under java.io.tmpdir, which Android sets to the app's cache folder.
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onDeleted(String key, String path, boolean deleted);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    public AudioCacheListener.StatusListener statusListener;
    public DeleteListener deleteListener;
    /**
     * Filled by the loader and the updater on their worker threads while the service reads it.
     */
    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    public boolean contains(String key) {
        return key != null && items.containsKey(key);
    }

    /**
     * Never null: CacheItem.empty() when the key is not tracked.
     */
    public CacheItem getItem(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        return item != null ? item : CacheItem.empty();
    }

    private CacheItem obtainItem(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = CacheItem.empty();
            items.put(key, item);
        }
        return item;
    }

    public CacheItem.Status getStatus(String key) {
        return getItem(key).status;
    }

    public void setStatus(String key, CacheItem.Status status) {
        obtainItem(key).status = status;
        if (statusListener != null) {
            statusListener.onStatusChanged(key, status);
        }
    }

    public void setProgress(String key, int progress) {
        obtainItem(key).progress = progress;
    }

    public boolean isDownloaded(String key) {
        return getItem(key).downloaded;
    }

    public void setDownloaded(String key, boolean downloaded) {
        obtainItem(key).downloaded = downloaded;
    }

    public void setFileName(String key, String fileName) {
        obtainItem(key).fileName = fileName;
    }

    public String getFolder() {
        return new File(System.getProperty("java.io.tmpdir"), "audio_cache").getAbsolutePath();
    }

    /**
     * The folder and file name of the key's file, or "" when it has no file name.
     */
    public String getPath(String key) {
        String fileName = getItem(key).fileName;
        if (fileName == null || fileName.length() == 0) {
            return "";
        }
        return new File(getFolder(), fileName).getAbsolutePath();
    }

    /**
     * The last path segment of uri, numbered ("song-1.mp3") when a file in the folder or another
     * item of this map already has that name.
     */
    public String makeFileName(String uri) {
        String name = Uri.parse(uri).getLastPathSegment();
        if (name == null || name.length() == 0) {
            name = "audio";
        }
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";
        String fileName = name;
        for (int i = 1; isTaken(fileName, uri); i++) {
            fileName = base + "-" + i + extension;
        }
        return fileName;
    }

    private boolean isTaken(String fileName, String uri) {
        if (new File(getFolder(), fileName).exists()) {
            return true;
        }
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            if (!entry.getKey().equals(uri) && fileName.equals(entry.getValue().fileName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Takes the items of other that this map lacks or holds without a downloaded file. Where both
     * hold a downloaded file for one key, this map's is kept and other's is deleted.
     */
    public void merge(AudioCacheMap other) {
        for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
            String key = entry.getKey();
            CacheItem item = entry.getValue();
            CacheItem own = items.get(key);
            if (own == null || (!own.downloaded && item.downloaded)) {
                items.put(key, item);
            } else if (own.downloaded && item.downloaded && !own.fileName.equals(item.fileName)) {
                File file = new File(getFolder(), item.fileName);
                boolean deleted = file.delete() || !file.exists();
                if (deleteListener != null) {
                    deleteListener.onDeleted(key, file.getAbsolutePath(), deleted);
                }
            }
        }
    }

    JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            JSONObject value = new JSONObject();
            value.put("status", item.status.name());
            value.put("fileName", item.fileName);
            value.put("downloaded", item.downloaded);
            value.put("progress", item.progress);
            json.put(entry.getKey(), value);
        }
        return json;
    }

    /**
     * Puts the items of json, replacing those of the same key. An unknown status is an
     * IllegalArgumentException.
     */
    void putJson(JSONObject json) throws JSONException {
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            JSONObject value = json.getJSONObject(key);
            CacheItem item = CacheItem.empty();
            item.status = CacheItem.Status.valueOf(value.getString("status"));
            item.fileName = value.getString("fileName");
            item.downloaded = value.getBoolean("downloaded");
            item.progress = value.getInt("progress");
            items.put(key, item);
        }
    }
}
