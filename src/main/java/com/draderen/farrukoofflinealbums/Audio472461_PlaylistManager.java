/*
 * Runs playlist load, expand and save requests, sent as Intent actions, on the IntentService
 * worker thread and reports each outcome through local broadcasts. LOAD reads a file through a
 * Playlist.PlaylistLoader, checks its age and stores the result in the static lastPlaylist. EXPAND
 * builds a new playlist from lastPlaylist plus four string-array resources and may save it, while
 * SAVE writes lastPlaylist to a file. Each step records a PlaylistStatus both in the status field
 * and in shared preferences, so the static isLoading, isExpanding and isSaving helpers can be
 * answered from any component holding a ContextWrapper. CANCEL is acted on in onStartCommand on
 * the main thread by flagging the current loader and expander, which the worker checks once
 * loading or expanding returns.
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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 * <p/>
 * Loads, expands and saves playlists in the background and reports the results
 * to its clients through local broadcasts.
 */
public class Audio472461_PlaylistManager extends IntentService
{
    /**
     * In-memory copy of the last status passed to setStatus; broadcastError and the
     * PLAYLIST_NOT_LOADED broadcast read it to tell receivers why a request failed, and onDestroy
     * reads it on the main thread while the worker writes it, hence volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set on the main thread by a CANCEL intent and read by the worker between steps, hence
     * volatile; nothing in this class clears it.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it outlives any one service instance and is shared with callers of
     * getLastPlaylist and setLastPlaylist; LOAD and EXPAND replace it and SAVE writes it out.
     */
    private static Playlist lastPlaylist;
    /**
     * Holds whichever loader was created last, for loading or for saving, so onStartCommand and
     * onDestroy can mark it cancelled from the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Created per EXPAND request and kept in a field so a CANCEL can call cancel() on it while
     * expand() runs.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Obtained in onCreate, before any intent is handled, so the broadcast code can use it
     * directly.
     */
    private LocalBroadcastManager broadcaster;

    public Audio472461_PlaylistManager()
    {
        super("Audio472461_PlaylistManager");
    }

    /**
     * Builds an explicit LOAD intent for this service; MAX_AGE is 0, and since loadPlaylist checks
     * age only for a limit above zero, a playlist loaded through this intent is never rejected as
     * STALE.
     */
    static Intent buildLoadIntent(Context context,
                                  String fileName)
    {
        Intent load_intent = new Intent("com.example.farrukoofflinealbums.Audio472461.PlaylistManager.action.LOAD",
                null, context,
                Audio472461_PlaylistManager.class);
        load_intent.putExtra("com.example.farrukoofflinealbums.PlaylistManager.extra.FILENAME", fileName);
        load_intent.putExtra("com.example.farrukoofflinealbums.PlaylistManager.extra.MAX_AGE_MILLISECS",
                0L);
        return load_intent;
    }

    /**
     * Creates a new PlaylistLoader and assigns it to the "loader" field, so that the state of this
     * loading can be checked later.
     *
     * @param fileName
     * @param maxAgeMillisecs
     * @return the loaded playlist, or null if it could not be loaded or is too old
     */
    private Playlist loadPlaylist(String fileName,
                                  long maxAgeMillisecs)
    {
        // Replaces any earlier loader so a CANCEL arriving during this load reaches the one doing
        // the work.
        loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;

        if (loader != null)
        {
            try
            {
                // The time is taken before loading, so the time spent loading does not count
                // toward the age. Example: with a limit of 86,400,000 ms and a file modified
                // 90,000,000 ms earlier, the result is STALE and null.
                long now = System.currentTimeMillis();
                loader.load(this, fileName);
                // A failed read is ERROR_LOADING. A cancel returns without setting a status, and
                // the caller reads loader.isCancelled() to report it.
                if (loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
                if (loader.isCancelled() ||
                        loader.hasFailed()) return null;
                // Age is the load-start time minus the file timestamp the loader reports; a
                // negative age, meaning a timestamp in the future, also counts as STALE whenever a
                // limit is set.
                long playlistAgeMillisecs = now - loader.timestamp;
                if (maxAgeMillisecs > 0 &&
                        (playlistAgeMillisecs < 0 || playlistAgeMillisecs > maxAgeMillisecs))
                {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }

                // If getPlaylist throws an IOException, FRESH is never set and the catch below
                // records ERROR_LOADING.
                playlist = loader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);

                AudioService.onPlaylistLoaded(playlist);
            }
            catch (FileNotFoundException e)
            {
                // A missing file is kept apart from other read errors so PLAYLIST_NOT_LOADED
                // receivers see NOT_FOUND; this catch must come before the IOException one, as
                // FileNotFoundException is its subclass and Java rejects an unreachable catch.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Reads the status last committed by setStatus from the same preferences file, so it reflects
     * the latest step of any instance, even one already destroyed; a file without the STATUS key
     * gives UNKNOWN.
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences("com.example.farrukoofflinealbums.Audio472461.PlaylistManager",
                Context.MODE_PRIVATE);

        if (prefs != null &&
                prefs.contains("STATUS"))
        {
            // Enum valueOf throws IllegalArgumentException for a string that is not a
            // PlaylistStatus name; setStatus only ever writes status.name(), so stored values
            // match while the enum keeps those constants.
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * Returns the prefix shared by the action names, broadcast names and preferences file name;
     * the extra keys use a different prefix without the Audio472461 part, so they cannot be built
     * from this.
     */
    public static String getPrefix()
    {
        return "com.example.farrukoofflinealbums.Audio472461.PlaylistManager.";
    }

    /**
     * Lets other code set the playlist that EXPAND and SAVE work on without going through LOAD.
     */
    static void setLastPlaylist(Playlist playlist)
    {
        lastPlaylist = playlist;
    }

    /**
     * Writes a playlist through a loader wrapping it. A null playlist, or a null or empty name,
     * skips the write and counts as failure. Success ends in SAVED plus a PLAYLIST_SAVED broadcast
     * with the file name; failure ends in ERROR_SAVING plus an ERROR broadcast carrying that
     * status and the name when it is not null.
     */
    private void savePlaylist(Playlist playlist,
                              String fileName)
    {
        boolean ok = true;
        if (playlist == null ||
                fileName == null ||
                "".equals(fileName))
        {
            ok = false;
        }
        else
        {
            setStatus(PlaylistStatus.SAVING);

            // Stored in the shared loader field, so while SAVING onDestroy leaves it alone, but a
            // CANCEL, which does not look at the status, still marks it cancelled.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) return;

            try
            {
                // A save that throws IOException prints the trace and falls through to the failure
                // branch.
                loader.save(this, fileName);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                ok = false;
            }
        }

        if (ok)
        {
            setStatus(PlaylistStatus.SAVED);

            Intent intent = new Intent();
            intent.setAction("com.example.farrukoofflinealbums.Audio472461.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.example.farrukoofflinealbums.PlaylistManager.extra.FILENAME", fileName);
            broadcaster.sendBroadcast(intent);
        }
        else
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    /**
     * Updates the field and persists the status name under STATUS so the static readers see it.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences("com.example.farrukoofflinealbums.Audio472461.PlaylistManager",
                Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("STATUS", status.name());
                // commit writes synchronously on the worker thread, so by the time the broadcast
                // that follows is sent, readStatus already returns the new status.
                editor.commit();
            }
        }
    }

    /**
     * Sends the ERROR broadcast. Its STATUS extra comes from the status field, so callers set the
     * failure status first; file name and playlist id are added only when not null, and EXPAND
     * failures pass only the id.
     */
    private void broadcastError(String file_name,
                                String id)
    {
        Intent intent = new Intent();
        intent.setAction("com.example.farrukoofflinealbums.Audio472461.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.farrukoofflinealbums.PlaylistManager.extra.STATUS", status.name());
        if (file_name != null) intent.putExtra("com.example.farrukoofflinealbums.PlaylistManager.extra.FILENAME",
                file_name);
        if (id != null) intent.putExtra("com.example.farrukoofflinealbums.PlaylistManager.extra.PLAYLIST_ID", id);
        broadcaster.sendBroadcast(intent);
    }

    static Playlist getLastPlaylist()
    {
        return lastPlaylist;
    }

    /**
     * True only while EXPANDING is the persisted status.
     */
    static boolean isExpanding(ContextWrapper context)
    {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Counts EXPANDING as loading as well as LOADING.
     */
    static boolean isLoading(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Counts EXPANDING as saving too, alongside SAVING.
     */
    static boolean isSaving(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Done here rather than in the constructor because a service's Context is attached only by
        // the time onCreate runs.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // Cancels a loader that is pending or running, unless a save is in progress.
        if (status != PlaylistStatus.SAVING &&
                loader != null &&
                (loader.isPending() ||
                        loader.isRunning()))
        {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        // An expander still pending or running is stopped the same way a CANCEL stops it.
        if (expander != null &&
                (expander.isPending() ||
                        expander.isRunning()))
        {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if ("com.example.farrukoofflinealbums.Audio472461.PlaylistManager.action.LOAD".equals(action))
            {
                // Set before validation so isLoading reports true as soon as the worker takes the
                // request.
                setStatus(PlaylistStatus.LOADING);

                String file_name = intent.getStringExtra("com.example.farrukoofflinealbums.PlaylistManager.extra.FILENAME");
                // The one-day default of 86,400,000 ms applies only when the sender omits the
                // extra; buildLoadIntent sends 0, which turns the age check off.
                long maxAgeMillisecs = intent.getLongExtra("com.example.farrukoofflinealbums.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        86400000L);
                // A missing or empty name fails before any loader is created, with ERROR_LOADING
                // and an ERROR broadcast whose file name extra is absent when the name was null.
                if (file_name == null || "".equals(file_name))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(file_name, null);
                    return;
                }

                Playlist live_playlist = loadPlaylist(file_name,
                        maxAgeMillisecs);

                // loadPlaylist returns null on cancel without setting a status, so this check
                // turns that null into CANCELLED_LOADING and an ERROR broadcast instead of
                // PLAYLIST_NOT_LOADED. The expander test also matches an expander cancelled during
                // an earlier EXPAND in this instance.
                if (cancelled ||
                        (loader != null &&
                                loader.isCancelled()) ||
                        (expander != null &&
                                expander.isCancelled()))
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(file_name, null);
                    return;
                }

                if (live_playlist != null)
                {
                    if (live_playlist != null)
                    {
                        Intent statusIntent = new Intent();
                        statusIntent.setAction("com.example.farrukoofflinealbums.Audio472461.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before the broadcast so a receiver that calls getLastPlaylist
                        // gets the playlist named by PLAYLIST_ID.
                        lastPlaylist = live_playlist;
                        statusIntent.putExtra("com.example.farrukoofflinealbums.PlaylistManager.extra.FILENAME",
                                file_name);
                        statusIntent.putExtra("com.example.farrukoofflinealbums.PlaylistManager.extra.PLAYLIST_ID",
                                live_playlist.id);
                        broadcaster.sendBroadcast(statusIntent);
                    }
                }
                else
                {
                    Intent statusIntent = new Intent();
                    statusIntent.setAction("com.example.farrukoofflinealbums.Audio472461.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Tells receivers why loading failed: STALE, NOT_FOUND or ERROR_LOADING.
                    statusIntent.putExtra("com.example.farrukoofflinealbums.PlaylistManager.extra.STATUS", status.name());
                    statusIntent.putExtra("com.example.farrukoofflinealbums.PlaylistManager.extra.FILENAME",
                            file_name);
                    broadcaster.sendBroadcast(statusIntent);
                }
            }
            else if ("com.example.farrukoofflinealbums.Audio472461.PlaylistManager.action.EXPAND".equals(action))
            {
                // Persisted first so isExpanding, isLoading and isSaving all report true while
                // expansion runs.
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist_expanded = null;
                Resources resources = null;
                // Expansion starts from the static lastPlaylist; the intent carries no playlist of
                // its own.
                Playlist live_playlist = lastPlaylist;
                if (live_playlist != null)
                {
                    String id = live_playlist.id;
                    int files_resource_id = intent.getIntExtra("com.example.farrukoofflinealbums.PlaylistManager.extra.FILES_RES_ID",
                            0);
                    int titles_resource_id = intent.getIntExtra("com.example.farrukoofflinealbums.PlaylistManager.extra.TITLES_RES_ID",
                            0);
                    int descriptions_resource_id = intent.getIntExtra("com.example.farrukoofflinealbums.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                            0);
                    int track_types_resource_id = intent.getIntExtra("com.example.farrukoofflinealbums.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                            0);
                    String file_name = intent.getStringExtra("com.example.farrukoofflinealbums.PlaylistManager.extra.FILENAME");
                    // A null file name passes this test, so with SAVE_AFTER_EXPANDING set
                    // savePlaylist still runs and reports ERROR_SAVING; an empty name skips the
                    // save entirely.
                    boolean save = (!"".equals(file_name) &&
                            intent.getBooleanExtra("com.example.farrukoofflinealbums.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
                    // A CANCEL that arrived before expansion started ends here with
                    // CANCELLED_EXPANDING and an ERROR broadcast carrying only the playlist id.
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, live_playlist.id);
                        return;
                    }
                    else if (live_playlist != null)
                    {
                        resources = getResources();
                        if (resources != null)
                        {
                            // The expander takes the loaded playlist's id, title, description,
                            // tracks, artwork and artist, then expand() receives the four arrays
                            // read from resources and build() returns the new playlist.
                            expander = new Playlist.PlaylistExpander(live_playlist.id,
                                    live_playlist.title);
                            if (expander != null)
                            {
                                String[] files = resources.getStringArray(files_resource_id);
                                String[] titles = resources.getStringArray(titles_resource_id);
                                String[] descriptions = resources.getStringArray(descriptions_resource_id);
                                String[] track_types = resources.getStringArray(track_types_resource_id);

                                expander.description = live_playlist.description;
                                expander.tracks = live_playlist.tracks;
                                expander.artwork = live_playlist.artwork;
                                expander.artist = live_playlist.artist;
                                playlist_expanded = expander.expand(files, titles, descriptions, track_types).build();
                            }
                        }
                    }

                    // Checked before the result, so a cancel during expand() reports
                    // CANCELLED_EXPANDING even when build() returned a playlist.
                    if (expander != null &&
                            expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                        return;
                    }

                    if (playlist_expanded != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);
                        // The service receives the expanded playlist.
                        AudioService.onPlaylistExpanded(playlist_expanded);

                        if (playlist_expanded != null)
                        {
                            Intent statusIntent = new Intent();
                            statusIntent.setAction("com.example.farrukoofflinealbums.Audio472461.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the loaded one before the broadcast,
                            // so a later SAVE intent writes the expanded version.
                            lastPlaylist = playlist_expanded;
                            statusIntent.putExtra("com.example.farrukoofflinealbums.PlaylistManager.extra.PLAYLIST_ID",
                                    playlist_expanded.id);
                            broadcaster.sendBroadcast(statusIntent);
                        }

                        // Saving comes after EXPANDED and PLAYLIST_EXPANDED, so receivers see the
                        // expansion result first and then SAVING followed by SAVED or
                        // ERROR_SAVING.
                        if (save)
                        {
                            savePlaylist(playlist_expanded, file_name);
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, id);
                    }
                }
                else
                {
                    // With no playlist to expand, the ERROR broadcast has neither a file name nor
                    // an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if ("com.example.farrukoofflinealbums.Audio472461.PlaylistManager.action.SAVE".equals(action))
            {
                // Also covers the case where savePlaylist rejects its input, since that path never
                // sets SAVING itself.
                setStatus(PlaylistStatus.SAVING);

                String file_name = intent.getStringExtra("com.example.farrukoofflinealbums.PlaylistManager.extra.FILENAME");

                // Saves whatever lastPlaylist holds at that moment: the loaded one, the expanded
                // one or one given to setLastPlaylist.
                savePlaylist(lastPlaylist, file_name);
            }
            else if ("com.example.farrukoofflinealbums.Audio472461.PlaylistManager.action.CANCEL".equals(action))
            {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    /**
     * Runs on the main thread as soon as the intent arrives, while onHandleIntent only sees an
     * intent after the current one finishes; handling CANCEL here lets it reach a load or
     * expansion already in progress.
     */
    @Override
    public int onStartCommand(Intent intent,
                              int flags,
                              int startId)
    {
        if (intent != null)
        {
            String action = intent.getAction();

            if ("com.example.farrukoofflinealbums.Audio472461.PlaylistManager.action.CANCEL".equals(action))
            {
                cancelled = true;
                if (loader != null)
                {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (expander != null)
                {
                    expander.cancel();
                }

                // Asks the system to stop the service; onDestroy then cancels the loader and
                // expander again if they are still pending or running.
                stopSelf();
            }
        }

        // The CANCEL intent is still handed to IntentService, which queues it for onHandleIntent,
        // where that branch does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

}
