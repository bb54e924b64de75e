/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Cancel requests are caught earlier in onStartCommand on the main thread. Each request moves a
 * PlaylistStatus through setStatus, which keeps it in a field and also commits it to private
 * SharedPreferences, so the static getStatus, isLoading, isExpanding and isSaving helpers can read
 * it from any context. Results go out as local broadcasts carrying the filename, the playlist id
 * or the status. The latest loaded or expanded playlist is kept in a static field that EXPAND
 * builds from and SAVE writes out, so EXPAND needs a prior LOAD or setLoadedPlaylist.
 */
package com.draderen.farrukoofflinealbums;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio472459_PlaylistManager extends IntentService {
    /**
     * Request actions handled by onHandleIntent, except CANCEL, which onStartCommand acts on
     * before the intent is queued; each starts with getActionPrefix().
     */
    public static final String ACTION_LOAD = "com.sampledev.farrukoofflinealbums.Audio472459.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.sampledev.farrukoofflinealbums.Audio472459.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.sampledev.farrukoofflinealbums.Audio472459.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.sampledev.farrukoofflinealbums.Audio472459.PlaylistManager.action.CANCEL";

    /**
     * Local broadcast actions, each sent with CATEGORY_DEFAULT; ERROR covers invalid, failed and
     * cancelled requests, and its EXTRA_STATUS says which.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = 
        "com.sampledev.farrukoofflinealbums.Audio472459.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = 
        "com.sampledev.farrukoofflinealbums.Audio472459.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = 
        "com.sampledev.farrukoofflinealbums.Audio472459.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = 
        "com.sampledev.farrukoofflinealbums.Audio472459.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = 
        "com.sampledev.farrukoofflinealbums.Audio472459.PlaylistManager.broadcast.ERROR";

    /**
     * Extra keys use a different prefix from the actions and broadcasts, so getActionPrefix does
     * not match them.
     */
    public static final String EXTRA_STATUS = "com.sampledev.farrukoofflinealbums.PlaylistManager.extra.STATUS";
    public static final String EXTRA_FILENAME = "com.sampledev.farrukoofflinealbums.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = "com.sampledev.farrukoofflinealbums.PlaylistManager.extra.PLAYLIST_ID";
    
    /**
     * Resource ids of string arrays read with getStringArray during EXPAND; an absent extra reads
     * as 0.
     */
    public static final String EXTRA_FILES_RES_ID = "com.sampledev.farrukoofflinealbums.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.sampledev.farrukoofflinealbums.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = 
        "com.sampledev.farrukoofflinealbums.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = 
        "com.sampledev.farrukoofflinealbums.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = 
        "com.sampledev.farrukoofflinealbums.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = 
        "com.sampledev.farrukoofflinealbums.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Static, so it outlives a single service instance and is what every caller of
     * getLoadedPlaylist sees; a successful LOAD or EXPAND replaces it, and SAVE reads it.
     */
    private static Playlist loadedPlaylist = null;
    
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and touch these while
     * onHandleIntent works on the worker thread.
     */
    private volatile Playlist.PlaylistLoader playlistTask;
    private volatile Playlist.PlaylistExpander expandTask;
    private volatile boolean cancelled;
    /**
     * Holds the last value passed to setStatus; broadcastError puts it in EXTRA_STATUS, so callers
     * must set the status before broadcasting an error.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    private android.support.v4.content.LocalBroadcastManager localBroadcastManager; 
    
    public Audio472459_PlaylistManager() {
        super(Audio472459_PlaylistManager.class.getSimpleName());
    }

    /**
     * A max age of 0 switches off the staleness check in loadPlaylist, so a saved playlist of any
     * age is accepted.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audio472459_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        
        return loadIntent;
    }

    /**
     * Returns null when the load is cancelled or fails, the data is stale, the file is
     * missing or reading fails. Only a fresh playlist is returned and passed to AudioService.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;

        playlistTask = new Playlist.PlaylistLoader();

        if (null != playlistTask) {
            try {
                long startTime = System.currentTimeMillis();            

                // The cancel and failure checks run right after load returns, so a cancel from
                // onStartCommand or onDestroy that marks the loader is seen here.
                playlistTask.load(this, filename);

                // did the task get cancelled or fail?
                if (playlistTask.isCancelled() || playlistTask.hasFailed()) {
                    // A failed read is ERROR_LOADING. A cancel leaves the status LOADING, and
                    // onHandleIntent reports it as a cancel error.
                    if (playlistTask.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return null;
                }

                // age of the saved data
                long age = startTime - playlistTask.timestamp;

                // Age is measured from the start of this load back to the saved timestamp.
                // Example: start 10000, timestamp 4000 gives age 6000, which is STALE for a max of
                // 5000 and is never checked for a max of 0. A negative age, a timestamp after the
                // start, also counts as STALE.
                if (maxAgeMillis > 0) { 
                    if (age < 0 || age > maxAgeMillis) { 
                        setStatus(PlaylistStatus.STALE);
                    
                        // playlist is still null here, so onHandleIntent sends PLAYLIST_NOT_LOADED
                        // with status STALE.
                        return playlist;
                    }
                }
    
                // AudioService hears of the playlist here, before onHandleIntent stores it and
                // broadcasts LOADED.
                playlist = playlistTask.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);

                AudioService.onPlaylistLoaded(playlist);

            } catch (FileNotFoundException e) {
                // FileNotFoundException extends IOException, so this catch has to come first; a
                // missing file ends as PLAYLIST_NOT_LOADED with NOT_FOUND, not as an ERROR
                // broadcast.
                setStatus(PlaylistStatus.NOT_FOUND);

            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        
        return playlist;
    }

    /**
     * Reads the status committed by setStatus, so any component can call it without a reference to
     * the running service; with nothing stored it returns UNKNOWN.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences settings = context.getSharedPreferences(
                "com.sampledev.farrukoofflinealbums.Audio472459.PlaylistManager", MODE_PRIVATE);
        if (null != settings && settings.contains("STATUS")) {
            status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        
        return status;
    }
    
    /**
     * Matches the start of every ACTION_ and BROADCAST_ constant.
     */
    public static String getActionPrefix() {
        return "com.sampledev.farrukoofflinealbums.Audio472459.PlaylistManager.";
    }
    
    /**
     * Lets other code supply the playlist that EXPAND and SAVE work on.
     */
    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }
    
    private void savePlaylist(Playlist playlist, String filename) {
        // No playlist, or a null or empty filename, skips straight to ERROR_SAVING below.
        if (null != playlist && null != filename && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            // The loader wraps the given playlist for saving and is kept in playlistTask; because
            // the status is SAVING, onDestroy leaves it running.
            playlistTask = new Playlist.PlaylistLoader(playlist);
         
            if (null == playlistTask) {
                return;
            }
            
            try {
                playlistTask.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                
                // inform listeners that the playlist has been saved
                Intent playlistSaved = new Intent();

                playlistSaved.setAction(BROADCAST_PLAYLIST_SAVED);
                playlistSaved.addCategory(Intent.CATEGORY_DEFAULT);
                playlistSaved.putExtra(EXTRA_FILENAME, filename);
                localBroadcastManager.sendBroadcast(playlistSaved);
                
                // Returning here skips the error path below.
                return;

            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Reached on bad arguments or an IOException from save; the error broadcast carries the
        // filename, which may be null.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;

        // set the setting so other activities can check whether playlists have finished saving, etc
        SharedPreferences settings = getSharedPreferences(
                "com.sampledev.farrukoofflinealbums.Audio472459.PlaylistManager", MODE_PRIVATE);
        if (null != settings) {
            SharedPreferences.Editor editor = settings.edit();
            if (null != editor) {
                editor.putString("STATUS", status.name());
                // commit writes synchronously, so a getStatus call made right after this sees the
                // new value.
                editor.commit();
            }
        }
    }

    /**
     * Each key is added only when its value is non-null, so a receiver cannot count on either
     * being present.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent playlistError = new Intent();

        playlistError.setAction(BROADCAST_ERROR);
        playlistError.addCategory(Intent.CATEGORY_DEFAULT);
        playlistError.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            playlistError.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            playlistError.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        
        localBroadcastManager.sendBroadcast(playlistError);
    }
    
    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }
    
    static boolean isExpanding(ContextWrapper context) {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING counts as loading here, and isSaving counts it as saving, because an EXPAND can
     * end in a save.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        
        // used to send the status broadcasts
        localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
        // a running save is left to finish
        if (status != PlaylistStatus.SAVING) {
            if (null != playlistTask) {
                if (playlistTask.isRunning() || playlistTask.isPending()) {
                    // The loader is cancelled by setting its state directly, as onStartCommand
                    // does; the expander below has its own cancel.
                    playlistTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
            
        if (null != expandTask) {
            if (expandTask.isRunning() || expandTask.isPending()) {
                expandTask.cancel();
            }
        }
        
        super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {

        if (null != intent) {
            String action = intent.getAction();
            
            if (ACTION_LOAD.equals(action)) {
                // Set before validation so isLoading is true while the request runs; after a
                // cancel, loadPlaylist leaves it LOADING and this method replaces it with
                // CANCELLED_LOADING.
                setStatus(PlaylistStatus.LOADING);

                // load a saved playlist if it exists
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                
                // maximum age of the saved playlist, one day by default
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                // A missing or empty filename fails at once with ERROR_LOADING and an ERROR
                // broadcast rather than PLAYLIST_NOT_LOADED.
                if (null == filename || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
    
                    return;
                }
                
                Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                // These three checks cover a CANCEL action, a loader cancelled by onStartCommand
                // or onDestroy, and an expander still marked cancelled from an earlier EXPAND; any
                // of them overrides a returned playlist.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlistTask != null && playlistTask.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (expandTask != null && expandTask.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist != null){
                    // inform listeners that the playlist has been successfully loaded
                    Intent playlistLoaded = new Intent();

                    playlistLoaded.setAction(BROADCAST_PLAYLIST_LOADED);
                    playlistLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                    
                    // Stored before the broadcast goes out, so a receiver that calls
                    // getLoadedPlaylist gets this playlist.
                    Audio472459_PlaylistManager.loadedPlaylist = playlist;

                    playlistLoaded.putExtra(EXTRA_FILENAME, filename);
                    playlistLoaded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    
                    localBroadcastManager.sendBroadcast(playlistLoaded);
                } else {
                    // tell the world the loading of the playlist has altogether failed
                    Intent playlistNotLoaded = new Intent();
    
                    // EXTRA_STATUS tells why: STALE, NOT_FOUND or ERROR_LOADING.
                    playlistNotLoaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    playlistNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                    playlistNotLoaded.putExtra(EXTRA_STATUS, status.name());
                    playlistNotLoaded.putExtra(EXTRA_FILENAME, filename);
                    
                    localBroadcastManager.sendBroadcast(playlistNotLoaded);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Set first, so isLoading, isExpanding and isSaving all report true until the
                // expand finishes.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist currentPlaylist = loadedPlaylist;

                if (null == currentPlaylist) {
                    // nothing loaded that could be expanded
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);

                    return;
                }

                String playlistId = currentPlaylist.id;

                int files = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titles = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptions = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int types = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                
                // Saving needs the flag and a filename other than the empty string; a null
                // filename passes this test, and savePlaylist then reports ERROR_SAVING.
                boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                Playlist playlist = null;

                // A CANCEL that arrived before this point ends the request without expanding.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylist.id);
                    return;
                } else if (null != currentPlaylist) {
                    Resources res = getResources();
                    if (null != res) { 
                        // The expander starts from the current playlist's id and title;
                        // playlistId, taken above, is what the error broadcasts name.
                        expandTask = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
                    
                        if (null != expandTask) {
                            String[] trackFiles = res.getStringArray(files);
                            String[] titleNames = res.getStringArray(titles);
                            String[] descriptionTexts = res.getStringArray(descriptions);
                            String[] trackTypes = res.getStringArray(types);
    
                            // carry the playlist's details over to the expanded one
                            expandTask.artist = currentPlaylist.artist; 
                            expandTask.artwork = currentPlaylist.artwork;
                            expandTask.tracks = currentPlaylist.tracks;
                            expandTask.description = currentPlaylist.description;
        
                            // A cancel that marks the expander while this runs is caught by the
                            // isCancelled check below, which wins even if a playlist was built.
                            playlist = expandTask.expand(trackFiles, titleNames, descriptionTexts, trackTypes).build();
                        }
                    }
                }

                if (expandTask != null && expandTask.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (playlist != null){ 
                    setStatus(PlaylistStatus.EXPANDED);

                    // AudioService is told before loadedPlaylist is replaced and the broadcast
                    // goes out.
                    AudioService.onPlaylistExpanded(playlist);
                    
                    if (null != playlist) {
                        // inform listeners that the playlist has been successfully expanded
                        Intent playlistExpanded = new Intent();
        
                        playlistExpanded.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        playlistExpanded.addCategory(Intent.CATEGORY_DEFAULT);
                        
                        // store the expanded playlist before broadcasting
                        Audio472459_PlaylistManager.loadedPlaylist = playlist;
                        
                        playlistExpanded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        localBroadcastManager.sendBroadcast(playlistExpanded);
                    }
                    
                    if (save) {
                        // Runs on the same worker thread after the EXPANDED broadcast, moving the
                        // status from EXPANDED to SAVING and then SAVED or ERROR_SAVING.
                        savePlaylist(playlist, filename);
                    }
                } else {
                    // tell the world the expanding of the playlist has altogether failed
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
    
                    // playlistId was captured before expanding, so this broadcast names the
                    // playlist that failed.
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVE writes whatever loadedPlaylist holds; with none, savePlaylist reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            
            // cancelling is handled here, before the request is queued
            if (ACTION_CANCEL.equals(action)) {
                // Acting here reaches work already running on the worker thread, which a queued
                // intent would only reach after that work finished.
                cancelled = true;
                if (playlistTask != null) {
                    playlistTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expandTask != null) {
                    expandTask.cancel();
                }
                // Stopping the service also runs onDestroy's cancels; the CANCEL intent still goes
                // to super below, and onHandleIntent has no branch for it.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
