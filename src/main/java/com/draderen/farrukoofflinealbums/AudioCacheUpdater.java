package com.draderen.farrukoofflinealbums;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file that is not the selected one: marks KEY downloaded
 * at PATH in the map of AUDIO_CACHE_FILENAME (the registered one, else the file's content) and
 * saves that file. Started with startForegroundService, it goes to the foreground for each
 * request. The result broadcast carries the request's extras.
 */
public class AudioCacheUpdater extends IntentService {
    public static final String ACTION_SET_DOWNLOADED = "com.example.farrukoofflinealbums.AudioCacheUpdater.action.SET_DOWNLOADED";

    public static final String BROADCAST_SAVED = "com.example.farrukoofflinealbums.AudioCacheUpdater.broadcast.SAVED";
    public static final String BROADCAST_CANCELLED = "com.example.farrukoofflinealbums.AudioCacheUpdater.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = "com.example.farrukoofflinealbums.AudioCacheUpdater.broadcast.ERROR";

    public static final String EXTRA_AUDIO_CACHE_FILENAME = "com.example.farrukoofflinealbums.extra.AUDIO_CACHE_FILENAME";
    public static final String EXTRA_KEY = "com.example.farrukoofflinealbums.extra.KEY";
    public static final String EXTRA_PATH = "com.example.farrukoofflinealbums.extra.PATH";

    static final int NOTIFICATION_ID = 3;

    /**
     * Set at teardown; an update not yet started is then reported as cancelled.
     */
    private volatile boolean cancelled;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(NOTIFICATION_ID, AudioCacheSaver.makeNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        String path = intent.getStringExtra(EXTRA_PATH);
        String result = BROADCAST_ERROR;
        if (filename != null && filename.length() > 0 && key != null && key.length() > 0
                && path != null && path.length() > 0) {
            if (cancelled) {
                result = BROADCAST_CANCELLED;
            } else {
                try {
                    AudioCacheMap cacheMap = AudioCacheService.getCache(filename);
                    if (cacheMap == null) {
                        cacheMap = new AudioCacheMap(null);
                        try {
                            AudioCacheLoader.read(this, filename, cacheMap);
                        } catch (FileNotFoundException ex) {
                            // a file not saved yet starts empty
                        }
                    }
                    cacheMap.setFileName(key, new File(path).getName());
                    cacheMap.setDownloaded(key, true);
                    cacheMap.setStatus(key, CacheItem.Status.DOWNLOADED);
                    AudioCacheSaver.write(this, filename, cacheMap);
                    result = BROADCAST_SAVED;
                } catch (IOException | JSONException | IllegalArgumentException ex) {
                    ex.printStackTrace();
                }
            }
        }
        Intent ret = new Intent(result);
        ret.addCategory(Intent.CATEGORY_DEFAULT);
        ret.putExtras(intent);
        ret.putExtra(EXTRA_KEY, key);
        ret.putExtra(EXTRA_PATH, path);
        LocalBroadcastManager.getInstance(this).sendBroadcast(ret);
    }
}
