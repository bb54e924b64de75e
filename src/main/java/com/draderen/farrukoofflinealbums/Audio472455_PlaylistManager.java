/*
 * Runs playlist work one request at a time on the IntentService worker thread: LOAD reads a saved
 * playlist and checks its age, EXPAND builds a larger playlist from the current one plus four
 * string-array resources, and SAVE writes the current playlist to a file. Each step's result is
 * kept as a PlaylistStatus, both in the status field and in private SharedPreferences, so the
 * static helpers can read it from any component without an instance. Outcomes go out as local
 * broadcasts, and a successful load or expand replaces the static currentPlaylist, which outlives
 * each service instance. CANCEL is caught in onStartCommand on the main thread, so it can flag the
 * loader and expander of a request that is already running; the volatile fields carry that flag
 * across threads.
 */
package com.draderen.farrukoofflinealbums;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio472455_PlaylistManager extends IntentService {
    /**
     * Mirror of the last status written by setStatus; broadcastError and the not-loaded broadcast
     * read it, so the status must be set before broadcasting.
     */
    private volatile PlaylistStatus status;
    /**
     * Written by the worker thread and read by onStartCommand and onDestroy on the main thread,
     * hence volatile; it keeps the most recent expander of this instance, even after that expander
     * has finished.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Also reused by save, so after a SAVE it holds the saving loader; onDestroy checks the status
     * so that it does not cancel that one.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Set only by a CANCEL in onStartCommand and never cleared, so it stays true for the rest of
     * this instance and makes later LOAD and EXPAND requests report cancellation.
     */
    private volatile boolean cancelled;

    /**
     * Set in onCreate, which runs before any intent is handled.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so it survives the service being destroyed when its queue empties and is shared by
     * every instance in the process.
     */
    private static Playlist currentPlaylist;

    public Audio472455_PlaylistManager() {
        super("Audio472455_PlaylistManager");
        // Only the in-memory copy starts as UNKNOWN; the stored preference keeps whatever an
        // earlier instance wrote.
        this.status = PlaylistStatus.UNKNOWN;
    }

    // Creates an Intent for loading a playlist, whatever its age.
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.example.farrukoofflinealbums.Audio472455.PlaylistManager.action.LOAD", null,
                context, Audio472455_PlaylistManager.class);
        intent.putExtra("com.example.farrukoofflinealbums.PlaylistManager.extra.FILENAME", filename);
        // A max age of 0 turns off the staleness check in load.
        intent.putExtra("com.example.farrukoofflinealbums.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    private Playlist load(String filename, long maxAgeMs) {
        Playlist playlist;
        this.loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before loader.load(), so the age is measured from when the load began.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled load leaves the status unchanged and returns null; a failed one is
                // ERROR_LOADING.
                if (loader.isCancelled()
                        || loader.hasFailed()) {
                    if (loader.hasFailed()) {
                        this.setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    playlist = null;
                } else {
                    // Example: with maxAgeMs 86400000 and a timestamp 90000000 ms before now, the
                    // age of 90000000 exceeds the limit and the result is STALE. A timestamp later
                    // than now gives a negative age, which is also STALE.
                    long age = now - loader.timestamp;
                    // A max age of 0 or less means the playlist never goes stale.
                    if (maxAgeMs > 0 && (age < 0 || age > maxAgeMs)) {
                        this.setStatus(PlaylistStatus.STALE);
                        playlist = null;
                    } else {
                        playlist = loader.getPlaylist(this);
                        this.setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before onHandleIntent stores the playlist in
                        // currentPlaylist and broadcasts PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                // This catch has to come before the IOException one, because FileNotFoundException
                // is a subclass of it; a missing file becomes NOT_FOUND with no stack trace.
                playlist = null;
                this.setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                playlist = null;
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        } else {
            playlist = null;
        }

        return playlist;
    }

    // Gets the current status of the PlaylistManager, stored in a preference.
    static PlaylistStatus getStatus(ContextWrapper app) {
        // UNKNOWN is returned when no status was ever stored.
        PlaylistStatus statusEnum = PlaylistStatus.UNKNOWN;

        // The file name must match the one in setStatus.
        SharedPreferences prefs = app.getSharedPreferences("com.example.farrukoofflinealbums.Audio472455.PlaylistManager", MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            String statusString = prefs.getString("STATUS", statusEnum.name());
            // The stored text must be a PlaylistStatus name, as setStatus writes it, or valueOf
            // throws IllegalArgumentException.
            statusEnum = PlaylistStatus.valueOf(statusString);
        }

        return statusEnum;
    }

    // Gets the prefix shared by the PlaylistManager's names.
    public static String getActionPrefix() {
        // Action and broadcast names start with this prefix; extra keys use a different one
        // without the Audio472455 segment.
        return "com.example.farrukoofflinealbums.Audio472455.PlaylistManager.";
    }

    // Sets the current playlist.
    static void setCurrentPlaylist(Playlist playlist) {
        // Replaces the shared playlist directly, with no status change or broadcast; a later SAVE
        // writes whatever is set here.
        currentPlaylist = playlist;
    }

    // Saves a playlist to the given file.
    private void save(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename fails at once with ERROR_SAVING, so a SAVE
        // with no current playlist ends here.
        if (playlist == null || filename == null || "".equals(filename)) {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
        } else {
            // The SAVING status is what keeps onDestroy from cancelling this loader.
            this.setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    this.setStatus(PlaylistStatus.SAVED);
                    Intent intent = new Intent();
                    // PLAYLIST_SAVED carries only the filename, not the playlist id.
                    intent.setAction("com.example.farrukoofflinealbums.Audio472455.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.example.farrukoofflinealbums.PlaylistManager.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(intent);
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                    this.setStatus(PlaylistStatus.ERROR_SAVING);
                    this.broadcastError(filename, null);
                }
            }
        }
    }

    // Stores the status both in this instance and in the preferences.
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        // commit writes synchronously, so the stored status is already updated when the next
        // broadcast is sent and when other components call getStatus.
        SharedPreferences prefs = this.getSharedPreferences("com.example.farrukoofflinealbums.Audio472455.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends the ERROR broadcast with the current status name, so callers set the failure status
     * first; the filename and playlist id are added only when they are not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.example.farrukoofflinealbums.Audio472455.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.farrukoofflinealbums.PlaylistManager.extra.STATUS", status.name());

        if (filename != null) {
            intent.putExtra("com.example.farrukoofflinealbums.PlaylistManager.extra.FILENAME", filename);
        }

        if (playlistId != null) {
            intent.putExtra("com.example.farrukoofflinealbums.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    }

    // Gets the current playlist during the app's lifetime.
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    // Indicates whether a playlist is currently being expanded.
    static boolean isExpanding(ContextWrapper app) {
        // These checks read the stored status, so they reflect the last state any instance wrote,
        // even after this service is gone.
        return getStatus(app) == PlaylistStatus.EXPANDING;
    }

    // Indicates whether a playlist is currently being loaded or expanded.
    static boolean isLoadingOrExpanding(ContextWrapper app) {
        PlaylistStatus status = getStatus(app);
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }

    // Indicates whether a playlist is currently being saved or expanded.
    static boolean isSavingOrExpanding(ContextWrapper app) {
        PlaylistStatus status = getStatus(app);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // LocalBroadcastManager delivers only to receivers registered in this app's process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running save is left to finish; a pending or running load is cancelled by setting its
        // state, and an active expander is cancelled through cancel().
        if (this.status != PlaylistStatus.SAVING
                && loader != null
                && (loader.isPending()
                || loader.isRunning())) {

            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Playlist loadedPlaylist;

        if (intent != null) {
            String action = intent.getAction();

            // Case: load a saved playlist.
            if ("com.example.farrukoofflinealbums.Audio472455.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is stored before the filename check, so isLoadingOrExpanding sees the
                // request from the start.
                this.setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.example.farrukoofflinealbums.PlaylistManager.extra.FILENAME");
                // Without the extra, the max age defaults to 86400000 ms, one day.
                long maxAgeMs = intent.getLongExtra(
                        "com.example.farrukoofflinealbums.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        86400000L);
                // Check for a missing filename.
                if (filename == null || "".equals(filename)) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);
                } else {
                    loadedPlaylist = this.load(filename, maxAgeMs);

                    // Cancellation wins over the load result. The shared flag, the loader's state,
                    // or an expander left cancelled by an earlier EXPAND in this instance each
                    // turn the outcome into CANCELLED_LOADING, even if a playlist was read.
                    if (this.cancelled
                            || (loader != null
                            && loader.isCancelled())
                            || (expander != null
                            && expander.isCancelled())) {

                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        this.broadcastError(filename, null);
                    } else {
                        if (loadedPlaylist != null) {
                            if (loadedPlaylist != null) {
                                Intent intentLoaded = new Intent();
                                intentLoaded.setAction("com.example.farrukoofflinealbums.Audio472455.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                intentLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                                // The loaded playlist becomes the shared current one before
                                // receivers of PLAYLIST_LOADED are notified.
                                currentPlaylist = loadedPlaylist;
                                intentLoaded.putExtra("com.example.farrukoofflinealbums.PlaylistManager.extra.FILENAME", filename);
                                intentLoaded.putExtra("com.example.farrukoofflinealbums.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
                                broadcastManager.sendBroadcast(intentLoaded);
                            }
                        } else {
                            // Reached for STALE, NOT_FOUND and ERROR_LOADING results; the STATUS
                            // extra tells receivers which one.
                            Intent intentNotLoaded = new Intent();
                            intentNotLoaded.setAction("com.example.farrukoofflinealbums.Audio472455.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            intentNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                            intentNotLoaded.putExtra("com.example.farrukoofflinealbums.PlaylistManager.extra.STATUS", this.status.name());
                            intentNotLoaded.putExtra("com.example.farrukoofflinealbums.PlaylistManager.extra.FILENAME", filename);
                            broadcastManager.sendBroadcast(intentNotLoaded);
                        }
                    }

                }
                // Case: expand the current playlist from the given resource arrays.
            } else if ("com.example.farrukoofflinealbums.Audio472455.PlaylistManager.action.EXPAND".equals(action)) {
                String previousPlaylistId;

                this.setStatus(PlaylistStatus.EXPANDING);
                // Snapshot of the shared playlist; the expansion reads from it even if
                // currentPlaylist is replaced meanwhile.
                Playlist previousPlaylist = currentPlaylist;

                // Report an error if there is no playlist to expand.
                if (previousPlaylist == null) {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                } else {
                    previousPlaylistId = previousPlaylist.id;

                    // A missing id stays 0, and getStringArray then throws
                    // Resources.NotFoundException, so callers must supply all four arrays.
                    int fileResId = intent.getIntExtra("com.example.farrukoofflinealbums.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titleResId = intent.getIntExtra("com.example.farrukoofflinealbums.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descResId = intent.getIntExtra("com.example.farrukoofflinealbums.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int typeResId = intent.getIntExtra("com.example.farrukoofflinealbums.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String saveFilename = intent.getStringExtra("com.example.farrukoofflinealbums.PlaylistManager.extra.FILENAME");
                    // A null filename does not block the save. For example, SAVE_AFTER_EXPANDING
                    // true with no FILENAME gives true here, and save then reports ERROR_SAVING
                    // after the expand succeeds.
                    boolean saveAfterExpanding =
                            !"".equals(saveFilename)
                                    && intent.getBooleanExtra("com.example.farrukoofflinealbums.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    Playlist expandedPlaylist = null;
                    // This flag is checked once, before expanding; a CANCEL that arrives during
                    // expand is seen through expander.isCancelled below.
                    if (this.cancelled) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, previousPlaylist.id);
                        return;
                    } else if (previousPlaylist != null) {

                        Resources resources = getResources();
                        if (resources != null) {
                            expander =
                                    new Playlist.PlaylistExpander(previousPlaylist.id, previousPlaylist.title);

                            if (expander != null) {
                                String[] fileNames = resources.getStringArray(fileResId);
                                String[] titles = resources.getStringArray(titleResId);
                                String[] descriptions = resources.getStringArray(descResId);
                                String[] trackTypes = resources.getStringArray(typeResId);
                                // Carry the playlist's own properties over to the expanded one.
                                expander.description =
                                        previousPlaylist.description;
                                expander.tracks =
                                        previousPlaylist.tracks;
                                expander.artist =
                                        previousPlaylist.artist;
                                expander.artwork =
                                        previousPlaylist.artwork;
                                expandedPlaylist = expander.expand(fileNames, titles,
                                                descriptions, trackTypes)
                                        .build();
                            }

                        }
                    }

                    // If expanding got cancelled, just broadcast and leave the status at cancelled.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, previousPlaylistId);
                        // Else if we have an expanded playlist, make that the current one.
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // The listener receives the expanded playlist.
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        if (expandedPlaylist != null) {
                            Intent intentExpanded = new Intent();
                            intentExpanded.setAction("com.example.farrukoofflinealbums.Audio472455.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            intentExpanded.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced only after AudioService has been told, so a
                            // getCurrentPlaylist call inside onPlaylistExpanded still returns the
                            // previous playlist.
                            currentPlaylist =
                                    expandedPlaylist;
                            intentExpanded.putExtra("com.example.farrukoofflinealbums.PlaylistManager.extra.PLAYLIST_ID",
                                    expandedPlaylist.id);
                            broadcastManager.sendBroadcast(intentExpanded);
                        }

                        if (saveAfterExpanding) {
                            // The save runs in the same request, so its SAVING status and then
                            // SAVED or ERROR_SAVING follow EXPANDED.
                            this.save(expandedPlaylist, saveFilename);
                        }

                        // Else we tried to expand and failed.
                    } else {
                        // Reached when no expanded playlist was built and the expander was not
                        // cancelled, for example when getResources returned null.
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.broadcastError(null, previousPlaylistId);
                    }
                }
                // Case: save the current playlist to a specified file.
            } else if ("com.example.farrukoofflinealbums.Audio472455.PlaylistManager.action.SAVE".equals(action)) {
                // save sets SAVING again, and it fails with ERROR_SAVING when there is no current
                // playlist.
                this.setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra("com.example.farrukoofflinealbums.PlaylistManager.extra.FILENAME");
                this.save(currentPlaylist, filename);

                // Case: cancel an ongoing load or expand.
            } else if ("com.example.farrukoofflinealbums.Audio472455.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // If the intent asks us to cancel, cancel the active playlist loader and/or expander.
        if (intent != null && "com.example.farrukoofflinealbums.Audio472455.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            // Runs on the main thread while onHandleIntent may be busy on the worker thread, so
            // these volatile writes reach the running request.
            this.cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // stopSelf with no start id stops the service even if other intents are still queued,
            // and onDestroy then cancels whatever is still active.
            stopSelf();
        }

        // The CANCEL intent is still passed to the superclass for queueing; onHandleIntent does
        // nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }
}
