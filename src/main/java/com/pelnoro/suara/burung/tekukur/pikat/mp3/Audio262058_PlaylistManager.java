package com.pelnoro.suara.burung.tekukur.pikat.mp3;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * This is a service that performs async playlist file loading and saving.  It 
 * also encapsulates the logic that performs the actual Playlist expansion so 
 * that an expansion can be cancelled.
 * 
 * Results are publicized via broadcast intents.  Completed actions broadcast
 * PLAYLIST_LOADED, PLAYLIST_NOT_LOADED, PLAYLIST_EXPANDED or PLAYLIST_SAVED.
 * Errors and cancellations result in the ERROR broadcast.
 */
public class Audio262058_PlaylistManager extends IntentService {
	
	// Intent actions
	public static final String ACTION_LOAD = "com.pelnoro.suara.burung.tekukur.pikat.mp3.Audio262058.PlaylistManager.action.LOAD";
	public static final String ACTION_SAVE = "com.pelnoro.suara.burung.tekukur.pikat.mp3.Audio262058.PlaylistManager.action.SAVE";
	public static final String ACTION_EXPAND = "com.pelnoro.suara.burung.tekukur.pikat.mp3.Audio262058.PlaylistManager.action.EXPAND";
	public static final String ACTION_CANCEL = "com.pelnoro.suara.burung.tekukur.pikat.mp3.Audio262058.PlaylistManager.action.CANCEL";

	// Broadcast actions
	public static final String BROADCAST_PLAYLIST_LOADED = "com.pelnoro.suara.burung.tekukur.pikat.mp3.Audio262058.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_EXPANDED = "com.pelnoro.suara.burung.tekukur.pikat.mp3.Audio262058.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_SAVED = "com.pelnoro.suara.burung.tekukur.pikat.mp3.Audio262058.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.pelnoro.suara.burung.tekukur.pikat.mp3.Audio262058.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_ERROR = "com.pelnoro.suara.burung.tekukur.pikat.mp3.Audio262058.PlaylistManager.broadcast.ERROR";
	
	// Intent parameters required for actions
	public static final String EXTRA_FILENAME = "com.pelnoro.suara.burung.tekukur.pikat.mp3.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = "com.pelnoro.suara.burung.tekukur.pikat.mp3.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = "com.pelnoro.suara.burung.tekukur.pikat.mp3.PlaylistManager.extra.STATUS";
	public static final String EXTRA_FILES_RES_ID = "com.pelnoro.suara.burung.tekukur.pikat.mp3.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.pelnoro.suara.burung.tekukur.pikat.mp3.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.pelnoro.suara.burung.tekukur.pikat.mp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.pelnoro.suara.burung.tekukur.pikat.mp3.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.pelnoro.suara.burung.tekukur.pikat.mp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.pelnoro.suara.burung.tekukur.pikat.mp3.PlaylistManager.extra.MAX_AGE_MILLISECS";

	// Shared preferences
	public static final String PREFERENCES_NAME = "com.pelnoro.suara.burung.tekukur.pikat.mp3.Audio262058.PlaylistManager";
	public static final String PREFERENCES_PARAM_STATUS = "STATUS";

	// The current playlist
	private static Playlist currentPlaylist;
	
	// The current operation's playlist file or builder, kept so that the 
	// operation can be cancelled
	private volatile Playlist.PlaylistFile playlistFile;
	private volatile Playlist.PlaylistBuilder playlistExpander;
	
	// Current status
	private volatile PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN; 
	
	// Has this operation been cancelled?
	private volatile boolean cancelled;

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	/**
	 * Returns null when the load was cancelled, failed, was too old or found no file. On cancel or
	 * an ERROR file state the status is left as LOADING.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillis)
	{
		Playlist result = null;
		
		// Instantiate a new playlist file for this operation
		this.playlistFile = new Playlist.PlaylistFile();
		
		if (this.playlistFile != null)
		{
			try
			{
				// The time is taken before loading, so a slow load does not add to the file's age.
				long now = System.currentTimeMillis();
				
				// Load the playlist
				this.playlistFile.load(this, fileName);
					
				// Instantiate the loaded playlist if appropriate
				if (this.playlistFile.isCancelled() ||  
						this.playlistFile.state == Playlist.PlaylistFile.PlaylistFileState.ERROR)
				{
					result = null;
				}
				else
				{
					// Age of the loaded file
					long age = now - this.playlistFile.lastModified;
	
					// A maxAgeMillis of zero or less turns off the age check. A negative age,
					// meaning the file's time is ahead of the clock, counts as stale. Example: a
					// 24-hour limit with a file 25 hours old gives STALE.
					if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis))
					{
						// Too stale
						setStatus(PlaylistManagerStatus.STALE);
						result = null;
					}
					else 
					{
						result = new Playlist(this.playlistFile, this); 
						setStatus(PlaylistManagerStatus.FRESH);
					}
				} 
			} 
			catch (FileNotFoundException e)
			{
				setStatus(PlaylistManagerStatus.NOT_FOUND);
			} 
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistManagerStatus.ERROR_LOADING);
			}
		}
		return result;
	}
	
	/**
	 * Reads the persisted status, so other components can check it without binding. The stored
	 * text must be a constant name written by setStatus, or valueOf throws.
	 */
	static PlaylistManagerStatus readStatus(ContextWrapper cw)
	{
		PlaylistManagerStatus result = PlaylistManagerStatus.UNKNOWN;
		SharedPreferences prefs = cw.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		
		if (prefs != null && prefs.contains(PREFERENCES_PARAM_STATUS))
		{
			result = PlaylistManagerStatus.valueOf(prefs.getString(PREFERENCES_PARAM_STATUS, 
					PlaylistManagerStatus.UNKNOWN.name()));
		}
		
		return result;
	}
	
	/**
	 * Static method to make it faster to get references to the current 
	 * playlist (e.g. no parcelable conversions, etc.)
	 * 
	 * @param newPlaylist The new current playlist object
	 */
	static void setCurrentPlaylist(Playlist newPlaylist)
	{
		currentPlaylist = newPlaylist;
	}
	
	/**
	 * A null playlist or a null or empty name sets ERROR_SAVING and broadcasts an error without
	 * writing anything.
	 */
	private void savePlaylist(Playlist p, String fileName)
	{
		if (p == null || fileName == null || "".equals(fileName))
		{
			setStatus(PlaylistManagerStatus.ERROR_SAVING);
			broadcastError(fileName, null);
			return;
		}
		
		setStatus(PlaylistManagerStatus.SAVING);

		// Instantiate a new playlist file for this operation
		this.playlistFile = new Playlist.PlaylistFile(p);
		
		if (this.playlistFile != null)
		{
			try
			{
				// Save the playlist file
				final Playlist.PlaylistFile file = this.playlistFile;
				file.state = Playlist.PlaylistFile.PlaylistFileState.WRITING;
				DataOutputStream out = null;
				try
				{
					// MODE_PRIVATE replaces any existing file with this name in the app's private
					// directory.
					out = new DataOutputStream(new BufferedOutputStream(openFileOutput(fileName, MODE_PRIVATE)));
					file.write(out);
					file.state = Playlist.PlaylistFile.PlaylistFileState.COMPLETE;
				}
				catch (IOException ioe)
				{
					file.state = Playlist.PlaylistFile.PlaylistFileState.ERROR;
					// Rethrown after marking the file ERROR, so the outer catch sets the status
					// and broadcasts.
					throw ioe;
				}
				finally
				{
					// Close runs on both paths, even when flush throws. An IOException from
					// flush or close also reaches the outer catch.
					if (out != null)
					{
						try
						{
							out.flush();
						}
						finally
						{
							out.close();
						}
					}
				}

				// If we made it this far, it was successful
				setStatus(PlaylistManagerStatus.SAVED);

				// Kick off the completion broadcast
				Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_SAVED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_FILENAME, fileName);
				this.sendBroadcast(broadcast);
			}
			catch (IOException ioe)
			{
				ioe.printStackTrace();
				setStatus(PlaylistManagerStatus.ERROR_SAVING);
				broadcastError(fileName, null);
			}
		}
	}

	private void setStatus(PlaylistManagerStatus status)
	{
		this.status = status;

		// Also persist it so other components can read it
		SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			
			if (editor != null)
			{
				editor.putString(PREFERENCES_PARAM_STATUS, status.name());
				// commit writes synchronously, so readStatus sees the new value once this returns.
				editor.commit();
			}
		}
	}
	
	private void broadcastError(String fileName, String playlistId)
	{
		// Post notification
		Intent error = new Intent();
		error.setAction(BROADCAST_ERROR);
		error.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the current status, so setStatus must be called before this.
		error.putExtra(EXTRA_STATUS, this.status.name());
		
		if (fileName != null)
		{
			error.putExtra(EXTRA_FILENAME, fileName);
		}
		
		if (playlistId != null)
		{
			error.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		
		sendBroadcast(error);
	}
	
	static boolean isExpanding(ContextWrapper cw)
	{
		return readStatus(cw) == PlaylistManagerStatus.EXPANDING ? true : false; 
	}
	
	static boolean isLoading(ContextWrapper cw)
	{
		PlaylistManagerStatus s = readStatus(cw);
		// EXPANDING also counts as loading.
		return (s == PlaylistManagerStatus.LOADING || 
				s == PlaylistManagerStatus.EXPANDING) ? true : false; 
	}
	
	static boolean isSaving(ContextWrapper cw)
	{
		PlaylistManagerStatus s = readStatus(cw);
		// EXPANDING also counts as saving, since an expansion may end in a save.
		return (s == PlaylistManagerStatus.SAVING || 
				s == PlaylistManagerStatus.EXPANDING) ? true : false; 
	}
	
	/////////////////////////////// 
	// Boilerplate IntentService //
	///////////////////////////////
	
    public Audio262058_PlaylistManager()
    {
        super("Audio262058_PlaylistManager");
    }

    @Override
    public void onCreate()
    {
		super.onCreate();
    }
    
    @Override
    public void onDestroy()
    {
		// If a read or write is still in progress while shutting down, 
    	// flag it as cancelled
    	if (this.status != PlaylistManagerStatus.SAVING && 
    			this.playlistFile != null && 
    			(this.playlistFile.state == Playlist.PlaylistFile.PlaylistFileState.READING || 
    			this.playlistFile.state == Playlist.PlaylistFile.PlaylistFileState.WRITING))
        {
        	this.playlistFile.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
        }

		// If we're shutting down and an expansion is building or
		// waiting to start, cancel it
		if (this.playlistExpander != null && 
				(this.playlistExpander.status == Playlist.PlaylistBuilder.BuilderStatus.BUILDING || 
				this.playlistExpander.status == Playlist.PlaylistBuilder.BuilderStatus.WAITING)) 
		{
			this.playlistExpander.cancel();
		}
		
		super.onDestroy();
    }
	
	@Override
    protected void onHandleIntent(Intent intent)
    {
		if (intent != null) 
		{
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action))
            {	
				// Set the file state
				setStatus(PlaylistManagerStatus.LOADING);
				
				// Get mode-specific parameters
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// The default maximum age is one day.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				
				// Check if the necessary filename was passed
				if (fileName == null || "".equals(fileName))
				{
					setStatus(PlaylistManagerStatus.ERROR_LOADING);
							
					// Post error notification
					broadcastError(fileName, null);
				}
				else
				{
					// First try to load the specified file.  
					Playlist p = this.loadPlaylist(fileName, maxAgeMillis);
					
					// If the operation was cancelled, broadcast error
					if (this.cancelled || 
							(this.playlistFile != null && this.playlistFile.isCancelled()) || 
							(this.playlistExpander != null && this.playlistExpander.isCancelled()))
					{
						setStatus(PlaylistManagerStatus.CANCELLED_LOADING);
						
						// Post error notification
						broadcastError(fileName, null);
					}
					else if (p == null)
					{
						// Could not be loaded or expired
						final Intent notLoaded = new Intent();
						notLoaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
						// The status tells receivers why: STALE, NOT_FOUND, ERROR_LOADING, or
						// LOADING when the file ended in its ERROR state.
						notLoaded.putExtra(EXTRA_STATUS, this.status.name());
						notLoaded.putExtra(EXTRA_FILENAME, fileName);
						this.sendBroadcast(notLoaded);
					}
					else if (p != null)
					{
						// Kick off the completion broadcast
						final Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The new playlist is stored before the broadcast, so receivers calling
						// getCurrentPlaylist see it.
						currentPlaylist = p;
						broadcast.putExtra(EXTRA_FILENAME, fileName);
						this.sendBroadcast(broadcast);
					}
	            }	
			}

			// Expand the current playlist
        	else if (ACTION_EXPAND.equals(action))
            {
				// Set the file state
				setStatus(PlaylistManagerStatus.EXPANDING);

				// Expand current playlist
				final Playlist current = currentPlaylist;
				
				if (current == null)
				{
					// Post error notification
					setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				else
				{
					// Get the playlist parameters
					final String id = current.id;
					// All four resource ids must be sent; an id left at 0 makes getStringArray
					// throw Resources.NotFoundException.
					final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String fileName = intent.getStringExtra(EXTRA_FILENAME);
					// Only an empty name skips the save. A null name with the save flag set
					// reaches savePlaylist, which reports ERROR_SAVING.
					final boolean skipSave = "".equals(fileName);
					
					final boolean saveAfterExpanding = !skipSave && 
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					Playlist expanded = null;

					// Check if the operation was already cancelled
					if (this.cancelled) 
					{
						setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
								
						// Post error notification
						broadcastError(null, current.id);
					}
					else if (current != null)
					{
						final Resources r = getResources();
						
						if (r != null)
						{
							// Stored in the field before building, so a cancel in onStartCommand
							// can reach it while create runs.
							this.playlistExpander = new Playlist.PlaylistBuilder(current.id, current.title);
							
							if (this.playlistExpander != null)
							{
								final String[] files = r.getStringArray(filesId);
								final String[] titles = r.getStringArray(titlesId);
								final String[] descriptions = r.getStringArray(descriptionsId);
								final String[] trackTypes = r.getStringArray(trackTypesId);

								// Carry over parameters
								final Playlist.PlaylistBuilder builder = this.playlistExpander;
								builder.author = current.author;
								builder.category = current.category;
								builder.description = current.description;
								builder.imageUrl = current.imageUrl;

								// Expand the playlist
								expanded = builder
									.withTracks(files, titles, descriptions, trackTypes)
									.create();	
							}
						}
					}
						
					// Check if the operation was cancelled
					if (this.playlistExpander != null && this.playlistExpander.isCancelled())
					{
						setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
								
						// Post error notification
						broadcastError(null, id);
					}
					// Check if the playlist was successfully loaded
					else if (expanded == null)
					{
						setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
								
						// Post error notification
						broadcastError(null, id);
					}
					else
					{
						// If we made it this far, it was successful
						setStatus(PlaylistManagerStatus.EXPANDED);
						
						if (expanded != null)
						{
							// Kick off the completion broadcast
							final Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before the broadcast, so receivers see the expanded playlist.
							currentPlaylist = expanded;
							broadcast.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
							this.sendBroadcast(broadcast);
						}
						
						// Save the expanded playlist if requested
						if (saveAfterExpanding)
						{
							// This replaces the EXPANDED status with SAVED or ERROR_SAVING and
							// sends a second broadcast.
							this.savePlaylist(expanded, fileName);
						}	
					}
	            }
			}

			else if (ACTION_SAVE.equals(action))
			{
				// Set the file state
				setStatus(PlaylistManagerStatus.SAVING);

				// Save the current playlist to possibly a new filename.
				this.savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			
            else if (ACTION_CANCEL.equals(action))
            {
            	// Cancellation is handled in onStartCommand
            }
		}
    }
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{		
		if (intent != null) 
		{
			final String action = intent.getAction(); 

			// The cancel is handled here rather than in onHandleIntent so that
			// it takes effect immediately instead of waiting behind the
			// operation it is meant to cancel
            if (ACTION_CANCEL.equals(action))
            {
            	// This runs on the main thread, so it takes effect while the worker thread is
            	// still busy with an earlier intent.
            	this.cancelled = true;
            	
        		// Set any iterative operation objects' cancelled flag
        		if (this.playlistFile != null)
        		{
        			this.playlistFile.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;	
        		}
        		
        		// Set any iterative operation objects' cancelled flag
        		if (this.playlistExpander != null)
        		{
        			this.playlistExpander.cancel();	
        		}

        		// Stops the service, which runs onDestroy and its cancel checks.
        		stopSelf();
            }
		}

		// The cancel intent is still queued, and onHandleIntent does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}
}
