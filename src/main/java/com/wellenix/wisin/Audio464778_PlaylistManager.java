/*
 * Runs playlist load, save and expand requests on a background worker thread, one intent at a
 * time. Progress goes into a status that setStatus keeps in a volatile field and in private shared
 * preferences, so other components can poll it through readStatus and the is... helpers. Results
 * go out as local broadcasts carrying the file name, the playlist's className as its id, or the
 * status name. The static currentPlaylist is shared state: a load or an expansion replaces it, and
 * a save writes it out. Cancel intents are caught in onStartCommand on the main thread, which
 * flags the service and cancels the active loader or builder; onHandleIntent checks these after
 * each step.
 */
package com.wellenix.wisin;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio464778_PlaylistManager extends IntentService {
	/**
	 * Only a CANCEL intent in onStartCommand sets this, and this instance never clears it. Once it
	 * is set, a LOAD or EXPAND still in the queue ends as cancelled.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Holds the last value passed to setStatus. broadcastError and the NOT_LOADED broadcast send
	 * its name, and onDestroy reads it to avoid cutting off a save.
	 */
	private volatile PlaylistStatus status=PlaylistStatus.UNKNOWN;
	/**
	 * This is volatile because onStartCommand and onDestroy touch it on the main thread while
	 * onHandleIntent uses it on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistBuilder playlistExpander;
	/**
	 * It is static, so it outlives each service instance. setCurrentPlaylist, a successful load
	 * and a successful expansion all replace it.
	 */
	private static Playlist currentPlaylist;

	public Audio464778_PlaylistManager() {
		super("Audio464778_PlaylistManager");
	}

	static Intent createLoadIntent(Context context, String fileName) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio464778_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
        // A max age of 0 turns off the age check in loadPlaylist, so a file of any age is
        // accepted.
        intent.putExtra(Audio464778_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, (long)0);
		return intent;

	}
   
	/**
	 * Returns null when the file is too old, missing or unreadable, with status set to match.
	 * After a cancelled read, status stays as the caller left it; a failed one sets ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMilliseconds) {
		Playlist playlist=null;
		playlistLoader=new Playlist.PlaylistLoader();        
		if(playlistLoader!=null) {
			try {
				long beginTime=System.currentTimeMillis();
				// readFile blocks on the worker thread. Meanwhile onStartCommand can mark the
				// loader cancelled, and that is checked right after.
				playlistLoader.readFile(this, fileName);					
				if((playlistLoader.isCancelled())||(playlistLoader.hasFailed())) { 
					// Loader was stopped or error occured
					if(playlistLoader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				} else {
					// Check age
					long age=beginTime-playlistLoader.savedTimeMillis;    
					// A max age of 0 or less skips the check. Otherwise the age must not be
					// negative and must not exceed the limit: with the one-day default, 60000
					// gives FRESH and 90000000 gives STALE.
					if((maxAgeMilliseconds<=0)||((age>=0)&&(age<=maxAgeMilliseconds))) {
						playlist=playlistLoader.toPlaylist(this);                                         
						setStatus(PlaylistStatus.FRESH);
						// Save current playlist with AudioService
						AudioService.notifyPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				// This catch comes before IOException because FileNotFoundException is a subclass
				// of it, so a missing file is reported as NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {    
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);     	         
			}   
		}
		return(playlist);
	}

	/**
	 * Reads the status that setStatus persisted, so a caller needs no handle on the running
	 * service. It gives UNKNOWN when no status has been written yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status=PlaylistStatus.UNKNOWN;
		SharedPreferences preferences=context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if(preferences!=null) {
			if(preferences.contains("STATUS")) {
				status=PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));  
			}
		}
		return(status);
	}

	/**
	 * This is true while a LOAD or EXPAND request is being worked on, based only on the persisted
	 * status.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status=readStatus(context);
		return((status==PlaylistStatus.LOADING)||(status==PlaylistStatus.EXPANDING));
	}

	static boolean isExpanding(ContextWrapper context) {
		return(readStatus(context)==PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status=readStatus(context);
		return((status==PlaylistStatus.SAVING)||(status==PlaylistStatus.EXPANDING));
	}

	public static String getActionPrefix() {
		return("com.wellenix.wisin.Audio464778.PlaylistManager.");
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist=playlist;
	}

	static Playlist getCurrentPlaylist() {
		return(currentPlaylist);
	}

	/**
	 * Needs a non-null playlist and a non-empty file name. The success path returns early, so the
	 * ERROR_SAVING tail and error broadcast run only on bad input or when writeFile throws.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		if((playlist!=null)&&(fileName!=null)&&(!"".equals(fileName))) {
			setStatus(PlaylistStatus.SAVING);
			// Save playlist
			playlistLoader=new Playlist.PlaylistLoader(playlist);
			if(playlistLoader!=null) {
				try {
					playlistLoader.writeFile(this, fileName);
					// Set saved status
					setStatus(PlaylistStatus.SAVED);                
					// Broadcast that playlist has been saved
					Intent broadcast=new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(EXTRA_FILENAME, fileName);
					broadcastManager.sendBroadcast(broadcast);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}    			
		}
		// Set error saving status
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}

	@Override
	public void onCreate() {
		// broadcastManager is set here. Every broadcast in this class uses it, so it must be set
		// before onHandleIntent runs.
		super.onCreate();
		// Get local broadcast manager
		broadcastManager = LocalBroadcastManager.getInstance(this);

	}

	/**
	 * commit writes synchronously, so a reader of the preferences sees the new status as soon as
	 * this returns.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status=newStatus;          
		SharedPreferences preferences=getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if(preferences!=null) {
			SharedPreferences.Editor editor=preferences.edit();
			if(editor!=null) {
				editor.putString("STATUS", newStatus.name());             
				editor.commit();
			}
		}  
	}

	/**
	 * Sends the current status name, so callers set the status before calling this. The file name
	 * and id are added only when they are non-null.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent broadcast= new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if(fileName!=null) {	
			broadcast.putExtra(EXTRA_FILENAME, fileName);
		}
		if(playlistId!=null) {			
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcast);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent !=null) {
			final String action= intent.getAction();
			if(ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String fileName=intent.getStringExtra(EXTRA_FILENAME);
				// When the extra is missing, the max age defaults to 86400000 ms, one day.
				long maxAgeMilliseconds= intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000);
				// A missing or empty file name fails at once, without touching the loader.
				if((fileName==null)||("".equals(fileName))) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
					return;				
				}
				// Try to load playlist
				Playlist playlist=loadPlaylist(fileName, maxAgeMilliseconds);
				// Check for cancellation
				final boolean stoppedLoading=((cancelled)||((playlistLoader!=null)&&(playlistLoader.isCancelled()))||((playlistExpander!=null)&&(playlistExpander.isCancelled())));
				if(stoppedLoading) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(fileName, null);
					return;
				}
				if(playlist != null) {
					// Send broadcast message that playlist has been loaded
					if(playlist!=null) {
						Intent broadcast= new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// currentPlaylist changes only when a playlist was actually produced.
						currentPlaylist=playlist;
						broadcast.putExtra(EXTRA_FILENAME, fileName);
						broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.className);
						broadcastManager.sendBroadcast(broadcast);
					}
				} else {
					// Loading failed
					Intent broadcast= new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// Tells receivers why: STALE, NOT_FOUND or ERROR_LOADING.
					broadcast.putExtra(EXTRA_STATUS, status.name());
					broadcast.putExtra(EXTRA_FILENAME, fileName);
					broadcastManager.sendBroadcast(broadcast);
				}
			} else if(ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String fileName=intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever playlist the last load or expansion left in the static field.
				savePlaylist(currentPlaylist, fileName);
			} else if(ACTION_EXPAND.equals(action)) {
				// An expansion builds a new playlist from the current one plus four string-array
				// resources, whose ids come from the intent.
				this.setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist=currentPlaylist;
				String oldPlaylistId;
				int filesArrayResId, titlesArrayResId, descriptionsArrayResId, trackTypesArrayResId;
				String saveFileName;
				boolean saveAfterExpansion;
				if(playlist!=null) {
					final Playlist originalPlaylist=playlist;
					oldPlaylistId=playlist.className;
					filesArrayResId=intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titlesArrayResId=intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descriptionsArrayResId=intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					trackTypesArrayResId=intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					saveFileName=intent.getStringExtra(EXTRA_FILENAME);
					// A null file name passes this test, but savePlaylist then rejects it and ends
					// with ERROR_SAVING.
					saveAfterExpansion=(!"".equals(saveFileName))&&(intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					if(this.cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.className);
						playlist=null;
						return;
					} else if(playlist!=null) {
						// Expand current playlist
						Resources resources=this.getResources();
		    			if(resources!=null) {
		    				// Try to expand playlist
		    				playlistExpander=new Playlist.PlaylistBuilder(playlist.className, playlist.cacheKey);  
		    				if(playlistExpander!=null) {
		    					// Copy the shell's folder and modes
		    					String[] files=resources.getStringArray(filesArrayResId);
		    					String[] titles=resources.getStringArray(titlesArrayResId);
		    					String[] descriptions=resources.getStringArray(descriptionsArrayResId);
		    					String[] trackTypes=resources.getStringArray(trackTypesArrayResId);
		    					playlistExpander.folder=playlist.folder;
		    					playlistExpander.expandMode=playlist.expandMode;
		    					playlistExpander.shuffleMode=playlist.shuffleMode;
		    					playlistExpander.repeatMode=playlist.repeatMode;
		    					// Expand
		    					playlist=playlistExpander.addTracks(files, titles, descriptions, trackTypes).toPlaylist();      
							} else {
								playlist=null;
							}
						} else {
							playlist=null;
						}
					}
					// A cancel during building throws away the built playlist and leaves
					// currentPlaylist unchanged.
					if((playlistExpander!=null)&&(playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylistId);
						return;
					}
					if(playlist!=null) {
						setStatus(PlaylistStatus.EXPANDED);
						// Save original playlist with AudioService
						AudioService.notifyPlaylistExpanded(originalPlaylist);
						// Broadcast message that playlist has been expanded
						if(playlist!=null) {
							Intent broadcast= new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist=playlist;
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.className);
							broadcastManager.sendBroadcast(broadcast);
						}
						// Save expanded playlist
						if(saveAfterExpansion) {
							// The save runs after the EXPANDED broadcast, so the final status is
							// SAVED or ERROR_SAVING, not EXPANDED.
							this.savePlaylist(playlist, saveFileName);    				
						}   	    		
					} else {
						// Set error expanding status
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, oldPlaylistId);
					}
				} else {
					// Set error expanding status
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					// There is no current playlist, so the error broadcast carries neither a file
					// name nor an id.
					broadcastError(null, null);
				}    			
			} else if(ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}      
	}

	/**
	 * Runs on the main thread as soon as the intent arrives, before it is queued. This lets a
	 * cancel reach work that is already running, and the CANCEL intent itself then does nothing in
	 * onHandleIntent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Intercept cancel action
		if((intent!=null) && (ACTION_CANCEL.equals(intent.getAction()))) {
			// Set cancellation status
			cancelled=true;
			if(playlistLoader!=null) {
				// Writing the state directly makes isCancelled true on the loader, which
				// loadPlaylist and onHandleIntent check.
				playlistLoader.state=Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if(playlistExpander!=null) {
				playlistExpander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}



	@Override
	public void onDestroy() {
		// A pending or running loader is cancelled on destroy unless the status is SAVING, so a
		// write in progress is left to finish.
		if((status!=PlaylistStatus.SAVING)&&(playlistLoader!=null)&&((playlistLoader.isPending())||(playlistLoader.isRunning()))) {
			// Cancel the loader unless saving
			playlistLoader.state=Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if((playlistExpander!=null)&&((playlistExpander.isPending())||(playlistExpander.isRunning()))) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Name of the private preferences file whose STATUS key holds the persisted status.
	 */
	private static final String PREFERENCES_NAME="com.wellenix.wisin.Audio464778.PlaylistManager";

	private static final String ACTION_LOAD="com.wellenix.wisin.Audio464778.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE="com.wellenix.wisin.Audio464778.PlaylistManager.action.SAVE";
	private static final String ACTION_EXPAND="com.wellenix.wisin.Audio464778.PlaylistManager.action.EXPAND";
	private static final String ACTION_CANCEL="com.wellenix.wisin.Audio464778.PlaylistManager.action.CANCEL";

	private static final String EXTRA_FILENAME="com.wellenix.wisin.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_SAVE_AFTER_EXPANDING="com.wellenix.wisin.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_FILES_RES_ID="com.wellenix.wisin.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID="com.wellenix.wisin.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID="com.wellenix.wisin.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID="com.wellenix.wisin.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS="com.wellenix.wisin.PlaylistManager.extra.MAX_AGE_MILLISECS";

	private static final String BROADCAST_PLAYLIST_LOADED="com.wellenix.wisin.Audio464778.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED="com.wellenix.wisin.Audio464778.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED="com.wellenix.wisin.Audio464778.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED="com.wellenix.wisin.Audio464778.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_ERROR="com.wellenix.wisin.Audio464778.PlaylistManager.broadcast.ERROR";

	/**
	 * These two are public so that receivers can read the extras on the broadcasts.
	 */
	public static final String EXTRA_STATUS="com.wellenix.wisin.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID=("com.wellenix.wisin.PlaylistManager.extra.PLAYLIST_ID");
}
