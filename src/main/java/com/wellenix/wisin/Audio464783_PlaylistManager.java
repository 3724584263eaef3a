/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and reports each outcome as a local broadcast. Every step sets a PlaylistStatus that is kept in
 * a field and also committed to shared preferences, so the static readStatus helpers can answer
 * from outside the service. A loaded or expanded playlist is held in a static field shared through
 * getCurrentPlaylist and setCurrentPlaylist. Expand and save both work on that field, so a load or
 * setCurrentPlaylist must come first or they report an error. Cancel requests are handled in
 * onStartCommand on the main thread, which marks the running loader or expander as cancelled for
 * the worker to notice.
 */
package com.wellenix.wisin;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio464783_PlaylistManager extends IntentService {

	public static final String PREFS_NAME = "com.wellenix.wisin.Audio464783.PlaylistManager";
	public static final String PREFS_STATUS = "STATUS";

    public static final String BCAST_PREFIX = getActionPrefix() + "broadcast.";
    public static final String BCAST_PLAYLIST_LOADED = BCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String BCAST_PLAYLIST_SAVED = BCAST_PREFIX + "PLAYLIST_SAVED";
    public static final String BCAST_PLAYLIST_EXPANDED = BCAST_PREFIX + "PLAYLIST_EXPANDED";
    public static final String BCAST_PLAYLIST_NOT_LOADED = BCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String BCAST_ERROR = BCAST_PREFIX + "ERROR";

    public static final String EXTRA_PREFIX = "com.wellenix.wisin.PlaylistManager.extra.";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    public static final String ACTION_PREFIX = getActionPrefix() + "action.";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";
    public static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
    public static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";

	/**
	 * Static, so the playlist outlives each service instance and stays readable after the service
	 * stops, for as long as the process lives.
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * These three fields are volatile because onStartCommand and onDestroy write them on the main
	 * thread while onHandleIntent reads them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader = null;
	private volatile Playlist.PlaylistBuilder expander = null;
	private volatile boolean cancelled = false;
	private android.support.v4.content.LocalBroadcastManager broadcastManager = null;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist. An intent built without this
	 * extra gets the 86400000 ms default in onHandleIntent instead.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		// Could validate filename argument here, but do that
		// in onHandleIntent instead.

		Intent i = new Intent(ACTION_LOAD, null, context,
				Audio464783_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, filename);
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return i;
	}
	
	/**
	 * Returns null on cancel, failure, staleness, a missing file or an IOException, and sets the
	 * matching status in every case except cancel. Only a successful read sets FRESH and returns a
	 * playlist.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist result = null;

		// Kept in the field rather than a local so that onStartCommand and onDestroy can cancel a
		// read that is in progress.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
	    	try {
				// The time is taken before the read, so the time spent reading does not count
				// toward the playlist's age.
				long currentTime = System.currentTimeMillis();

				loader.readFile(this, filename);

				// A cancelled open returns null without changing status, and the caller's
				// cancellation check reports it. A failed one is ERROR_LOADING.
				if (loader.isCancelled()) {
					return result;
				}

				if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					return result;
				}
				
				// Check age.
				long age = currentTime - loader.savedTimeMillis;
				// Example: with maxAge 500, a file saved 1000 ms ago gives age 1000, which is
				// STALE. A saved time later than now gives a negative age, which is also STALE.
				if (maxAge > 0) {
					if ((age < 0) || (age > maxAge)) {
						setStatus(PlaylistStatus.STALE);
						return null;
					}
				}
				
				result = loader.toPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.notifyPlaylistLoaded(result);
			}
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

    /**
     * Returns UNKNOWN when no status has been stored. Otherwise it returns the name last committed
     * by setStatus.
     */
    static PlaylistStatus readStatus(ContextWrapper c) {
    	PlaylistStatus result = PlaylistStatus.UNKNOWN;
    	SharedPreferences prefs = c.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    	if (prefs != null) {
    		if (prefs.contains(PREFS_STATUS)) {
    			result = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS,
    					PlaylistStatus.UNKNOWN.name()));
    		}
    	}
		return result;
    }

    static boolean isExpanding(ContextWrapper c) {
		return readStatus(c) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper c) {
		PlaylistStatus currentStatus = readStatus(c);
		return (currentStatus == PlaylistStatus.LOADING) ||
		(currentStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper c) {
		PlaylistStatus currentStatus = readStatus(c);
		return (currentStatus == PlaylistStatus.SAVING) ||
		(currentStatus == PlaylistStatus.EXPANDING);
    }

    public static String getActionPrefix() {
    	return "com.wellenix.wisin.Audio464783.PlaylistManager.";
	}
    
    static void setCurrentPlaylist(Playlist playlist) {
    	currentPlaylist = playlist;
    }
  
    /**
     * A null playlist, or a null or empty filename, falls through to ERROR_SAVING and an error
     * broadcast, as does an IOException. Only a successful write returns early, after broadcasting
     * BCAST_PLAYLIST_SAVED.
     */
    private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null) {
			if ((filename != null) && (!filename.equals(""))) {
				setStatus(PlaylistStatus.SAVING);
				// The field is reused for the writer. While the status is SAVING, onDestroy leaves
				// it alone so a write in progress is not marked cancelled.
				loader = new Playlist.PlaylistLoader(playlist);
				
				if (loader == null) {
					return;
				}

				try {
					loader.writeFile(this, filename);
					setStatus(PlaylistStatus.SAVED);

					// Broadcast success:
					Intent i = new Intent();
					i.setAction(BCAST_PLAYLIST_SAVED);
					i.addCategory(Intent.CATEGORY_DEFAULT);
					i.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(i);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
  
	/**
	 * The field is set first, and then commit() writes synchronously, so readStatus in another
	 * component sees the new value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus newStatus) {
	    status = newStatus;
	    SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	    if (prefs != null) {
	    	SharedPreferences.Editor editor = prefs.edit();
	    	if (editor != null) {
	        	editor.putString(PREFS_STATUS, newStatus.name());
	        	editor.commit();
	    	}
	    }
	}

	/**
	 * The broadcast carries the current status name, so every caller calls setStatus first to give
	 * the reason.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent i = new Intent();

		i.setAction(BCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			i.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(i);
	}

	public Audio464783_PlaylistManager() {
		super("Audio464783_PlaylistManager");
	}

    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }
    
	@Override
	public void onCreate() {
		super.onCreate();
		// Created here so it exists before onHandleIntent can run on the worker thread.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING) {
			if ((loader != null) && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if ((expander != null) && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();

	    	if (ACTION_LOAD.equals(action)) {
	    		setStatus(PlaylistStatus.LOADING);
			    final String filename = intent.getStringExtra(EXTRA_FILENAME);
			    // When the extra is absent, the default of 86400000 ms applies; 0 or less disables
			    // the age check.
			    long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

			    Playlist playlist;

				if ((filename == null) || ("".equals(filename))) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

		    	playlist = loadPlaylist(filename, maxAge);

				// Checked after loadPlaylist returns because a cancel can arrive at any point
				// during the read. The cancelled flag is never reset, so every later load in this
				// same instance also ends as CANCELLED_LOADING.
				if (cancelled ||
						(loader != null && loader.isCancelled()) ||
						(expander != null && expander.isCancelled())) {
		    		setStatus(PlaylistStatus.CANCELLED_LOADING);
				    broadcastError(filename, null);
					return;
		    	}
				
	            if (playlist == null) {
	                Intent i = new Intent();
	                i.setAction(BCAST_PLAYLIST_NOT_LOADED);
	                i.addCategory(Intent.CATEGORY_DEFAULT);
	                // The status tells receivers why: STALE, NOT_FOUND or ERROR_LOADING.
	                i.putExtra(EXTRA_STATUS, status.name()); 
	                i.putExtra(EXTRA_FILENAME, filename);
	                broadcastManager.sendBroadcast(i);
	                return;
	            }

	            if (playlist != null) {
		            Intent i = new Intent();
		            i.setAction(BCAST_PLAYLIST_LOADED);
		            i.addCategory(Intent.CATEGORY_DEFAULT);
		            // The static field is set before the broadcast, so a receiver that calls
		            // getCurrentPlaylist already gets the new playlist.
		            currentPlaylist = playlist;
		            i.putExtra(EXTRA_FILENAME, filename);
		            i.putExtra(EXTRA_PLAYLIST_ID, playlist.className);
		            broadcastManager.sendBroadcast(i);
	            }
	    	} else if (ACTION_EXPAND.equals(action)) {
	    		setStatus(PlaylistStatus.EXPANDING);
	    		Playlist playlist = currentPlaylist;
	    		Playlist expandedPlaylist = null;

	        	if (playlist != null) {
	        		String playlistId = playlist.className;
			    	// All four ids must name string-array resources, because getStringArray throws
			    	// Resources.NotFoundException for an id such as the default 0.
			    	int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			    	int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			    	int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			    	int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			    	String filename = intent.getStringExtra(EXTRA_FILENAME);
			    	
			    	// A null filename still counts as true here when the flag is set; savePlaylist
			    	// then rejects it and reports ERROR_SAVING.
			    	boolean saveAfterExpanding = 
			    		((!"".equals(filename)) && 
			    		(intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)));

			    	if (cancelled) {
			    		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					    broadcastError(null, playlist.className);
					    expandedPlaylist = null;
					    return;
			    	}
			    	else if (playlist != null) {
			    		Resources resources = this.getResources();
				    	if (resources != null) {
				    		expander = new Playlist.PlaylistBuilder(playlist.className,
				    			playlist.cacheKey);
				    		if (expander != null) {
						    	String[] files = resources.getStringArray(filesResId);
						    	String[] titles = resources.getStringArray(titlesResId);
						    	String[] descriptions = resources.getStringArray(descriptionsResId);
						    	String[] trackTypes = resources.getStringArray(trackTypesResId);

						    	// The expanded playlist keeps the original's folder, expand,
						    	// shuffle and repeat modes; only tracks are added.
						    	expander.folder = playlist.folder;
						    	expander.expandMode = playlist.expandMode;
						    	expander.shuffleMode = playlist.shuffleMode;
						    	expander.repeatMode = playlist.repeatMode;
						    	
						    	expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).toPlaylist();
				    		}
				    	}
				    }

			    	// A cancel that arrives while tracks are being added is caught here, so
			    	// nothing is published and currentPlaylist keeps the unexpanded playlist.
			    	if (expander != null && expander.isCancelled()) {
			    		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					    broadcastError(null, playlistId);
			    		return;
			    	}
					
			    	if (expandedPlaylist != null) {
			    		setStatus(PlaylistStatus.EXPANDED);
				        AudioService.notifyPlaylistExpanded(playlist);

				    	if (expandedPlaylist != null) {
				            Intent i = new Intent();
				            i.setAction(BCAST_PLAYLIST_EXPANDED);
				            i.addCategory(Intent.CATEGORY_DEFAULT);
				            // The expanded playlist replaces the static one before the broadcast,
				            // so that receivers read it.
				            currentPlaylist = expandedPlaylist;
				            i.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.className);
				            broadcastManager.sendBroadcast(i);
				    	}

				    	// Runs after the expanded broadcast, so the status moves from EXPANDED to
				    	// SAVING, then to SAVED or ERROR_SAVING.
				    	if (saveAfterExpanding) {
					        savePlaylist(expandedPlaylist, filename);
				    	}
			    	}
			    	else {
			    		setStatus(PlaylistStatus.ERROR_EXPANDING);
			    		broadcastError(null, playlistId);
			    	}
	        	}
	            else {
	        		setStatus(PlaylistStatus.ERROR_EXPANDING);
	        		broadcastError(null, null);
	            }
	    	}
	    	else if (ACTION_SAVE.equals(action)) {
	    		setStatus(PlaylistStatus.SAVING);
		        savePlaylist(currentPlaylist,
		        	intent.getStringExtra(EXTRA_FILENAME));
	    	}
	    	else if (ACTION_CANCEL.equals(action)) {
	    		// Handled in onStartCommand.
	    	}
		}
	}

	/**
	 * Cancel is handled here because onHandleIntent queues each intent behind the running one,
	 * while this method runs at once on the main thread. The intent is still passed to super, and
	 * onHandleIntent ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
	    if (intent != null) {
	    	String action = intent.getAction();
	    	if (ACTION_CANCEL.equals(action)) {
	    		cancelled = true;
	    		if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	    		}
	    		if (expander != null) {
	    			expander.cancel();
	    		}
	    		stopSelf();
	    	}
	    }
	    return super.onStartCommand(intent, flags, startId);
	}
}
