package com.draderen.farrukoofflinealbums;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map registered under FILENAME to the app's private file of that name. Started with
 * startForegroundService, it goes to the foreground for each request.
 */
public class AudioCacheSaver extends IntentService {
    public static final String BROADCAST_SAVED = "com.example.farrukoofflinealbums.AudioCacheSaver.broadcast.SAVED";
    public static final String BROADCAST_CANCELLED = "com.example.farrukoofflinealbums.AudioCacheSaver.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = "com.example.farrukoofflinealbums.AudioCacheSaver.broadcast.ERROR";

    public static final String EXTRA_FILENAME = "com.example.farrukoofflinealbums.extra.FILENAME";

    static final int NOTIFICATION_ID = 2;

    /**
     * Set at teardown; a save not yet started is then reported as cancelled.
     */
    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(NOTIFICATION_ID, makeNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap cacheMap = AudioCacheService.getCache(filename);
        String result = BROADCAST_ERROR;
        if (cacheMap != null) {
            if (cancelled) {
                result = BROADCAST_CANCELLED;
            } else {
                try {
                    write(this, filename, cacheMap);
                    result = BROADCAST_SAVED;
                } catch (IOException | JSONException ex) {
                    ex.printStackTrace();
                }
            }
        }
        Intent ret = new Intent(result);
        ret.addCategory(Intent.CATEGORY_DEFAULT);
        ret.putExtra(EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(ret);
    }

    /**
     * The notification of a service that writes a cache file, on the audio_cache channel that
     * AudioCacheService creates.
     */
    static Notification makeNotification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.status_saving_cache))
                .setCategory(Notification.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setOngoing(true)
                .setShowWhen(false)
                .build();
    }

    /**
     * Writes cacheMap as JSON to the private file filename.
     */
    static void write(Context context, String filename, AudioCacheMap cacheMap) throws IOException, JSONException {
        OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
        try {
            out.write(cacheMap.toJson().toString().getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }
}
