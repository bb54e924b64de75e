/*
 * Drives each album's launcher activity through Robolectric, with the cache service bound through
 * AndroidSystem and downloads served by a local HttpServer on a free port. /track.mp3 answers at
 * once with fixed bytes, while /slow.mp3 sends 1 KB and then waits on slowGate, so a cancel can
 * reach a download that is still running. open, choose and row are the steps most tests repeat:
 * launch a screen, long-press a row and pick a dialog item. Every screen opened and every receiver
 * registered is recorded, so tearDown can destroy and unregister whatever a test leaves behind.
 */
package com.draderen.farrukoofflinealbums;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * The album screens as started from their launcher entries, with their services run by
 * AndroidSystem and downloads served on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class AlbumScreenTest {
    /**
     * Launcher activities are found by these class names; lowercased they also name each album's
     * cache and playlist id, for example audio472459.
     */
    private static final String[] ALBUMS =
            {"Audio471013", "Audio472452", "Audio472455", "Audio472457", "Audio472459", "Audio472461"};
    // the items of the long-press choice
    private static final int TRACK_INFO = 0;
    /**
     * The indices of the long-press dialog items, so their order must match the dialog's list.
     */
    private static final int DOWNLOAD = 1;
    private static final int CANCEL = 2;
    private static final int DELETE = 3;
    /**
     * The body of /track.mp3; a downloaded file must equal these bytes.
     */
    private static final byte[] AUDIO = "placeholder audio bytes".getBytes();

    /**
     * Screens closed through close() stay in the list, and tearDown skips them because they are
     * already destroyed.
     */
    private final List<ActivityController<? extends AudioActivity>> screens = new ArrayList<>();
    private final List<BroadcastReceiver> receivers = new ArrayList<>();
    private AndroidSystem system;
    private HttpServer server;
    /**
     * Opened by the test after its cancel, or by tearDown, so the slow handler is not left
     * waiting.
     */
    private final CountDownLatch slowGate = new CountDownLatch(1);
    /**
     * Counted down when the slow handler's writes fail, that is, when the client has dropped the
     * connection.
     */
    private final CountDownLatch slowHungUp = new CountDownLatch(1);

    @Before
    public void setUp() throws IOException {
        system = new AndroidSystem();
        system.bind(AudioCacheService.class);
        for (String album : ALBUMS) {
            // Each album's cache, for example audio471013.cache, is registered before any screen
            // opens.
            AudioCacheService.registerCache(album.toLowerCase() + ".cache", null);
        }
        // Port 0 lets the system pick a free port; url() reads back the real one.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/track.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, AUDIO.length);
            exchange.getResponseBody().write(AUDIO);
            exchange.close();
        });
        // 1 KB, then nothing until the test opens the gate: the download is running when cancelled
        server.createContext("/slow.mp3", this::serveSlowly);
        // A pool, so a slow handler blocked on the gate does not hold up /track.mp3 requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    @After
    public void tearDown() {
        for (ActivityController<? extends AudioActivity> screen : screens) {
            // Only screens a test left open are taken down here.
            if (!screen.get().isDestroyed()) {
                screen.pause().stop().destroy();
            }
        }
        for (BroadcastReceiver receiver : receivers) {
            LocalBroadcastManager.getInstance(system.app).unregisterReceiver(receiver);
        }
        // Releases a slow handler that is still waiting, before the server is stopped without
        // delay.
        slowGate.countDown();
        server.stop(0);
    }

    @Test
    public void everyAlbumShowsItsTracksAndSavesThemThenLoadsTheSavedFile() {
        for (String album : ALBUMS) {
            // A null playlist leaves the screen to build its own from the album's resources, and
            // the rows must match the titles array.
            AudioActivity screen = open(album, null);
            String[] titles = screen.getResources().getStringArray(screen.getTitlesId());
            assertEquals(album, asList(titles), rowTitles(screen));
            assertEquals(screen.getString(screen.getArtistId()), text(screen.findViewById(R.id.artist)));
            // The screen saves its playlist as <album id>.playlist among the app's private files,
            // the place PlaylistLoader uses.
            assertTrue(album, screen.getFileStreamPath(screen.getAlbumId() + ".playlist").exists());
            close(screen);

            // Registered after the first screen closed, so only the second open is heard; hearing
            // PLAYLIST_LOADED alone shows the saved file was read and not expanded again.
            List<String> heard = listen(screen.getActionPrefix() + "broadcast.PLAYLIST_LOADED",
                    screen.getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
            AudioActivity again = open(album, null);
            assertEquals(album, asList(screen.getActionPrefix() + "broadcast.PLAYLIST_LOADED"), heard);
            assertEquals(album, asList(titles), rowTitles(again));
        }
    }

    @Test
    public void tapPlaysTheTrackAndTheOptionsMenuPausesAndStops() {
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Records the shadow of each MediaPlayer as it is created, so the test can inspect the
        // player the service makes.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        AudioActivity screen = open("Audio472457", null);
        String url = screen.getCurrentPlaylist().tracks.get(1).path;
        // ShadowMediaPlayer needs media info for a data source before it can play it; here that is
        // 60000 ms long.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(60000, 0));

        row(screen, 1).performClick();
        system.run();
        ShadowMediaPlayer player = players.get(0);
        assertEquals(DataSource.toDataSource(url), player.getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());

        Menu menu = new RoboMenu(screen);
        assertTrue(screen.onCreateOptionsMenu(menu));
        // The pause item toggles: the first choice pauses and the second resumes.
        assertTrue(screen.onOptionsItemSelected(menu.findItem(R.id.pause)));
        system.run();
        assertEquals(ShadowMediaPlayer.State.PAUSED, player.getState());
        assertTrue(screen.onOptionsItemSelected(menu.findItem(R.id.pause)));
        system.run();
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
        // Stop ends AudioService and takes its player to END.
        assertTrue(screen.onOptionsItemSelected(menu.findItem(R.id.stop)));
        system.run();
        assertNull(system.running(AudioService.class));
        assertEquals(ShadowMediaPlayer.State.END, player.getState());
    }

    @Test
    public void longPressDownloadsDeletesAndCancels() throws Exception {
        // The id matches the album's lowercased name, and both tracks point at the local server.
        Playlist playlist = new Playlist("audio472459", "Local");
        playlist.tracks.add(new AudioItem("Quick", "", url("/track.mp3"), "audio/mpeg"));
        playlist.tracks.add(new AudioItem("Slow", "", url("/slow.mp3"), "audio/mpeg"));
        AudioActivity screen = open("Audio472459", playlist);
        AudioCacheService cache = (AudioCacheService) system.running(AudioCacheService.class);

        choose(screen, 0, DOWNLOAD);
        system.runUntil(() -> screen.getString(R.string.status_downloaded).equals(status(screen, 0)));
        // The cache maps the URL to its local file, which must hold exactly the served bytes.
        File file = new File(cache.getFilePath(url("/track.mp3")));
        assertArrayEquals(AUDIO, Files.readAllBytes(file.toPath()));

        choose(screen, 0, DELETE);
        // A deleted track shows an empty status.
        system.runUntil(() -> status(screen, 0).isEmpty());
        assertFalse(file.exists());

        // The downloader is handed its intent without waiting for its worker, which the server
        // holds up after 1 KB, so the cancel reaches a running download.
        choose(screen, 1, DOWNLOAD);
        // Lets the long press's dialog choice post its service start, whose intent is then handed
        // to the system by hand.
        shadowOf(Looper.getMainLooper()).idle();
        system.start(shadowOf(system.app).getNextStartedService());
        // The download runs off the main thread, so its status is polled in real time for up to 10
        // seconds.
        long end = System.currentTimeMillis() + 10000;
        while (!screen.getString(R.string.status_downloading).equals(status(screen, 1))
                && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        assertEquals(screen.getString(R.string.status_downloading), status(screen, 1));
        choose(screen, 1, CANCEL);
        // Delivers the cancel request to the cache service.
        system.start(shadowOf(system.app).getNextStartedService());
        // Lets the server write again; the writes fail only if the client has disconnected.
        slowGate.countDown();
        system.runUntil(() -> screen.getString(R.string.status_cancelled).equals(status(screen, 1)));
        // The server's declared length is 1024³ bytes and it would write 16 × 1024 chunks of 64
        // KB, the same 1 GiB, so it counts down only if the client hung up.
        assertTrue("the download did not stop", slowHungUp.await(10, TimeUnit.SECONDS));
    }

    @Test
    public void trackInfoOfEveryAlbum() {
        for (String album : ALBUMS) {
            String id = album.toLowerCase();
            Playlist playlist = new Playlist(id, "Local");
            // The query string gives each album a distinct URL for the same handler, so each cache
            // entry is new.
            AudioItem downloaded = new AudioItem("Tagged " + id, "", url("/track.mp3?" + id), "audio/mpeg");
            // Never chosen for download, so its info shows only title and path.
            AudioItem remote = new AudioItem("Remote " + id, "", "http://example.com/" + id + ".mp3", "audio/mpeg");
            playlist.tracks.addAll(asList(downloaded, remote));
            AudioActivity screen = open(album, playlist);
            AudioCacheService cache = (AudioCacheService) system.running(AudioCacheService.class);
            choose(screen, 0, DOWNLOAD);
            system.runUntil(() -> cache.isInCache(downloaded.path));
            String path = cache.getFilePath(downloaded.path);
            // Tags are keyed by the cached file's path, which ItemLookup gives to setDataSource.
            ShadowMediaMetadataRetriever.addMetadata(path, METADATA_KEY_ARTIST, "Artist of " + id);
            ShadowMediaMetadataRetriever.addMetadata(path, METADATA_KEY_ALBUM, "Album of " + id);
            ShadowMediaMetadataRetriever.addMetadata(path, METADATA_KEY_YEAR, "1999");

            assertEquals("Title: Tagged " + id + "\nArtist: Artist of " + id + "\nAlbum: Album of " + id
                    + "\nYear: 1999\nPath: " + downloaded.path, trackInfo(screen, 0));
            assertEquals("Title: Remote " + id + "\nPath: " + remote.path, trackInfo(screen, 1));

            // Makes setDataSource throw for this file, so ItemLookup reports an error and the
            // screen shows a toast.
            ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(path),
                    new IllegalArgumentException("unreadable"));
            // Counted first, so the wait ends only on a new toast.
            int toasts = ShadowToast.shownToastCount();
            choose(screen, 0, TRACK_INFO);
            system.runUntil(() -> ShadowToast.shownToastCount() > toasts);
            assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
            assertEquals("unreadable", screen.errorMessage);
            close(screen);
        }
    }

    @Test
    public void coverTakesItsWorkedOutSizeAndLeavingUnhooksTheTrackList() {
        AudioActivity screen = open("Audio472461", null);
        AspectRatioImageView cover = screen.findViewById(R.id.cover);
        // The cover image arrives asynchronously and is sized once laid out.
        system.runUntil(() -> cover.getDrawable() != null && cover.getHeight() > 0);
        // adjustTo width|height, heightRatio 0.5 of the album view: a square cover no higher than
        // half the album view
        View album = screen.findViewById(R.id.album);
        // Example: an album view 320 wide and 480 high gives min(320, 240) = 240, rounded by the +
        // 0.5, for both sides.
        int side = (int) (Math.min(album.getWidth(), album.getHeight() * 0.5) + 0.5);
        // Shows that the height limit, not the width, set the size.
        assertTrue(side < album.getWidth());
        assertEquals(side, cover.getWidth());
        assertEquals(side, cover.getHeight());

        // A reference that is no ancestor, and a height left open (size 0) as in a scroll view:
        // the drawable's own size
        AspectRatioImageView open = new AspectRatioImageView(screen, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.adjustTo, "width|height").addAttribute(R.attr.heightRatio, "0.5")
                .addAttribute(R.attr.referenceView, "@id/tracks").build());
        open.setImageBitmap(Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888));
        ((ViewGroup) album).addView(open);
        // Width fixed at 400 and height left unspecified; the view must fall back to the 100 × 50
        // bitmap's own size.
        open.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        assertEquals(100, open.getMeasuredWidth());
        assertEquals(50, open.getMeasuredHeight());

        RecyclerView tracks = screen.findViewById(R.id.tracks);
        assertNotNull(tracks.getAdapter());
        close(screen);
        // Destroying the screen must detach the track list's adapter.
        assertNull(tracks.getAdapter());
    }

    /**
     * Finds the launcher entry whose class name ends in the album name and starts it with a launch
     * intent.
     */
    private AudioActivity open(String album, Playlist current) {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(system.app.getPackageName());
        for (ResolveInfo info : system.app.getPackageManager().queryIntentActivities(main, 0)) {
            if (info.activityInfo.name.endsWith("." + album)) {
                Intent launch = new Intent(main).setClassName(info.activityInfo.packageName, info.activityInfo.name);
                ActivityController<? extends AudioActivity> screen;
                try {
                    screen = Robolectric.buildActivity(
                            Class.forName(info.activityInfo.name).asSubclass(AudioActivity.class), launch);
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
                // Set before setup so the playlist is in place when the screen is created.
                screen.get().setCurrentPlaylist(current);
                screens.add(screen);
                screen.setup();
                system.run();
                if (current == null) {
                    // the cover loads on Glide's threads; rows move down when it arrives
                    AspectRatioImageView cover = screen.get().findViewById(R.id.cover);
                    system.runUntil(() -> cover.getDrawable() != null);
                }
                // Lets layout settle so rows can be found.
                frame();
                return screen.get();
            }
        }
        // Reached only when no launcher entry in the package ends with the album name.
        throw new AssertionError("no launcher entry for " + album);
    }

    /**
     * Destroys the matching screen; it stays listed, and tearDown skips it.
     */
    private void close(AudioActivity activity) {
        for (ActivityController<? extends AudioActivity> screen : screens) {
            if (screen.get() == activity) {
                screen.pause().stop().destroy();
            }
        }
        system.run();
    }

    /**
     * Collects the received actions in order; the receiver is kept so tearDown can unregister it.
     */
    private List<String> listen(String... actions) {
        final List<String> heard = new ArrayList<>();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent.getAction());
            }
        };
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(system.app).registerReceiver(receiver, filter);
        receivers.add(receiver);
        return heard;
    }

    /**
     * Opens the info dialog for a row, reads its message and dismisses it, then idles the main
     * looper so the screen's flag is cleared.
     */
    private String trackInfo(AudioActivity screen, int position) {
        choose(screen, position, TRACK_INFO);
        system.runUntil(() -> screen.trackInfoShown);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        String info = text(dialog.findViewById(android.R.id.message));
        dialog.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(screen.trackInfoShown);
        return info;
    }

    private void choose(AudioActivity screen, int position, int action) {
        assertTrue(row(screen, position).performLongClick());
        // Clicks a dialog item by its index, one of the constants above.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(action);
    }

    private View row(AudioActivity screen, int position) {
        RecyclerView tracks = screen.findViewById(R.id.tracks);
        // Scrolling and a frame make sure the row has a bound view holder; without them
        // findViewHolderForAdapterPosition can return null.
        tracks.scrollToPosition(position);
        frame();
        return tracks.findViewHolderForAdapterPosition(position).itemView;
    }

    private List<String> rowTitles(AudioActivity screen) {
        List<String> titles = new ArrayList<>();
        RecyclerView tracks = screen.findViewById(R.id.tracks);
        for (int i = 0; i < tracks.getAdapter().getItemCount(); i++) {
            titles.add(text(row(screen, i).findViewById(R.id.track_title)));
        }
        return titles;
    }

    private String status(AudioActivity screen, int position) {
        return text(row(screen, position).findViewById(R.id.track_status));
    }

    /** Lets the main thread draw a frame, which lays out what changed. */
    private static void frame() {
        // 20 ms of looper time is enough for one frame.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    /**
     * Uses the port the server was given in setUp.
     */
    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * Serves a body declared as 1 GiB: it sends 1 KB and flushes so the client sees the download
     * start, then waits on the gate for up to 10 seconds.
     */
    private void serveSlowly(HttpExchange exchange) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
        exchange.sendResponseHeaders(200, 1024 * 1024 * 1024);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(new byte[1024]);
            out.flush();
            slowGate.await(10, TimeUnit.SECONDS);
            // 16 × 1024 writes of 64 KB fill the declared length; a client that has gone away
            // makes one of them throw.
            for (int i = 0; i < 16 * 1024; i++) {
                out.write(new byte[64 * 1024]);
            }
        } catch (IOException | InterruptedException e) {
            // An interrupted wait also counts down, and the exchange is closed either way.
            slowHungUp.countDown();
        } finally {
            exchange.close();
        }
    }
}
