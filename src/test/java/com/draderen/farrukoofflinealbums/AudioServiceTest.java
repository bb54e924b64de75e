/*
 * Plays playlists through AudioService with Robolectric's MediaPlayer shadow, on which every track
 * lasts one second and starts at once. The create listener keeps the newest MediaPlayer, so
 * source() and the state checks always read the current player. AndroidSystem hands over the
 * started intents and destroys the service once it stops itself. endOfTrack advances the main
 * looper's clock by one track length, so the completion callback runs.
 */
package com.draderen.farrukoofflinealbums;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * JUnit creates a new instance for each test, so each test gets its own AndroidSystem, created
     * before setUp runs.
     */
    private final AndroidSystem system = new AndroidSystem();
    private MediaPlayer player;
    private Playlist playlist;

    @Before
    public void setUp() {
        // Every track lasts one second and prepares at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(1000, 0));
        // Replaced each time the service creates a player.
        ShadowMediaPlayer.setCreateListener((created, shadow) -> player = created);
        playlist = album("albumA", "http://127.0.0.1/a.mp3", "http://127.0.0.1/b.mp3");
    }

    private static Playlist album(String id, String... paths) {
        Playlist album = new Playlist(id, id);
        for (String path : paths) {
            album.tracks.add(new AudioItem(path, "", path, "audio"));
        }
        return album;
    }

    private String source() {
        return shadowOf(player).getDataSource().toString();
    }

    private void play(int index) {
        AudioService.play(system.app, playlist, index);
        system.run();
    }

    private void endOfTrack() {
        // 1000 ms is the duration MediaInfo gives every track, so the current track completes
        // during this idle.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        system.run();
    }

    @Test
    public void playsTheTrackFromItsUrlOrItsDownloadedFile() {
        play(1);
        assertEquals(DataSource.toDataSource("http://127.0.0.1/b.mp3").toString(), source());
        assertEquals(State.STARTED, shadowOf(player).getState());

        AudioCacheMap cache = new AudioCacheMap(null);
        cache.setFileName("http://127.0.0.1/a.mp3", "a.mp3");
        cache.setDownloaded("http://127.0.0.1/a.mp3", true);
        // Registered under the playlist's id plus .cache, so track 0 plays from the downloaded
        // file's path. It is cleared afterwards so no other test sees it.
        AudioCacheService.registerCache("albumA.cache", cache);
        play(0);
        assertEquals(DataSource.toDataSource(cache.getPath("http://127.0.0.1/a.mp3")).toString(), source());
        AudioCacheService.registerCache("albumA.cache", null);
    }

    @Test
    public void theNextTrackFollowsAndPlaybackEndsAfterTheLast() {
        play(0);
        endOfTrack();
        assertEquals(DataSource.toDataSource("http://127.0.0.1/b.mp3").toString(), source());
        assertEquals(State.STARTED, shadowOf(player).getState());
        endOfTrack();
        // After the last track the service has stopped itself and the player has been released.
        assertNull(system.running(AudioService.class));
        assertEquals(State.END, shadowOf(player).getState());
    }

    @Test
    public void pauseTogglesAndStopEndsTheService() {
        play(0);
        system.app.startService(new Intent(AudioService.ACTION_PAUSE, null, system.app, AudioService.class));
        system.run();
        assertEquals(State.PAUSED, shadowOf(player).getState());
        system.app.startService(new Intent(AudioService.ACTION_PAUSE, null, system.app, AudioService.class));
        system.run();
        assertEquals(State.STARTED, shadowOf(player).getState());
        system.app.startService(new Intent(AudioService.ACTION_STOP, null, system.app, AudioService.class));
        system.run();
        assertNull(system.running(AudioService.class));
        assertEquals(State.END, shadowOf(player).getState());
    }

    @Test
    public void aReloadedPlaylistReplacesTheOneBeingPlayedAndAnExpandedOneStopsIt() {
        play(0);
        // A load for another album leaves playback alone. The reload of albumA puts c where b was,
        // so after a ends, c plays.
        AudioService.onPlaylistLoaded(album("albumB", "http://127.0.0.1/x.mp3"));
        AudioService.onPlaylistLoaded(album("albumA", "http://127.0.0.1/a.mp3", "http://127.0.0.1/c.mp3"));
        endOfTrack();
        assertEquals(DataSource.toDataSource("http://127.0.0.1/c.mp3").toString(), source());

        // An expanded playlist of the album being played, here with no tracks, ends playback and
        // the service.
        AudioService.onPlaylistExpanded(album("albumA"));
        system.run();
        assertNull(system.running(AudioService.class));
        assertEquals(State.END, shadowOf(player).getState());
    }
}
