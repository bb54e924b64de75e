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

/**
 * An IntentService subclass for loading, expanding and saving the playlist in a background thread,
 * and announcing the results over local broadcasts.
 */
public class Audio472457_PlaylistManager extends IntentService {
    /**
     * The current status of the playlist operation
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * The loader used for loading and saving the playlist
     */
    private volatile Playlist.PlaylistLoader loader;

    /**
     * The expander used for expanding the playlist
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * True if the service was cancelled; otherwise, false
     */
    private volatile boolean cancelled;

    /**
     * The LocalBroadcastManager used for sending local application broadcasts.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * The playlist that was last loaded or expanded.
     */
    private static Playlist loadedPlaylist;
    public Audio472457_PlaylistManager() {
        // The name labels the single worker thread of the IntentService; intents are handled there
        // one after another, so load, expand and save never overlap within one instance.
        super("Audio472457_PlaylistManager");
    }

    /**
     * The status is kept in shared preferences so the static readers below can query it from any
     * component, even when no service instance is running.
     */
    private static final String PREFS_NAME =
            "com.example.farrukoofflinealbums.Audio472457.PlaylistManager";
    private static final String PREFS_STATUS =
            "STATUS";

    /**
     * Intent actions and extras
     */
    private static final String PREFIX =
            "com.example.farrukoofflinealbums.Audio472457.PlaylistManager.";
    public static final String ACTION_CANCEL =
            PREFIX + "action.CANCEL";
    private static final String ACTION_EXPAND =
            PREFIX + "action.EXPAND";
    private static final String ACTION_LOAD =
            PREFIX + "action.LOAD";
    private static final String ACTION_SAVE =
            PREFIX + "action.SAVE";
    public static final String ACTION_PLAYLIST_ERROR =
            PREFIX + "broadcast.ERROR";
    public static final String ACTION_PLAYLIST_EXPANDED =
            PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String ACTION_PLAYLIST_LOADED =
            PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String ACTION_PLAYLIST_NOT_LOADED =
            PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String ACTION_PLAYLIST_SAVED =
            PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String EXTRA_PREFIX =
            "com.example.farrukoofflinealbums.PlaylistManager.extra.";
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
            EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_FILENAME =
            EXTRA_PREFIX + "FILENAME";
    public static final String EXTRA_FILES_RES_ID =
            EXTRA_PREFIX + "FILES_RES_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS =
            EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID =
            EXTRA_PREFIX + "PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS =
            EXTRA_PREFIX + "STATUS";
    public static final String EXTRA_TITLES_RES_ID =
            EXTRA_PREFIX + "TITLES_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID =
            EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

    /**
     * Creates an intent for loading the playlist file into memory.
     *
     * The result of the operation will be announced over a local broadcast.
     *
     * The maximum age is set to 0, so the playlist is loaded whatever its age.
     *
     * @param context         The context in which the playlist is to get loaded.
     * @param filename        The file with the playlist definition.
     */
    static Intent createLoadIntent(Context context, String filename) {

        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audio472457_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A value of 0 turns off the age check in loadPlaylist. An intent without this extra gets
        // the 1-day default instead.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Loads the playlist into memory, updating the status of loading the file.
     *
     * @param filename         The filename of the playlist.
     * @param maxAgeMillisecs  The maximum age (in milliseconds) of the playlist to consider it is
     *                         valid. If it is not positive, the age is not checked.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                // The time is read before loading, so time spent reading the file does not count
                // toward the playlist's age.
                long currentTimeMillisecs = System.currentTimeMillis();
                loader.load(this, filename);

                // A cancel returns null without changing the status; a failed read is
                // ERROR_LOADING.
                if (loader.hasFailed()) updateStatus(PlaylistStatus.ERROR_LOADING);
                if (loader.isCancelled() || loader.hasFailed()) return null;

                // Example: with maxAgeMillisecs 86400000 (1 day) and a timestamp 90000000 ms old,
                // the playlist is STALE. A negative age, from a timestamp later than now, is also
                // STALE.
                long ageMillisecs = currentTimeMillisecs - loader.timestamp;
                if (maxAgeMillisecs > 0
                        && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
                    updateStatus(PlaylistStatus.STALE);
                    return null;
                }

                // Load the playlist
                playlist = loader.getPlaylist(this);
                updateStatus(PlaylistStatus.FRESH);
                // update content in AudioService
                AudioService.onPlaylistLoaded(playlist);
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException and must be caught first. A
                // missing file becomes NOT_FOUND rather than ERROR_LOADING.
                updateStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * These checks read the persisted status, not the volatile field, so they work without a
     * reference to the service.
     */
    static boolean isSavingOrExpanding(ContextWrapper preferencesContext) {
        PlaylistStatus status = readStatus(preferencesContext);

        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }
    static boolean isExpanding(ContextWrapper preferencesContext) {
        PlaylistStatus status = readStatus(preferencesContext);

        return status == PlaylistStatus.EXPANDING;
    }
    static boolean isLoadingOrExpanding(ContextWrapper preferencesContext) {
        PlaylistStatus status = readStatus(preferencesContext);

        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }
    public static String getActionPrefix() {
        return PREFIX;
    }
    /**
     * The result is UNKNOWN when nothing was stored. The stored text must be a PlaylistStatus
     * constant name, or valueOf throws IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper preferencesContext) {

        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = preferencesContext
                .getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREFS_STATUS)) {
            result = PlaylistStatus.valueOf(
                    prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return result;
    }
    /**
     * loadedPlaylist is static, so it outlives any one service instance. EXPAND and SAVE work on
     * whatever it holds.
     */
    static Playlist getLoadedPlaylist() { return loadedPlaylist; }
    static void setLoadedPlaylist(Playlist playlist) { loadedPlaylist = playlist; }

    @Override
    public void onCreate() {
        super.onCreate();

        // Get the global LocalBroadcastManager in order to be able to send broadcasts to inform
        // activities of the loading of the playlist
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    /**
     * Performs the cleanup when the service is destroyed.
     *
     * A pending or running loader is cancelled, unless the playlist is being saved.
     *
     * A pending or running expander is cancelled.
     */
    @Override
    public void onDestroy() {
        // This runs on the main thread while the worker may still be busy. The volatile fields
        // make the cancelled state visible to that thread.
        if (status != PlaylistStatus.SAVING && loader != null
                && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }
    /**
     * Handles an intent (in a background thread) for loading or expanding the playlist
     * or saving the playlist to disk.
     *
     * The result of the operation will be announced over a local broadcast.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Update the playlist status
                updateStatus(PlaylistStatus.LOADING);

                // Load the passed-in playlist
                Playlist playlist = null;
                String filename =
                        intent.getStringExtra(EXTRA_FILENAME);
                // The default applies only when the extra is absent: 24 × 60 × 60 × 1000 =
                // 86400000 ms.
                long maxAgeMillisecs =
                        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L /* 1 day */);

                // A null or empty filename fails at once with ERROR_LOADING. broadcastError leaves
                // out the filename extra when it is null.
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgeMillisecs);

                    // Any cancel flag counts, including one left on an expander by an earlier
                    // EXPAND in this instance. Cancellation discards a playlist that was already
                    // loaded.
                    if (cancelled || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        updateStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                } else {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // EXTRA_STATUS tells receivers why: STALE, NOT_FOUND or ERROR_LOADING from
                // loadPlaylist, or LOADING when the loader failed without an exception.
                if (playlist == null) {
                    Intent statusIntent = new Intent();
                    statusIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                    statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    statusIntent.putExtra(EXTRA_STATUS, status.name());

                    // Put the playlist filename on the intent
                    statusIntent.putExtra(EXTRA_FILENAME, filename);

                    // Broadcast the loading status over the local broadcast channel
                    broadcastManager.sendBroadcast(statusIntent);
                } else {
                    if (playlist != null) {
                        Intent statusIntent = new Intent();
                        statusIntent.setAction(ACTION_PLAYLIST_LOADED);
                        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The playlist is stored before the broadcast, so receivers calling
                        // getLoadedPlaylist see the new one.
                        loadedPlaylist = playlist;

                        // Put the playlist filename on the intent
                        statusIntent.putExtra(EXTRA_FILENAME, filename);

                        statusIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                        // Broadcast the loading status over the local broadcast channel
                        broadcastManager.sendBroadcast(statusIntent);
                    }
                }

            } else if (ACTION_EXPAND.equals(action)) {
                // Update the playlist status
                updateStatus(PlaylistStatus.EXPANDING);

                // Get the expanded playlist
                Playlist playlist = null;
                // EXPAND needs a playlist stored by an earlier LOAD, EXPAND or setLoadedPlaylist.
                // Without one it fails with ERROR_EXPANDING and no id.
                Playlist toExpand = loadedPlaylist;
                if (toExpand == null) {
                    // There is no loaded playlist to expand
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = toExpand.id;
                // The resource ids default to 0, which is never a valid resource id. A missing
                // extra makes getStringArray throw Resources.NotFoundException.
                int filesResId =
                        intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId =
                        intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId =
                        intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId =
                        intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean saveAfterExpanding = false;
                // Only an empty filename disables saving here. A null filename passes this test,
                // and savePlaylist then reports ERROR_SAVING.
                if (!"".equals(filename)) {
                    saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                }

                if (cancelled) {
                    updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, toExpand.id);
                    return;
                } else if (toExpand != null) {
                    Resources res = getResources();

                    if (res != null) {
                        // Create an expander
                        expander =
                                new Playlist.PlaylistExpander(
                                        toExpand.id, toExpand.title);

                        if (expander != null) {
                            // Get resources with the files with the playlist definition
                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] trackTypes = res.getStringArray(trackTypesResId);

                            // The metadata is copied before build, so the expanded playlist keeps
                            // the description, artwork, artist and tracks of the loaded one.
                            expander.description = toExpand.description;
                            expander.artwork = toExpand.artwork;
                            expander.artist = toExpand.artist;
                            expander.tracks = toExpand.tracks;

                            // Get the expanded playlist
                            playlist = expander
                                    .expand(files, titles, descriptions, trackTypes)
                                    .build();
                        }
                    }
                }

                // A cancel that arrives while tracks are being added ends here as
                // CANCELLED_EXPANDING instead of EXPANDED.
                if (expander == null || !expander.isCancelled()) {
                    if (playlist != null) {
                        // Update the playlist status
                        updateStatus(PlaylistStatus.EXPANDED);
                        // update content in AudioService
                        AudioService.onPlaylistExpanded(playlist);

                        if (playlist != null) {
                            Intent statusIntent = new Intent();
                            statusIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                            statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // This replaces the loaded playlist, so a later SAVE writes the
                            // expanded version.
                            loadedPlaylist = playlist;

                            // Put the id of the expanded playlist on the intent
                            statusIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                            // Broadcast the expanding status over the local broadcast channel
                            broadcastManager.sendBroadcast(statusIntent);
                        }

                        // Saving runs after the EXPANDED broadcast and overwrites the status with
                        // SAVING, then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        // Update the playlist status
                        updateStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                updateStatus(PlaylistStatus.SAVING);

                savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
        }
    }

    /**
     * Saves the playlist to a file and broadcasts the result
     *
     * @param playlist                  The playlist to be saved
     * @param filename                  The filename where to save it
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, a null or empty filename, or an IOException all end in ERROR_SAVING.
        // Only a successful save returns early.
        if (playlist != null && filename != null && !"".equals(filename)) {
            updateStatus(PlaylistStatus.SAVING);

            // The loader is kept in the field so that onStartCommand and onDestroy can reach it
            // during the save.
            loader = new Playlist.PlaylistLoader(playlist);

            if (loader == null) return;

            try {
                loader.save(this, filename);

                // Update the playlist status
                updateStatus(PlaylistStatus.SAVED);

                Intent statusIntent = new Intent();
                statusIntent.setAction(Audio472457_PlaylistManager.ACTION_PLAYLIST_SAVED);
                statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
                statusIntent.putExtra(Audio472457_PlaylistManager.EXTRA_FILENAME, filename);

                // Broadcast the saving status over the local broadcast channel
                broadcastManager.sendBroadcast(statusIntent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        updateStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Broadcasts an error with the current status of the playlist operation
     *
     * @param filename                  The filename of the playlist, if it was defined
     * @param playlistId                The id of the playlist, if it was defined
     */
    private void broadcastError(String filename, String playlistId) {
        Intent statusIntent = new Intent();
        statusIntent.setAction(Audio472457_PlaylistManager.ACTION_PLAYLIST_ERROR);
        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // This reads the current status, so updateStatus must be called first, as every caller
        // here does.
        statusIntent.putExtra(Audio472457_PlaylistManager.EXTRA_STATUS, status.name());

        // If the playlist filename was defined, put it on the intent
        if (filename != null) {
            statusIntent.putExtra(Audio472457_PlaylistManager.EXTRA_FILENAME, filename);
        }

        // If the playlist id is defined, put it on the intent
        if (playlistId != null) {
            statusIntent.putExtra(Audio472457_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
        }

        // Broadcast the error status over the local broadcast channel
        broadcastManager.sendBroadcast(statusIntent);
    }
    /**
     * Updates the status of the playlist operation, persisting the new status in the
     * shared preferences.
     *
     * @param newStatus The new status of the playlist operation.
     */
    private void updateStatus(PlaylistStatus newStatus) {
        this.status = newStatus;

        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(PREFS_STATUS, newStatus.name());
                // commit writes to disk before returning. It is only called on the worker thread,
                // so the wait does not block the UI.
                prefsEditor.commit();
            }
        }
    }

    /**
     * Handles the cancellation of the playlist operations
     *
     * @param cancelIntent  The Intent starting the service, possibly with the command for
     *                      cancelling the playlist operations
     * @param flags         A set of flags to indicate if delivery of this Intent was retried, etc.
     * @param startId       A unique integer representing this specific request to start
     */
    @Override
    public int onStartCommand(Intent cancelIntent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so a cancel takes effect while
        // the worker is still busy with an earlier intent.
        if (cancelIntent != null
                && ACTION_CANCEL.equals(cancelIntent.getAction())) {
            // The flag is never reset, so every later LOAD or EXPAND handled by this instance is
            // also treated as cancelled.
            cancelled = true;

            if (loader != null)
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

            if (expander != null)
                expander.cancel();

            stopSelf();
        }

        return super.onStartCommand(cancelIntent, flags, startId);
    }

}
