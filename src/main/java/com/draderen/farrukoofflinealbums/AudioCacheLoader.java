/*
 * Load requests run one at a time on the service's worker thread. onHandleIntent picks one of the
 * four broadcast actions and lets the static read fill the shared map through
 * AudioCacheMap.putJson. Each request ends in exactly one local broadcast, even when the filename
 * is missing. AudioCacheUpdater also calls read directly, without this service.
 */
package com.draderen.farrukoofflinealbums;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a cache file from the app's private files into the map registered under its name,
 * registering a new map when there is none, and broadcasts the outcome with the FILENAME and
 * MERGE_AND_DELETE extras it was given.
 */
public class AudioCacheLoader extends IntentService {
    public static final String BROADCAST_LOADED = "com.example.farrukoofflinealbums.AudioCacheLoader.broadcast.LOADED";
    public static final String BROADCAST_FILE_NOT_FOUND = "com.example.farrukoofflinealbums.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    public static final String BROADCAST_CANCELLED = "com.example.farrukoofflinealbums.AudioCacheLoader.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = "com.example.farrukoofflinealbums.AudioCacheLoader.broadcast.ERROR";

    public static final String EXTRA_FILENAME = "com.example.farrukoofflinealbums.extra.FILENAME";
    public static final String EXTRA_MERGE_AND_DELETE = "com.example.farrukoofflinealbums.extra.MERGE_AND_DELETE";

    /**
     * Set at teardown; a load not yet started is then reported as cancelled.
     */
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // ERROR is the default, so a missing or empty FILENAME, or any failure other than a
        // missing file, reports ERROR; with no extra, FILENAME in the broadcast is null.
        String result = BROADCAST_ERROR;
        if (filename != null && filename.length() > 0) {
            if (cancelled) {
                result = BROADCAST_CANCELLED;
            } else {
                // The map is registered before reading, so it stays registered (empty) when the
                // file is missing. If parsing fails partway, the items already put remain in it.
                AudioCacheMap cacheMap = AudioCacheService.getCache(filename);
                if (cacheMap == null) {
                    cacheMap = new AudioCacheMap(null);
                    AudioCacheService.registerCache(filename, cacheMap);
                }
                try {
                    // Items are added to whatever the map already holds: keys in the file replace
                    // existing items, and other keys are kept.
                    read(this, filename, cacheMap);
                    result = BROADCAST_LOADED;
                } catch (FileNotFoundException ex) {
                    result = BROADCAST_FILE_NOT_FOUND;
                } catch (IOException | JSONException | IllegalArgumentException ex) {
                    ex.printStackTrace();
                }
            }
        }
        Intent ret = new Intent(result);
        ret.addCategory(Intent.CATEGORY_DEFAULT);
        ret.putExtra(EXTRA_FILENAME, filename);
        // The loader itself does nothing with this flag; it only passes it back, defaulting to
        // false.
        ret.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(ret);
    }

    /**
     * Puts the items of the private file filename into cacheMap. A missing file is a
     * FileNotFoundException.
     */
    static void read(Context context, String filename, AudioCacheMap cacheMap) throws IOException, JSONException {
        // A missing file throws FileNotFoundException here, which onHandleIntent reports as
        // FILE_NOT_FOUND.
        InputStream in = context.openFileInput(filename);
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) >= 0) {
                bytes.write(buffer, 0, count);
            }
            // The text is decoded only after all bytes are read, so a multi-byte UTF-8 character
            // split across two 8192-byte reads still decodes correctly.
            cacheMap.putJson(new JSONObject(bytes.toString("UTF-8")));
        } finally {
            in.close();
        }
    }
}
