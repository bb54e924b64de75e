/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * keeps the result in the static currentPlaylist and reports each outcome as a local broadcast
 * whose action starts with getActionPrefix(). Each step writes a PlaylistStatus both to the status
 * field and to a private SharedPreferences file, so readStatus and the is... helpers can check
 * progress from any ContextWrapper. Expanding starts from currentPlaylist, so a load or
 * setCurrentPlaylist has to come first or the expand ends in ERROR_EXPANDING. A CANCEL intent is
 * caught in onStartCommand on the main thread and sets flags that the worker checks after loading
 * and before and after expanding.
 */
package com.draderen.farrukoofflinealbums;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.draderen.farrukoofflinealbums.Playlist.PlaylistExpander;
import com.draderen.farrukoofflinealbums.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio472452_PlaylistManager extends IntentService
{
	/**
	 * Shared through the static getter and setter; besides setCurrentPlaylist, it is replaced only
	 * after a successful load or expand.
	 */
	private static Playlist currentPlaylist = null;

	private LocalBroadcastManager localBroadcastManager = null;
	/**
	 * Volatile because onStartCommand and onDestroy read these on the main thread while
	 * onHandleIntent replaces them on the worker thread.
	 */
	private volatile PlaylistExpander builder = null;
	private volatile PlaylistLoader   loader  = null;

	/**
	 * Set only by a CANCEL intent; the worker reads it after loading and before expanding.
	 */
	private volatile boolean cancelled     = false;
	/**
	 * Holds the last value passed to setStatus; readStatus reads the persisted copy instead.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Also names the SharedPreferences file once its trailing dot is cut off in readStatus and
	 * setStatus.
	 */
	public static String getActionPrefix()
	{
		return "com.examplestudio.farrukoofflinealbums.Audio472452.PlaylistManager.";
	}

	public Audio472452_PlaylistManager()
	{
		super("Audio472452_PlaylistManager");
	}

	static Intent createLoadIntent( Context c , String filename )
	{
		// A max age of 0 turns off the staleness check in loadPlaylist, so a load started here
		// accepts a file of any age; without this extra, onHandleIntent would fall back to one
		// day.
		Intent i = new Intent( getActionPrefix() + "action.LOAD" , null , c , Audio472452_PlaylistManager.class );
		i.putExtra( "com.examplestudio.farrukoofflinealbums.PlaylistManager.extra.FILENAME" , filename );
		i.putExtra( "com.examplestudio.farrukoofflinealbums.PlaylistManager.extra.MAX_AGE_MILLISECS" , 0L );
		return i;
	}

	/**
	 * Carries the current status name plus whichever of filename and playlistId is non-null, so
	 * callers pass null for the value that does not apply.
	 */
	private void broadcastError( String filename , String playlistId )
	{
		Intent i = new Intent();
		i.setAction( getActionPrefix() + "broadcast.ERROR" );
		i.addCategory( Intent.CATEGORY_DEFAULT );
		i.putExtra( "com.examplestudio.farrukoofflinealbums.PlaylistManager.extra.STATUS" , status.name() );

		if( filename != null )
		{
			i.putExtra( "com.examplestudio.farrukoofflinealbums.PlaylistManager.extra.FILENAME" , filename );
		}

		if( playlistId != null )
		{
			i.putExtra( "com.examplestudio.farrukoofflinealbums.PlaylistManager.extra.PLAYLIST_ID" , playlistId );
		}

		localBroadcastManager.sendBroadcast( i );
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static boolean isExpanding( ContextWrapper cw )
	{
		return ( PlaylistStatus.EXPANDING == readStatus( cw ) );
	}

	static boolean isLoadingOrExpanding( ContextWrapper cw )
	{
		PlaylistStatus p = readStatus( cw );
		return ( ( PlaylistStatus.LOADING == p ) || ( PlaylistStatus.EXPANDING == p ) );
	}

	static boolean isSavingOrExpanding( ContextWrapper cw )
	{
		PlaylistStatus p = readStatus( cw );
		return ( ( PlaylistStatus.SAVING == p ) || ( PlaylistStatus.EXPANDING == p ) );
	}

	/**
	 * Returns null unless the load was neither cancelled nor failed and the playlist is not older
	 * than maxAgeMilliseconds. When null comes from a failed read, an exception or a stale file, status says why.
	 */
	private Playlist loadPlaylist( String filename , long maxAgeMilliseconds )
	{
		Playlist p = null;

		loader = new PlaylistLoader();

		if( loader != null )
		{
			try
			{
				// Taken before the read, so the age measures the file's timestamp against when
				// loading began, not when it finished.
				long then = System.currentTimeMillis();
				loader.load( this , filename );

				if( loader.hasFailed() )
				{
					setStatus( PlaylistStatus.ERROR_LOADING );
				}

				// A cancelled loader leaves p null and the status at LOADING; onHandleIntent then
				// reports CANCELLED_LOADING.
				if( !loader.isCancelled() && !loader.hasFailed() )
				{
					if( maxAgeMilliseconds <= 0L )
					{
						p = loader.getPlaylist( this );
						setStatus( PlaylistStatus.FRESH );
						AudioService.onPlaylistLoaded( p );
					}
					else
					{
						// check the age of the playlist
						long age = then - loader.timestamp;

						// Example: with the default limit of 86,400,000 ms, a file stamped
						// 90,000,000 ms before loading began is STALE; a timestamp later than the
						// start gives a negative age and is STALE too.
						if( age < 0L || age > maxAgeMilliseconds )
						{
							setStatus( PlaylistStatus.STALE );
						}
						else
						{
							p = loader.getPlaylist( this );
							setStatus( PlaylistStatus.FRESH );
							AudioService.onPlaylistLoaded( p );
						}
					}
				}
			}
			catch( FileNotFoundException e )
			{
				setStatus( PlaylistStatus.NOT_FOUND );
			}
			catch( IOException e )
			{
				e.printStackTrace();
				setStatus( PlaylistStatus.ERROR_LOADING );
			}
		}

		return p;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// onCreate runs before any intent reaches onHandleIntent, so every broadcast finds this
		// set.
		localBroadcastManager = LocalBroadcastManager.getInstance( this );
	}

	@Override
	public void onDestroy()
	{
		// cancel
		if( status != PlaylistStatus.SAVING && loader != null && ( loader.isPending() || loader.isRunning() ) )
		{
			// Skipped while status is SAVING, so the loader doing a save is left alone; the
			// expander is cancelled whatever the status.
			loader.state = PlaylistLoader.LoaderState.CANCELLED;
		}

		if( builder != null && ( builder.isPending() || builder.isRunning() ) )
		{
			builder.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent( Intent intent )
	{
		if( intent != null )
		{
			final String action = intent.getAction();

			// The load, expand and save branches each set a status first, so readStatus reports
			// the work as in progress while it runs.
			if( ( getActionPrefix() + "action.LOAD" ).equals( action ) )
			{
				setStatus( PlaylistStatus.LOADING );

				String filename            = intent.getStringExtra ( "com.examplestudio.farrukoofflinealbums.PlaylistManager.extra.FILENAME"         );
				// Falls back to one day (60*60*24*1000 = 86,400,000 ms) when the intent carries no
				// max age.
				long maxAgeMilliseconds    = intent.getLongExtra   ( "com.examplestudio.farrukoofflinealbums.PlaylistManager.extra.MAX_AGE_MILLISECS" , ( 60 * 60 * 24 * 1000 ) );

				if( filename != null && !"".equals( filename ) )
				{
					Playlist playlist = loadPlaylist( filename , maxAgeMilliseconds );

					// A cancel takes precedence over a returned playlist, which is then neither
					// stored in currentPlaylist nor broadcast.
					if ( cancelled || ( loader != null && loader.isCancelled() ) || ( builder != null && builder.isCancelled() ) )
					{
						setStatus( PlaylistStatus.CANCELLED_LOADING );
						broadcastError( filename , null );
					}
					else if( playlist != null )
					{
						if( playlist != null )
						{
							Intent i = new Intent();
							i.setAction( getActionPrefix() + "broadcast.PLAYLIST_LOADED" );
							i.addCategory( Intent.CATEGORY_DEFAULT );
							// Only a successful load changes currentPlaylist here, so a stale,
							// missing or failed load keeps the previous playlist.
							currentPlaylist = playlist;
							i.putExtra( "com.examplestudio.farrukoofflinealbums.PlaylistManager.extra.FILENAME"     , filename   );
							i.putExtra( "com.examplestudio.farrukoofflinealbums.PlaylistManager.extra.PLAYLIST_ID"  , playlist.id );
							localBroadcastManager.sendBroadcast( i );
						}
					}
					else
					{
						// Reached for NOT_FOUND, STALE and ERROR_LOADING; receivers tell these
						// apart by the STATUS extra.
						Intent i = new Intent();
						i.setAction( getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED" );
						i.addCategory( Intent.CATEGORY_DEFAULT );
						i.putExtra( "com.examplestudio.farrukoofflinealbums.PlaylistManager.extra.STATUS" , status.name() );
						i.putExtra( "com.examplestudio.farrukoofflinealbums.PlaylistManager.extra.FILENAME" , filename );
						localBroadcastManager.sendBroadcast( i );
					}
				}
				else
				{
					// A null or empty filename is reported as ERROR_LOADING without creating a
					// loader.
					setStatus( PlaylistStatus.ERROR_LOADING );
					broadcastError( filename , null );
				}
			}
			else if( ( getActionPrefix() + "action.EXPAND" ).equals( action ) )
			{
				setStatus( PlaylistStatus.EXPANDING );

				// Read once, so the whole expansion works from one playlist even if
				// currentPlaylist changes meanwhile.
				Playlist oldPlaylist = currentPlaylist;

				if( oldPlaylist != null )
				{
					String oldPlaylistId = oldPlaylist.id;
					int filesResId         = intent.getIntExtra    ( "com.examplestudio.farrukoofflinealbums.PlaylistManager.extra.FILES_RES_ID"        , 0 );
					int titlesResId        = intent.getIntExtra    ( "com.examplestudio.farrukoofflinealbums.PlaylistManager.extra.TITLES_RES_ID"       , 0 );
					int descriptionsResId  = intent.getIntExtra    ( "com.examplestudio.farrukoofflinealbums.PlaylistManager.extra.DESCRIPTIONS_RES_ID" , 0 );
					int trackTypesResId    = intent.getIntExtra    ( "com.examplestudio.farrukoofflinealbums.PlaylistManager.extra.TRACK_TYPES_RES_ID"  , 0 );
					String filename        = intent.getStringExtra ( "com.examplestudio.farrukoofflinealbums.PlaylistManager.extra.FILENAME"            );
					// A null filename passes this test; if SAVE_AFTER_EXPANDING is true,
					// savePlaylist then reports ERROR_SAVING.
					boolean save           = ( !"".equals( filename ) && intent.getBooleanExtra( "com.examplestudio.farrukoofflinealbums.PlaylistManager.extra.SAVE_AFTER_EXPANDING" , false ) );
					Resources r            = null;

					Playlist p = null;

					// Only a cancel that arrived before this point stops expansion early, and its
					// error carries the old playlist's id.
					if ( cancelled )
					{
						setStatus( PlaylistStatus.CANCELLED_EXPANDING );
						broadcastError( null , oldPlaylist.id );
						return;
					}
					else if( oldPlaylist != null && ( r = getResources() ) != null )
					{
						builder = new PlaylistExpander( oldPlaylist.id , oldPlaylist.title );
	
						if( builder != null )
						{
							String[] files        = r.getStringArray( filesResId );
							String[] titles       = r.getStringArray( titlesResId );
							String[] descriptions = r.getStringArray( descriptionsResId );
							String[] trackTypes   = r.getStringArray( trackTypesResId );
							// Apart from the four arrays, the expander starts from the old
							// playlist's id, title, description, tracks, artist and artwork.
							builder.description = oldPlaylist.description;
							builder.tracks      = oldPlaylist.tracks;
							builder.artist      = oldPlaylist.artist;
							builder.artwork     = oldPlaylist.artwork;
							p = builder.expand( files , titles , descriptions , trackTypes ).build();
						}
					}

					// A cancel during expansion is reported even when build returned a playlist,
					// and that playlist is then neither stored nor saved.
					if( builder != null && builder.isCancelled() )
					{
						setStatus( PlaylistStatus.CANCELLED_EXPANDING );
						broadcastError( null , oldPlaylistId );
					}
					else if( p != null )
					{
						setStatus( PlaylistStatus.EXPANDED );
						AudioService.onPlaylistExpanded( p );

						if( p != null )
						{
							Intent i = new Intent();
							i.setAction( getActionPrefix() + "broadcast.PLAYLIST_EXPANDED" );
							i.addCategory( Intent.CATEGORY_DEFAULT );
							currentPlaylist = p;
							i.putExtra( "com.examplestudio.farrukoofflinealbums.PlaylistManager.extra.PLAYLIST_ID"  , p.id );
							localBroadcastManager.sendBroadcast( i );
						}

						// The save comes after the expanded broadcast, so receivers get
						// PLAYLIST_EXPANDED before PLAYLIST_SAVED or the save error, and status
						// moves from EXPANDED to SAVING.
						if( save )
						{
							savePlaylist( p , filename );
						}
					}
					else
					{
						setStatus( PlaylistStatus.ERROR_EXPANDING );
						broadcastError( null , oldPlaylistId );
					}
				}
				else
				{
					// With no current playlist the error carries neither filename nor id.
					setStatus( PlaylistStatus.ERROR_EXPANDING );
					broadcastError( null , null );
				}
			}
			else if( ( getActionPrefix() + "action.SAVE" ).equals( action ) )
			{
				setStatus( PlaylistStatus.SAVING );
				String filename      = intent.getStringExtra ( "com.examplestudio.farrukoofflinealbums.PlaylistManager.extra.FILENAME"        );
				// Saves whatever currentPlaylist holds at this moment; a null one ends as
				// ERROR_SAVING inside savePlaylist.
				savePlaylist( currentPlaylist , filename );
			}
			else if( ( getActionPrefix() + "action.CANCEL" ).equals( action ) )
			{
				// handled in onStartCommand()
			}
		}
	}

	private void savePlaylist( Playlist playlist , String filename )
	{
		// A null playlist, a null filename or an empty filename each end in ERROR_SAVING without
		// writing anything.
		if( playlist == null || filename == null || "".equals( filename ) )
		{
			setStatus( PlaylistStatus.ERROR_SAVING );
			broadcastError( filename , null );
		}
		else
		{
			setStatus( PlaylistStatus.SAVING );
			// Replaces the loader field, so a later CANCEL acts on this saving loader rather than
			// on an earlier loading one.
			loader = new PlaylistLoader( playlist );

			if( loader != null )
			{
				try
				{
					loader.save( this , filename );
					setStatus( PlaylistStatus.SAVED );
					Intent i = new Intent();
					i.setAction( getActionPrefix() + "broadcast.PLAYLIST_SAVED" );
					i.addCategory( Intent.CATEGORY_DEFAULT );
					i.putExtra( "com.examplestudio.farrukoofflinealbums.PlaylistManager.extra.FILENAME"        , filename );
					localBroadcastManager.sendBroadcast( i );
				}
				catch( IOException e )
				{
					e.printStackTrace();
					setStatus( PlaylistStatus.ERROR_SAVING );
					broadcastError( filename , null );
				}
			}
		}
	}

	@Override
	public int onStartCommand( Intent intent , int flags , int startId )
	{
		if( intent != null )
		{
			final String action = intent.getAction();

			// onStartCommand runs on the main thread before the intent is queued, so a cancel
			// reaches the running job at once instead of waiting behind it.
			if( ( getActionPrefix() + "action.CANCEL" ).equals( action ) )
			{
				// ask loading/expanding to stop
				cancelled = true;

				// ask loader to stop
				if( loader != null )
				{
					loader.state = PlaylistLoader.LoaderState.CANCELLED;
				}

				// ask builder to stop
				if( builder != null )
				{
					builder.cancel();
				}

				stopSelf();
			}
		}

		// A CANCEL intent is passed on too and gets queued, where onHandleIntent's CANCEL branch
		// does nothing with it.
		return super.onStartCommand( intent , flags , startId );
	}

	static PlaylistStatus readStatus( ContextWrapper s )
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		// The preferences file is the action prefix without its trailing dot, the same file
		// setStatus writes to.
		SharedPreferences prefs = s.getSharedPreferences( getActionPrefix().substring( 0 , getActionPrefix().length() - 1 ) , Context.MODE_PRIVATE );

		// Without a stored STATUS key the result stays UNKNOWN.
		if( prefs != null && prefs.contains( "STATUS" ) )
		{
			result = PlaylistStatus.valueOf( prefs.getString( "STATUS" , PlaylistStatus.UNKNOWN.name() ) );
		}

		return result;
	}

	static void setCurrentPlaylist( Playlist p )
	{
		currentPlaylist = p;
	}

	private void setStatus( PlaylistStatus s )
	{
		status = s;
		SharedPreferences prefs = getSharedPreferences( getActionPrefix().substring( 0 , getActionPrefix().length() - 1 ) , Context.MODE_PRIVATE );

		if( prefs != null )
		{
			SharedPreferences.Editor editor = prefs.edit();

			if( editor != null )
			{
				editor.putString( "STATUS" , s.name() );
				// commit writes synchronously, so a readStatus call made after this returns sees
				// the new value.
				editor.commit();
			}
		}
	}
}
