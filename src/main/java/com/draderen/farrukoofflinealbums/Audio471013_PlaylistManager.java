/*
 * Loads, expands and saves playlists on an IntentService worker thread, which handles one queued
 * intent at a time, chosen by action string. Each step records a PlaylistStatus both in a volatile
 * field and in private shared preferences, so other components can query progress through the
 * static getStatus and is* helpers. Outcomes go out as local broadcasts carrying a filename,
 * playlist id or status. The static currentPlaylist holds the last loaded or expanded playlist:
 * EXPAND reads it, and SAVE writes it out, so it must be set before either runs. CANCEL is caught
 * in onStartCommand on the main thread, which flags cancellation and signals the current loader
 * and expander.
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

public class Audio471013_PlaylistManager extends IntentService {
    /**
     * Volatile because onHandleIntent writes it on the worker thread while onDestroy and
     * onStartCommand read it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Set only by CANCEL and never cleared here, so every later LOAD or EXPAND handled by this
     * instance reports cancellation.
     */
    private volatile boolean cancelled;
    private static Playlist currentPlaylist;

    // Returns intent to load playlist in background. A max age of 0 accepts
    // a saved version of any age.
    static Intent createLoadIntent(Context context, String filename) {
        // This action must match the LOAD branch in onHandleIntent; all action and broadcast names
        // share the prefix returned by getActionPrefix.
        Intent i = new Intent("com.draderen.farrukoofflinealbums.Audio471013.PlaylistManager.action.LOAD", null,
                context, Audio471013_PlaylistManager.class);
        i.putExtra("com.draderen.farrukoofflinealbums.PlaylistManager.extra.FILENAME", filename);
        // Put explicitly so that the default of 86400000 ms (one day) in onHandleIntent does not
        // apply.
        i.putExtra("com.draderen.farrukoofflinealbums.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return i;
    }

    // Load playlist. Returns null if it is missing, stale, cancelled or
    // could not be read.
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        Playlist playlist = null;
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null) {
            try {
            	// The time is taken before loading, so the age is measured from the start of the
            	// load. For example, with now at 100000 and a saved timestamp of 40000, the age is
            	// 60000, which is stale against a max age of 50000.
            	long now = System.currentTimeMillis();
                this.loader.load(this, filename);
                // A cancelled load returns null without setting a status; onHandleIntent then
                // reports CANCELLED_LOADING. A failed load is ERROR_LOADING.
                if (this.loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                if ((!this.loader.isCancelled()) && (!this.loader.hasFailed())) {
                	  long age = now - this.loader.timestamp;
                  	// Any non-positive max age skips the age check.
                  	if (maxAgeMilliSecs > 0) {
                      // A modification time later than 'now' means the
                      // device's clock was changed since the playlist was
                      // saved, so it is treated as stale.
                      if ((age < 0) || (age > maxAgeMilliSecs)) {
                          setStatus(PlaylistStatus.STALE);
                          return(null);
                      }
                  	}
	                playlist = this.loader.getPlaylist(this);
	        		
	                setStatus(PlaylistStatus.FRESH);
	
	                // AudioService is told of the loaded playlist here, before onHandleIntent
	                // stores it as currentPlaylist and broadcasts it.
	                AudioService.onPlaylistLoaded(playlist);
                }
            } catch(FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch(IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return(playlist);
    }

    
    // Reads the last stored status from the shared preferences.
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        // UNKNOWN is returned when no status has been stored yet.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = contextWrapper.getSharedPreferences(
                "com.draderen.farrukoofflinealbums.Audio471013.PlaylistManager", MODE_PRIVATE);
        if ((settings != null) && settings.contains("STATUS")) {
            // The stored string must be a PlaylistStatus constant name, as setStatus writes it, or
            // valueOf throws IllegalArgumentException.
            status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return(status);
    }
    
    public Audio471013_PlaylistManager() {
        super("Audio471013_PlaylistManager");
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A missing playlist or a null or empty filename skips writing and reports ERROR_SAVING
        // with an error broadcast.
        if ((playlist == null) || (filename == null) || "".equals(filename)) {
        	setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
        else {
            // SAVING is stored before writing, so isSavingOrExpanding reports true while the file
            // is written and onDestroy does not cancel the loader.
            setStatus(PlaylistStatus.SAVING);
            // The loader field is replaced, so onDestroy and CANCEL act on this saving loader from
            // now on.
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (this.loader != null) {
                try {
                    this.loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    // Broadcast that list has been saved along with the
                    // filename that was saved.
                    Intent i = new Intent();
                    i.setAction("com.draderen.farrukoofflinealbums.Audio471013.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra("com.draderen.farrukoofflinealbums.PlaylistManager.extra.FILENAME", filename);
                    this.localBroadcastManager.sendBroadcast(i);
                } catch(IOException ioe) {
                    ioe.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // commit() writes synchronously, so the new status can be read from the preferences as
        // soon as setStatus returns.
        SharedPreferences settings = getSharedPreferences(
                "com.draderen.farrukoofflinealbums.Audio471013.PlaylistManager", MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }
    
    private void broadcastError(String filename, String playlistId) {
        Intent i = new Intent();
        i.setAction("com.draderen.farrukoofflinealbums.Audio471013.PlaylistManager.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // The status comes from the field, so each caller sets the error status before calling
        // this, as every call here does.
        i.putExtra("com.draderen.farrukoofflinealbums.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
            i.putExtra("com.draderen.farrukoofflinealbums.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            i.putExtra("com.draderen.farrukoofflinealbums.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.localBroadcastManager.sendBroadcast(i);
    }
    
    /**
     * These helpers read only the last stored status, so they work from any component without
     * reaching the service.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus pstatus = getStatus(contextWrapper);
        return((pstatus == PlaylistStatus.LOADING) ||
               (pstatus == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus pstatus = getStatus(contextWrapper);
        return((pstatus == PlaylistStatus.SAVING) ||
               (pstatus == PlaylistStatus.EXPANDING));
    }
    
    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus pstatus = getStatus(contextWrapper);
        return(pstatus== PlaylistStatus.EXPANDING);
    }

    static Playlist getCurrentPlaylist() {
        return(currentPlaylist);
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
        // A running save is not cancelled.
        if (!(this.status == PlaylistStatus.SAVING)) {
            if (this.loader != null) {
                if (this.loader.isRunning() || this.loader.isPending()) {
                    this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (this.expander != null) {
            if (this.expander.isRunning() || this.expander.isPending()) {
                this.expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    	if (intent != null) {
    		final String action = intent.getAction();
        	if ("com.draderen.farrukoofflinealbums.Audio471013.PlaylistManager.action.LOAD".equals(action)) {
        		// LOADING is stored before the extras are checked, so an invalid filename moves
        		// the status from LOADING to ERROR_LOADING.
        		setStatus(PlaylistStatus.LOADING);
        		Playlist playlist = null;
                final String filename = intent.getStringExtra("com.draderen.farrukoofflinealbums.PlaylistManager.extra.FILENAME");
                final long maxFileAge = intent.getLongExtra(
                        "com.draderen.farrukoofflinealbums.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if ((!(filename == null)) && (!"".equals(filename))) {
                    playlist = loadPlaylist(filename, maxFileAge);
            		// Cancellation is checked after the load, so a CANCEL that arrives while
            		// loading reports CANCELLED_LOADING even if a playlist came back.
            		if (this.cancelled ||
            		   ((this.loader != null) &&
            		    this.loader.isCancelled()) ||
            		   ((this.expander != null) &&
             		    this.expander.isCancelled())) {
            			setStatus(PlaylistStatus.CANCELLED_LOADING);
            			broadcastError(filename, null);
            		}
            		else if (playlist != null) {
                    	if (playlist != null) {
		                	final Intent i = new Intent();
		                	i.setAction("com.draderen.farrukoofflinealbums.Audio471013.PlaylistManager.broadcast.PLAYLIST_LOADED");
		                	i.addCategory(Intent.CATEGORY_DEFAULT);
		                	// currentPlaylist is replaced only on a successful load, and before
		                	// the broadcast, so receivers and later EXPAND or SAVE intents see it.
		                	currentPlaylist = playlist;
		                	i.putExtra("com.draderen.farrukoofflinealbums.PlaylistManager.extra.FILENAME", filename);
		                	i.putExtra("com.draderen.farrukoofflinealbums.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
		                	this.localBroadcastManager.sendBroadcast(i);
                    	}
                    }
            		else {
	                	// The status sent here is STALE, NOT_FOUND or ERROR_LOADING.
	                	final Intent i = new Intent();
	                	i.setAction("com.draderen.farrukoofflinealbums.Audio471013.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
	                	i.addCategory(Intent.CATEGORY_DEFAULT);
	                	i.putExtra("com.draderen.farrukoofflinealbums.PlaylistManager.extra.STATUS", this.status.name());
	                	i.putExtra("com.draderen.farrukoofflinealbums.PlaylistManager.extra.FILENAME", filename);
	                	this.localBroadcastManager.sendBroadcast(i);
            		}
                }
                else {
                	setStatus(PlaylistStatus.ERROR_LOADING);
                	broadcastError(filename, null);
                }
        	}
        	else if ("com.draderen.farrukoofflinealbums.Audio471013.PlaylistManager.action.EXPAND".equals(action)) {
        		// Expanding needs a playlist that has already been loaded or built.
        		setStatus(PlaylistStatus.EXPANDING);
        		// With no current playlist, there is nothing to expand, and the error broadcast
        		// carries no playlist id.
        		Playlist skeletalPlaylist = currentPlaylist;
        		if (skeletalPlaylist != null) {
	        		// The id is kept before expanding, so that error broadcasts name the playlist
	        		// that was asked for.
	        		String unexpandedPlaylistId = skeletalPlaylist.id;
	        		Playlist playlist = null;
	                final int filesResId = intent.getIntExtra(
	                        "com.draderen.farrukoofflinealbums.PlaylistManager.extra.FILES_RES_ID", 0);
	                final int titlesResId = intent.getIntExtra(
	                        "com.draderen.farrukoofflinealbums.PlaylistManager.extra.TITLES_RES_ID", 0);
	                final int descriptionsResId = intent.getIntExtra(
	                        "com.draderen.farrukoofflinealbums.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
	                final int trackTypesResId = intent.getIntExtra(
	                        "com.draderen.farrukoofflinealbums.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
	                final String filename = intent.getStringExtra("com.draderen.farrukoofflinealbums.PlaylistManager.extra.FILENAME");
	                // An empty filename turns saving off. A null one passes this test, and
	                // savePlaylist then reports ERROR_SAVING.
	                final boolean saveAfterExpanding = (!"".equals(filename)) &&
	                	intent.getBooleanExtra("com.draderen.farrukoofflinealbums.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
	                // A CANCEL received earlier stops the expansion before any resources are read.
	                if (this.cancelled) {
	        			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	        			broadcastError(null, skeletalPlaylist.id);
	        			return;
	                }
	                else {
	                    final Resources res = getResources();
	                    if (res != null) {
	                    	this.expander = new Playlist.PlaylistExpander(skeletalPlaylist.id,
	                    			skeletalPlaylist.title);
	                    	if (this.expander != null) {
		                        // The four string arrays are read by resource id and passed to
		                        // expand in the order files, titles, descriptions, track types.
		                        String[] filesArray = res.getStringArray(filesResId);
		                        String[] titlesArray = res.getStringArray(titlesResId);
		                        String[] descriptionsArray = res.getStringArray(descriptionsResId);
		                        String[] trackTypesArray = res.getStringArray(trackTypesResId);
		                        // The skeletal playlist's description, artwork, artist and tracks
		                        // are copied onto the expander before expand runs.
		                        this.expander.description = skeletalPlaylist.description;
		                        this.expander.artwork = skeletalPlaylist.artwork;
		                        this.expander.artist = skeletalPlaylist.artist;
		                        this.expander.tracks = skeletalPlaylist.tracks;
		                		playlist = 
		                			this.expander.expand(filesArray, titlesArray, descriptionsArray, trackTypesArray).build();
	                    	}
		            	}
	                }

	        		// A cancellation during expanding wins over any playlist that was built.
	        		if ((this.expander != null) && this.expander.isCancelled()) {
	        			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	        			broadcastError(null, unexpandedPlaylistId);
	        		}
	        		else if (playlist != null) {
	        			setStatus(PlaylistStatus.EXPANDED);
	        			// AudioService receives the expanded playlist, before currentPlaylist is
	        			// replaced.
	        			AudioService.onPlaylistExpanded(playlist);
	        			
	                	// Broadcast that list has been expanded.
	                	Intent i = new Intent();
	                	i.setAction("com.draderen.farrukoofflinealbums.Audio471013.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
	                	i.addCategory(Intent.CATEGORY_DEFAULT);
	                	// currentPlaylist is replaced before the broadcast is sent, so receivers
	                	// calling getCurrentPlaylist get the expanded playlist.
	                	currentPlaylist = playlist;
	                	i.putExtra("com.draderen.farrukoofflinealbums.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
	                	this.localBroadcastManager.sendBroadcast(i);
	                	// Saving runs after the expanded broadcast and sets SAVING, then SAVED or
	                	// ERROR_SAVING, so EXPANDED is not the final stored status.
	                	if (saveAfterExpanding) {
	                		savePlaylist(playlist, filename);
	                	}
	        		}
	        		else {
	        			setStatus(PlaylistStatus.ERROR_EXPANDING);
	        			broadcastError(null, unexpandedPlaylistId);
	        		}
        		}
        		else {
        			setStatus(PlaylistStatus.ERROR_EXPANDING);
        			broadcastError(null, null);
        		}
        	}
        	else if ("com.draderen.farrukoofflinealbums.Audio471013.PlaylistManager.action.SAVE".equals(action)) {
        		// currentPlaylist may be null here, in which case savePlaylist reports
        		// ERROR_SAVING.
        		setStatus(PlaylistStatus.SAVING);
        		final String filename = intent.getStringExtra("com.draderen.farrukoofflinealbums.PlaylistManager.extra.FILENAME");
        		savePlaylist(currentPlaylist, filename);
        	}
        	else if ("com.draderen.farrukoofflinealbums.Audio471013.PlaylistManager.action.CANCEL".equals(action)) {
        		// Cancelling is handled in onStartCommand.
        	}
    	}
	}

	@Override
	public int onStartCommand (Intent intent, int flags, int startId) {
		// CANCEL is handled here because onHandleIntent runs queued intents one by one, so a
		// CANCEL queued behind a running load or expansion would be seen only after it ended.
		if ((intent != null) && "com.draderen.farrukoofflinealbums.Audio471013.PlaylistManager.action.CANCEL"
				.equals(intent.getAction())) {
			this.cancelled = true;
            if (this.loader != null) {
                // Whichever loader and expander are current are signalled, even if they were left
                // over from an earlier intent.
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
			stopSelf();
		}
		// The intent still goes to the superclass, so CANCEL is queued too and reaches the empty
		// branch in onHandleIntent.
		return(super.onStartCommand(intent, flags, startId));		
	}    

	/**
	 * This prefix covers every action and broadcast name here, but the extras use a different
	 * prefix without the Audio471013 segment.
	 */
	public static String getActionPrefix() {
	    return "com.draderen.farrukoofflinealbums.Audio471013.PlaylistManager.";
	}
}
