/*
 * Drives each album's playlist service through its intents and checks the local broadcasts it
 * answers with. setUp registers one receiver for the five broadcast names of every album. send
 * clears the collected intents, starts the requests, runs the system and turns each answer into a
 * short string such as "PLAYLIST_NOT_LOADED NOT_FOUND". Album pairs each service's action and
 * extra prefixes with method references to its static load-intent builder and playlist getter and
 * setter, so one test body covers all six services. Because that playlist slot is static, setUp
 * empties it before every test.
 */
package com.draderen.farrukoofflinealbums;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * Robolectric supplies the Android framework, so services, resources, preferences and app-private
 * files all work inside the JVM.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /** What an album screen knows of its playlist service. */
    private static final class Album {
        /**
         * The text after its first five characters, such as 471013, also names the service inside
         * prefix.
         */
        final String id;
        final Class<? extends Service> service;
        final String prefix;
        final String extra;
        /**
         * Called with the context and a file name; the tests add further extras to the intent it
         * returns.
         */
        final BiFunction<Context, String, Intent> loadIntent;
        /**
         * The getter's name differs between services, so it is passed in rather than called
         * directly.
         */
        final Supplier<Playlist> current;
        final Consumer<Playlist> setCurrent;
        /**
         * Four array resource ids in a fixed order: files, titles, descriptions, track types;
         * expand and the round-trip test index them 0 to 3.
         */
        final int[] arrays;

        Album(String id, Class<? extends Service> service, String domain,
                BiFunction<Context, String, Intent> loadIntent, Supplier<Playlist> current,
                Consumer<Playlist> setCurrent, int... arrays) {
            this.id = id;
            this.service = service;
            // For example, domain "com.example" and id "audio472455" give
            // "com.example.farrukoofflinealbums.Audio472455.PlaylistManager.", which begins every
            // action and broadcast name.
            this.prefix = domain + ".farrukoofflinealbums.Audio" + id.substring(5) + ".PlaylistManager.";
            // Extra keys carry no album number, so albums that share a domain also share extra
            // names.
            this.extra = domain + ".farrukoofflinealbums.PlaylistManager.extra.";
            this.loadIntent = loadIntent;
            this.current = current;
            this.setCurrent = setCurrent;
            this.arrays = arrays;
        }
    }

    /**
     * Three services read their playlist through getLoadedPlaylist or getLastPlaylist, and one
     * builds its intent with buildLoadIntent; the references hide these differences from the
     * tests.
     */
    private static final Album[] ALBUMS = {
        new Album("audio471013", Audio471013_PlaylistManager.class, "com.draderen",
                Audio471013_PlaylistManager::createLoadIntent, Audio471013_PlaylistManager::getCurrentPlaylist,
                Audio471013_PlaylistManager::setCurrentPlaylist, R.array.audio471013_files,
                R.array.audio471013_titles, R.array.audio471013_descriptions, R.array.audio471013_track_types),
        new Album("audio472452", Audio472452_PlaylistManager.class, "com.examplestudio",
                Audio472452_PlaylistManager::createLoadIntent, Audio472452_PlaylistManager::getCurrentPlaylist,
                Audio472452_PlaylistManager::setCurrentPlaylist, R.array.audio472452_files,
                R.array.audio472452_titles, R.array.audio472452_descriptions, R.array.audio472452_track_types),
        new Album("audio472455", Audio472455_PlaylistManager.class, "com.example",
                Audio472455_PlaylistManager::createLoadIntent, Audio472455_PlaylistManager::getCurrentPlaylist,
                Audio472455_PlaylistManager::setCurrentPlaylist, R.array.audio472455_files,
                R.array.audio472455_titles, R.array.audio472455_descriptions, R.array.audio472455_track_types),
        new Album("audio472457", Audio472457_PlaylistManager.class, "com.example",
                Audio472457_PlaylistManager::createLoadIntent, Audio472457_PlaylistManager::getLoadedPlaylist,
                Audio472457_PlaylistManager::setLoadedPlaylist, R.array.audio472457_files,
                R.array.audio472457_titles, R.array.audio472457_descriptions, R.array.audio472457_track_types),
        new Album("audio472459", Audio472459_PlaylistManager.class, "com.sampledev",
                Audio472459_PlaylistManager::createLoadIntent, Audio472459_PlaylistManager::getLoadedPlaylist,
                Audio472459_PlaylistManager::setLoadedPlaylist, R.array.audio472459_files,
                R.array.audio472459_titles, R.array.audio472459_descriptions, R.array.audio472459_track_types),
        new Album("audio472461", Audio472461_PlaylistManager.class, "com.example",
                Audio472461_PlaylistManager::buildLoadIntent, Audio472461_PlaylistManager::getLastPlaylist,
                Audio472461_PlaylistManager::setLastPlaylist, R.array.audio472461_files,
                R.array.audio472461_titles, R.array.audio472461_descriptions, R.array.audio472461_track_types),
    };
    private static final Album A = ALBUMS[0];
    /**
     * Matches A.id plus ".playlist", the name the round-trip test uses for the same album.
     */
    private static final String FILE = "audio471013.playlist";

    private AndroidSystem sys;
    /**
     * Filled by the receiver as broadcasts are delivered; send and the cancel test clear it before
     * each exchange, so only the current answers are compared.
     */
    private final List<Intent> received = new ArrayList<>();

    @Before
    public void setUp() {
        sys = new AndroidSystem();
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (Album album : ALBUMS) {
            // The current playlists are static, so they outlive a test.
            album.setCurrent.accept(null);
            // One filter holds all five names for every album, so the receiver hears them all;
            // broadcasts() assumes each collected intent came from the album it is given.
            for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
                    "PLAYLIST_SAVED", "ERROR"}) {
                filter.addAction(album.prefix + "broadcast." + name);
            }
        }
        LocalBroadcastManager.getInstance(sys.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
    }

    private Intent request(Album album, String action, String filename) {
        // An explicit intent: the action picks the operation and the component picks the service;
        // CANCEL requests pass a null file name.
        return new Intent(album.prefix + "action." + action, null, sys.app, album.service)
                .putExtra(album.extra + "FILENAME", filename);
    }

    private Intent expand(Album album, String filename) {
        // SAVE_AFTER_EXPANDING makes a successful expand also save to the same file, which is why
        // the round-trip test expects PLAYLIST_SAVED after PLAYLIST_EXPANDED.
        return request(album, "EXPAND", filename)
                .putExtra(album.extra + "SAVE_AFTER_EXPANDING", true)
                .putExtra(album.extra + "FILES_RES_ID", album.arrays[0])
                .putExtra(album.extra + "TITLES_RES_ID", album.arrays[1])
                .putExtra(album.extra + "DESCRIPTIONS_RES_ID", album.arrays[2])
                .putExtra(album.extra + "TRACK_TYPES_RES_ID", album.arrays[3]);
    }

    private Intent load(long maxAgeMillis) {
        // The stale test sends 60000 for a fresh load and 10 to force staleness; the cancel test
        // sends 0.
        return A.loadIntent.apply(sys.app, FILE).putExtra(A.extra + "MAX_AGE_MILLISECS", maxAgeMillis);
    }

    /** Starts the requests as startService does, runs the system and describes the broadcasts. */
    private List<String> send(Album album, Intent... requests) {
        received.clear();
        for (Intent request : requests) {
            sys.app.startService(request);
        }
        sys.run();
        return broadcasts(album);
    }

    /** Each broadcast as its name, then its status and playlist id when it has them. */
    private List<String> broadcasts(Album album) {
        List<String> names = new ArrayList<>();
        for (Intent intent : received) {
            // Cuts off the prefix and "broadcast.", then appends STATUS and PLAYLIST_ID in that
            // order, so a loaded answer for the first album reads "PLAYLIST_LOADED audio471013".
            String name = intent.getAction().substring(album.prefix.length() + "broadcast.".length());
            for (String extra : new String[] {"STATUS", "PLAYLIST_ID"}) {
                if (intent.hasExtra(album.extra + extra)) {
                    name += " " + intent.getStringExtra(album.extra + extra);
                }
            }
            names.add(name);
        }
        return names;
    }

    private static List<String> tracks(Playlist playlist) {
        List<String> tracks = new ArrayList<>();
        for (AudioItem item : playlist.tracks) {
            // Joins the four fields in the same order the round-trip test builds its expected
            // strings.
            tracks.add(item.title + "|" + item.description + "|" + item.path + "|" + item.type);
        }
        return tracks;
    }

    @Test
    public void eachServiceExpandsSavesAndLoadsBackItsAlbum() {
        Resources res = sys.app.getResources();
        for (Album album : ALBUMS) {
            String file = album.id + ".playlist";
            // No file has been written yet, so the first load answers with status NOT_FOUND and
            // nothing else.
            assertEquals(album.id, Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND"),
                    send(album, album.loadIntent.apply(sys.app, file)));

            // As a screen does on PLAYLIST_NOT_LOADED: a skeletal playlist, expanded and saved.
            Playlist skeletal = new Playlist(album.id, "Title");
            skeletal.description = "About";
            skeletal.artist = "Artist";
            skeletal.artwork = "cover";
            album.setCurrent.accept(skeletal);
            assertEquals(album.id, Arrays.asList("PLAYLIST_EXPANDED " + album.id, "PLAYLIST_SAVED"),
                    send(album, expand(album, file)));

            // Emptying the slot makes the next load prove the playlist came back from the file and
            // not from memory.
            album.setCurrent.accept(null);
            assertEquals(album.id, Arrays.asList("PLAYLIST_LOADED " + album.id),
                    send(album, album.loadIntent.apply(sys.app, file)));
            Playlist loaded = album.current.get();
            assertEquals(album.id, "Title|About|Artist|cover",
                    loaded.title + "|" + loaded.description + "|" + loaded.artist + "|" + loaded.artwork);
            List<String> expected = new ArrayList<>();
            String[] files = res.getStringArray(album.arrays[0]);
            // The four arrays are aligned by position, so entry i of each forms track i.
            for (int i = 0; i < files.length; i++) {
                expected.add(res.getStringArray(album.arrays[1])[i] + "|" + res.getStringArray(album.arrays[2])[i]
                        + "|" + files[i] + "|" + res.getStringArray(album.arrays[3])[i]);
            }
            // Guards against an empty files array, which would make the list comparison pass with
            // nothing checked.
            assertTrue(album.id, files.length > 0);
            assertEquals(album.id, expected, tracks(loaded));
        }
    }

    @Test
    public void savedPlaylistGoesStaleAfterTheMaxAge() throws Exception {
        Playlist playlist = new Playlist(A.id, "Title");
        playlist.tracks.add(new AudioItem("One", "First", "http://example.com/one.mp3", "audio/mpeg"));
        A.setCurrent.accept(playlist);
        // SAVE writes the current playlist as it stands, without expanding it.
        assertEquals(Arrays.asList("PLAYLIST_SAVED"), send(A, request(A, "SAVE", FILE)));

        A.setCurrent.accept(null);
        assertEquals(Arrays.asList("PLAYLIST_LOADED " + A.id), send(A, load(60000)));
        assertEquals(tracks(playlist), tracks(A.current.get()));
        // Waits 20 ms so the file's age exceeds the 10 ms maximum of the next load.
        Thread.sleep(20);
        A.setCurrent.accept(null);
        // A stale file is reported with status STALE and leaves the slot empty.
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED STALE"), send(A, load(10)));
        assertNull(A.current.get());
    }

    @Test
    public void unreadableFileIsNotLoaded() throws Exception {
        for (Album album : ALBUMS) {
            String file = album.id + ".playlist";
            // Overwrites the file with text that cannot be parsed as a playlist.
            try (OutputStream out = sys.app.openFileOutput(file, Context.MODE_PRIVATE)) {
                out.write("not a playlist".getBytes("UTF-8"));
            }
            // The loader failed without an exception: no load is left running.
            assertEquals(album.id, Arrays.asList("PLAYLIST_NOT_LOADED ERROR_LOADING"),
                    send(album, album.loadIntent.apply(sys.app, file)));
            assertNull(album.current.get());
        }
    }

    @Test
    public void requestsLackingFilenameOrPlaylistAreErrors() {
        // An empty file name fails at once as an ERROR broadcast rather than PLAYLIST_NOT_LOADED.
        assertEquals(Arrays.asList("ERROR ERROR_LOADING"), send(A, A.loadIntent.apply(sys.app, "")));
        // setUp emptied the current playlist, so there is nothing to expand, and SAVE fails the
        // same way.
        assertEquals(Arrays.asList("ERROR ERROR_EXPANDING"), send(A, expand(A, FILE)));
        assertEquals(Arrays.asList("ERROR ERROR_SAVING"), send(A, request(A, "SAVE", FILE)));
        // The failure is also kept as the stored status, readable after the service has stopped.
        assertEquals(PlaylistStatus.ERROR_SAVING, Audio471013_PlaylistManager.getStatus(sys.app));
    }

    @Test
    public void cancelStopsARunningLoadAndAnExpandNotYetHandled() throws Exception {
        // A pipe in place of the playlist file holds the load until the test writes to it.
        File pipe = new File(sys.app.getFilesDir(), FILE);
        // mkfifo must exist on the host and exit with 0; opening a named pipe for reading blocks
        // until a writer opens it.
        assertEquals(0, new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor());
        received.clear();
        sys.start(load(0));
        // Polls for up to about ten seconds (1000 waits of 10 ms) until the stored status shows
        // the load in progress.
        for (int i = 0; i < 1000 && Audio471013_PlaylistManager.getStatus(sys.app) != PlaylistStatus.LOADING; i++) {
            Thread.sleep(10);
        }
        assertTrue(Audio471013_PlaylistManager.isLoadingOrExpanding(sys.app));
        sys.start(request(A, "CANCEL", null));
        sys.run();
        // Opening and writing the pipe releases the blocked reader, so the cancelled load can
        // finish and broadcast its answer.
        try (OutputStream out = new FileOutputStream(pipe)) {
            out.write("{}".getBytes("UTF-8"));
        }
        // The load ends off the test thread, so the test runs the system until an answer has
        // arrived.
        sys.runUntil(() -> !received.isEmpty());
        assertEquals(Arrays.asList("ERROR CANCELLED_LOADING"), broadcasts(A));

        // An EXPAND that its worker takes up after a CANCEL, before Android destroys the service,
        // ends cancelled, with one answer.
        for (Album album : ALBUMS) {
            // A current playlist is set so that the expand would succeed if it were not cancelled.
            album.setCurrent.accept(new Playlist(album.id, "Title"));
            received.clear();
            Service service = sys.start(request(album, "CANCEL", null));
            sys.start(expand(album, "expanded.playlist"));
            // Handles the service's queued requests on its own looper, read by reflection, before
            // the system runs.
            shadowOf((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).idle();
            sys.run();
            assertEquals(album.id, Arrays.asList("ERROR CANCELLED_EXPANDING " + album.id), broadcasts(album));
            // The cancelled expand added no tracks to the playlist.
            assertTrue(album.current.get().tracks.isEmpty());
        }
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio471013_PlaylistManager.getStatus(sys.app));
    }

    @Test
    public void statusChecksAnswerFromTheStoredStatus() {
        // The file name is the album's prefix without its final dot, and "STATUS" holds the enum
        // constant's name.
        SharedPreferences prefs = sys.app.getSharedPreferences(
                "com.draderen.farrukoofflinealbums.Audio471013.PlaylistManager", Context.MODE_PRIVATE);
        // isLoading and isSaving of the services that have them count EXPANDING too.
        SharedPreferences prefs472459 = sys.app.getSharedPreferences(
                "com.sampledev.farrukoofflinealbums.Audio472459.PlaylistManager", Context.MODE_PRIVATE);
        // Checks every status value, so each check must be true for exactly the listed states and
        // false for all others.
        for (PlaylistStatus status : PlaylistStatus.values()) {
            prefs.edit().putString("STATUS", status.name()).commit();
            prefs472459.edit().putString("STATUS", status.name()).commit();
            boolean expanding = status == PlaylistStatus.EXPANDING;
            assertEquals(status.name(), expanding || status == PlaylistStatus.LOADING,
                    Audio471013_PlaylistManager.isLoadingOrExpanding(sys.app));
            assertEquals(status.name(), expanding || status == PlaylistStatus.SAVING,
                    Audio471013_PlaylistManager.isSavingOrExpanding(sys.app));
            assertEquals(status.name(), expanding, Audio471013_PlaylistManager.isExpanding(sys.app));
            assertEquals(status.name(), expanding || status == PlaylistStatus.LOADING,
                    Audio472459_PlaylistManager.isLoading(sys.app));
            assertEquals(status.name(), expanding || status == PlaylistStatus.SAVING,
                    Audio472459_PlaylistManager.isSaving(sys.app));
        }
    }
}
