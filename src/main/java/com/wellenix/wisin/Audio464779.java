/*
 * Drives one audio playlist screen: it builds or loads a playlist, lists it in a RecyclerView,
 * binds to AudioService for playback and to AudioCacheService for downloads, and mirrors the
 * player in a control bar. Playlists that need expansion go through Audio464779_PlaylistManager by
 * started-service intents, and its answers come back as local broadcasts to
 * PlaylistManagerReceiver, which adopts the manager's current playlist and hands it to the player.
 * AudioServiceReceiver turns state, position, now-playing and error broadcasts into seek bar,
 * time, title and play/pause updates, but only while the player holds this screen's playlist.
 * onStart binds the player and registers the receivers, and onStop unbinds and unregisters them,
 * so player-driven UI work only arrives between the two. Shuffle and repeat modes are kept in
 * shared preferences and reapplied to both the local and the player's playlist.
 */
package com.wellenix.wisin;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as its own click listener for the control bar buttons and as the item-click and
 * context-menu listener that PlaylistAdapter calls back with a row position.
 */
public class Audio464779 extends AndromoActivity
	implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	///////////////////////////////////////////////////////////////////////////
	//	innerclasses
	///////////////////////////////////////////////////////////////////////////

	// reconciles the cache state of each track with the cached files and the player
	final class CacheSyncTask extends AsyncTask {
		/**
		 * The screen whose playlist, audioService and audioCacheService doInBackground reads; it
		 * has to be set before the task is executed, because every pass dereferences it.
		 */
		Audio464779 activity;
		
		@Override
		protected final Object doInBackground(Object[] objects) {
			
			boolean changed = false;
			
			if (activity.playlist != null && activity.audioCacheService != null) {
				// File existence is checked only on Wi-Fi; off Wi-Fi every exists check below
				// comes out false, so completed items are marked incomplete and DOWNLOADED items
				// drop back to NONE.
				boolean onWifi = NetworkUtils.isWifiConnected();
				// Queued downloads are only started while some network is available.
				boolean shouldDownload = NetworkUtils.isNetworkAvailable();
				
				if (activity.audioService != null) {
					AudioItem playerItem;
					
					// When the player holds a different playlist, playerItem is the empty item, so
					// no row below counts as the player's item and playing rows get reset to
					// STOPPED.
					boolean isPlayerSource = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					
					if (isPlayerSource)
						playerItem = activity.audioService.getCurrentItem();
					else
						playerItem = AudioItem.empty();

					int numSongs = activity.playlist.size();

					// Cancellation is checked on each iteration, so onStop's cancel(true) ends the
					// loop at the next row.
					for (int i = 0; i < numSongs && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						
						if (item != null) {
							String uri = item.uri;

							boolean isPlayerItem = item.isSameTrackAs(playerItem);
	
							// Only tracks the cache service already knows as downloaded are
							// reconciled with disk; others skip straight to the player-state step.
							if (activity.audioCacheService.isDownloaded(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
	
								// A completed entry whose file is no longer found is marked
								// incomplete, which counts as a change so the list redraws.
								if (cacheItem.completed) {
									boolean exists;
	
									if (onWifi
									&&	activity.audioCacheService != null
									&&	cacheItem.fileName != null
									&&	cacheItem.fileName.length() > 0) {
										String path = activity.audioCacheService.getFilePath(cacheItem.fileName);
										File file = new File(path);
	
										exists = file.exists();
									}
									else
										exists = false;
	
									if (!exists) {
										activity.audioCacheService.setCompleted(uri, false);
	
										changed = true;
									}
								}
								else
								if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean exists;
	
									if (onWifi
									&&	activity.audioCacheService != null
									&&	cacheItem.fileName != null
									&&	cacheItem.fileName.length() > 0) {
										String path = activity.audioCacheService.getFilePath(cacheItem.fileName);
										File file = new File(path);
	
										exists = file.exists();
									}
									else
										exists = false;
	
									if (exists)
										activity.audioCacheService.setCompleted(uri, true);
									else
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
	
									changed = true;
								}
								
								CacheItem.CacheState state = cacheItem.state;
	
								// A queued track starts downloading at once when the network is
								// up, unless it is not downloadable or is a live stream.
								if (shouldDownload
								&&	state == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable()
									&&	!item.streamInfo.isLive())
										activity.audioCacheService.downloadNow(item.uri);
								}
								else
								if (state == CacheItem.CacheState.PLAYING
								||	state == CacheItem.CacheState.STREAMING) {
									if (!isPlayerSource
									||	!isPlayerItem) {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
	
										changed = true;
									}
								}
								
							}
	
							// For the player's current item the row state is written from the live
							// player: STREAMING or PLAYING while playing, PAUSED while paused; any
							// other player state leaves the row as it was.
							if (isPlayerSource
							&&	isPlayerItem) {
								CacheItem.CacheState state;
		
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming())
										state = CacheItem.CacheState.STREAMING;
									else
										state = CacheItem.CacheState.PLAYING;
		
									activity.audioCacheService.setStatus(uri, state);
		
									changed = true;
								}
								else
								if (activity.audioService.isPaused()) {
									state = CacheItem.CacheState.PAUSED;
		
									activity.audioCacheService.setStatus(uri, state);
		
									changed = true;
								}
							}
						}
					}
				}
				else {
					// With no player bound the same file reconciliation runs, but no download is
					// started and no play state is touched.
					int numSongs = activity.playlist.size();
					
					for (int i = 0; i < numSongs && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						
						if (item != null) {
							String uri = item.uri;
		
							if (activity.audioCacheService.isDownloaded(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
		
								if (cacheItem.completed) {
									boolean exists;
		
									if (onWifi
									&&	activity.audioCacheService != null
									&&	cacheItem.fileName != null
									&&	cacheItem.fileName.length() > 0) {
										String path = activity.audioCacheService.getFilePath(cacheItem.fileName);
										File file = new File(path);
		
										exists = file.exists();
									}
									else
										exists = false;
		
									if (!exists) {
										activity.audioCacheService.setCompleted(uri, false);
		
										changed = true;
									}
								}
								else
								if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean exists;
		
									if (onWifi
									&&	activity.audioCacheService != null
									&&	cacheItem.fileName != null
									&&	cacheItem.fileName.length() > 0) {
										String path = activity.audioCacheService.getFilePath(cacheItem.fileName);
										File file = new File(path);
		
										exists = file.exists();
									}
									else
										exists = false;
		
									if (exists)
										activity.audioCacheService.setCompleted(uri, true);
									else
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
		
									changed = true;
								}
							}
						}
					}
				}
			}
			else
			if (activity.playlist != null) {
				AudioCacheService service = activity.audioCacheService;
			}

			// Boxed so it can travel through AsyncTask's untyped Object result into onPostExecute.
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			boolean changed = (Boolean) result;

			// The adapter is told to redraw only when the task was not cancelled and at least one
			// state was written, so an idle pass costs no rebind.
			if (!isCancelled()
			&&	changed
			&&	activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}
	
	public class AudioServiceReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Player broadcasts are ignored unless the bound player holds this screen's playlist;
			// with no player bound isPlayingThisPlaylist is false and nothing is updated.
			if (!isPlayingThisPlaylist())
				return;
			
			if ("com.wellenix.wisin.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.wellenix.wisin.extra.STATE");
				int playerType = intent.getIntExtra("com.wellenix.wisin.extra.PLAYER_TYPE", 0);

				// Enum valueOf throws IllegalArgumentException for a name that is not a
				// PlayerState and NullPointerException when the STATE extra is missing.
				AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateName);

				switch (state) {
				// On stop the seek bar and time reset to zero, the pause button is swapped for
				// play, blinking ends, and any title other than the no-track text is cleared.
				case Stopped:
					if (seekBar == null)
						seekBar = findViewById(R.id.seekbar);
					if (seekBar != null)
						seekBar.setProgress(0);

					setCurrentTimeText("0:00");
					updatePlayPauseButtons(false);
					stopBlinking();
					
					if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						setTrackTitle("");

					break;
				// updatePlayerUi runs first so the seek bar gets the new duration before the
				// buttons flip to pause.
				case Playing:
					updatePlayerUi();
					updatePlayPauseButtons(true);
					stopBlinking();
					break;
				// The current-time text blinks while paused; stopBlinking in the other branches
				// turns it off again and leaves the view visible.
				case Paused:
					updatePlayPauseButtons(false);
					
					if (blinker != null)
						blinker.start();
					
					break;
				// While preparing, the title comes straight from the player and the bar resets to
				// zero until position broadcasts arrive.
				case Preparing:
					if (audioService != null)
						setTrackTitle(audioService.getTrackTitle());
					
					updatePlayPauseButtons(true);
					stopBlinking();
					
					if (seekBar != null)
						seekBar.setProgress(0);
					
					setCurrentTimeText("0:00");
					
					break;
				}
				
				// Rows redraw after every state change so per-row play indicators follow the
				// player; recyclerView must already exist, which onCreate ensures.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else
			if ("com.wellenix.wisin.broadcast.POSITION_CHANGED".equals(action)) {
				
				if (seekBar != null) {
					// The position extra is fed to both the seek bar and TimeFormat, so it is in
					// the same units as the duration given to setMax in updatePlayerUi; a missing
					// extra reads as 0.
					int position = intent.getIntExtra("com.wellenix.wisin.extra.SEEK_POSITION", 0);

					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormat.formatTime(position));
				}
			}
			else
			if ("com.wellenix.wisin.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.wellenix.wisin.extra.NOW_PLAYING_TEXT");

				// An empty or missing text shows the no-track string; while the player is stopped,
				// a title other than the no-track string is replaced with an empty text instead of
				// the new one.
				if (text == null || text.length() == 0)
					text = getString(R.string.no_track);
				else
				if (audioService != null
				&&	audioService.getPlayerState() == AudioService.PlayerState.Stopped
				&&	statusText != null
				&&	!statusText.equals(getString(R.string.no_track)))
					text = "";

				setTrackTitle(text);
			}
			else
			if ("com.wellenix.wisin.broadcast.TRACK_CHANGED".equals(action)) {
				
			}
			else
			if ("com.wellenix.wisin.broadcast.ERROR".equals(action)) {
				// A null error message leaves the current title in place.
				String text = intent.getStringExtra("com.wellenix.wisin.extra.ERROR_MESSAGE");
				
				if (text != null)
					setTrackTitle(text);
			}
		}
	}
	
	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.wellenix.wisin.SetRingtoneService.RINGTONE_SET".equals(action))
				;
			else
			if ("com.wellenix.wisin.SetRingtoneService.ERROR".equals(action))
				;
		}
	}
	
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.wellenix.wisin.Audio464779.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before this.playlist is replaced, so it compares the player's playlist
				// with the old local one: the player is updated when it has no playlist or was
				// already playing this screen's list.
				boolean updateService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = null;
				Playlist.ShuffleMode shuffleMode = null;
				
				// The saved preference modes override whatever modes the loaded playlist carried.
				repeatMode = loadRepeatMode();
				shuffleMode = loadShuffleMode();

				Playlist playlist = Audio464779_PlaylistManager.getCurrentPlaylist();

				if (playlist != null) {
					Audio464779.this.playlist = playlist;
					Audio464779.this.playlist.repeatMode = repeatMode;
					Audio464779.this.playlist.shuffleMode = shuffleMode;
					
					// syncServicePlaylist carries the player's current index and state over to the
					// loaded copy before the adapter is rebound, so the highlighted row stays on
					// the playing track.
					syncServicePlaylist(Audio464779.this.playlist);
					
					setupPlaylistView();
					updateShuffleIndicator(loadShuffleMode());
					updateRepeatIndicator(loadRepeatMode());
					// The freshly loaded playlist, now carrying the preference modes, is written
					// back through the manager.
					savePlaylist();
					
					if (updateService) {
						audioService.setPlaylist(Audio464779.this.playlist);
						audioService.startIndex = 0;
					}

					updatePlayerUi();

					// If the player is paused on this list, the time display resumes blinking
					// after the rebuild.
					if (audioService != null
					&&	isPlayingThisPlaylist()
					&&	audioService.getPlayerState() == AudioService.PlayerState.Paused) {
						if (blinker != null)
							blinker.start();
					}
				}
			}
			else
			if ("com.wellenix.wisin.Audio464779.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// A missing or too old saved playlist falls back to building a new one from
				// resources.
				expandPlaylist();
			}
			else
			if ("com.wellenix.wisin.Audio464779.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same adoption as PLAYLIST_LOADED, except nothing is saved here (the EXPAND
				// intent already asks for saving) and the player UI is not refreshed; the spinner
				// stops even when no playlist came back.
				boolean updateService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = null;
				Playlist.ShuffleMode shuffleMode = null;
				
				repeatMode = loadRepeatMode();
				shuffleMode = loadShuffleMode();

				Playlist playlist = Audio464779_PlaylistManager.getCurrentPlaylist();

				if (playlist != null) {
					Audio464779.this.playlist = playlist;
					Audio464779.this.playlist.repeatMode = repeatMode;
					Audio464779.this.playlist.shuffleMode = shuffleMode;
					
					syncServicePlaylist(Audio464779.this.playlist);
					
					setupPlaylistView();
					updateShuffleIndicator(loadShuffleMode());
					updateRepeatIndicator(loadRepeatMode());
					
					if (updateService) {
						audioService.setPlaylist(Audio464779.this.playlist);
						audioService.startIndex = 0;
					}
				}

				stopRefreshAnimation();
			}
			else
			if ("com.wellenix.wisin.Audio464779.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

			}
			else
			if ("com.wellenix.wisin.Audio464779.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status name travels as a string extra; valueOf turns it back into
				// PlaylistStatus and throws for an unknown name.
				String statusName = intent.getStringExtra("com.wellenix.wisin.PlaylistManager.extra.STATUS");

				if (statusName != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					
					// Only an expansion error ends the refresh spinner; loading and saving errors
					// are ignored here.
					switch (status) {
					case ERROR_EXPANDING:
						stopRefreshAnimation();
						break;
					case ERROR_LOADING:
					case ERROR_SAVING:
					default:
						break;
					}
				}
			}
		}
	}

	///////////////////////////////////////////////////////////////////////////
	//	statics
	///////////////////////////////////////////////////////////////////////////
	
	static private boolean autoStartEnabled = true;
	
	/**
	 * Shared by all instances; it reports whether this class's name appears in the start screen's
	 * list, which decides if Up is shown.
	 */
	private static AndromoActivity.ParentReachability navigationHelper = new AndromoActivity.ParentReachability();
	
	///////////////////////////////////////////////////////////////////////////
	//	local constants
	///////////////////////////////////////////////////////////////////////////

	static private final int CONTEXT_MENU_RINGTONE = 1;
	/**
	 * These values are passed to menu.add as group ids, while the item id carries the track
	 * position; onContextItemSelected reads them back the same way.
	 */
	static private final int CONTEXT_MENU_NOTIFICATION_SOUND = 2;
	static private final int CONTEXT_MENU_ALARM_SOUND = 3;
	static private final int CONTEXT_MENU_SHARE = 4;
	static private final int CONTEXT_MENU_INFO = 6;
	static private final int CONTEXT_MENU_DOWNLOAD = 11;
	static private final int CONTEXT_MENU_DOWNLOAD_NOW = 12;
	static private final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
	static private final int CONTEXT_MENU_START = 14;
	static private final int CONTEXT_MENU_PLAY = 15;
	static private final int CONTEXT_MENU_PAUSE = 16;
	static private final int CONTEXT_MENU_STOP = 17;
	static private final int CONTEXT_MENU_MARK_AS_PLAYED = 18;
	static private final int CONTEXT_MENU_DELETE = 19;

	/**
	 * Managed dialog ids for showDialog, onCreateDialog and onPrepareDialog.
	 */
	static final int DIALOG_TRACK_INFO = 2;
	static final int DIALOG_TRACK_INFO_PROGRESS = 3;

	/**
	 * Request codes double as the pending action: UNKNOWN means no sound-setting request is
	 * waiting, the others name which sound type to set once permissions are in place.
	 */
	static private final int REQUEST_CODE_UNKNOWN = -1;
	static private final int REQUEST_CODE_RINGTONE = 1;
	static private final int REQUEST_CODE_NOTIFICATION_SOUND = 2;
	static private final int REQUEST_CODE_ALARM_SOUND = 3;

	/**
	 * Marks the return from the system write-settings screen in onActivityResult, apart from the
	 * runtime permission codes.
	 */
	static private final int SETTINGS_CODE_WRITE_SETTINGS = 50;

	///////////////////////////////////////////////////////////////////////////
	//	members
	///////////////////////////////////////////////////////////////////////////

	// station id, if set
	int stationId = -1;

	// permission handling
	private int pendingRequestCode = REQUEST_CODE_UNKNOWN;
	/**
	 * Track position kept while a permission prompt or the settings screen is open; -1 means none,
	 * and every path that finishes or declines resets it.
	 */
	private int pendingTrackIndex = -1;

	/**
	 * Reassigned from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	
	// toolbar icon refresh animation
	private MenuItem refreshItem;
	/**
	 * Set when the refresh spinner is asked for before the menu exists; onCreateOptionsMenu starts
	 * it once refreshItem is found.
	 */
	private boolean startProgressWhenReady; // saved as instance state
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; true only for playlists that
	 * need expansion.
	 */
	private boolean needRefreshAction; // saved as instance state

	// audio player status text
	private String statusText;				// saved as instance state, used for audio player title

	/**
	 * Only assigned when a real swatch colour (not -1) arrives.
	 */
	private int toolbarColor;

	// title and icon colors
	private int activeTint = 0xdfffffff;
	/**
	 * Tint for shuffle and repeat indicators in their off state; applyThemeColors derives it from
	 * the toolbar theme when one is set.
	 */
	private int inactiveTint = 0xdfffffff;

	// context and options menu switches
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareOptionEnabled = true;

	// control views
	private ImageButton playButton;
	private ImageButton pauseButton;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;

	// content views
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * May be swapped for the player's copy in onServiceConnected or the manager's copy in
	 * PlaylistManagerReceiver, so other code should not hold on to an older reference.
	 */
	private Playlist playlist;

	// local broadcast receivers
	private LocalBroadcastManager localBroadcastManager;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;

	// services and connections
	private boolean serviceBound = false;
	/**
	 * Set when a bind is requested and cleared in onStop, so onStart does not bind a second time
	 * while the first connection is still pending.
	 */
	private boolean serviceStartRequested = false;
	
	private ServiceConnection playerConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName componentName, IBinder binder) {
			// The binder carries a reference to the service; audioService may still be null after
			// this, which is why every step below checks it.
			ServiceBinder serviceBinder = (ServiceBinder)binder;

			audioService = (AudioService)serviceBinder.serviceReference.get();
			
			serviceBound = true;

			updatePlayerUi();

			if (audioService != null) {
				if (isPlayingThisPlaylist()) {
					if (audioService.getPlayerState() == AudioService.PlayerState.Paused) {
						if (blinker != null)
							blinker.start();
					}
				}
			}

			// A player with no or an empty playlist is given this one without autoplay; a player
			// already holding the same playlist is kept, and the screen adopts the player's
			// instance so both share index and state.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();

				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setPlayWhenReady(false);
				}
				else
				if (playlist.isSameAs(servicePlaylist)) {
					// adopt the service's copy of this playlist
					playlist = servicePlaylist;
					audioService.startIndex = 0;
					audioService.setPlayWhenReady(false);

					PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
					if (adapter != null)
						adapter.setPlaylist(servicePlaylist);
				}

				// An explicit AutoPlayTrack from the launch intent wins over the plain autostart;
				// each is consumed once so a later reconnect does not restart playback.
				if (autoPlayTrack >= 0) {
					playTrackAt(autoPlayTrack);
					
					autoPlayTrack = -1;
					autoStartPending = false;
				}
				else
				if (autoStartPending) {
					playTrackAt(0);
					
					autoStartPending = false;
				}
			}
			
			// Indicators are refreshed here because loadShuffleMode and loadRepeatMode may fall
			// back to the player's saved modes now that it is bound.
			updateShuffleIndicator(loadShuffleMode());
			updateRepeatIndicator(loadRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName componentName) {
			serviceBound = false;
		}
	};

	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			ServiceBinder serviceBinder = (ServiceBinder)binder;
			
			// selectFile runs before preload, so the cache service has its state file chosen
			// before this screen's preload file is read.
			audioCacheService = (AudioCacheService)serviceBinder.serviceReference.get();
			
			cacheBound = true;
			
			audioCacheService.selectFile("audio_cache.dat");
			
			audioCacheService.preload("Audio464779_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;

			// The pending cache load is dropped together with the connection.
			loadTask = null;
		}
	};
	private AudioService audioService;
	private boolean playlistExpandable; // saved as instance state
	/**
	 * True only for a fresh launch that did not come from a notification; cleared by the first
	 * track started in onServiceConnected or setupPlaylistView.
	 */
	private boolean autoStartPending; // used in onConnection callback

	private boolean blinkOn = false;
	/**
	 * Each tick flips the current-time view between visible and invisible, so a paused track's
	 * time blinks; nothing happens until a view is found.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
				
				blinkOn = !blinkOn;
			}
		}
	});
	private final Handler handler = new Handler();

	/**
	 * Records the display rotation at creation; -1 until onCreate reads it.
	 */
	private int displayRotation = -1; // never set before
	/**
	 * Track index requested by the launch intent, -1 when none is pending.
	 */
	private int autoPlayTrack = -1;
	private AudioCacheControl loadTask;
	private CacheSyncTask cacheTask;
	
	///////////////////////////////////////////////////////////////////////////
	//	methods
	///////////////////////////////////////////////////////////////////////////

	private void applyThemeColors(int toolbarColor) {
		// A contrast colour of -1 means no swatch was given, so the primary colour of the toolbar
		// theme becomes the active tint when that theme attribute resolves.
		if (toolbarColor != -1) {
			activeTint = toolbarColor;
		}
		else {
			int resId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
			
			if (resId != 0) {
				Context context = ThemeUtils.getThemeById(this, resId);
				int active = ThemeUtils.getPrimaryColor(context);
				
				activeTint = active;
			}
		}

		// The inactive tint starts equal to the active one and is replaced by the theme's style
		// tint only when a toolbar theme is set.
		inactiveTint = activeTint;
		
		int resId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
		
		if (resId != 0) {
			Context context = ThemeUtils.getThemeById(this, resId);
			inactiveTint = ThemeUtils.getStyleTint(context, activeTint);
		}
		
		// Playback buttons, title and time texts take the active tint; shuffle and repeat
		// indicators start with the inactive tint until their update methods choose.
		ImageView button;

		button = findViewById(R.id.play);
		if (button != null)
			button.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);

		button = findViewById(R.id.pause);
		if (button != null)
			button.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		
		TextView text;
		
		text = findViewById(R.id.track_title);
		if (text != null)
			text.setTextColor(activeTint);
		
		text = findViewById(R.id.time_current);
		if (text != null)
			text.setTextColor(activeTint);
		
		button = findViewById(R.id.prev);
		if (button != null)
			button.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		
		button = findViewById(R.id.next);
		if (button != null)
			button.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		
		button = findViewById(R.id.indicator_shuffle);
		if (button != null)
			button.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
		
		button = findViewById(R.id.indicator_repeat);
		if (button != null)
			button.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
		
		text = findViewById(R.id.time_total);
		if (text != null)
			text.setTextColor(activeTint);
	}

	/**
	 * Starts an expansion: an empty playlist with this screen's cache key and saved modes becomes
	 * the manager's current playlist, and the EXPAND intent carries the resource array ids the
	 * tracks are built from; the result returns as PLAYLIST_EXPANDED or ERROR.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.wellenix.wisin.Audio464779.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio464779_PlaylistManager.class);
		
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.cacheKey = "Audio464779/playlist_891764_756127_464779";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = loadShuffleMode();
		builder.repeatMode = loadRepeatMode();
		builder.className = getClass().getName();
		
		// PLAYLIST_EXPANDED later reads the result back through getCurrentPlaylist, so the
		// manager's current playlist is set before the service is started.
		Audio464779_PlaylistManager.setCurrentPlaylist(builder.toPlaylist());
		
		intent.putExtra("com.wellenix.wisin.PlaylistManager.extra.FILES_RES_ID", R.array.Audio464779_track_files);
		intent.putExtra("com.wellenix.wisin.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio464779_track_titles);
		intent.putExtra("com.wellenix.wisin.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio464779_track_descriptions);
		intent.putExtra("com.wellenix.wisin.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio464779_track_types);

		intent.putExtra("com.wellenix.wisin.PlaylistManager.extra.FILENAME", "Audio464779_playlist.json");
		// Asks the manager to save after expanding, which is why the EXPANDED handler does not
		// save itself.
		intent.putExtra("com.wellenix.wisin.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		
		startService(intent);
		
		// The spinner ends on PLAYLIST_EXPANDED, on ERROR_EXPANDING or in onStop.
		startRefreshAnimation();
	}
	
	/**
	 * Looks the view up once and caches it; a missing view makes the call a no-op.
	 */
	private void setCurrentTimeText(String text) {
		if (currentTimeView == null)
			currentTimeView = findViewById(R.id.time_current);

		if (currentTimeView != null)
			currentTimeView.setText(text);
	}

	private void setTotalTimeText(String text) {
		if (totalTimeView == null)
			totalTimeView = findViewById(R.id.time_total);

		if (totalTimeView != null)
			totalTimeView.setText(text);
	}

	private void setTrackTitle(String text) {
		// The text is stored even when no title view exists, so it survives in instance state and
		// is shown once the view appears.
		statusText = text;
		
		if (trackTitleView == null)
			trackTitleView = findViewById(R.id.track_title);

		if (trackTitleView != null)
			trackTitleView.setText(text);
	}

	@Override
	protected boolean getHandleCustomWindowColor() { return false; }

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio464779_activity_title);
	}
	
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	/**
	 * Yields "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Maps a RingtoneManager type to its display name for toasts; any other type throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int type) {
		int id;
		
		switch (type) {
		case RingtoneManager.TYPE_ALARM:
			id = R.string.alarm_sound;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			id = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_RINGTONE:
			id = R.string.ringtone;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}

		return getString(id);
	}

	///////////////////////////////////////////////////////////////////////////
	//	Toolbar methods
	///////////////////////////////////////////////////////////////////////////

	@Override
	protected boolean isToolbarEnabled() { return true; }

	/**
	 * AndromoActivity.onPostCreate calls this with -1 for both colours, so by default the control
	 * bar background stays as laid out and applyThemeColors falls back to the toolbar theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int contrastColor) {
		if (toolbarColor != -1) {
			this.toolbarColor = toolbarColor;
			
			LinearLayout controls = findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(this.toolbarColor);
			}
		}
		
		applyThemeColors(contrastColor);
	}

	///////////////////////////////////////////////////////////////////////////
	//	Refresh-action methods
	///////////////////////////////////////////////////////////////////////////

	private void startRefreshAnimation() {
		// With no menu item yet the spinner is deferred: startProgressWhenReady stays true until
		// onCreateOptionsMenu finds the refresh item.
		boolean defer = true;

		if (refreshItem != null) {
			defer = false;
			
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
		}

		startProgressWhenReady  = defer;
	}

	private void stopRefreshAnimation() {
		if (refreshItem != null)
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
		
		// Clearing the flag stops a deferred spinner from starting when the menu is next built.
		startProgressWhenReady = false;
	}

	///////////////////////////////////////////////////////////////////////////
	//	Control methods
	///////////////////////////////////////////////////////////////////////////
	
	
	private void playTrackAt(int trackIndex) {
		// Moves the local index first so the list highlights the chosen row even when the player
		// is not bound.
		if (playlist != null)
			playlist.setCurrentIndex(trackIndex);

		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		// Without an adapter or an item at that position nothing is played.
		AudioItem item = adapter != null ? (AudioItem)adapter.getItem(trackIndex) : null;

		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				// The chosen track reaches the player as TRACK_INDEX in a started-service intent
				// built from the player's own play action.
				audioService.setPlayWhenReady(false);
				
				String playAction = audioService.getPlayAction();
				Intent intent = new Intent(playAction, null, this, audioService.getClass());
				intent.putExtra("com.wellenix.wisin.extra.TRACK_INDEX", trackIndex);
				startService(intent);

				// Dropping the cached title view makes the next setTrackTitle look it up again.
				trackTitleView = null;
				
				// If the player is not bound yet, the same intent is used to bind, and
				// onServiceConnected refreshes the UI; otherwise the UI is refreshed now.
				if (!serviceBound) {
					serviceStartRequested = true;

					bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
				}
				else
					updatePlayerUi();
			}
		}
	}

	private void updatePlayPauseButtons(boolean toState) {

		// The pause button is only shown when the player is playing this screen's playlist; for
		// any other list the play button stays visible.
		boolean playing = toState && isPlayingThisPlaylist();

		if (playButton == null)
			playButton = findViewById(R.id.play);

		if (playButton != null) {
			playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
		}

		if (pauseButton == null)
			pauseButton = findViewById(R.id.pause);

		if (pauseButton != null) {
			pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * One Toast is reused, so a new message replaces the one on screen instead of queuing; null or
	 * empty text is ignored.
	 */
	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * Records the request, then checks storage write permission: if granted the sound is set at
	 * once, if a rationale is due a confirm dialog asks first, otherwise the system prompt opens
	 * and onRequestPermissionsResult finishes the job.
	 */
	private void requestWriteAndSetSound(int requestCode, int position) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = position;
		
		boolean hasWrite = ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;

		if (!hasWrite) {
			boolean shouldRequest = ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
			
			if (shouldRequest) {
				String prompt = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_NEGATIVE:
							pendingRequestCode = REQUEST_CODE_UNKNOWN;
							pendingTrackIndex = -1;
							break;
						case DialogInterface.BUTTON_POSITIVE:
							// Uses the pending code because the dialog answers later; a declined
							// or cancelled dialog clears the pending request.
							ActivityCompat.requestPermissions(Audio464779.this, new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
							break;
						default:
							pendingRequestCode = REQUEST_CODE_UNKNOWN;
							pendingTrackIndex = -1;
						}
					}
				};
				DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingRequestCode = REQUEST_CODE_UNKNOWN;
						pendingTrackIndex = -1;
					}
				};
				
				showConfirmDialog(prompt, onClick, onCancel);
			}
			else
				ActivityCompat.requestPermissions(this, new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
		}
		else {
			// Already granted: the request code picks the sound type, and the pending state is
			// cleared afterwards.
			switch (requestCode) {
			case REQUEST_CODE_ALARM_SOUND:
				setAsSound(position, RingtoneManager.TYPE_ALARM);
				break;
			case REQUEST_CODE_NOTIFICATION_SOUND:
				setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case REQUEST_CODE_RINGTONE:
				setAsSound(position, RingtoneManager.TYPE_RINGTONE);
				break;
			}
			
			pendingRequestCode = REQUEST_CODE_UNKNOWN;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Below API 23 writing system settings needs no runtime grant, so it counts as allowed.
	 */
	private boolean canWriteSettings() {
		boolean has;
		
		if (Build.VERSION.SDK_INT >= 23)
			has = Settings.System.canWrite(this); // API 23+
		else
			has = true;
		
		return has;
	}

	/**
	 * Explains the need, then opens the system screen for this package's write-settings access;
	 * onActivityResult picks the request up again on return.
	 */
	private void requestWriteSettings(int requestCode, int position) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = position;
		
		String prompt = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_NEGATIVE:
					pendingRequestCode = REQUEST_CODE_UNKNOWN;
					pendingTrackIndex = -1;
					break;
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					// The package URI makes the settings screen open on this app's own entry.
					intent.setData(Uri.parse("package:com.wellenix.wisin"));
					startActivityForResult(intent, SETTINGS_CODE_WRITE_SETTINGS);
					break;
				default:
					pendingRequestCode = REQUEST_CODE_UNKNOWN;
					pendingTrackIndex = -1;
				}
			}
		};
		DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				pendingRequestCode = REQUEST_CODE_UNKNOWN;
				pendingTrackIndex = -1;
			}
		};
		
		showConfirmDialog(prompt, onClick, onCancel);
	}
	
	/**
	 * Both buttons share one click listener, which tells them apart by the which argument; a
	 * cancelled dialog goes to the cancel listener.
	 */
	private void showConfirmDialog(String prompt, DialogInterface.OnClickListener onClick, DialogInterface.OnCancelListener onCancel) {
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);

		builder
		.setMessage(prompt)
		.setPositiveButton(android.R.string.ok, onClick)
		.setNegativeButton(android.R.string.cancel, onClick)
		.setOnCancelListener(onCancel)
		.create()
		.show();
	}

	private void updatePlayerUi() {
		// Looked up every time because onStop clears the cached seek bar.
		seekBar = findViewById(R.id.seekbar);
		
		if (seekBar != null) {
			// The bar is only live when the bound player holds this playlist; otherwise everything
			// resets to the no-track state.
			if (audioService != null && isPlayingThisPlaylist()) {
				seekBar.setEnabled(true);
				
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());

					// The player's title only replaces an empty or no-track title, so a status or
					// error text already shown is kept.
					if (trackTitleView == null
					||	statusText ==	null
					||	statusText.equals(getString(R.string.no_track)))
						setTrackTitle(audioService.getTrackTitle());

					String text;
					int position = audioService.getPosition();

	
					// A position of -1 means no position is known and shows as 0:00; the total
					// time uses the same rule.
					if (position != -1) {
						seekBar.setProgress(position);
						text = TimeFormat.formatTime(position);
					}
					else {
						seekBar.setProgress(0);
						text = "0:00";
					}
					
					setCurrentTimeText(text);
	
					int total = audioService.getDuration();
					text = total != -1 ? TimeFormat.formatTime(total) : "0:00";
					setTotalTimeText(text);
	
					if (audioService.isPlaying()) {
						// Starts the one-second polling of progressUpdater, which keeps reposting
						// itself while the player plays.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else
					seekBar.setProgress(0);

				// The listener is replaced on each call; only user drags seek, and only when the
				// player holds this playlist, though the time text follows the drag either way.
				seekBar.setOnSeekBarChangeListener(
					new SeekBar.OnSeekBarChangeListener() {
						@Override
						public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
							int position = progress;
				
							if (fromUser && audioService != null) {
								if (isPlayingThisPlaylist())
									audioService.seekTo(position);
		
								String text = TimeFormat.formatTime(position);
								
								setCurrentTimeText(text);
							}
						}
				
						@Override
						public void onStartTrackingTouch(SeekBar seekBar) { }
				
						@Override
						public void onStopTrackingTouch(SeekBar seekBar) { }
					}
				);

				updatePlayPauseButtons(audioService.isPlaying());
			}
			else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				
				stopBlinking();
				
				// Rows redraw so no row keeps a playing indicator for a list the player no longer
				// holds.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Does nothing while the time view has not been found; otherwise the blink stops and the view
	 * is left visible.
	 */
	private void stopBlinking() {
		if (blinker != null) {
			if (currentTimeView != null) {
				blinker.stop();
				
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * True for a non-null URL that differs from lastBadHtml; onPrepareDialog uses it to decide
	 * whether a live stream's info is fetched or shown without a lookup result.
	 */
	private boolean isNewHtml(String url) {
		return url != null && !url.equals(lastBadHtml);
	}

	/**
	 * Compared in isNewHtml and kept across recreation under the instance-state key
	 * "LastBad7Html".
	 */
	volatile String lastBadHtml;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	AudioItem trackInfoItem;
	/**
	 * The running lookup task; the progress dialog's cancel and onDestroy cancel it.
	 */
	InfoLoadTask trackInfoTask;
	private View trackInfoView;
	int trackInfoScrollY;
	/**
	 * True while the info dialog is up; saved in instance state so the dialog and its scroll
	 * position come back after recreation.
	 */
	boolean showingTrackInfo;

	// Used by Audio464779_TrackInfoCallback and Audio464779_TrackInfoRunnable when the lookup ends.
	void clearTrackInfo() {
		trackInfoTask = null;
	}

	/**
	 * Sends the next info dialog back to the top of its scroll view.
	 */
	void updateTrackInfoViews() {
		trackInfoScrollY = 0;
	}

	void resetTrackInfoState() {
		trackInfoItem = null;
	}

	/**
	 * Polls the player once a second while it plays and stops itself on the first tick where the
	 * player is not playing or the service or seek bar is gone.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					String text;
					int position = audioService.getPosition();
					
					if (position != -1) {
						seekBar.setProgress(position);

						text = TimeFormat.formatTime(position);
					}
					else {
						seekBar.setProgress(position);

						text = "0:00";
					}
					
					setCurrentTimeText(text);
					
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	private Toast toast = null;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
	 */
	private boolean retainingInstance;

	///////////////////////////////////////////////////////////////////////////
	//	formatting
	///////////////////////////////////////////////////////////////////////////

	private String formatNowPlaying(AudioItem item) {
		String text = "";
		
		if (item != null) {
			String title = item.title;
			
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				
				boolean haveArtist = artist != null && artist.length() > 0;
				boolean haveAlbum = album != null && album.length() > 0;
				boolean haveYear = year != null && year.length() > 0;
				
				if (haveArtist || haveAlbum || haveYear) {
					text = title + " (";
					
					if (haveArtist) {
						text += artist;
						
						if (haveAlbum)
							text += ", " + album;
						if (haveYear)
							text += ", " + year;
					}
					else
					if (haveAlbum) {
						text += album;
						
						if (haveYear)
							text += ", " + year;
					}
					else
					if (haveYear)
						text += year;
					
					text += ")";
				}
				else
					text = title;

				if (item.isRemote()) {
					if (text.length() > 0)
						text += " ";

					text += item.uri;
				}
			}
			else {
				String uri = item.uri;
				
				if (uri != null && uri.length() > 0)
					text = item.uri;
			}
		}
		
		return getString(R.string.listening_to, text);
	}

	private SharedPreferences getActivityPrefs() {
		// Mode preferences live in a private file shared by name, separate from the per-activity
		// preferences that hold list position.
		return getSharedPreferences("com.wellenix.wisin.AudioActivity", Context.MODE_PRIVATE);
	}

	private Playlist.RepeatMode loadRepeatMode() {
		SharedPreferences prefs = getActivityPrefs();
		// Defaults to OFF when nothing is stored; valueOf throws for a stored name that is not a
		// RepeatMode, and the fallback chain below only runs when no preferences object is
		// returned.
		Playlist.RepeatMode repeatMode = prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;

		if (repeatMode == null) {
			if (playlist != null)
				repeatMode = playlist.repeatMode;
			else
			if (audioService != null)
				repeatMode = audioService.getSavedRepeatMode();
			else
				repeatMode = Playlist.RepeatMode.OFF;
		}

		return repeatMode;
	}

	private Playlist.ShuffleMode loadShuffleMode() {
		SharedPreferences prefs = getActivityPrefs();
		// The shuffle mode is stored under "PLAYLIST_MODE" and defaults to SEQUENTIAL.
		Playlist.ShuffleMode shuffleMode = prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;

		if (shuffleMode == null) {
			if (playlist != null)
				shuffleMode = playlist.shuffleMode;
			else
			if (audioService != null)
				shuffleMode = audioService.getSavedShuffleMode();
			else
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		
		return shuffleMode;
	}

	/**
	 * Stores the first fully visible row (0 when none is) for setupPlaylistView to scroll back to,
	 * plus the playlist's player state and current index; commit writes synchronously.
	 */
	private void saveListState() {
		if (layoutManager == null)
			return;

		int positionIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (positionIndex == RecyclerView.NO_POSITION)
			positionIndex = 0;
		
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				editor.putInt("listIndex", positionIndex);

				if (playlist != null) {
					editor.putString("playerState", playlist.playerState.name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
	
				editor.commit();
			}
		}
	}

	/**
	 * Applies the mode to the local playlist and the player's playlist, shuffling each when
	 * turning shuffle on, then updates the indicator, saves the preference and shows the toast if
	 * one is given.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toast) {
		Playlist servicePlaylist = null;

		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}

		if (audioService != null)
			servicePlaylist = audioService.getPlaylist();
		
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				boolean shuffle;
				
				// The player's copy is shuffled only when hasSameItems says its items differ from
				// the local playlist's; with no local playlist it is always shuffled.
				if (playlist != null)
					shuffle = !servicePlaylist.hasSameItems(playlist);
				else
					shuffle = true;
				
				if (shuffle)
					servicePlaylist.shuffle();
			}
		}

		updateShuffleIndicator(shuffleMode);

		SharedPreferences prefs = getActivityPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				
				editor.commit();
			}
		}
		if (toast != null && toast.length() > 0)
			showToast(toast);
	}

	/**
	 * Sets the mode on the player, then on the local playlist, then the indicator and the stored
	 * preference; a null or empty toast shows nothing.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toast) {
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);
		
		if (playlist != null)
			playlist.repeatMode = repeatMode;

		updateRepeatIndicator(repeatMode);

		SharedPreferences prefs = getActivityPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				
				editor.putString("REPEAT_MODE", repeatMode.name());
				
				editor.commit();
			}
		}
		if (toast != null && toast.length() > 0)
			showToast(toast);
	}

	/**
	 * SHUFFLE keeps the current drawable and only switches to the active tint; SEQUENTIAL and any
	 * other value restore the plain icon with the inactive tint.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton icon = findViewById(R.id.indicator_shuffle);

		if (icon != null) {
			switch (mode) {
			case SEQUENTIAL:
				icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				icon.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
				break;
			case SHUFFLE:
				icon.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
				break;
			default:
				icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				icon.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * ONE_TRACK swaps in the repeat-one drawable; OFF and ALL_TRACKS use the plain repeat icon,
	 * told apart by inactive versus active tint.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView icon = findViewById(R.id.indicator_repeat);

		if (icon != null) {
			switch (mode) {
			case OFF:
				icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				icon.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				icon.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				icon.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
				icon.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
				break;
			default:
				icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				icon.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Creates the adapter on first use and rebinds it later, scrolls to the row saved by
	 * saveListState, and then may start autoplay when the player is bound.
	 */
	private void setupPlaylistView() {
		if (recyclerView == null)
			return;
		
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(Audio464779.this, this, this, playlist, R.layout.audio_list_row_audio464779));
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}
		
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		
		if (prefs != null) {
			int position = prefs.getInt("listIndex", 0);

			if (layoutManager != null)
				layoutManager.scrollToPosition(position);
		}

		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				// A pending track is only played when the player is preparing, or paused on a
				// different list; autoPlayTrack is consumed either way.
				boolean sameList = playlist.isSameAs(audioService.getPlaylist());

				if (audioService.isPreparing()
				||	(audioService.isPaused()
					&& !sameList)) {
					playTrackAt(autoPlayTrack);
				}

				autoPlayTrack = -1;
			}
			else
			if (autoStartPending) {
				// Autostart begins at track 0 under the same rule; with neither request pending
				// the method returns before autoStartPending is touched.
				boolean sameList = playlist.isSameAs(audioService.getPlaylist());

				if (audioService.isPreparing()
				||	(audioService.isPaused()
					&& !sameList)) {
					playTrackAt(0);
				}
			}
			else
				return;

			autoStartPending = false;
		}
	}

	// carries the player's position over to a newly loaded copy of the service's playlist
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();

			if (servicePlaylist != null) {
				Playlist.prepareSync();

				// When the player's list differs from the current local one but is the same list
				// as the new copy, the player's position is carried over; for example an item at
				// index 3 in the player that sits at index 5 in the new copy moves the new copy's
				// index to 5.
				if (!servicePlaylist.isEqualTo(playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist))
						return;

					int index = servicePlaylist.getCurrentIndex();

					// Keep the service's index only where newPlaylist holds the service's current
					// item at it. Otherwise look the item up in newPlaylist, first by item and then
					// by uri. The result is -1 when neither matches.
					if (index == -1 || !AudioItem.isSameTrack(newPlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem current = audioService.getCurrentItem();

						if (current != null) {
							index = newPlaylist.indexOfItem(current);

							if (index == -1)
								index = newPlaylist.indexOfUri(current.uri);
						}
						else
							index = -1;
					}

					// An index of -1 or one outside the new playlist leaves the new copy's own
					// index unchanged.
					if (newPlaylist.isValidIndex(index))
						newPlaylist.setCurrentIndex(index);
				}

				// The player's state is copied even when the index was not recomputed.
				newPlaylist.playerState = audioService.getPlayerState();
			}

			// The player takes the new copy in every case, including when it had no playlist.
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Asks the manager to load the saved JSON playlist if it is no older than maxAge milliseconds;
	 * the answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent("com.wellenix.wisin.Audio464779.PlaylistManager.action.LOAD", null, this, Audio464779_PlaylistManager.class);
		intent.putExtra("com.wellenix.wisin.PlaylistManager.extra.FILENAME", "Audio464779_playlist.json");
		intent.putExtra("com.wellenix.wisin.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * Called when a lookup ends; the lookup fields are cleared at once, and the dialog work is
	 * posted to the main thread through handler.
	 */
	void showTrackInfo(final AudioItem item, final DownloadResult result) {
		trackInfoTask = null;
		trackInfoItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_TRACK_INFO_PROGRESS);

					String systemLine = System.getProperty("line.separator");
					String shoutcastText;

					// An empty lookup result is compared by reference with DownloadResult.empty();
					// then only the item's title and description are shown.
					if (result != null
					&&	result != DownloadResult.empty()) {
						// The stream title goes below the item title after a blank line, e.g.
						// "Radio", a line break, an empty line, then "Now" on a system whose line
						// separator is a single newline.
						trackInfoTitle = result.streamTitle().length() > 0 ? item.title + systemLine + systemLine + result.streamTitle() : item.title;
						
						// A non-zero online flag picks the online text; listener counts and
						// bitrate follow on their own lines.
						shoutcastText = getString(result.online	!= 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
						shoutcastText += systemLine + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners);
						shoutcastText += systemLine + getString(R.string.metadata_peak_listeners, result.peakListeners);
						shoutcastText += systemLine + getString(R.string.metadata_max_listeners, result.maxListeners);
						shoutcastText += systemLine + getString(R.string.metadata_bitrate, result.bitrate);
					}
					else {
						trackInfoTitle = item.title;
						shoutcastText = "";
					}
					
					trackInfoShoutcast = shoutcastText;
					// Artist, album and year are emptied, so onPrepareDialog hides those sections.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					
					isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * The manager saves whatever it holds as current playlist, so this screen's playlist is handed
	 * over before the SAVE intent starts.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.wellenix.wisin.Audio464779.PlaylistManager.action.SAVE", null, this, Audio464779_PlaylistManager.class);
		intent.putExtra("com.wellenix.wisin.PlaylistManager.extra.FILENAME", "Audio464779_playlist.json");

		Audio464779_PlaylistManager.setCurrentPlaylist(playlist);
		
		startService(intent);
	}

	/**
	 * Compares the local playlist with the player's using isSameAs; false when either side is
	 * missing.
	 */
	private boolean isPlayingThisPlaylist() {
		if (audioService != null && playlist != null)
			return playlist.isSameAs(audioService.getPlaylist());
		
		return false;
	}

	/**
	 * A missing telephony manager counts as having phone service; only PHONE_TYPE_NONE counts as
	 * none.
	 */
	private boolean hasPhoneService() {
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	///////////////////////////////////////////////////////////////////////////
	//	Navigation callbacks (Android)
	///////////////////////////////////////////////////////////////////////////

	@Override
	public String[] getParentClassNamesArray() {
		// Class names of the screens the start screen lists, read from a string array resource.
		String[] names = getResources().getStringArray(R.array.activity_000_classes);
		
		return names;
	}

	@Override
	protected boolean isParentReachable() { return navigationHelper.isParentReachable(this, "material");	}

	@Override
	protected boolean isDetailActivity() { return false; }

	///////////////////////////////////////////////////////////////////////////
	//	Audio callbacks
	///////////////////////////////////////////////////////////////////////////

	/*
	 * @see com.wellenix.wisin.PlaylistAdapter.ItemClickListener#onItemClick(int)
	 */
	@Override
	public final void onItemClick(int position) {
		if (position < 0)
			return;

		playTrackAt(position);
		
		getEventName();
		getActivityTitleForAnalytics();
	}

	/*
	 * @see com.wellenix.wisin.PlaylistAdapter.ContextMenuListener#onCreateContextMenu(android.view.ContextMenu, int)
	 */
	@Override
	public final void onCreateContextMenu(ContextMenu menu, int position) {
		if (playlist != null
		&&	playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);

			if (item != null) {
				menu.setHeaderTitle(item.title);

				menu.add(CONTEXT_MENU_INFO, position, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneMenuEnabled) {
				if (hasPhoneService())
					menu.add(CONTEXT_MENU_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
			}

			if (notificationMenuEnabled)
				menu.add(CONTEXT_MENU_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);

			if (alarmMenuEnabled)
				menu.add(CONTEXT_MENU_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);

			if (shareMenuEnabled)
				menu.add(CONTEXT_MENU_SHARE, position, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	public void onClick(View view) {
		if (view == null)
			return;

		int id = view.getId();

		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;

				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				// PLAYER_TYPE is always 0 here, whatever playerType was read in onStart.
				intent.putExtra("com.wellenix.wisin.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.wellenix.wisin.extra.PLAYER_TYPE", 0);
				startService(intent);

				getEventName();
				getActivityTitleForAnalytics();
			}
		}
		else
		if (id == R.id.pause) {
			if (audioService != null)
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
		}
		else
		if (id == R.id.stop) {
			if (audioService != null)
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
		}
		else
		if (id == R.id.prev) {
			// When the player holds another list, prev and next only move this screen's index and
			// redraw the rows, without starting playback.
			if (isPlayingThisPlaylist())
				startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
			else
			if (playlist != null) {
				playlist.previous();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else
		if (id == R.id.next) {
			if (isPlayingThisPlaylist())
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			else
			if (playlist != null) {
				playlist.advance(Playlist.AdvanceReason.MANUAL);

				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else
		if (id == R.id.indicator_shuffle) {
			// The shuffle indicator toggles between SEQUENTIAL and SHUFFLE based on the stored
			// mode, not the playlist's field.
			if (loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			else
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
		}
		else
		if (id == R.id.indicator_repeat) {
			// The repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
			switch (loadRepeatMode()) {
			case OFF:
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
				break;
			case ONE_TRACK:
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
				break;
			case ALL_TRACKS:
				setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
				break;
			default:
				break;
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id carries the track position and the group id the action, as set in
		// onCreateContextMenu; an id of -1 is not from that menu and goes to the base class.
		int position = item.getItemId();

		if (position == -1)
			return super.onContextItemSelected(item);

		int category = item.getGroupId();

		switch (category) {
		// Setting a sound takes two steps: write-settings access first, through the settings
		// screen when missing, then storage write permission in requestWriteAndSetSound.
		case CONTEXT_MENU_ALARM_SOUND:
			if (alarmMenuEnabled) {
				if (canWriteSettings())
					requestWriteAndSetSound(REQUEST_CODE_ALARM_SOUND, position);
				else
					requestWriteSettings(REQUEST_CODE_ALARM_SOUND, position);
			}
			break;
		case CONTEXT_MENU_DOWNLOAD:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(position);

				if (audioItem != null
				&&	audioItem.isDownloadable()
				&& !audioItem.streamInfo.isLive()) {

			        // Each PendingIntent gets a fresh request code from IdGenerator;
			        // PendingIntent.getService matches intents without regard to extras, so reused
			        // codes would hand back the same PendingIntent with old extras.
			        int downloadId = IdGenerator.nextId();

			        Playlist downloadPlaylist = playlist;
			        
			        String title = audioItem.title;

			        // The play intent is wrapped so the cache service can start playback of this
			        // track once the download completes; it also carries a PendingIntent that
			        // reloads the saved playlist.
			        Intent downloadIntent = new Intent("com.wellenix.wisin.audio.action.PLAY", null, Audio464779.this, AudioService.class);
			        downloadIntent.putExtra("com.wellenix.wisin.extra.TRACK_INDEX", position);
			        downloadIntent.putExtra("com.wellenix.wisin.extra.PLAYER_TYPE", 0);
			        
			        if (downloadPlaylist != null)
			        	downloadIntent.putExtra("com.wellenix.wisin.extra.PLAYLIST_ID", downloadPlaylist.className);
			        
			        downloadIntent.putExtra("com.wellenix.wisin.extra.PLAYLIST_MANAGER_PREFIX", Audio464779_PlaylistManager.getActionPrefix());
			        
			        if (title != null && !title.isEmpty())
			        	downloadIntent.putExtra("com.wellenix.wisin.extra.TITLE", title);
			        
			        Intent intent = Audio464779_PlaylistManager.createLoadIntent(Audio464779.this, "Audio464779_playlist.json");
	
			        PendingIntent playlistLoadPi = PendingIntent.getService(this, IdGenerator.nextId(), intent, 0);
			        
			        downloadIntent.putExtra("com.wellenix.wisin.extra.PLAYLIST_LOAD_INTENT", playlistLoadPi);
	
			        PendingIntent downloadPi = PendingIntent.getService(this, downloadId, downloadIntent, 0);
			        
			        if (downloadPi != null) {
				        // A bound cache service is called directly; otherwise the DOWNLOAD action
				        // is sent as a started-service intent with the same autoplay
				        // PendingIntent.
				        if (audioCacheService != null) {
					        audioCacheService.download(audioItem.uri, false, true, downloadPi);
				        }
				        else {
							Intent serviceIntent = new Intent("com.wellenix.wisin.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							serviceIntent.putExtra("com.wellenix.wisin.extra.FROM_URI", audioItem.uri);
							serviceIntent.putExtra("com.wellenix.wisin.extra.AUTOPLAY", true);
							serviceIntent.putExtra("com.wellenix.wisin.extra.AUTOPLAY_INTENT", downloadPi);
							startService(serviceIntent);
				        }

				        getEventName();
				        getActivityTitleForAnalytics();
			        }
		            else
			            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();

			        return true;
				}
			}
			break;
		case CONTEXT_MENU_DOWNLOAD_NOW:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(position);

				if (audioItem != null
				&&	audioItem.isDownloadable()
				&& !audioItem.streamInfo.isLive()) {

					// Downloads without autoplay, either through the bound cache service or by a
					// DOWNLOAD intent with AUTOPLAY false.
					if (audioCacheService != null)
						audioCacheService.downloadNow(audioItem.uri);
					else {
						Intent serviceIntent = new Intent("com.wellenix.wisin.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						serviceIntent.putExtra("com.wellenix.wisin.extra.FROM_URI", audioItem.uri);
						serviceIntent.putExtra("com.wellenix.wisin.extra.AUTOPLAY", false);
						startService(serviceIntent);
					}

			        return true;
				}
			}
			break;
		// Cancelling needs a bound cache service; without one the case breaks out and still
		// returns true below.
		case CONTEXT_MENU_CANCEL_DOWNLOAD:
			if (playlist != null
			&&	audioCacheService != null) {
				AudioItem audioItem = playlist.getItem(position);

				if (audioItem != null) {
					audioCacheService.cancelDownload(audioItem.uri);

			        return true;
				}
			}
			break;
		case CONTEXT_MENU_DELETE:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(position);

				if (audioItem != null) {

					if (audioCacheService != null)
						audioCacheService.deleteFile(audioItem.uri);
					else {
						Intent serviceIntent = new Intent("com.wellenix.wisin.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						serviceIntent.putExtra("com.wellenix.wisin.extra.FROM_URI", audioItem.uri);
						startService(serviceIntent);
					}

			        return true;
				}
			}
			break;
		// Resets the saved progress of the track to 0; if the player holds this list and can play
		// the position, playback is also paused and sought to the start. It reports handled only
		// when the adapter exists to redraw.
		case CONTEXT_MENU_MARK_AS_PLAYED:
			if (audioService != null
			&&	playlist != null) {
				boolean marked = false;

				if (playlist.isSameAs(audioService.getPlaylist())
				&&	playlist.canPlayIndex(position)) {
					audioService.startIndex = 0;
					audioService.setPlayWhenReady(false);
					audioService.seekTo(0);
		
					if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getItemUri(position), 0);
					}

					marked = true;
				}
				else
				if (audioCacheService != null) {
					audioCacheService.setProgress(playlist.getItemUri(position), 0);

					marked = true;
				}

				if (marked) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					
					if (adapter != null) {
						adapter.notifyDataSetChanged();
						
						return true;
					}
				}
			}
			break;
		case CONTEXT_MENU_NOTIFICATION_SOUND:
			if (notificationMenuEnabled) {
				if (canWriteSettings())
					requestWriteAndSetSound(REQUEST_CODE_NOTIFICATION_SOUND, position);
				else
					requestWriteSettings(REQUEST_CODE_NOTIFICATION_SOUND, position);
			}
			break;
		// Pause and stop from the menu apply only when the player holds this playlist and can play
		// the position; otherwise the case breaks out.
		case CONTEXT_MENU_PAUSE:
			if (audioService != null
			&&	playlist != null
			&&	playlist.isSameAs(audioService.getPlaylist())
			&&	playlist.canPlayIndex(position)) {
				audioService.startIndex = 0;
				audioService.setPlayWhenReady(false);
	
				Intent stopIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(stopIntent);

				return true;
			}
			break;
		case CONTEXT_MENU_RINGTONE:
			if (ringtoneMenuEnabled) {
				if (canWriteSettings())
					requestWriteAndSetSound(REQUEST_CODE_RINGTONE, position);
				else
					requestWriteSettings(REQUEST_CODE_RINGTONE, position);
			}
			break;
		case CONTEXT_MENU_SHARE:
			if (shareMenuEnabled) {
				Intent intent = null;

				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);

					if (audioItem != null) {
						// The share text falls back to the station name only when formatNowPlaying
						// returns an empty string.
						String text = formatNowPlaying(audioItem);

						if (text.length() == 0)
							text = getString(R.string.listening_to, AppLabels.getStationName(Audio464779.this, stationId));
						
						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, text);
					}
					else
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
				else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

				if (intent != null)
					startActivity(intent);
			}
			break;
		// START and PLAY both start the track at the menu's position.
		case CONTEXT_MENU_START:
			// drop through
		case CONTEXT_MENU_PLAY:
			playTrackAt(position);
			
			getEventName();
			getActivityTitleForAnalytics();

			return true;
		case CONTEXT_MENU_STOP:
			if (audioService != null
			&&	playlist != null
			&&	playlist.isSameAs(audioService.getPlaylist())
			&&	playlist.canPlayIndex(position)) {
				audioService.startIndex = 0;
				audioService.setPlayWhenReady(false);
	
				Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stopIntent);

				return true;
			}
			break;
		// Only stores the item and opens the progress dialog; onPrepareDialog starts the actual
		// lookup.
		case CONTEXT_MENU_INFO:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(position);
	
				if (audioItem != null) {
					audioItem.streamInfo.isLive();
					
					trackInfoItem = audioItem;
					showDialog(DIALOG_TRACK_INFO_PROGRESS);
				}
			}
			break;
		default:
			return super.onContextItemSelected(item);
		}
		
		// Handled categories that break out of the switch still report true, even when nothing was
		// done.
		return true;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Back from the settings screen: with access granted and a request pending, the
		// storage-permission step follows; without access the pending request is dropped.
		if (requestCode == SETTINGS_CODE_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if (pendingRequestCode != REQUEST_CODE_UNKNOWN && pendingTrackIndex != -1)
					requestWriteAndSetSound(pendingRequestCode, pendingTrackIndex);
			}
			else {
				pendingRequestCode = REQUEST_CODE_UNKNOWN;
				pendingTrackIndex = -1;
			}
		}
		
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * The chosen sound is set only if the first result was a grant; the pending state is cleared
	 * in every case, including unknown codes.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case REQUEST_CODE_ALARM_SOUND:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			break;
		case REQUEST_CODE_NOTIFICATION_SOUND:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			break;
		case REQUEST_CODE_RINGTONE:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		
		pendingRequestCode = REQUEST_CODE_UNKNOWN;
		pendingTrackIndex = -1;
	}

	/**
	 * Checks in order that external storage is mounted, a playlist exists, the position is valid
	 * and the track is not live, and for a ringtone that the device has phone service;
	 * SetRingtoneService then gets the item, the playlist folder and the sound type.
	 */
	private void setAsSound(int position, int soundType) {
		String state = Environment.getExternalStorageState();
		
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (playlist != null) {
				AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
	
				if (item != null) {
					if (!item.streamInfo.isLive()) {
						if (hasPhoneService() || soundType != RingtoneManager.TYPE_RINGTONE) {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.wellenix.wisin.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.wellenix.wisin.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.wellenix.wisin.SetRingtoneService.RINGTONE_TYPE", soundType);
		
							startService(intent);
						}
						else
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
				}
				else
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
	}

	///////////////////////////////////////////////////////////////////////////
	//	Android callbacks
	///////////////////////////////////////////////////////////////////////////
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The base onCreate sets the layout and the Up button, so views can be found only after it
		// returns.
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		
		setToolbarTitle(R.string.Audio464779_activity_title);

		// The controls stub is inflated in place; with NO_ID the inflated root keeps the id from
		// its own layout instead of taking the stub's.
		ViewStub controlsStub = findViewById(R.id.music_controls);

		if (controlsStub != null) {
			controlsStub.setLayoutResource(R.layout.music_controls);
			controlsStub.setInflatedId(View.NO_ID);
			
			if (controlsStub.inflate() == null)
				controlsStub.setVisibility(View.GONE);
		}

		if (playButton == null)
			playButton = findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);

		if (pauseButton == null)
			pauseButton = findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);

		ImageButton button;

		button = findViewById(R.id.prev);
		if (button != null)
			button.setOnClickListener(this);

		button = findViewById(R.id.next);
		if (button != null)
			button.setOnClickListener(this);
		
		button = findViewById(R.id.indicator_shuffle);
		if (button != null)
			button.setOnClickListener(this);
		
		button = findViewById(R.id.indicator_repeat);
		if (button != null)
			button.setOnClickListener(this);

		// recycler
		recyclerView = findViewById(R.id.recycler);
		
		// The layout has to contain the recycler; many methods use recyclerView without a null
		// check.
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// station
		stationId = stationId != -1 ? stationId : AppLabels.getDefaultStationId(this);
		
		boolean gettingTrackInfo = false;

		// Restores the track-info fields and refresh flags saved by onSaveInstanceState; a stored
		// info item means a lookup was in progress.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			gettingTrackInfo = showingTrackInfo;

			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null)
				gettingTrackInfo = true;
			
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			
			statusText = savedInstanceState.getString("StatusText");
			
			if (statusText != null)
				setTrackTitle(statusText);

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		
		boolean fromNotification = false;

		Intent intent = getIntent();

		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		
		// Autostart is wanted only on a fresh launch, not after recreation and not when opened
		// from a notification.
		autoStartPending = (savedInstanceState == null && !fromNotification);

		// When the manager is idle, an expandable playlist is loaded from its saved copy and
		// anything else is built directly from the resource arrays; when it is busy, the result
		// arrives through PlaylistManagerReceiver.
		if (!Audio464779_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.needsExpansion(Audio464779.this, R.array.Audio464779_track_types, R.array.Audio464779_track_files);

			if (playlistExpandable) {
				needRefreshAction = true;

				// 86400000 ms is 24 × 60 × 60 × 1000, one day; with track info showing or being
				// fetched the limit is 0.
				loadPlaylist(!showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L);
			}
			else {
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.cacheKey = "Audio464779/playlist_891764_756127_464779";

				Playlist.PlaylistBuilder tracksBuilder = builder.addTracks(this, R.array.Audio464779_track_files,
						R.array.Audio464779_track_titles,
						R.array.Audio464779_track_descriptions,
						R.array.Audio464779_track_types);
				tracksBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				tracksBuilder.shuffleMode = loadShuffleMode();
				tracksBuilder.repeatMode = loadRepeatMode();
				tracksBuilder.className = getClass().getName();

				playlist = tracksBuilder.toPlaylist();

				setupPlaylistView();
			}
		}
		else {
			// After recreation the saved flags are kept; only a fresh start recomputes whether
			// expansion and the refresh item are needed.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.needsExpansion(Audio464779.this, R.array.Audio464779_track_types, R.array.Audio464779_track_files);

				needRefreshAction = playlistExpandable;
			}

			if (Audio464779_PlaylistManager.isExpanding(this))
				startRefreshAnimation();
		}
		
		// audio
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		AdManager.loadInto(this, findViewById(R.id.contentAdLayout));
		
		Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		
		// The rotation is only recorded when a default display is returned.
		if (display != null)
			displayRotation = display.getRotation();
		
		// Theme colours are applied once here, and again from onPostCreate through
		// onToolbarSwatchReady.
		applyThemeColors(-1);
	}

	/**
	 * Keeps the share item as an always-shown action with its icon when sharing is on, and keeps
	 * the refresh item only for expandable playlists, starting a spinner that was deferred before
	 * the menu existed.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
	
		if (shareOptionEnabled) {
			MenuItem actionItem = menu.findItem(R.id.share);
			if (actionItem != null) {
				actionItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				
				if (actionItem != null) {
					actionItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					actionItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
			menu.removeItem(R.id.share);

		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
	
			if (startProgressWhenReady)
				startRefreshAnimation();
		}
		else {
			refreshItem = null;
			
			menu.removeItem(R.id.refresh);
		}

		// AndromoActivity's variant adds no items and returns the platform result.
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Creates the managed dialogs; the info view is kept in trackInfoView so onPrepareDialog can
	 * fill it, and closing the dialog either way clears showingTrackInfo.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case DIALOG_TRACK_INFO:
			LayoutInflater inflater = LayoutInflater.from(this);
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
			
			return new android.support.v7.app.AlertDialog.Builder(this)
				.setCancelable(true)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							showingTrackInfo = false;
						}
					}
				)
				.setOnCancelListener(
					new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					}
				)
				.create();
		case DIALOG_TRACK_INFO_PROGRESS:
			ProgressDialog progressDialog = new ProgressDialog(this);
			
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			// Cancelling the progress dialog cancels the running lookup and removes the dialog;
			// with no task running, cancel only closes it.
			progressDialog.setOnCancelListener(
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;
							
							removeDialog(DIALOG_TRACK_INFO_PROGRESS);
						}
					}
				}
			);
			
			return progressDialog;
		default:
			return super.onCreateDialog(id);
		}
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		AdManager.loadInto(this, findViewById(R.id.contentAdLayout));
	}

	/**
	 * Cancels any lookup and drops the player reference before the base teardown.
	 */
	@Override
	protected void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		
		trackInfoItem = null;

		audioService = null;
		
		// The blink runs on the main looper and would outlive the screen.
		stopBlinking();
		
		super.onDestroy();
	}
	
	/**
	 * Each menu action sets handled; the shuffle entries leave it false, so after setting the mode
	 * the call also passes to AndromoActivity, which returns false for anything but Home.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();

		boolean handled = false;
		
		switch (itemId) {
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			
			handled = true;
			break;
		case R.id.refresh:
			// The list position is saved before expansion, so setupPlaylistView can scroll back to
			// it when the expanded list arrives.
			saveListState();

			expandPlaylist();

			getEventName();
			getActivityTitleForAnalytics();

			handled = true;

			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
		case R.id.share:
			String text = "";

			// With a track in the player, the share text is its title (unless it is the no-track
			// string) plus the URI of a remote item; otherwise it is the local current item; the
			// station name is the last fallback.
			if (audioService != null && audioService.hasTrack()) {
				String title = audioService.getTrackTitle();

				if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
					text = getString(R.string.listening_to, title);
				
				AudioItem audioItem = audioService.getCurrentItem();
				
				if (audioItem != null && audioItem.isRemote()) {
					if (text.length() > 0)
						text += " ";

					text += audioItem.uri;
				}
			}
			else
			if (playlist != null
			&& playlist.getCurrentIndex() != -1) {
				text = formatNowPlaying(playlist.getCurrentItem());
			}
			
			if (text.length() == 0)
				text = getString(R.string.listening_to, AppLabels.getStationName(Audio464779.this, stationId));
			
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, text);
			startActivity(intent);

			handled = true;

			break;
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;
		case R.id.stop:
			if (audioService != null) {
				Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				
				startService(stopIntent);
			}
			
			handled = true;
			break;
		}

		if (!handled)
			return super.onOptionsItemSelected(item);

		return true;
	}

	/**
	 * The list position is saved on every pause so it survives the screen going away.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		
		saveListState();

		retainingInstance = false;
	}

	/**
	 * Fills the managed dialogs each time they are shown: the info dialog shows or hides each
	 * section by whether its text is empty, and the progress dialog starts the lookup for
	 * trackInfoItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
		case DIALOG_TRACK_INFO:
			// Nothing is filled unless the info dialog is meant to be showing and its view has
			// been created.
			if (!showingTrackInfo || trackInfoView == null)
				return;
			
			TextView titleView = trackInfoView.findViewById(R.id.title_text);
			if (titleView != null) {
				titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
			}
			
			View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
			View artistLineView = trackInfoView.findViewById(R.id.artist_line);
			TextView artistView = trackInfoView.findViewById(R.id.artist_text);
			if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
				if (artistHeadingView != null)
					artistHeadingView.setVisibility(View.VISIBLE);
				
				if (artistLineView != null)
					artistLineView.setVisibility(View.VISIBLE);
				
				if (artistView != null) {
					artistView.setText(trackInfoArtist);
					artistView.setVisibility(View.VISIBLE);
				}
			}
			else {
				if (artistHeadingView != null)
					artistHeadingView.setVisibility(View.GONE);
				
				if (artistLineView != null)
					artistLineView.setVisibility(View.GONE);
				
				if (artistView != null)
					artistView.setVisibility(View.GONE);
			}
			
			View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
			View albumLineView = trackInfoView.findViewById(R.id.album_line);
			TextView albumView = trackInfoView.findViewById(R.id.album_text);
			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
				if (albumHeadingView != null)
					albumHeadingView.setVisibility(View.VISIBLE);
				
				if (albumLineView != null)
					albumLineView.setVisibility(View.VISIBLE);
				
				if (albumView != null) {
					albumView.setText(trackInfoAlbum);
					albumView.setVisibility(View.VISIBLE);
				}
			}
			else {
				if (albumHeadingView != null)
					albumHeadingView.setVisibility(View.GONE);
				
				if (albumLineView != null)
					albumLineView.setVisibility(View.GONE);
				
				if (albumView != null)
					albumView.setVisibility(View.GONE);
			}
			
			View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
			View yearLineView = trackInfoView.findViewById(R.id.year_line);
			TextView yearView = trackInfoView.findViewById(R.id.year_text);
			if (trackInfoYear != null && trackInfoYear.length() > 0) {
				if (yearHeadingView != null)
					yearHeadingView.setVisibility(View.VISIBLE);
				
				if (yearLineView != null)
					yearLineView.setVisibility(View.VISIBLE);
				
				if (yearView != null) {
					yearView.setText(trackInfoYear);
					yearView.setVisibility(View.VISIBLE);
				}
			}
			else {
				if (yearHeadingView != null)
					yearHeadingView.setVisibility(View.GONE);
				
				if (yearLineView != null)
					yearLineView.setVisibility(View.GONE);
				
				if (yearView != null)
					yearView.setVisibility(View.GONE);
			}
			
			View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
			View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
			TextView shoutcastView = trackInfoView.findViewById(R.id.shoutcast_text);
			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
				if (shoutcastHeadingView != null)
					shoutcastHeadingView.setVisibility(View.VISIBLE);
				
				if (shoutcastLineView != null)
					shoutcastLineView.setVisibility(View.VISIBLE);
				
				if (shoutcastView != null) {
					shoutcastView.setText(trackInfoShoutcast);
					shoutcastView.setVisibility(View.VISIBLE);
				}
			}
			else {
				if (shoutcastHeadingView != null)
					shoutcastHeadingView.setVisibility(View.GONE);
				
				if (shoutcastLineView != null)
					shoutcastLineView.setVisibility(View.GONE);
				
				if (shoutcastView != null)
					shoutcastView.setVisibility(View.GONE);
			}
			
			View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
			View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
			final TextView descriptionView = trackInfoView.findViewById(R.id.description_text);
			if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
				if (descriptionHeadingView != null)
					descriptionHeadingView.setVisibility(View.VISIBLE);
				
				if (descriptionLineView != null)
					descriptionLineView.setVisibility(View.VISIBLE);
				
				if (descriptionView != null) {
					descriptionView.setText(trackInfoDescription);
					descriptionView.setVisibility(View.VISIBLE);
					
					final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
					
					if (scrollView != null) {
						// The scroll is posted so it runs after the description has been laid out;
						// scrolling earlier would have no height to move in.
						scrollView.post(
							new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							}
						);
					}
				}
			}
			else {
				if (descriptionHeadingView != null)
					descriptionHeadingView.setVisibility(View.GONE);
				
				if (descriptionLineView != null)
					descriptionLineView.setVisibility(View.GONE);
				
				if (descriptionView != null)
					descriptionView.setVisibility(View.GONE);
			}

			break;
		case DIALOG_TRACK_INFO_PROGRESS:
			final AudioItem item = trackInfoItem;

			if (item != null) {
				// Live streams are looked up by URL only when isNewHtml allows; otherwise the
				// dialog opens straight away with an empty result.
				boolean isStream = item.streamInfo.isLive();

				if (isStream) {
					if (isNewHtml(item.uri)) {
						trackInfoItem = item;
						
						StreamInfoTask streamTask = new StreamInfoTask(new Audio464779_TrackLoadCallback(this, item));

						trackInfoTask = streamTask;
						streamTask.execute(new String[] { item.uri });
					}
					else
						showTrackInfo(item, DownloadResult.empty());

					return;
				}

				trackInfoItem = item;
				
				Audio464779_TrackInfoCallback processor = new Audio464779_TrackInfoCallback(this, item);
				
				if (item.isAsset()) {
					AssetInfoTask assetTask = new AssetInfoTask(processor);
					trackInfoTask = assetTask;

					try {
						String uri = item.uri;
						String folder = playlist.folder;

						// The asset path is folder + "/" + uri when a folder is set, otherwise the
						// URI alone.
						if (folder != null && !"".equals(folder))
							uri = folder + "/" + uri;

						// The asset path is folder + "/" + uri when a folder is set, for example
						// "sounds/a.mp3". openFd throws IOException for a missing or compressed
						// asset, and the catch then shows the item's own title and description.
						assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(uri) });
					} catch (IOException e) {
						e.printStackTrace();

						if (handler != null)
							handler.post(new Audio464779_TrackInfoRunnable(this, item));
					}
				}
				else {
					// Items that are neither live nor assets are read as files by their URI.
					FileInfoTask fileTask = new FileInfoTask(processor);
					trackInfoTask = fileTask;

					fileTask.execute(new String[] { item.uri });
				}
			}
			else {
				// With no item to look up, a failure runnable is posted instead.
				if (handler != null)
					handler.post(new Audio464779_TrackInfoFailedRunnable(this));
			}

			break;
		}
	}

	/**
	 * Checks the shuffle and repeat sub-menu entries that match the stored modes each time the
	 * menu is shown; an unmatched repeat mode checks the off entry.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		// selected items
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			
			if (subMenu != null) {
				MenuItem subItem = subMenu.findItem(loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				
				if (subItem != null)
					subItem.setChecked(true);
			}
		}

		item = menu.findItem(R.id.repeat_mode);
		
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			
			if (subMenu != null) {
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				
				int itemId = R.id.repeat_mode_off;
				
				switch (repeatMode) {
				case ALL_TRACKS:
					itemId = R.id.repeat_mode_all;
					break;
				case ONE_TRACK:
					itemId = R.id.repeat_mode_single;
					break;
				default:
					break;
				}
				
				
				MenuItem subItem = subMenu.findItem(itemId);
				
				if (subItem != null)
					subItem.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// For expandable playlists the manager's stored status picks the follow-up: EXPANDED
		// expands again, SAVED reloads with a one-day age limit, any other status does nothing.
		if (playlistExpandable) {
			AdManager.resume();
			
			PlaylistStatus status = Audio464779_PlaylistManager.readStatus(this);
			
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else
			if (status == PlaylistStatus.SAVED)
				loadPlaylist(86400000L);
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that a configuration change is retaining the instance; onPause clears the mark.
		retainingInstance = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves the track-info fields, refresh flags and title text that onCreate restores; the scroll
	 * position is only taken from the live dialog view while the info dialog is showing.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		
		if (trackInfoItem != null)
			savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
		
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View scrolled = trackInfoView.findViewById(R.id.scrollview);

				if (scrolled != null) {
					trackInfoScrollY = scrolled.getScrollY();

					savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}
		
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

		savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	/**
	 * Binds the player once with the START action, then registers the three local receivers; each
	 * field is null after onStop, so they are registered again on every start.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(Audio464779.this);

		if (!serviceBound && !serviceStartRequested) {
			serviceStartRequested = true;

			String startAction = "com.wellenix.wisin.audio.action.START";
			Intent intent = new Intent(startAction, null, this, AudioService.class);
			intent.putExtra("com.wellenix.wisin.extra.PLAYER_TYPE", 0);

			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.wellenix.wisin.broadcast.STATE_CHANGED");
			filter.addAction("com.wellenix.wisin.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.wellenix.wisin.broadcast.POSITION_CHANGED");
			filter.addAction("com.wellenix.wisin.broadcast.TRACK_CHANGED");
			filter.addAction("com.wellenix.wisin.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			audioServiceReceiver = new AudioServiceReceiver();

			if (audioServiceReceiver != null)
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
		}

		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.wellenix.wisin.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.wellenix.wisin.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			setRingtoneReceiver = new SetRingtoneReceiver();

			if (setRingtoneReceiver != null)
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
		}
		
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.wellenix.wisin.Audio464779.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.wellenix.wisin.Audio464779.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.wellenix.wisin.Audio464779.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.wellenix.wisin.Audio464779.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.wellenix.wisin.Audio464779.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			playlistManagerReceiver = new PlaylistManagerReceiver();

			if (playlistManagerReceiver != null)
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
		}
		
		updatePlayerUi();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
	 * cache task, unbinds the player and unregisters the receivers, then drops cached views that
	 * onStart and updatePlayerUi look up again.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		if (playlistExpandable) {
			if (!Audio464779_PlaylistManager.isSavingOrExpanding(this))
				savePlaylist();
		}

		if (cacheTask != null) {
			cacheTask.cancel(true);
			
			cacheTask = null;
		}
		
		if (serviceBound) {
			unbindService(playerConnection);
			
			serviceBound = false;
			serviceStartRequested = false;
		}
		
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		
		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		trackTitleView = null;
		
		seekBar = null;

		stopRefreshAnimation();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Called from AndromoActivity.onCreate before any view lookup.
	 */
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
}
