package com.draderen.farrukoofflinealbums;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * Plays the tracks of one playlist in turn with a MediaPlayer. A track plays from its downloaded
 * file when the album's cache map holds one, else from its URL.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener {
    public static final String ACTION_PLAY = "com.draderen.farrukoofflinealbums.AudioService.action.PLAY";
    public static final String ACTION_PAUSE = "com.draderen.farrukoofflinealbums.AudioService.action.PAUSE";
    public static final String ACTION_STOP = "com.draderen.farrukoofflinealbums.AudioService.action.STOP";
    public static final String EXTRA_INDEX = "com.draderen.farrukoofflinealbums.AudioService.extra.INDEX";

    /**
     * Static, so the playlist services can replace or drop it from their worker threads without an
     * instance.
     */
    private static volatile Playlist playlist;
    private static volatile AudioService instance;
    private MediaPlayer player;
    private int index;

    static void play(Context context, Playlist playlist, int index) {
        AudioService.playlist = playlist;
        Intent intent = new Intent(ACTION_PLAY, null, context, AudioService.class);
        intent.putExtra(EXTRA_INDEX, index);
        context.startService(intent);
    }

    // A reloaded playlist with the id of the one being played takes its place.
    static void onPlaylistLoaded(Playlist loaded) {
        Playlist current = playlist;
        if (loaded != null && current != null && loaded.id.equals(current.id)) {
            playlist = loaded;
        }
    }

    // The tracks of an expanded playlist changed, so playing it stops.
    static void onPlaylistExpanded(Playlist expanded) {
        Playlist current = playlist;
        if (expanded != null && current != null && expanded.id.equals(current.id)) {
            playlist = null;
            AudioService service = instance;
            if (service != null) {
                service.startService(new Intent(ACTION_STOP, null, service, AudioService.class));
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    @Override
    public void onDestroy() {
        release();
        instance = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = (intent != null) ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            playTrack(intent.getIntExtra(EXTRA_INDEX, 0));
        } else if (ACTION_PAUSE.equals(action)) {
            if (player != null) {
                if (player.isPlaying()) {
                    player.pause();
                } else {
                    player.start();
                }
            }
        } else if (ACTION_STOP.equals(action)) {
            stopSelf();
        }
        return START_NOT_STICKY;
    }

    private void playTrack(int trackIndex) {
        Playlist p = playlist;
        if (p == null || trackIndex < 0 || trackIndex >= p.tracks.size()) {
            stopSelf();
            return;
        }
        index = trackIndex;
        String source = p.tracks.get(trackIndex).path;
        AudioCacheMap cache = AudioCacheService.getCache(p.id + ".cache");
        if (cache != null && cache.isDownloaded(source)) {
            source = cache.getPath(source);
        }
        if (player == null) {
            player = new MediaPlayer();
            player.setOnPreparedListener(this);
            player.setOnCompletionListener(this);
        }
        player.reset();
        try {
            player.setDataSource(source);
            player.prepareAsync();
        } catch (IOException e) {
            e.printStackTrace();
            stopSelf();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mp.start();
    }

    // At the end of a track the next one starts; after the last one playback ends.
    @Override
    public void onCompletion(MediaPlayer mp) {
        playTrack(index + 1);
    }

    private void release() {
        if (player != null) {
            player.release();
            player = null;
        }
    }
}
