/*
 * Shows a playlist of audio tracks in a RecyclerView and drives a bound playback service by
 * sending it start intents, then mirrors that service's state in the seek bar, time texts, track
 * title and play/pause buttons. The playlist is either built in place from resource arrays or
 * loaded, expanded and saved by a playlist manager service. That service answers through local
 * broadcasts, and each list it delivers is pushed into the playback service. Shuffle and repeat
 * modes are kept in shared preferences and take precedence over the modes stored in either
 * playlist. A long press on a track offers an info dialog filled by background tasks, ringtone,
 * notification and alarm setting behind permission checks, sharing, and cache commands. onStart
 * binds the service and registers the receivers, and onStop undoes both and saves the list.
 */
package com.wellenix.wisin;

import android.Manifest;
import android.app.Activity;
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

// Audio activity, a controller for being able to download, stream and play a set
// of audio tracks.
public class Audio464787
		extends AndromoActivity
		implements View.OnClickListener,
				PlaylistAdapter.ItemClickListener,
				PlaylistAdapter.ContextMenuListener {

	private static boolean isActivity = true;

	// parent reachability
	private static AndromoActivity.ParentReachability
			parentReachability = new AndromoActivity.ParentReachability();

	// context menu groups
	public static final int GROUP_RINGTONE = 1;
	/**
	 * Each group id selects a command in onContextItemSelected, while the menu item id carries the
	 * playlist position, so the group values must stay distinct from one another.
	 */
	public static final int GROUP_NOTIFICATION_SOUND = 2;
	public static final int GROUP_ALARM_SOUND = 3;
	public static final int GROUP_SHARE = 4;
	public static final int GROUP_SHOW_INFO = 6;
	public static final int GROUP_ADD_TO_CACHE = 11;
	public static final int GROUP_DOWNLOAD_NOW = 12;
	public static final int GROUP_REMOVE_FROM_CACHE = 13;
	public static final int GROUP_PLAY_NOW = 14;
	public static final int GROUP_PLAY_NOW_AND_CACHE = 15;
	public static final int GROUP_PAUSE = 16;
	public static final int GROUP_STOP = 17;
	public static final int GROUP_START_OVER = 18;
	public static final int GROUP_DELETE_FROM_CACHE = 19;

	// permission request codes
	private static final int PERMISSION_REQUEST_RINGTONE = 1;
	/**
	 * These codes go to ActivityCompat.requestPermissions and return in
	 * onRequestPermissionsResult; checkStoragePermission also switches on them to pick the
	 * RingtoneManager type (1 ringtone, 2 notification, 3 alarm).
	 */
	private static final int PERMISSION_REQUEST_NOTIFICATION = 2;
	private static final int PERMISSION_REQUEST_ALARM = 3;

	// request code for manage write settings
	private static final int REQUEST_CODE_MANAGE_WRITE_SETTINGS = 50;

	// dialog ids
	static final int DIALOG_SHOW_TRACK_INFO = 2;
	/**
	 * Used with showDialog, which calls onCreateDialog once per id and onPrepareDialog before
	 * every showing, so the dialog contents are refreshed there from fields.
	 */
	static final int DIALOG_GETTING_INFO = 3;

	// track whether we're retaining instance
	private boolean retainingInstance;

	// broadcast manager
	private LocalBroadcastManager broadcastManager;

	// playlist
	private Playlist playlist;

	// playlist view
	protected RecyclerView recyclerView;
	/**
	 * Shared by refreshPlaylistView, which scrolls to the saved "listIndex", and
	 * savePlaybackState, which stores the first fully visible row under that key.
	 */
	protected LinearLayoutManager layoutManager;

	// whether we should auto-start with this track
	private int autoPlayTrack = -1;

	// age of playlist to use in downloaded file (milliseconds)
	private final long MAX_PLAYLIST_AGE_MILLISECS = 24 * 60 * 60 * 1000;	// 1 day

	// whether playlist is expandable
	private boolean playlistExpandable;

	// whether we need to add refresh action; save this because we might
	// not have a playlist when onCreateOptionsMenu() is called
	private boolean needRefreshAction;

	// refresh item; so we can animate refresh
	private MenuItem refreshItem;

	// whether to start at beginning
	private boolean startFromBeginning;

	// whether we need to show progress
	private boolean progressPending;

	// pending permission request
	private int permissionRequestCode = -1;
	/**
	 * Together with permissionRequestCode this remembers which menu command and which track
	 * position are waiting on a permission; -1 in both means nothing is pending. The pair is set
	 * before any dialog or system screen and read back in onActivityResult and
	 * onRequestPermissionsResult.
	 */
	private int permissionItemId = -1;

	// player type
	private PlayerType playerType = PlayerType.STREAM;

	// bad HTML string, and whether dialog is showing track info
	boolean showingTrackInfo;
	/**
	 * Compared against a live stream's uri by isNewBadHtml before fetching stream metadata; it is
	 * saved and restored under the key "LastBad7Html".
	 */
	volatile String lastBadHtml;

	// pending item whose info is being gotten
	AudioItem pendingItem;

	// fields for scroll position and info
	int trackInfoScrollY;
	/**
	 * These strings are filled by showTrackInfo, written to the instance state bundle, read back
	 * in onCreate, and rendered by onPrepareDialog; an empty or null value hides the matching
	 * section of the dialog.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	// track info view
	private View trackInfoView;

	// task that is getting file or stream info
	InfoLoadTask infoTask;

	// toast for showing quick info
	private Toast statusToast = null;

	// actual status text
	private String statusText;

	// toolbar color
	private int toolbarColor;
	/**
	 * -1 means not chosen yet; onCreate then fills it from AppLabels.getDefaultStationId, and the
	 * share code passes it to AppLabels.getStationName for the fallback text.
	 */
	int accentColor = -1;
	/**
	 * Tints for the music controls; applyThemeColors overwrites both, with activeColor used for
	 * enabled states and inactiveColor for the shuffle and repeat indicators when off.
	 */
	private int activeColor = -536870913;
	private int inactiveColor = -536870913;

	// audio service
	private AudioService audioService;
	/**
	 * serviceBound is true only between onServiceConnected and an unbind or disconnect.
	 */
	private boolean serviceBound = false;
	/**
	 * Set while a bindService call is in flight so onStart and playTrack do not bind twice before
	 * the connection callback arrives.
	 */
	private boolean serviceBinding = false;

	// audio cache service
	private AudioCacheService cacheService;
	/**
	 * Set only by cacheConnection; cacheService itself is what the rest of the code null-checks.
	 */
	private boolean cacheBound;

	// pending load
	private AudioCacheControl pendingLoad;

	// track title view
	private TextView trackTitleView;

	// seek bar for current track
	private SeekBar seekBar;

	// time view for current track
	private TextView currentTimeView;

	// total time view for current track
	private TextView totalTimeView;

	// play button
	private ImageButton playButton;

	// pause button
	private ImageButton pauseButton;

	// display rotation
	private int displayRotation = -1;

	// cache sync task
	private CacheSyncTask cacheTask;

	// settings for context menu
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;

	// settings for other things
	private boolean showShareAction = true;
	private boolean titleVisible = false;

	// handler for posting to the UI thread
	private final Handler handler = new Handler();

	// receiver for local broadcasts from audio service
	private AudioServiceReceiver audioServiceReceiver;

	// receiver for set ringtones
	private SetRingtoneReceiver ringtoneReceiver;

	// playlist manager receiver
	private PlaylistManagerReceiver playlistReceiver;

	// blink timer
	private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
		// Each run flips the current-time view between visible and invisible; since titleVisible
		// starts false, the first run hides the view and sets the flag to true, the next shows it
		// again.
		@Override
		public final void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(titleVisible ? View.VISIBLE : View.INVISIBLE);
				titleVisible = !titleVisible;
			}
		}
	});

	// playback service connection
	private ServiceConnection playbackConnection = new ServiceConnection() {

		// Runs on the main thread once binding completes: it stores the service, redraws the
		// controls, restarts the blink if paused on this list, reconciles the two playlists and
		// finally runs any pending auto-play.
		@Override // on connected, update UI
		public final void onServiceConnected(ComponentName className,
				IBinder binder) {
			// The binder must be a ServiceBinder, otherwise this cast throws ClassCastException;
			// the service is taken from its serviceReference.
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			serviceBound = true;

			// update UI from current service status
			refreshPlaybackUi();
			// When the service is paused on this playlist, the current time view blinks.
			if (audioService != null && isPlayingCurrentPlaylist()
					&& audioService.getPlayerState() == AudioService.PlayerState.Paused) {
				if (titleBlinker != null) {
					titleBlinker.start();
				}
			}

			// sync service playlist
			if (playlist != null && audioService != null) {
				// A non-empty service list for the same playlist replaces the activity's copy, so
				// both sides then share one object, current index and player state included.
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {

					// use copy in service
					if (playlist.isSameAs(servicePlaylist)) {
						playlist = servicePlaylist;
						// After handing or adopting a list, the start index goes back to 0 and
						// play-when-ready is cleared, so the service does not start playing on its
						// own here.
						audioService.startIndex = 0;
						audioService.setPlayWhenReady(false);

						// notify adapter
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}

				// replace missing or empty playlist in service
				else {
					// Reached when the service has no list or an empty one; the activity's list is
					// handed over instead.
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setPlayWhenReady(false);
				}

				// pending auto-play
				if (autoPlayTrack >= 0) {
					// The auto-play index from the launching intent is consumed once and reset to
					// -1, so a later reconnection does not start the same track again.
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					startFromBeginning = false;
				}

				// start over
				else if (startFromBeginning) {
					// Start-over plays from the first index and clears the flag for the same
					// reason.
					playTrack(0);
					startFromBeginning = false;
				}
			}

			// update shuffle and repeat modes
			updateShuffleIndicator(getShuffleMode());
			// Modes come from getShuffleMode and getRepeatMode, which read preferences first, so
			// the indicators match the stored choice even if the service list differs.
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName arg0) {
			// Only the bound flag is cleared; audioService keeps its last reference and
			// serviceBinding is left as it was.
			serviceBound = false;
		}
	};

	// cache service connection
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder) {
			// Same binder handshake as the playback connection, yielding the cache service.
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			cacheBound = true;

			// select the file...
			cacheService.selectFile("audio_cache.dat");

			// ...and preload it
			cacheService.preload("Audio464787_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName arg0) {
			// A disconnect also drops any pending cache load.
			cacheBound = false;
			pendingLoad = null;
		}
	};

	// update runnable
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			// Polls the service position to move the seek bar and current-time text, then reposts
			// itself after 1000 ms only while the service reports playing, so the loop ends by
			// itself once playback pauses or stops.
			if (audioService != null) {
				if (seekBar != null) {
					// A position of -1 means the service has none to report.
					int pos = audioService.getPosition();
					if (pos != -1) {
						seekBar.setProgress(pos);
						setCurrentTimeText(TimeFormat.formatTime(pos));
					} else {
						// ProgressBar clamps values below its minimum, so -1 shows an empty bar,
						// paired with a "0:00" label.
						seekBar.setProgress(pos);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	// describes an item
	private String describeItem(AudioItem item) {
		// Builds the text for sharing a track: the title with whichever of album, artist and year
		// are present in parentheses, then the uri for remote items; with no title only the uri is
		// used. For title "Song", no album, artist "Band", year "1999" and a remote uri "u" the
		// inner text is "Song (Band, 1999) u".
		String listenText = "";
		if (item != null) {
			String itemTitle = item.title;
			if (itemTitle != null && itemTitle.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				// Parentheses are added only when at least one of the three fields is non-empty;
				// items with only a title keep the bare title.
				if (hasAlbum || hasArtist || hasYear) {
					String info = itemTitle + " (";
					if (hasAlbum) {
						info = info + album;
						if (hasArtist) info = info + ", " + artist;
						if (hasYear) info = info + ", " + year;
					} else if (hasArtist) {
						info = info + artist;
						if (hasYear) info = info + ", " + year;
					} else if (hasYear) {
						info = info + year;
					}
					itemTitle = info + ")";
				}
				// Remote items get their address appended after a space so the shared text points
				// to the stream.
				if (item.isRemote()) {
					if (itemTitle.length() > 0) itemTitle = itemTitle + " ";
					itemTitle = itemTitle + item.uri;
				}
				listenText = itemTitle;
			} else {
				// Untitled items fall back to the uri; with neither, listenText stays empty.
				if (item.uri != null && item.uri.length() > 0) {
					listenText = item.uri;
				}
			}
		}
		// The text is always wrapped in the listening_to format string, even when the inner text
		// is empty.
		return getString(R.string.listening_to, listenText);
	}

	// gets whether app can write settings
	private boolean canWriteSettings() {
		// Before Android M the write-settings permission is granted at install, so true is
		// returned; from M on Settings.System.canWrite gives the live answer.
		boolean canWriteSettings = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWriteSettings = Settings.System.canWrite(Audio464787.this);
		}
		return canWriteSettings;
	}

	// asks for settings write permission needed for setting
	// ringtones, notifications and alarm
	private void requestWriteSettingsPermission(int requestCode, int itemId) {

		// store requestCode and itemId for later use
		permissionRequestCode = requestCode;
		// The pair survives the trip to the system settings screen; onActivityResult reads it to
		// continue with checkStoragePermission.
		permissionItemId = itemId;

		// showConfirmDialog passes the same listener for both buttons, so the switch on which
		// decides; negative, any other button and cancelling all clear the pending pair.
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {

							case DialogInterface.BUTTON_NEGATIVE: {
								permissionRequestCode = -1;
								permissionItemId = -1;
							}
							break;

							case DialogInterface.BUTTON_POSITIVE: {
								// Opens the system screen for granting this package write access
								// to settings; the outcome comes back to onActivityResult under
								// REQUEST_CODE_MANAGE_WRITE_SETTINGS.
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.wellenix.wisin"));
								startActivityForResult(intent, REQUEST_CODE_MANAGE_WRITE_SETTINGS);
							}
							break;

							default: {
								permissionRequestCode = -1;
								permissionItemId = -1;
							}
							break;
						}
					}
				},

				// cancel listener
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						permissionRequestCode = -1;
						permissionItemId = -1;
					}
				});
	}

	// checks and requests for storage permission needed for setting
	// ringtones, notifications and alarm
	private void checkStoragePermission(final int requestCode, final int itemId) {

		// store requestCode and itemId for later use
		permissionRequestCode = requestCode;
		// Stored first because the rationale dialog and the permission request both finish
		// asynchronously and read the pair later.
		permissionItemId = itemId;

		// WRITE_EXTERNAL_STORAGE is needed before SetRingtoneService is started; when it is
		// already granted the command continues right away below.
		int permissionCheck = ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);

		// permission not granted
		if (permissionCheck != PackageManager.PERMISSION_GRANTED) {

			// we should show a message
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

				// When the system says a rationale is due, the user sees a message first and the
				// request is only made on OK.
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {

									case DialogInterface.BUTTON_NEGATIVE: {
										permissionRequestCode = -1;
										permissionItemId = -1;
									}
									break;

									case DialogInterface.BUTTON_POSITIVE: {
										// Uses the stored field, which equals requestCode at this
										// point; the answer lands in onRequestPermissionsResult,
										// which reads permissionItemId.
										ActivityCompat.requestPermissions(Audio464787.this,
												new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
												permissionRequestCode);
									}
									break;

									default: {
										permissionRequestCode = -1;
										permissionItemId = -1;
									}
									break;
								}
							}
						},

						// cancel listener
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								permissionRequestCode = -1;
								permissionItemId = -1;
							}
						});
			}

			// no explanation needed; request the permission
			else {
				// No rationale needed, so the request goes straight out and is answered in
				// onRequestPermissionsResult.
				ActivityCompat.requestPermissions(Audio464787.this,
						new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
						requestCode);
			}
		}

		// granted the permission; continue by doing what we wanted to do
		else {
			// Already granted: the request code maps to the ringtone type, so code 2 becomes
			// TYPE_NOTIFICATION; unknown codes do nothing.
			switch (requestCode) {
				case PERMISSION_REQUEST_RINGTONE: {
					startSetRingtone(itemId, RingtoneManager.TYPE_RINGTONE);
				}
				break;

				case PERMISSION_REQUEST_NOTIFICATION: {
					startSetRingtone(itemId, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

				case PERMISSION_REQUEST_ALARM: {
					startSetRingtone(itemId, RingtoneManager.TYPE_ALARM);
				}
				break;

				default: {
					break;
				}
			}

			// clear codes
			permissionRequestCode = -1;
			// Cleared after use so a later onActivityResult cannot replay the command.
			permissionItemId = -1;
		}
	}

	// starts playlist manager to load the downloaded playlist file
	private void loadPlaylist(long maxAgeMilliseconds) {
		// Asks the playlist manager service to read the saved JSON playlist no older than the
		// given age; PlaylistManagerReceiver then gets PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED,
		// which starts an expansion.
		Intent intent = new Intent("com.wellenix.wisin.Audio464787.PlaylistManager.action.LOAD",
				null, Audio464787.this, Audio464787_PlaylistManager.class);
		intent.putExtra("com.wellenix.wisin.PlaylistManager.extra.FILENAME", "Audio464787_playlist.json");

		// specify max age of playlist file in milliseconds
		intent.putExtra("com.wellenix.wisin.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
		// onCreate passes 0 instead of the one-day limit while the track info dialog is shown or
		// being restored; onRestart passes the one-day limit.
		startService(intent);
	}

	// shows info for track
	void showTrackInfo(final AudioItem item, final DownloadResult info) {
		// Clears the running task and pending item at once, then posts the dialog work to the
		// handler, which belongs to the thread that created the activity, so callers on other
		// threads may call this.
		infoTask = null;
		pendingItem = null;
		// The handler is final and created with the activity, so this check always passes.
		if (handler != null) {
			handler.post(new Runnable() {

				@Override
				public void run() {
					// The "getting info" progress dialog is removed before the result dialog is
					// shown.
					removeDialog(DIALOG_GETTING_INFO);

					// separator for lines
					String separator = System.getProperty("line.separator");

					// shoutcast info
					String shoutcastInfo = "";

					// track info
					String trackInfo = item.title;
					// The shared empty result is compared by identity and means no metadata, so
					// only the item title is shown.
					if (info != null && info != DownloadResult.empty()) {

						// append metadata title, if any
						String metadataLabel = info.streamTitle();
						// A non-empty stream title is appended after a blank line; e.g. title
						// "Live" and stream title "Now" give "Live", an empty line, then "Now".
						if (metadataLabel.length() > 0) {
							trackInfo = item.title + separator + separator + metadataLabel;
						}

						// update shoutcast info
						int status =
								info.online != 0 ?
										R.string.metadata_status_online :
										R.string.metadata_status_offline;
						// The listener, peak, maximum and bitrate lines are joined with the
						// platform line separator into one block for the dialog.
						shoutcastInfo =
								getString(status) + separator
										+ getString(R.string.metadata_current_listeners,
												info.currentListeners, info.uniqueListeners)
										+ separator
										+ getString(R.string.metadata_peak_listeners, info.peakListeners) + separator
										+ getString(R.string.metadata_max_listeners, info.maxListeners) + separator
										+ getString(R.string.metadata_bitrate, info.bitrate);
					} else {

						// just use file title
						trackInfo = item.title;
					}

					// set strings for track info
					trackInfoTitle = trackInfo;
					trackInfoShoutcast = shoutcastInfo;
					// Artist, album and year are always blanked here, so onPrepareDialog hides
					// those three rows for this dialog.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					// A fresh dialog starts scrolled to the top; only a restore after rotation
					// brings back another offset.
					trackInfoScrollY = 0;

					// show dialog
					showingTrackInfo = true;
					// showingTrackInfo must be true before this call, because onPrepareDialog only
					// fills the view when the flag is set.
					showDialog(DIALOG_SHOW_TRACK_INFO);

					isNewBadHtml(item.uri);
				}
			});
		}
	}

	// shows progress bar
	private void showRefreshProgress() {
		// When the menu has not been created yet the spinner is remembered in progressPending, and
		// onCreateOptionsMenu starts it once the refresh item exists.
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
			progressPending = false;
		} else {
			progressPending = true;
		}
	}

	// hides progress bar
	private void hideRefreshProgress() {
		if (refreshItem != null) {
			// Removing the action view puts the plain refresh icon back.
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
		}
		// Cleared even without a menu item so a later menu creation does not start a stale
		// spinner.
		progressPending = false;
	}

	// sets shuffle mode
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String status) {

		// set playlist shuffle mode and reshuffle as needed
		if (playlist != null) {
			// The activity's list gets the mode and is reshuffled right away when shuffle is
			// turned on.
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		// same in service
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		// The service copy gets the same mode, but is reshuffled only when its items differ from
		// the activity's list; with no activity list it is always reshuffled.
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {

				// only shuffle if different playlist
				boolean shouldReshuffle = true;
				if (playlist != null) {
					shouldReshuffle = !servicePlaylist.hasSameItems(playlist);
				}

				// reshuffle
				if (shouldReshuffle) {
					servicePlaylist.shuffle();
				}
			}
		}

		// update indicator
		updateShuffleIndicator(shuffleMode);

		// store value in preferences
		SharedPreferences prefs = getAppPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// Stored as the enum constant name; getShuffleMode reads it back with valueOf, so
				// renaming a constant would make stored values throw IllegalArgumentException.
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				// commit writes synchronously, so a getShuffleMode call right after sees the new
				// value.
				editor.commit();
			}
		}

		// show toast
		if (status != null && status.length() > 0) {
			showToast(status);
		}
	}

	// sets repeat mode
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String status) {

		// set repeat mode in service and playlist
		if (audioService != null) {
			// The service is updated through its setter, the activity's list by direct field
			// write; the stored value below is what getRepeatMode returns afterwards.
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		// update indicator
		updateRepeatIndicator(repeatMode);

		// store value in preferences
		SharedPreferences prefs = getAppPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// Same naming rule as the shuffle key: the constant name is stored and parsed back
				// with valueOf.
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		// show toast
		if (status != null && status.length() > 0) {
			showToast(status);
		}
	}

	// shows a quick status
	private void showToast(String status) {
		if (status != null && status.length() > 0) {
			// One Toast is created lazily and reused, so a new status replaces the text of the
			// visible toast instead of queueing another one.
			if (statusToast == null) {
				statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (statusToast != null) {
				statusToast.setText(status);
				statusToast.show();
			}
		}
	}

	// updates shuffle indicator
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		// Maps the mode to icon and tint: SEQUENTIAL shows the shuffle icon in the inactive color,
		// SHUFFLE keeps the current icon and uses the active color.
		ImageButton shuffleIndicator =
				findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {

			// set icon and color filter
			int colorFilter;
			switch (shuffleMode) {
				case SEQUENTIAL: {
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					colorFilter = inactiveColor;
				}
				break;

				case SHUFFLE: {
					colorFilter = activeColor;
				}
				break;

				default: {
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
				}
			}
			shuffleIndicator.setColorFilter(colorFilter, PorterDuff.Mode.SRC_IN);
		}
	}

	// updates repeat indicator
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView repeatIndicator =
				findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {

			// set icon and color filter
			int colorFilter;
			// OFF shows the repeat icon inactive, ONE_TRACK the repeat-one icon active, ALL_TRACKS
			// the repeat icon active; the final tint is applied after the switch.
			switch (repeatMode) {
				case OFF: {
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					colorFilter = inactiveColor;
				}
				break;

				case ONE_TRACK: {
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					colorFilter = activeColor;
				}
				break;

				case ALL_TRACKS: {
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(ThemeUtils.getThemeColor(
							Audio464787.this, R.attr.colorPrimary));
					colorFilter = activeColor;
				}
				break;

				default: {
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
				}
			}
			repeatIndicator.setColorFilter(colorFilter, PorterDuff.Mode.SRC_IN);
		}
	}

	// whether the given HTML differs from the last bad one
	private boolean isNewBadHtml(String url) {
		// True for any non-null url that differs from lastBadHtml; with lastBadHtml null every
		// non-null url counts as new.
		return url != null && ! url.equals(lastBadHtml);
	}

	// whether the cached file with the given name exists
	private boolean isCachedFilePresent(String fileName) {
		// False without a cache service or with a null or empty name; otherwise the file at the
		// path the cache service resolves for that name must exist on disk.
		return cacheService != null && fileName != null && fileName.length() > 0
				&& new File(cacheService.getFilePath(fileName)).exists();
	}

	// shows confirmation dialog
	private void showConfirmDialog(String message,
	                               DialogInterface.OnClickListener listener,
	                               DialogInterface.OnCancelListener cancelListener) {
		// Both buttons share one click listener, so callers switch on BUTTON_POSITIVE and
		// BUTTON_NEGATIVE; dismissing by back or outside touch goes to the separate cancel
		// listener.
		new android.support.v7.app.AlertDialog.Builder(Audio464787.this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	// replaces the service playlist with the given one, keeping the current track
	private void syncServicePlaylist(Playlist loadedPlaylist) {
		// Hands a newly loaded list to the service. When the service list is not equal to the
		// activity's list, the loaded one is only accepted if it is the same playlist, and the
		// service's current track is carried over to it; a different playlist leaves the service
		// untouched.
		if (audioService != null && loadedPlaylist != null) {
			// With no service list the index work is skipped and the loaded list is set directly
			// below.
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepareSync();
				// When the service already holds a list equal to the activity's list, no index
				// needs carrying over.
				if (!servicePlaylist.isEqualTo(playlist)) {
					// A different playlist is playing in the service, so it is left alone and the
					// method returns without calling setPlaylist.
					if (!servicePlaylist.isSameAs(loadedPlaylist)) {
						return;
					}

					// current index in service playlist
					int currentIndex = servicePlaylist.getCurrentIndex();
					// The service's own index is trusted only if the loaded list holds the item the
					// service reports as current at it. Otherwise the item is searched in the loaded
					// list, first as an item, then by uri.
					if (currentIndex == -1 ||
							!AudioItem.isSameTrack(loadedPlaylist.getItem(currentIndex),
									audioService.getCurrentItem())) {

						// look for service item by item, then by uri
						AudioItem serviceItem = audioService.getCurrentItem();
						// The service's track is searched in the loaded list first as an item,
						// then by uri; with no current item the index becomes -1.
						if (serviceItem != null) {
							currentIndex = loadedPlaylist.indexOfItem(serviceItem);
							if (currentIndex == -1) {
								currentIndex = loadedPlaylist.indexOfUri(serviceItem.uri);
							}
						} else {
							currentIndex = -1;
						}
					}

					// update loaded playlist
					if (loadedPlaylist.isValidIndex(currentIndex)) {
						// An invalid index, such as -1 when the track was not found, leaves the
						// loaded list's own current index in place.
						loadedPlaylist.setCurrentIndex(currentIndex);
					}
				}
				// The player state is copied from the service so the list rows reflect playing or
				// paused.
				loadedPlaylist.playerState = audioService.getPlayerState();
			}
			// Reached whenever the service exists and the list is non-null, except for the early
			// return above.
			audioService.setPlaylist(loadedPlaylist);
			audioService.startIndex = 0;
		}
	}

	// applies colors for UI controls
	private void applyThemeColors(int swatchAccentColor) {

		// color for icons
		if (swatchAccentColor == -1) {
			// A swatch color of -1 means none was supplied, so the primary color of the toolbar
			// theme is used; without a toolbar theme activeColor keeps its previous value.
			int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				swatchAccentColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeById(this, toolbarTheme));
				activeColor = swatchAccentColor;
			}
		} else {
			// A supplied swatch color is used directly for the active tint.
			activeColor = swatchAccentColor;
		}
		// inactiveColor defaults to the active color and is replaced by the theme's style tint of
		// it when a toolbar theme exists.
		inactiveColor = activeColor;
		int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			inactiveColor = ThemeUtils.getStyleTint(ThemeUtils.getThemeById(this, toolbarTheme), activeColor);
		}

		// reapply filters
		ImageView imageView = findViewById(R.id.play);
		// Play, pause, previous, next and the time and title texts take the active color; views
		// missing from the layout are skipped.
		if (imageView != null) imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		imageView = findViewById(R.id.pause);
		if (imageView != null) imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		TextView textView = findViewById(R.id.track_title);
		if (textView != null) textView.setTextColor(activeColor);
		textView = findViewById(R.id.time_current);
		if (textView != null) textView.setTextColor(activeColor);
		imageView = findViewById(R.id.prev);
		if (imageView != null) imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		imageView = findViewById(R.id.next);
		if (imageView != null) imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		imageView = findViewById(R.id.indicator_shuffle);
		// Both indicators are reset to the inactive tint here; updateShuffleIndicator and
		// updateRepeatIndicator switch them to active when the mode is on.
		if (imageView != null) imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		imageView = findViewById(R.id.indicator_repeat);
		if (imageView != null) imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		textView = findViewById(R.id.time_total);
		if (textView != null) textView.setTextColor(activeColor);
	}

	// continues setting ringtone (once we have a permission)
	private void startSetRingtone(int position, int ringtoneType) {

		// look for external storage mounted (otherwise, we can't work)
		String state = Environment.getExternalStorageState();
		// Needs mounted external storage, a playlist and a valid position; then refuses live
		// streams for any type and refuses ringtones on devices without telephony, before starting
		// SetRingtoneService.
		if ("mounted".equals(state)) {
			if (playlist != null) {
				// An out-of-range position gives a null item and the error toast below.
				AudioItem item = playlist.isValidIndex(position) ?
						playlist.getItem(position) : null;
				if (item != null) {

					// can't set live streams as ringtones/notifications/alarms
					if (item.streamInfo.isLive()) {
						// getRingtoneTypeLabel names the sound type in the message, e.g. the alarm
						// label for TYPE_ALARM.
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream,
										getRingtoneTypeLabel(ringtoneType)),
								Toast.LENGTH_LONG).show();
						return;

						// check for ringtone with no telephony
					} else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						// Checked after the live-stream test, so a live stream on a device without
						// telephony gets the live-stream message.
						Toast.makeText(this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
						return;
					}

					// start service for setting ringtone, notification or alarm
					Intent intent = new Intent(this,
							SetRingtoneService.class);
					// The item travels as a Parcelable extra together with the playlist folder and
					// the ringtone type; the service's outcome arrives at SetRingtoneReceiver.
					intent.putExtra("com.wellenix.wisin.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.wellenix.wisin.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.wellenix.wisin.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(intent);
				} else {
					String status = getString(R.string.error_could_not_get_selected_item);
					Toast.makeText(this, status, Toast.LENGTH_LONG).show();
				}
			} else {
				String status = getString(R.string.error_no_playlist);
				Toast.makeText(this, status, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage,
							getRingtoneTypeLabel(ringtoneType)),
					Toast.LENGTH_LONG).show();
		}
	}

	// sets total time text
	private void setTotalTimeText(String timeText) {
		// The view is looked up once and cached; later calls reuse the field.
		if (totalTimeView == null) {
			totalTimeView = findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(timeText);
		}
	}

	// uses service to play item from the current playlist at given position
	private void playTrack(int position) {
		// Moves the activity list's cursor, hands the list to the service and sends its play
		// action with the track index; nothing is played when the adapter or the service is
		// missing.
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		// recyclerView is assigned in onCreate; before the first refreshPlaylistView it has no
		// adapter, so no item is found.
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		// The item only serves as an existence check here; the service receives the index, not the
		// item.
		AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;
		if (item != null) {
			// Without a bound service the cursor move above still happens, but playback does not
			// start.
			if (audioService != null) {

				// sync service playlist and start index and start
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				audioService.setPlayWhenReady(false);

				// build intent and start service
				String playAction = audioService.getPlayAction();
				// The action string comes from the service itself, and the intent targets the
				// service's runtime class.
				Intent intent = new Intent(playAction, null,
						this, audioService.getClass());
				// The index refers to the list handed over just before, so setPlaylist must
				// precede this intent.
				intent.putExtra("com.wellenix.wisin.extra.TRACK_INDEX", position);
				startService(intent);
				// Dropping the cached title view makes refreshPlaybackUi treat the title as unset
				// and take the new track's title from the service.
				trackTitleView = null;
				// When not yet bound, binding is started and onServiceConnected redraws the
				// controls; otherwise they are redrawn at once.
				if (!serviceBound) {
					serviceBinding = true;
					bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
				} else {
					refreshPlaybackUi();
				}
			}
		}
	}

	// sets current time text
	private void setCurrentTimeText(String timeText) {
		if (currentTimeView == null) {
			currentTimeView = findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(timeText);
		}
	}

	// gets event prefix
	private static String getEventPrefix() {
		// Returns "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	// gets label for ringtone type
	private String getRingtoneTypeLabel(int ringtoneType) {
		int resId;
		// Maps a RingtoneManager type to its label string; any other value throws
		// IllegalArgumentException, so callers must pass one of the three TYPE constants.
		switch (ringtoneType) {
			case RingtoneManager.TYPE_ALARM: {
				resId = R.string.alarm_sound;
			}
			break;

			case RingtoneManager.TYPE_NOTIFICATION: {
				resId = R.string.notification_sound;
			} break;

			case RingtoneManager.TYPE_RINGTONE: {
				resId = R.string.ringtone;
			}
			break;

			default: {
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
			}
		}
		return getString(resId);
	}

	// sets track title text
	private void setTrackTitle(String trackTitle) {
		// statusText keeps the last title shown; refreshPlaybackUi and the service receiver
		// compare it with the no_track string, and it is saved in the instance state.
		statusText = trackTitle;
		// Looked up lazily because playTrack and onStop drop this reference.
		if (trackTitleView == null) {
			trackTitleView = findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(trackTitle);
		}
	}

	// sends command to expand playlist
	private void expandPlaylist() {
		// Asks the playlist manager to rebuild the list from the track resource arrays, starting
		// from an empty template with the cache key, stored modes and this class name; the result
		// arrives as PLAYLIST_EXPANDED or ERROR.
		Intent managerIntent = new Intent("com.wellenix.wisin.Audio464787.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio464787_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.cacheKey = "Audio464787/playlist_891764_756127_464787";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.className = getClass().getName();
		// The template is placed in the manager's static slot before the intent is sent; the
		// receiver later reads the finished list back with getCurrentPlaylist.
		Audio464787_PlaylistManager.setCurrentPlaylist(builder.toPlaylist());
		// The four array ids give files, titles, descriptions and track types, the same arrays
		// onCreate uses for a fixed list.
		managerIntent.putExtra("com.wellenix.wisin.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio464787_track_files);
		managerIntent.putExtra("com.wellenix.wisin.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio464787_track_titles);
		managerIntent.putExtra("com.wellenix.wisin.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio464787_track_descriptions);
		managerIntent.putExtra("com.wellenix.wisin.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio464787_track_types);
		managerIntent.putExtra("com.wellenix.wisin.PlaylistManager.extra.FILENAME", "Audio464787_playlist.json");
		// Saving is requested as part of the expansion, which is why the PLAYLIST_EXPANDED branch
		// of the receiver does not call savePlaylist.
		managerIntent.putExtra("com.wellenix.wisin.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(managerIntent);
		// The spinner waits in progressPending when the menu does not exist yet.
		showRefreshProgress();
	}

	// refreshes playlist view
	private void refreshPlaylistView() {
		// Without a recycler view nothing happens, not even auto-play.
		if (recyclerView == null) return;

		// create the adapter if needed
		if (recyclerView.getAdapter() == null) {
			// The adapter is created once, with this activity as context, click listener and
			// context-menu listener; later calls just swap the playlist in.
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
					playlist, R.layout.audio_list_row_audio464787));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		// restore the saved scroll position
		SharedPreferences prefs = getPreferences(Activity.MODE_PRIVATE);
		// Restores the row saved by savePlaybackState under "listIndex", defaulting to 0.
		if (prefs != null) {
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}

		// start playback, if necessary
		if (playlist != null && audioService != null) {

			// auto-play
			if (autoPlayTrack >= 0) {
				// Auto-play waits for both a list and a bound service; otherwise the request stays
				// for onServiceConnected.
				boolean currentMatch = playlist.isSameAs(audioService.getPlaylist());
				// The track is started only while the service is preparing, or while paused on a
				// different list; a service playing the same list is not interrupted.
				if (audioService.isPreparing()) {
					playTrack(autoPlayTrack);
				}

				// replace if playlists don't match
				else if (audioService.isPaused() && !currentMatch) {
					// A paused service on another list gives way to this activity's list.
					playTrack(autoPlayTrack);
				}
				// The request is dropped even when neither condition held, so auto-play happens at
				// most once.
				autoPlayTrack = -1;
			}

			// start over
			else if (startFromBeginning) {
				boolean currentMatch = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isPreparing()) {
					playTrack(0);
				}

				// replace if playlists don't match
				else if (audioService.isPaused() && !currentMatch) {
					playTrack(0);
				}
			} else {
				// Neither auto-play nor start-over was asked for, so the flag reset below is
				// skipped.
				return;
			}
			// Reached after either request, so start-over runs at most once.
			startFromBeginning = false;
		}
	}

	// gets app preferences
	private SharedPreferences	getAppPreferences() {
		// A named preference file for shuffle and repeat modes, unlike getPreferences, which gives
		// this activity's own file used for the list position and player state.
		return getSharedPreferences(
				"com.wellenix.wisin.AudioActivity", Activity.MODE_PRIVATE);
	}

	// gets repeat mode from preferences if available,
	// otherwise current playlist (preferred) or service
	private Playlist.RepeatMode getRepeatMode() {
		// Preferences win; the playlist's mode, then the service's saved mode, then OFF are used
		// only when no value comes from preferences.
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getAppPreferences();
		if (prefs != null) {
			// getString supplies OFF when the key is missing, so repeatMode is null afterwards
			// only when prefs itself is null.
			String value = prefs.getString("REPEAT_MODE",
					Playlist.RepeatMode.OFF.name());
			// valueOf throws IllegalArgumentException for a stored name that matches no constant.
			repeatMode = Playlist.RepeatMode.valueOf(value);
		}
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getSavedRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	// gets shuffle mode from preferences if available,
	// otherwise current playlist (preferred) or service
	private Playlist.ShuffleMode getShuffleMode() {
		// Same order as getRepeatMode: preferences, then the activity list, the service's saved
		// mode, and finally SEQUENTIAL.
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getAppPreferences();
		if (prefs != null) {
			String value = prefs.getString("PLAYLIST_MODE",
					Playlist.ShuffleMode.SEQUENTIAL.name());
			// SEQUENTIAL is the default name for a missing key; an unknown stored name throws.
			shuffleMode = Playlist.ShuffleMode.valueOf(value);
		}
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getSavedShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	// saves playback state
	private void savePlaybackState() {

		// store list position
		if (layoutManager != null) {
			// Nothing is saved without a layout manager, which onCreate always creates.
			int visiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			// NO_POSITION occurs when no row is fully visible, e.g. an empty list, and is stored
			// as 0.
			if (visiblePosition == RecyclerView.NO_POSITION) {
				visiblePosition = 0;
			}
			SharedPreferences prefs = getPreferences(Activity.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {

					// store list index
					editor.putInt("listIndex", visiblePosition);

					// store playlist state
					if (playlist != null) {
						// The player state is stored by enum name, and the current index may be -1
						// when no track is selected.
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					// commit writes synchronously before the activity goes further into the
					// background.
					editor.commit();
				}
			}
		}
	}

	/**
	 * The gate for most control updates: true only when both sides exist and the service holds the
	 * same playlist as this activity.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return audioService != null &&
				playlist != null &&
				playlist.isSameAs(audioService.getPlaylist());
	}

	// gets whether we have telephony
	private boolean hasTelephony() {
		// Used to hide the ringtone menu entry and refuse ringtones on devices without phone
		// hardware.
		TelephonyManager telephonyManager =
				(TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having telephony; PHONE_TYPE_NONE means no phone
		// radio.
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	// refreshes playback UI
	private void refreshPlaybackUi() {
		// The seek bar is looked up on every call because onStop clears the field.
		seekBar = findViewById(R.id.seekbar);
		if (seekBar != null) {
			// Controls are live only when the service plays this activity's list; otherwise the
			// else branch resets them to idle.
			if (audioService != null && isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					// The service title is taken only when no title is shown yet or it reads "no
					// track", so a title set from a broadcast is not overwritten on each refresh.
					if (trackTitleView == null || statusText == null ||
							statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getTrackTitle());
					}

					// set current position
					int pos = audioService.getPosition();
					// A position of -1 is shown as an empty bar and "0:00".
					String posText;
					if (pos != -1) {
						seekBar.setProgress(pos);
						posText = TimeFormat.formatTime(pos);
					} else {
						seekBar.setProgress(0);
						posText = "0:00";
					}
					setCurrentTimeText(posText);

					// set total time
					int totalTime = audioService.getDuration();
					// A duration of -1 is shown as "0:00".
					String timeText = totalTime != -1 ?
							TimeFormat.formatTime(totalTime) : "0:00";
					setTotalTimeText(timeText);

					// start update runnable, if needed
					if (audioService.isPlaying()) {
						// Starts the progressUpdater loop, which stops rescheduling itself once
						// playback ends.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					// No current track in the service: the bar stays enabled but empty.
					seekBar.setProgress(0);
				}

				// install change listener
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					// The listener is replaced on every refresh; only user drags act, because
					// setProgress calls from code report fromUser as false and so never seek.
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress,
												  boolean fromUser) {
						// Dragging seeks the service when it plays this list, and the time label
						// follows the drag in any case.
						if (fromUser) {
							if (audioService != null) {
								if (isPlayingCurrentPlaylist()) {
									audioService.seekTo(progress);
								}
								setCurrentTimeText(TimeFormat.formatTime(progress));
							}
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) { }

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) { }
				});

				// update play and pause buttons
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				// With the service absent or on another playlist, the controls reset to idle and
				// the time stands still.
				seekBar.setEnabled(false);
				// The adapter is redrawn too so no row keeps showing a playing or paused state.
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopTitleBlink();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	// updates play and pause buttons
	private void updatePlayPauseButtons(boolean playing) {

		// only show pause if playing the current playlist
		playing = playing && isPlayingCurrentPlaylist();

		// show and hide as needed
		if (playButton == null) {
			// Buttons are looked up lazily and cached; exactly one of play and pause is visible
			// afterwards.
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			// Pause shows only when playing is true and this activity's list is in the service;
			// any other case shows play.
			playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
		}
		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
		}
	}

	// saves playlist
	private void savePlaylist() {
		// Hands the activity's list to the manager's static slot and asks for a save to the JSON
		// file; the PLAYLIST_SAVED broadcast needs no action.
		Intent managerIntent = new Intent("com.wellenix.wisin.Audio464787.PlaylistManager.action.SAVE",
				null, this, Audio464787_PlaylistManager.class);
		managerIntent.putExtra("com.wellenix.wisin.PlaylistManager.extra.FILENAME", "Audio464787_playlist.json");
		Audio464787_PlaylistManager.setCurrentPlaylist(playlist);
		startService(managerIntent);
	}

	// stops blinking title
	private void stopTitleBlink() {
		// The view is left visible, so it is not hidden mid-blink.
		if (titleBlinker != null && currentTimeView != null) {
			// Needs a current-time view; before it was looked up the blink is neither stopped nor
			// reset.
			titleBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	// on selecting list item
	@Override
	public final void onItemClick(int position) {
		// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
		if (position < 0) {
			return;
		}

		// start playing new track from service
		playTrack(position);

		// event name and label for analytics
		getEventPrefix();
		getActivityTitleForAnalytics();
	}

	// on creating context menu for list item
	@Override
	public final void onCreateContextMenu(ContextMenu menu, int position) {

		// Entries are added only for a valid position; each uses its command as group id and the
		// position as item id, which onContextItemSelected reads back.
		if (playlist != null && playlist.isValidIndex(position)) {

			// get the track title
			AudioItem item = playlist.getItem(position);
			if (item != null) {

				// set title
				menu.setHeaderTitle(item.title);

				// add track info item
				menu.add(GROUP_SHOW_INFO, position, 0,
						R.string.audio_context_menu_track_info);
			} else {

				// set generic title
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// add ringtone
			if (ringtoneEnabled) {
				// The ringtone entry needs both the setting and telephony hardware; notification
				// and alarm need only their setting.
				if (hasTelephony()) {
					menu.add(GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
				}
			}

			// add notification sound
			if (notificationEnabled) {
				menu.add(GROUP_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
			}

			// add alarm
			if (alarmEnabled) {
				menu.add(GROUP_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
			}

			// add share
			if (shareEnabled) {
				menu.add(GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		// Same string as the toolbar title set in onCreate.
		return getString(R.string.Audio464787_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() { return false; }

	// parent activity class names
	@Override
	public String[] getParentClassNamesArray() {
		// Class names of possible parent activities come from a resource array.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// The static helper decides, with "material" passed as its style name.
		return parentReachability.isParentReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// process responses to our request to write settings
		if (requestCode == REQUEST_CODE_MANAGE_WRITE_SETTINGS) {

			// if we can write settings, continue with the request; otherwise,
			// clear the request codes
			if (canWriteSettings()) {
				// Both stored values must still be set; the flow then continues with the storage
				// check, which may prompt again.
				if (permissionRequestCode != -1 && permissionItemId != -1) {
					checkStoragePermission(permissionRequestCode, permissionItemId);
				}
			} else {
				// Permission still missing, so the pending command is dropped.
				permissionRequestCode = -1;
				permissionItemId = -1;
			}
		}

		// Every request code also reaches the superclass, including the write-settings one.
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {

		// let super handle the back press
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {

		// process only known views
		if (v != null) {
			// Only the ids below are handled; clicks on other views do nothing.
			int buttonId = v.getId();

			// play and pause
			if (buttonId == R.id.play) {
				// Play hands the activity's list to the service and starts the list's current
				// index with player type 0.
				if (audioService != null) {

					// sync service and play
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					String playAction = audioService.getPlayAction();
					Intent intent = new Intent(playAction, null,
							this, audioService.getClass());
					// With no playlist, index 0 is sent and the service receives a null list.
					int position = playlist != null ? playlist.getCurrentIndex() : 0;
					intent.putExtra("com.wellenix.wisin.extra.TRACK_INDEX", position);
					intent.putExtra("com.wellenix.wisin.extra.PLAYER_TYPE", 0);
					startService(intent);

					// event name and label for analytics
					getEventPrefix();
					getActivityTitleForAnalytics();
				}
			} else if (buttonId == R.id.pause) {
				if (audioService != null) {
					// Pause and stop send the service's own action strings without checking which
					// list it plays.
					String pauseAction = audioService.getPauseAction();
					Intent intent = new Intent(pauseAction, null,
							this, audioService.getClass());
					startService(intent);
				}
			} else if (buttonId == R.id.stop) {
				if (audioService != null) {
					String stopAction = audioService.getStopAction();
					Intent intent = new Intent(stopAction, null,
							this, audioService.getClass());
					startService(intent);
				}
			} else if (buttonId == R.id.prev) {
				// When the service plays this list, previous and next go to the service; otherwise
				// only the activity list's cursor moves and the rows redraw, with no playback.
				if (isPlayingCurrentPlaylist()) {
					String prevAction = audioService.getPreviousAction();
					Intent intent = new Intent(prevAction, null,
							this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					String status = getString(R.string.error_no_playlist);
					Toast.makeText(this, status, Toast.LENGTH_LONG).show();
				}
			} else if (buttonId == R.id.next) {
				if (isPlayingCurrentPlaylist()) {
					String nextAction = audioService.getNextAction();
					Intent intent = new Intent(nextAction, null,
							this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					String status = getString(R.string.error_no_playlist);
					Toast.makeText(this, status, Toast.LENGTH_LONG).show();
				}
			}

			// shuffle and repeat indicators
			else if (buttonId == R.id.indicator_shuffle) {

				// toggle shuffle
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					// Toggles by the stored mode: SEQUENTIAL becomes SHUFFLE and any other mode
					// becomes SEQUENTIAL, each with a status toast.
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
			} else if (buttonId == R.id.indicator_repeat) {

				// toggle repeat
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again, each with
				// its own toast text.
				switch (repeatMode) {
					case OFF: {
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
								getString(R.string.repeating_current_song));
					}
					break;

					case ONE_TRACK: {
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
								getString(R.string.repeating_all_songs));
					}
					return;

					case ALL_TRACKS: {
						setRepeatMode(Playlist.RepeatMode.OFF,
								getString(R.string.repeat_is_off));
					}
					return;
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id carries the playlist position set in onCreateContextMenu; -1 marks items
		// from other menus, which go to the superclass.
		int position = item.getItemId();
		if (position == -1) {
			return super.onContextItemSelected(item);
		}

		// which command?
		switch (item.getGroupId()) {

			// show track info
			case GROUP_SHOW_INFO: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					// A null item, e.g. from an out-of-range position, leaves the command without
					// effect.
					if (audioItem != null) {
						audioItem.streamInfo.isLive();
						// pendingItem must be set before showDialog, because onPrepareDialog reads
						// it to choose and start the info task.
						pendingItem = audioItem;
						showDialog(DIALOG_GETTING_INFO);
					}
				}
			}
			break;

			// set ringtone
			case GROUP_RINGTONE: {
				if (ringtoneEnabled) {
					// The write-settings grant comes first; only then is storage permission
					// checked, and that check starts the ringtone service directly when already
					// granted.
					if (canWriteSettings()) {
						checkStoragePermission(PERMISSION_REQUEST_RINGTONE, position);
					} else {
						requestWriteSettingsPermission(PERMISSION_REQUEST_RINGTONE, position);
					}
				}
			}
			break;

			// set notification
			case GROUP_NOTIFICATION_SOUND: {
				if (notificationEnabled) {
					if (canWriteSettings()) {
						checkStoragePermission(PERMISSION_REQUEST_NOTIFICATION, position);
					} else {
						requestWriteSettingsPermission(PERMISSION_REQUEST_NOTIFICATION, position);
					}
				}
			}
			break;

			// set alarm
			case GROUP_ALARM_SOUND: {
				if (alarmEnabled) {
					if (canWriteSettings()) {
						checkStoragePermission(PERMISSION_REQUEST_ALARM, position);
					} else {
						requestWriteSettingsPermission(PERMISSION_REQUEST_ALARM, position);
					}
				}
			}
			break;

			// share item
			case GROUP_SHARE: {
				if (shareEnabled) {
					// Builds plain-text share content from describeItem, falling back to the
					// station name when the text is empty.
					String listenText = "";
					Intent intent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {

							// defaults
							listenText = describeItem(audioItem);

							// check for empty description
							if (listenText.length() == 0) {
								listenText = getString(R.string.listening_to,
										AppLabels.getStationName(Audio464787.this,
												accentColor));
							}

							// share intent
							intent = new Intent(Intent.ACTION_SEND);
							// ACTION_SEND with text/plain lets the user pick any app that accepts
							// shared text.
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, listenText);
						} else {
							String status = getString(R.string.error_could_not_get_selected_item);
							Toast.makeText(this, status, Toast.LENGTH_LONG).show();
						}
					} else {
						String status = getString(R.string.error_no_playlist);
						Toast.makeText(this, status, Toast.LENGTH_LONG).show();
					}

					// share
					if (intent != null) {
						// Only a built intent is started; error paths have already shown a toast.
						startActivity(intent);
					}
				}
			}
			break;

			// play
			case GROUP_PLAY_NOW_AND_CACHE:
			// Play-and-cache behaves exactly like play here.
			case GROUP_PLAY_NOW: {

				// start playing position
				playTrack(position);

				// event name and label for analytics
				getEventPrefix();
				getActivityTitleForAnalytics();
			}
			break;

			// stop play
			case GROUP_STOP: {
				// Stop is sent only when this list is in the service and the position is playable;
				// the stop action itself does not name a track.
				boolean shouldStop = false;
				if (audioService != null && playlist != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					// isSameAs compares the playlists, so the position is checked against the
					// activity's list.
					if (playlist.isSameAs(servicePlaylist) &&
							playlist.canPlayIndex(position)) {
						shouldStop = true;
					}
				}
				if (shouldStop) {
					audioService.startIndex = 0;
					audioService.setPlayWhenReady(false);
					String stopAction = audioService.getStopAction();
					Intent serviceIntent = new Intent(stopAction, null,
							this, audioService.getClass());
					startService(serviceIntent);
				}
			}
			break;

			// pause playback of item
			case GROUP_PAUSE: {
				// Pause follows the same gate as stop and likewise sends a list-wide action.
				boolean pause = false;
				if (audioService != null && playlist != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					if (playlist.isSameAs(servicePlaylist) &&
							playlist.canPlayIndex(position)) {
						pause = true;
					}
				}
				if (pause) {
					audioService.startIndex = 0;
					audioService.setPlayWhenReady(false);
					String pauseAction = audioService.getPauseAction();
					Intent serviceIntent = new Intent(pauseAction, null,
							this, audioService.getClass());
					startService(serviceIntent);
				}
			}
			break;

			// start over
			case GROUP_START_OVER: {
				// Start-over rewinds the playing track when this list is in the service; otherwise
				// it only resets the cached progress, which needs the cache service.
				boolean startOver = false;
				if (audioService != null && playlist != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					if (playlist.isSameAs(servicePlaylist) &&
							playlist.canPlayIndex(position)) {
						startOver = true;
						audioService.startIndex = 0;
						audioService.setPlayWhenReady(false);
						// The seek is issued to the service as is; the position was only checked
						// for being playable.
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.setProgress(playlist.getItemUri(position), 0);
						}
					} else if (cacheService != null) {
						cacheService.setProgress(playlist.getItemUri(position), 0);
						startOver = true;
					}
					if (startOver) {
						// Rows are redrawn so progress markers reflect the reset.
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
			break;

			// add to cache
			case GROUP_ADD_TO_CACHE: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					// Only downloadable, non-live items can be cached; others are silently
					// ignored.
					if (audioItem != null && audioItem.isDownloadable() &&
							!audioItem.streamInfo.isLive()) {
						// A fresh request code keeps this download's PendingIntent distinct, since
						// PendingIntents with equal intents and equal request codes are the same
						// object and would overwrite each other.
						int downloadId = IdGenerator.nextId();
						// The play intent below carries everything the playback service needs to
						// rebuild this playlist after the download finishes, even if this activity
						// is gone.
						Playlist localPlaylist = playlist;

						// title for play intent and notification
						String trackTitle = audioItem.title;

						// create play intent (for playing downloaded track)
						Intent playIntent = new Intent("com.wellenix.wisin.audio.action.PLAY", null,
								Audio464787.this, AudioService.class);
						// Index and player type match what the play button sends.
						playIntent.putExtra("com.wellenix.wisin.extra.TRACK_INDEX", position);
						playIntent.putExtra("com.wellenix.wisin.extra.PLAYER_TYPE", 0);

						// store playlist id in order to reconstruct playlist
						if (localPlaylist != null) {
							// The playlist's class name serves as its id for reconstruction.
							playIntent.putExtra("com.wellenix.wisin.extra.PLAYLIST_ID", localPlaylist.className);
						}

						// playlist manager prefix so it can load/save reconstructed playlist
						playIntent.putExtra("com.wellenix.wisin.extra.PLAYLIST_MANAGER_PREFIX",
								Audio464787_PlaylistManager.getActionPrefix());

						// set title when we have one
						if (trackTitle != null && !trackTitle.isEmpty()) {
							// Title is added only when non-empty.
							playIntent.putExtra("com.wellenix.wisin.extra.TITLE", trackTitle);
						}

						// create load intent for reconstructed playlists
						Intent loadIntent = Audio464787_PlaylistManager.createLoadIntent(this,
								"Audio464787_playlist.json");
						// A second fresh request code keeps the load PendingIntent apart from
						// other ones for the same file.
						playIntent.putExtra("com.wellenix.wisin.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this,
										IdGenerator.nextId(),
										loadIntent,
										0));

						// create autoplay intent
						PendingIntent downloadIntent = PendingIntent.getService(this,
								downloadId, playIntent, 0);
						// A null PendingIntent aborts with an error toast and still reports the
						// item as handled.
						if (downloadIntent != null) {

							// add item to cache
							if (cacheService != null) {
								// A bound cache service is called directly; otherwise the DOWNLOAD
								// action is sent as a started-service intent with autoplay on.
								cacheService.download(audioItem.uri, false, true, downloadIntent);
							} else {
								// The application context is used so the started service is not
								// tied to this activity.
								Intent serviceIntent = new Intent("com.wellenix.wisin.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								serviceIntent.putExtra("com.wellenix.wisin.extra.FROM_URI", audioItem.uri);
								serviceIntent.putExtra("com.wellenix.wisin.extra.AUTOPLAY", true);
								serviceIntent.putExtra("com.wellenix.wisin.extra.AUTOPLAY_INTENT", downloadIntent);
								startService(serviceIntent);
							}
						} else {
							Toast.makeText(Audio464787.this, R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
							return true;
						}

						// event name and label for analytics
						getEventPrefix();
						getActivityTitleForAnalytics();
					}
				}
			}
			break;

			// download now
			case GROUP_DOWNLOAD_NOW: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null && audioItem.isDownloadable() &&
							!audioItem.streamInfo.isLive()) {
						// Download-now sends autoplay false and carries no play intent.
						if (cacheService != null) {
							cacheService.downloadNow(audioItem.uri);
						} else {
							Intent serviceIntent = new Intent("com.wellenix.wisin.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							serviceIntent.putExtra("com.wellenix.wisin.extra.FROM_URI", audioItem.uri);
							serviceIntent.putExtra("com.wellenix.wisin.extra.AUTOPLAY", false);
							startService(serviceIntent);
						}
						// Returns early, so ineligible items fall through to the common return
						// true below.
						return true;
					}
				}
			}
			break;

			// remove from cache
			case GROUP_REMOVE_FROM_CACHE: {
				// Cancelling needs a bound cache service; there is no intent fallback for it.
				if (playlist != null && cacheService != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						cacheService.cancelDownload(audioItem.uri);
					}
				}
			}
			break;

			// delete file
			case GROUP_DELETE_FROM_CACHE: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						// Deleting falls back to a DELETE intent when the cache service is not
						// bound.
						if (cacheService != null) {
							cacheService.deleteFile(audioItem.uri);
						} else {
							Intent serviceIntent = new Intent("com.wellenix.wisin.AudioCache.action.DELETE", null,
									getApplicationContext(), AudioCacheService.class);
							serviceIntent.putExtra("com.wellenix.wisin.extra.FROM_URI", audioItem.uri);
							startService(serviceIntent);
						}
						return true;
					}
				}
			}
			break;

			default: {
				// Unknown groups go to the superclass.
				return super.onContextItemSelected(item);
			}
		}
		// The known groups all report the item as handled here, even when nothing was done.
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Order matters below: views must exist before listeners are set, and playlist loading
		// needs accentColor, restored state and the auto-play extra already in place.
		super.onCreate(savedInstanceState);

		// get broadcast manager
		broadcastManager = LocalBroadcastManager.getInstance(Audio464787.this);

		// set title
		setToolbarTitle(R.string.Audio464787_activity_title);

		// inflate music controls (hide if there was an error with inflation)
		ViewStub stub = findViewById(R.id.music_controls);
		// The controls come from a ViewStub; a failed inflation hides the stub.
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// With NO_ID the inflated root keeps the id from its own layout instead of taking a
			// new one.
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// get and set control buttons
		if (playButton == null) {
			// Play and pause are cached in fields; the other buttons are only wired to this click
			// handler.
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) playButton.setOnClickListener(this);
		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) pauseButton.setOnClickListener(this);
		ImageButton imageButton = findViewById(R.id.prev);
		if (imageButton != null) imageButton.setOnClickListener(this);
		imageButton = findViewById(R.id.next);
		if (imageButton != null) imageButton.setOnClickListener(this);
		imageButton = findViewById(R.id.indicator_shuffle);
		if (imageButton != null) imageButton.setOnClickListener(this);
		imageButton = findViewById(R.id.indicator_repeat);
		if (imageButton != null) imageButton.setOnClickListener(this);

		// create playlist recycler view
		recyclerView =
				findViewById(R.id.recycler);
		// recyclerView is used without a null check, so the layout must contain it.
		recyclerView.setHasFixedSize(true);
		// A vertical LinearLayoutManager; savePlaybackState and refreshPlaylistView read and set
		// its scroll position.
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// get accent color for app label
		if (accentColor == -1) {
			// Only replaced while unset, so any earlier value stays.
			accentColor = AppLabels.getDefaultStationId(this);
		}

		// restore saved state
		boolean restoringTrackInfo;
		// Keys here must match those written in onSaveInstanceState, spelling included.
		if (savedInstanceState != null) {
			// restoringTrackInfo is true when the result dialog was showing or an info fetch was
			// in flight; it keeps the playlist load below from applying the one-day age limit.
			restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoringTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// An in-flight info fetch counts as restoring track info.
			if (pendingItem != null) {
				restoringTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			// A restored title is shown at once, before the service connects.
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			restoringTrackInfo = false;
		}

		// get auto-play parameter
		Intent intent = getIntent();
		if (intent != null) {
			// -1 means no auto-play; a track index here is played once the list and the service
			// are both ready.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		// Start-over is always off at creation.
		startFromBeginning = false;

		// load or build playlist
		if (!Audio464787_PlaylistManager.isLoadingOrExpanding(this)) {

			// test if we need expansion
			playlistExpandable = Playlist.needsExpansion(this,
					R.array.Audio464787_track_types,
					R.array.Audio464787_track_files);

			// load downloaded playlist; ignore its age while restoring track info
			if (playlistExpandable) {
				// An expandable list shows the refresh action and is loaded from the saved JSON
				// file; the receiver takes over from there.
				needRefreshAction = true;
				// While track info is shown or being restored, 0 is passed instead of the one-day
				// limit.
				loadPlaylist(!showingTrackInfo && !restoringTrackInfo ?
						MAX_PLAYLIST_AGE_MILLISECS : 0);
			}

			// use static playlist for fixed lists
			else {
				// A fixed list is built synchronously from the four resource arrays, with the
				// stored modes and this class name, and shown at once.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				// Same cache key as expandPlaylist uses, so both ways of building the list share
				// it.
				builder.cacheKey = "Audio464787/playlist_891764_756127_464787";
				Playlist.PlaylistBuilder withTracks = builder.addTracks(this,
						R.array.Audio464787_track_files,
						R.array.Audio464787_track_titles,
						R.array.Audio464787_track_descriptions,
						R.array.Audio464787_track_types);
				withTracks.expandMode = Playlist.ExpandMode.AUTOMATIC;
				withTracks.shuffleMode = getShuffleMode();
				withTracks.repeatMode = getRepeatMode();
				withTracks.className = getClass().getName();
				// With the service possibly not yet bound, refreshPlaylistView only sets up the
				// adapter and scroll position, leaving auto-play to onServiceConnected.
				playlist = withTracks.toPlaylist();
				refreshPlaylistView();
			}
		} else {

			// already loading or expanding list
			if (savedInstanceState == null) {
				// The manager is already busy: without saved state, expandability is recomputed
				// here; with saved state it came from the bundle. The running job's result reaches
				// the receiver registered in onStart.
				playlistExpandable = Playlist.needsExpansion(this,
						R.array.Audio464787_track_types,
						R.array.Audio464787_track_files);
				// The refresh action follows expandability.
				needRefreshAction = playlistExpandable;
			}

			// show progress if we're expanding
			if (Audio464787_PlaylistManager.isExpanding(this)) {
				// Only expansion shows the spinner; a plain load does not.
				showRefreshProgress();
			}
		}

		// set volume control
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// show content ad
		AdManager.loadInto(this,
				findViewById(R.id.contentAdLayout));

		// get rotation
		WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		// getDefaultDisplay may return null, hence the check below.
		Display display = windowManager.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// apply default theme colors
		applyThemeColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Dialogs are created once per id; contents are filled later in onPrepareDialog.
		Dialog dialog;
		switch (id) {

			// show track info
			case DIALOG_SHOW_TRACK_INFO: {
				LayoutInflater inflater = LayoutInflater.from(this);
				// The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
				// can read its scroll offset.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this).
						setCancelable(true).
						setView(trackInfoView).
						setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// OK and cancel both clear the flag, so the dialog is not
								// recreated after a rotation.
								showingTrackInfo = false;
							}
						}).
						setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						}).
						create();
				return dialog;
			}

			// get track info
			case DIALOG_GETTING_INFO: {
				// Indeterminate, because the info tasks report no progress.
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling stops the running task and clears the pending item; with no
						// task the dialog is dismissed by the platform as usual.
						if (infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							pendingItem = null;
							removeDialog(DIALOG_GETTING_INFO);
						}
					}
				});
				return progressDialog;
			}

			// use super method
			default: {
				return super.onCreateDialog(id);
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// The menu is inflated and then trimmed by the flags below.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// add share
		if (showShareAction) {
			// The share item, when present, is always shown as a toolbar action with the share
			// icon.
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			// Share is removed entirely when the action is disabled.
			menu.removeItem(R.id.share);
		}

		// add refresh
		if (needRefreshAction) {
			// refreshItem is kept so the spinner can be placed on it later.
			refreshItem = menu.findItem(R.id.refresh);

			// start animation if refresh was pending
			if (progressPending) {
				// Replays a spinner requested before the menu existed.
				showRefreshProgress();
			}

		} else {

			// remove refresh icon and release item
			refreshItem = null;
			// Fixed lists have no refresh item, and refreshItem is cleared so the spinner methods
			// do nothing.
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		// show content ad
		AdManager.loadInto(this,
				findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy() {

		// cancel info task, if necessary
		if (infoTask != null) {
			// Unbinding happens in onStop; here only the running info task, the pending item, the
			// service reference and the blink are released.
			infoTask.cancel(true);
			infoTask = null;
		}

		// reset pending item
		pendingItem = null;

		// release service
		audioService = null;

		// The blink runs on the main looper and would outlive the screen.
		stopTitleBlink();

		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Items not handled here, and shuffle items after handling, go to the superclass, whose
		// answer is returned.
		int itemId = item.getItemId();
		boolean useDefault = false;

		// process known option selections
		switch (itemId) {
			case R.id.goto_current_track: {
				// This entry always just shows the "no current track" toast.
				String status = getString(R.string.no_current_track);
				Toast.makeText(this, status, Toast.LENGTH_LONG).show();
			}
			break;

			case R.id.refresh: {
				// The scroll position is saved first so refreshPlaylistView can restore it after
				// the expansion broadcast.
				savePlaybackState();
				expandPlaylist();

				// event name and label for analytics
				getEventPrefix();
				getActivityTitleForAnalytics();
			}
			break;

			// shuffle modes are passed on to super as well
			case R.id.shuffle_mode_off: {
				// The shuffle items update mode and indicator without a toast, then are passed on
				// to the superclass as well.
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				useDefault = true;
			}
			break;

			case R.id.shuffle_mode_on: {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				useDefault = true;
			}
			break;

			case R.id.repeat_mode_off: {
				// Repeat items need a playlist; without one they go to the superclass instead.
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				} else {
					useDefault = true;
				}
			}
			break;

			case R.id.repeat_mode_single: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				} else {
					useDefault = true;
				}
			}
			break;

			case R.id.repeat_mode_all: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				} else {
					useDefault = true;
				}
			}
			break;

			case R.id.stop: {

				// stop playback
				if (audioService != null) {
					// Stop is sent to the service class the bound instance belongs to.
					String stopAction = audioService.getStopAction();
					Intent intent = new Intent(stopAction, null,
							Audio464787.this, audioService.getClass());
					startService(intent);
				}
			}
			break;

			case R.id.share: {

				// get text describing what we're listening to
				String listenText = "";
				// With a current track in the service, the share text uses the service title and
				// the remote uri; otherwise it describes the activity list's current item.
				if (audioService != null && audioService.hasTrack()) {
					String trackTitle = audioService.getTrackTitle();
					if (trackTitle != null && trackTitle.length() > 0) {
						// A title reading "no track" is not shared.
						if (! trackTitle.equals(getString(R.string.no_track))) {
							listenText = getString(R.string.listening_to, trackTitle);
						}
					}
					AudioItem audioItem = audioService.getCurrentItem();
					// Remote items get their address appended after a space.
					if (audioItem != null && audioItem.isRemote()) {
						if (listenText.length() > 0) listenText = listenText + " ";
						listenText = listenText + audioItem.uri;
					}
				} else {
					// Used only when the list has a current index.
					if (playlist != null && playlist.getCurrentIndex() != -1) {
						AudioItem audioItem = playlist.getCurrentItem();
						listenText = describeItem(audioItem);
					}
				}

				// check for empty description
				if (listenText.length() == 0) {
					// An empty text is replaced by the listening_to string with the station name.
					listenText = getString(R.string.listening_to,
							AppLabels.getStationName(this, accentColor));
				}

				// share intent
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, listenText);
				startActivity(sendIntent);
			}
			break;

			// something else or unknown button
			default: {
				useDefault = true;
			}
			break;
		}

		// process unhandled items
		if (useDefault) {

			// allow super to do its processing
			return super.onOptionsItemSelected(item) ? true : false;
		}

		// we processed a known item
		return true;
	}

	@Override
	protected void onPause() {
		// The list position and player state are saved each time the activity leaves the
		// foreground.
		super.onPause();
		// Runs after super.onPause, reading the layout manager's visible rows.
		savePlaybackState();

		// reset retaining instance flag
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// Fills the dialogs right before each showing; for the info dialog each optional section's
		// heading, line and text are shown or hidden together based on its string.
		super.onPrepareDialog(id, dialog);

		switch (id) {

			// process track info dialog prep
			case DIALOG_SHOW_TRACK_INFO: {
				// Skipped when the flag is clear or the dialog view was not inflated.
				if (showingTrackInfo && trackInfoView != null) {
					View labelView;
					TextView textView;

					// title
					textView = trackInfoView.findViewById(R.id.title_text);
					if (textView != null) {
						// An empty or null title shows the "track has no title" string.
						String title = getString(R.string.track_has_no_title);
						if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
							title = trackInfoTitle;
						}
						textView.setText(title);
					}

					// artist
					labelView = trackInfoView.findViewById(R.id.artist_heading);
					View lineView = trackInfoView.findViewById(R.id.artist_line);
					textView = trackInfoView.findViewById(R.id.artist_text);
					// Artist, album and year are blanked by showTrackInfo, so these rows stay
					// hidden unless values were restored.
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (labelView != null) labelView.setVisibility(View.VISIBLE);
						if (lineView != null) lineView.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (labelView != null) labelView.setVisibility(View.GONE);
						if (lineView != null) lineView.setVisibility(View.GONE);
						if (textView != null) textView.setVisibility(View.GONE);
					}

					// album
					labelView = trackInfoView.findViewById(R.id.album_heading);
					lineView = trackInfoView.findViewById(R.id.album_line);
					textView = trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (labelView != null) labelView.setVisibility(View.VISIBLE);
						if (lineView != null) lineView.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (labelView != null) labelView.setVisibility(View.GONE);
						if (lineView != null) lineView.setVisibility(View.GONE);
						if (textView != null) textView.setVisibility(View.GONE);
					}

					// year
					labelView = trackInfoView.findViewById(R.id.year_heading);
					lineView = trackInfoView.findViewById(R.id.year_line);
					textView = trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (labelView != null) labelView.setVisibility(View.VISIBLE);
						if (lineView != null) lineView.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (labelView != null) labelView.setVisibility(View.GONE);
						if (lineView != null) lineView.setVisibility(View.GONE);
						if (textView != null) textView.setVisibility(View.GONE);
					}

					// ShoutCast (remote stream) info
					labelView = trackInfoView.findViewById(R.id.shoutcast_heading);
					lineView = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = trackInfoView.findViewById(R.id.shoutcast_text);
					// Stream statistics appear only for live streams whose metadata was fetched.
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (labelView != null) labelView.setVisibility(View.VISIBLE);
						if (lineView != null) lineView.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (labelView != null) labelView.setVisibility(View.GONE);
						if (lineView != null) lineView.setVisibility(View.GONE);
						if (textView != null) textView.setVisibility(View.GONE);
					}

					// description
					labelView = trackInfoView.findViewById(R.id.description_heading);
					lineView = trackInfoView.findViewById(R.id.description_line);
					textView = trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (labelView != null) labelView.setVisibility(View.VISIBLE);
						if (lineView != null) lineView.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);

							// restore scroll position
							final ScrollView scroll = trackInfoView.findViewById(R.id.scrollview);
							// The scroll is posted so it runs after layout; scrolling before the
							// text is measured would be lost.
							if (scroll != null) {
								scroll.post(new Runnable() {
									@Override
									public void run() {
										scroll.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (labelView != null) labelView.setVisibility(View.GONE);
						if (lineView != null) lineView.setVisibility(View.GONE);
						if (textView != null) textView.setVisibility(View.GONE);
					}
				}
			}
			break;

			// prepare for getting track info
			case DIALOG_GETTING_INFO: {
				// Chooses the info task by item kind: live streams get StreamInfoTask, assets
				// AssetInfoTask on a file descriptor, other items FileInfoTask on the uri.
				final AudioItem item = pendingItem;
				if (item != null) {

					// configure task for stream or file, as needed
					if (item.streamInfo.isLive()) {

						// get metadata unless the stream is known to be bad
						final String itemUrl = item.uri;
						// A stream whose uri equals lastBadHtml skips the network fetch and shows
						// the title-only dialog right away.
						if (isNewBadHtml(itemUrl)) {
							pendingItem = item;

							// get metadata task
							final StreamInfoTask metadataTask = new StreamInfoTask(new Audio464787_TrackLoadCallback(this, item));

							// start task
							infoTask = metadataTask;
							// The stream url is the task's only argument; its callback holds this
							// activity and the item.
							metadataTask.execute(itemUrl);

						} else {

							// show info immediately
							showTrackInfo(item, DownloadResult.empty());
						}
					} else {
						// Files and assets share one callback object type, which holds this
						// activity and the item.
						pendingItem = item;

						// create handler
						final Audio464787_TrackInfoCallback resultsHandler = new Audio464787_TrackInfoCallback(this, item);

						// finish setup
						if (item.isAsset()) {
							// The task is stored in infoTask so cancelling the progress dialog or
							// onDestroy can stop it.
							AssetInfoTask assetTask = new AssetInfoTask(resultsHandler);
							infoTask = assetTask;

							// create asset descriptor
							String uri = item.uri;
							// An asset path is prefixed by the playlist folder; e.g. folder
							// "tracks" and uri "a.mp3" open "tracks/a.mp3", and a null or empty
							// folder leaves the uri as is.
							String folder = playlist.folder;
							if (folder != null && ! "".equals(folder)) {
								uri = folder + "/" + uri;
							}
							try {
								// openFd throws IOException for a missing asset and for compressed
								// assets, which have no plain descriptor.
								assetTask.execute(getAssets().openFd(uri));
							} catch (IOException e) {
								// On failure the task and pending item are cleared and the
								// progress dialog is removed with an error toast.
								e.printStackTrace();
								infoTask = null;
								pendingItem = null;
								if (handler != null) {
									// Posted so the dialog is removed after this prepare callback
									// has returned.
									handler.post(new Runnable() {
										@Override
										public void run() {
											removeDialog(DIALOG_GETTING_INFO);
											Toast.makeText(Audio464787.this,
													R.string.error_could_not_get_selected_item,
													Toast.LENGTH_LONG).show();
										}
									});
								}
							}
						} else {
							FileInfoTask fileTask = new FileInfoTask(resultsHandler);
							infoTask = fileTask;
							fileTask.execute(item.uri);
						}
					}
				}

				// couldn't find pending item
				else {
					// No pending item, e.g. state restored without one, so the dialog is closed
					// with an error.
					if (handler != null) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								removeDialog(DIALOG_GETTING_INFO);
								Toast.makeText(Audio464787.this,
										R.string.error_could_not_get_selected_item,
										Toast.LENGTH_LONG).show();
							}
						});
					}
				}
			}
			break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		// get shuffle mode submenu items and set checked prop
		MenuItem shuffleModeMenuItem = menu.findItem(R.id.shuffle_mode);
		// Checks the submenu entry that matches the stored shuffle mode; SEQUENTIAL maps to off,
		// any other mode to on.
		if (shuffleModeMenuItem != null) {
			SubMenu shuffleModeMenu = shuffleModeMenuItem.getSubMenu();
			if (shuffleModeMenu != null) {

				// get shuffle mode
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// check appropriate shuffle mode
				int indicatorResId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ?
						R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem currentIndicatorMenuItem = shuffleModeMenu.findItem(indicatorResId);
				if (currentIndicatorMenuItem != null) {
					currentIndicatorMenuItem.setChecked(true);
				}
			}
		}

		// get repeat mode submenu items and set checked prop
		MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatModeMenuItem != null) {
			SubMenu repeatModeMenu = repeatModeMenuItem.getSubMenu();
			if (repeatModeMenu != null) {

				// get repeat mode
				Playlist.RepeatMode repeatMode = getRepeatMode();

				// check appropriate repeat mode
				int indicatorResId = R.id.repeat_mode_off;
				// OFF and any unlisted mode check the off entry; ONE_TRACK and ALL_TRACKS check
				// their own.
				switch (repeatMode) {
					case ONE_TRACK: {
						indicatorResId = R.id.repeat_mode_single;
					}
					break;

					case ALL_TRACKS: {
						indicatorResId = R.id.repeat_mode_all;
					}
					break;

					default: {
					}
					break;
				}

				MenuItem currentIndicatorMenuItem = repeatModeMenu.findItem(indicatorResId);
				if (currentIndicatorMenuItem != null) {
					currentIndicatorMenuItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
	                                       String permissions[], int[] grantResults) {

		// For the three ringtone codes a grant continues with the stored item position; a denial
		// or an empty result does nothing.
		switch (requestCode) {

			// ringtone permission request response
			case PERMISSION_REQUEST_RINGTONE: {
				// An empty grantResults array means the request was interrupted and counts as not
				// granted.
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetRingtone(permissionItemId, RingtoneManager.TYPE_RINGTONE);
				}
			}
			break;

			// notification sound permission request response
			case PERMISSION_REQUEST_NOTIFICATION: {
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetRingtone(permissionItemId, RingtoneManager.TYPE_NOTIFICATION);
				}
			}
			break;

			// alarm sound permission request response
			case PERMISSION_REQUEST_ALARM: {
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetRingtone(permissionItemId, RingtoneManager.TYPE_ALARM);
				}
			}
			break;

			// let original implementation handle other requests
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
		}

		// clear codes
		permissionRequestCode = -1;
		// Cleared for every code, including ones passed to the superclass.
		permissionItemId = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// test if we need expansion
		if (playlistExpandable) {
			// Only expandable lists are reloaded on restart, depending on the manager's stored
			// status.
			AdManager.resume();

			// expand or reload playlist, depending on its status
			PlaylistStatus playlistStatus = Audio464787_PlaylistManager.readStatus(this);
			// EXPANDED triggers a fresh expansion, SAVED a load with the one-day age limit; any
			// other status does nothing.
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (playlistStatus == PlaylistStatus.SAVED) {
				loadPlaylist(MAX_PLAYLIST_AGE_MILLISECS);
			}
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
		// Marks a configuration change in progress; onPause resets the flag.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {

		// let superclass do its stuff first
		super.onSaveInstanceState(savedInstanceState);

		// store item whose info is being gotten
		if (pendingItem != null) {
			// Saved so onCreate can finish the info fetch after recreation.
			savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
		}

		// store bad HTML string
		savedInstanceState.putString("LastBad7Html", lastBadHtml);

		// store flags and strings for track info dialog
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is captured only while the result dialog is showing; otherwise the key
		// is absent and onCreate defaults it to 0.
		if (showingTrackInfo && trackInfoView != null) {
			View trackInfoScroll = trackInfoView.findViewById(R.id.scrollview);
			if (trackInfoScroll != null) {
				trackInfoScrollY = trackInfoScroll.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		// All track info strings are saved, including null ones, so the bundle mirrors the fields.
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", progressPending);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();

		// get player type
		playerType = PodcastPreferences.getPlayerType(this);

		// bind to audio service
		if (!serviceBound && !serviceBinding) {
			// Binding starts only when neither bound nor in flight; onServiceConnected then syncs
			// the playlists.
			serviceBinding = true;
			// The START action with player type 0 is given to bindService, and BIND_AUTO_CREATE
			// creates the service if it is not running.
			Intent startIntent = new Intent("com.wellenix.wisin.audio.action.START", null,
					Audio464787.this, AudioService.class);
			startIntent.putExtra("com.wellenix.wisin.extra.PLAYER_TYPE", 0);
			bindService(startIntent, playbackConnection, Context.BIND_AUTO_CREATE);
		}

		// set up receiver for local broadcasts from playback service
		if (audioServiceReceiver == null) {
			// Playback broadcasts for state, now-playing text, position, track change and errors
			// all go to one receiver.
			IntentFilter serviceFilter =
					new IntentFilter("com.wellenix.wisin.broadcast.STATE_CHANGED");
			serviceFilter.addAction("com.wellenix.wisin.broadcast.NOW_PLAYING_TEXT_CHANGED");
			serviceFilter.addAction("com.wellenix.wisin.broadcast.POSITION_CHANGED");
			serviceFilter.addAction("com.wellenix.wisin.broadcast.TRACK_CHANGED");
			serviceFilter.addAction("com.wellenix.wisin.broadcast.ERROR");
			serviceFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, serviceFilter);
			}
		}

		// set up receiver for local broadcasts from ringtone service
		if (ringtoneReceiver == null) {
			// Ringtone results arrive from SetRingtoneService.
			IntentFilter ringtoneFilter =
					new IntentFilter("com.wellenix.wisin.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.wellenix.wisin.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
			}
		}

		// set up receiver for local broadcasts from playlist manager
		if (playlistReceiver == null) {
			// Load, not-loaded, saved, expanded and error results from the playlist manager.
			IntentFilter managerFilter =
					new IntentFilter("com.wellenix.wisin.Audio464787.PlaylistManager.broadcast.PLAYLIST_LOADED");
			managerFilter.addAction("com.wellenix.wisin.Audio464787.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			managerFilter.addAction("com.wellenix.wisin.Audio464787.PlaylistManager.broadcast.PLAYLIST_SAVED");
			managerFilter.addAction("com.wellenix.wisin.Audio464787.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			managerFilter.addAction("com.wellenix.wisin.Audio464787.PlaylistManager.broadcast.ERROR");
			managerFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, managerFilter);
			}
		}

		// refresh UI
		refreshPlaybackUi();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// save playlist unless playlist manager is already saving or expanding
		if (playlistExpandable) {
			// The list is saved only for expandable playlists and only when the manager is not
			// already saving or expanding.
			if (!Audio464787_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}

		// stop cache sync task
		if (cacheTask != null) {
			// The cache sync task is cancelled so it stops touching the playlist after the
			// activity leaves the screen.
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// unbind from service
		if (serviceBound) {
			// Both binding flags are cleared so the next onStart binds again.
			unbindService(playbackConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		// unregister local broadcast receivers
		if (audioServiceReceiver != null) {
			// Receivers are unregistered and nulled, so onStart registers fresh ones; no
			// broadcasts are handled while stopped.
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		// unregister local broadcast receivers
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		// unregister local broadcast receivers
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// clear view
		trackTitleView = null;

		// reset seek bar reference
		seekBar = null;

		// stop animation
		hideRefreshProgress();
	}

	// on toolbar color change, recolor the music controls
	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int accentColor) {

		// store color
		if (toolbarColor != -1) {
			// A toolbar color of -1 leaves the control bar background unchanged.
			this.toolbarColor = toolbarColor;

			// change color of music controls
			LinearLayout toolbarLayout = findViewById(R.id.music_controls);
			// The control bar is found by the music_controls id, which the inflated controls keep.
			if (toolbarLayout != null) {
				toolbarLayout.setBackgroundColor(this.toolbarColor);
			}
		}

		// redo filters for control buttons
		applyThemeColors(accentColor);
	}

	@Override
	protected void onUserLeaveHint() { }

	@Override
	protected void setContentView() {
		// Inflates the activity's main layout.
		setContentView(R.layout.audio_main);
	}

	// sets ringtone status
	public class SetRingtoneReceiver extends BroadcastReceiver {

		// processes local broadcast events
		@Override
		public void onReceive(Context context, Intent intent) {
			// Both ringtone result actions are recognized and need no UI change here.
			String action = intent.getAction();

			// nothing to do for either action
			if ("com.wellenix.wisin.SetRingtoneService.RINGTONE_SET".equals(action)) {

			}

			// else, check for error
			else if ("com.wellenix.wisin.SetRingtoneService.ERROR".equals(action)) {

			}
		}
	}

	// handles playlist manager results via this receiver
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Applies playlists delivered by the manager and reacts to load failures and errors.
			String action = intent.getAction();

			// if successfully loaded, use list
			if ("com.wellenix.wisin.Audio464787.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist is replaced; afterwards the comparison would test
				// against the new list. True when the service has no list or holds the old one.
				boolean isCurrentItemPlaying =
						audioService != null && (audioService.getPlaylist() == null ||
								audioService.getPlaylist().isSameAs(playlist));

				// remember shuffle and repeat mode settings
				Playlist.RepeatMode replacementRepeatMode = getRepeatMode();
				// The stored modes replace the loaded list's own modes, so the user's choice
				// survives a reload.
				Playlist.ShuffleMode replacementShuffleMode = getShuffleMode();

				// new playlist object
				Playlist loadedPlaylist = Audio464787_PlaylistManager.getCurrentPlaylist();
				// A null list leaves everything as it was.
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					// Stored modes are applied before the list reaches the service or the adapter.
					playlist.repeatMode = replacementRepeatMode;
					playlist.shuffleMode = replacementShuffleMode;

					// replace playlist in service as well
					syncServicePlaylist(playlist);

					// refresh views and save
					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// The loaded list is saved back, stored modes included.
					savePlaylist();

					// replace playlist in service
					if (isCurrentItemPlaying) {
						// When the service held the old version of this list, the new one replaces
						// it and the start index resets.
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					// refresh UI; e.g., for seek bar position
					refreshPlaybackUi();

					// blink while paused
					if (audioService != null && isPlayingCurrentPlaylist()
							&& audioService.getPlayerState() == AudioService.PlayerState.Paused) {
						// Paused playback of this list resumes the blink on the current-time view.
						if (titleBlinker != null) {
							titleBlinker.start();
						}
					}
				}
			}

			// not loaded, so expand
			else if ("com.wellenix.wisin.Audio464787.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// A missing or too-old file leads to a full expansion from the resource arrays.
				expandPlaylist();
			}

			// expand completed
			else if ("com.wellenix.wisin.Audio464787.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean isCurrentItemPlaying =
						audioService != null && (audioService.getPlaylist() == null ||
								audioService.getPlaylist().isSameAs(playlist));

				// remember shuffle and repeat mode settings
				Playlist.RepeatMode replacementRepeatMode = getRepeatMode();
				Playlist.ShuffleMode replacementShuffleMode = getShuffleMode();

				// new playlist object
				Playlist generatedPlaylist = Audio464787_PlaylistManager.getCurrentPlaylist();
				// Same handover as after a load, but without savePlaylist, since the expansion
				// request already asked for saving.
				if (generatedPlaylist != null) {
					playlist = generatedPlaylist;
					playlist.repeatMode = replacementRepeatMode;
					playlist.shuffleMode = replacementShuffleMode;

					// replace playlist in service as well
					syncServicePlaylist(playlist);

					// refresh views
					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// replace playlist in service
					if (isCurrentItemPlaying) {
						// Same replacement as after a load when the service played the old list.
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}

				// stop progress
				hideRefreshProgress();
			}

			// it was saved, so do nothing
			else if ("com.wellenix.wisin.Audio464787.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

			}

			// handle errors
			else if ("com.wellenix.wisin.Audio464787.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status extra holds a PlaylistStatus name, parsed with valueOf; an unknown
				// name throws.
				String status = intent.getStringExtra("com.wellenix.wisin.PlaylistManager.extra.STATUS");
				if (status != null) {
					// Only expansion errors need action, namely stopping the spinner; load and
					// save errors are ignored.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
						case ERROR_LOADING:
						case ERROR_SAVING: {
						}
						break;

						case ERROR_EXPANDING: {
							// Returns straight after stopping the spinner.
							hideRefreshProgress();
						}
						return;

						default: {
							break;
						}
					}
				}
			}
		}
	}

	// handles audio cache broadcasts
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		/**
		 * Does nothing with any intent it receives.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {

		}
	}

	// handles local broadcasts from service
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Every broadcast is ignored unless the service plays this activity's list.
			String action = intent.getAction();

			// ignore broadcast if not from current playlist
			if (!isPlayingCurrentPlaylist()) return;

			// player state changed
			if ("com.wellenix.wisin.broadcast.STATE_CHANGED".equals(action)) {
				// The extra must hold a PlayerState name; a missing or unknown name makes valueOf
				// throw.
				String playerStateName = intent.getStringExtra("com.wellenix.wisin.extra.STATE");
				intent.getIntExtra("com.wellenix.wisin.extra.PLAYER_TYPE", 0);
				AudioService.PlayerState playerState = AudioService.PlayerState.valueOf(playerStateName);

				// Preparing, playing and stopped all stop the blink; paused starts it.
				switch (playerState) {

					// preparing
					case Preparing: {
						if (audioService != null) {
							// While preparing, the pause button shows and the position resets to
							// zero.
							setTrackTitle(audioService.getTrackTitle());
						}
						updatePlayPauseButtons(true);
						stopTitleBlink();

						// reset seek bar since we are just starting
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
					}
					break;

					// stopped
					case Stopped: {
						// The seek bar is looked up again because onStop cleared the field.
						if (seekBar == null) seekBar = findViewById(R.id.seekbar);
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						stopTitleBlink();
						if (statusText != null) {
							if (!statusText.equals(getString(R.string.no_track))) {
								// After a stop the title is blanked unless it already reads "no
								// track".
								setTrackTitle("");
							}
						}
					}
					break;

					// playing
					case Playing: {
						// A full refresh restarts the progress updater and takes the duration for
						// the new track.
						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						stopTitleBlink();
					}
					break;

					// paused
					case Paused: {
						// Paused starts the blink, while stopped, preparing and playing stop it.
						updatePlayPauseButtons(false);
						// The blink marks a paused track until another state stops it.
						if (titleBlinker != null) {
							titleBlinker.start();
						}
					}
					break;

					default: {}
				}

				// notify list of item update
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				// Rows are redrawn after every state change so their playing markers match.
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}

			// update seek bar
			else if ("com.wellenix.wisin.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// Position updates are dropped while no seek bar is known, e.g. between onStop
					// and the next refreshPlaybackUi.
					int seekPosition = intent.getIntExtra("com.wellenix.wisin.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					String text = TimeFormat.formatTime(seekPosition);
					setCurrentTimeText(text);
				}
			}

			// update status
			else if ("com.wellenix.wisin.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.wellenix.wisin.extra.NOW_PLAYING_TEXT");
				// An empty text becomes "no track"; while the service is stopped, any text is
				// blanked unless "no track" is already shown.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);

					// clear title if service is stopped
				} else if (audioService != null &&
						audioService.getPlayerState() == AudioService.PlayerState.Stopped) {
					if (statusText != null) {
						if (!statusText.equals(getString(R.string.no_track))) {
							nowPlayingText = "";
						}
					}
				}
				setTrackTitle(nowPlayingText);
			}

			// track changed; nothing to do
			else if ("com.wellenix.wisin.broadcast.TRACK_CHANGED".equals(action)) {

			}

			// handle errors
			else if ("com.wellenix.wisin.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.
						getStringExtra("com.wellenix.wisin.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					// A null error message leaves the title unchanged.
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	// asynchronously sets cached and playing status on items in playlist
	final class CacheSyncTask extends AsyncTask {
		/**
		 * The activity whose fields the background work reads; it must be set before execute, or
		 * the first access throws NullPointerException.
		 */
		Audio464787 activity;

		// does work
		@Override
		protected final Object doInBackground(Object[] args) {
			// Becomes true as soon as any cache entry is changed, telling onPostExecute to redraw.
			boolean updatedList = false;

			// we need a playlist and cache
			if (activity.playlist == null || activity.cacheService == null) {
				// Without a playlist or cache service there is nothing to sync.
				return new Boolean(updatedList);
			}

			// get current connection settings
			boolean isWifi = NetworkUtils.isWifiConnected();
			// Connectivity is sampled once for the whole pass.
			boolean isOnline = NetworkUtils.isNetworkAvailable();

			// handle items individually
			if (activity.audioService != null) { // with current item in service
				// The service's current item is used only when it plays this list; otherwise a
				// placeholder item stands in for the comparison.
				boolean isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
				AudioItem currentItem = isCurrentPlaylist ?
						activity.audioService.getCurrentItem() : AudioItem.empty();
				int size = activity.playlist.size();
				for (int i = 0; i < size; ++i) {
					// Cancellation is checked before each item, so a cancel ends the loop at the
					// next item.
					if (isCancelled()) break;
					AudioItem item = activity.playlist.getItem(i);
					if (item != null) {

						// url for item and whether current item
						String uri = item.uri;
						// Decides below whether a playing or streaming mark still belongs to this
						// item.
						boolean isCurrentItem = item.isSameTrackAs(currentItem);

						// synchronize item, as needed
						if (activity.cacheService.isDownloaded(uri)) {
							// Only entries the cache service reports as downloaded are checked.
							CacheItem cacheItem = activity.cacheService.getItem(uri);

							// pinned items clear completed when they are missing
							if (cacheItem.completed) {
								// A completed entry counts as present only on Wi-Fi with its file
								// found; otherwise its completed mark is cleared.
								boolean fileExists = isWifi &&
										activity.isCachedFilePresent(cacheItem.fileName);
								if (!fileExists) {
									activity.cacheService.setCompleted(uri, false);
									updatedList = true;
								}
							}

							// downloaded items are marked completed or reset
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								// A DOWNLOADED entry becomes completed when its file is present
								// and falls back to NONE otherwise; either way the list is
								// redrawn.
								boolean fileExists = isWifi &&
										activity.isCachedFilePresent(cacheItem.fileName);
								if (fileExists) {
									activity.cacheService.setCompleted(uri, true);
								} else {
									activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
								}
								updatedList = true;
							}

							// download queued items when online
							CacheItem.CacheState itemCacheState = cacheItem.state;
							// Queued entries start downloading at once while online, but only for
							// downloadable, non-live items.
							if (isOnline && itemCacheState == CacheItem.CacheState.QUEUED) {
								// Live streams and non-downloadable items stay queued.
								boolean shouldPlay = item.isDownloadable() && !item.streamInfo.isLive();
								if (shouldPlay) {
									activity.cacheService.downloadNow(item.uri);
								}
							}

							// stop items that are no longer the current track
							else if (itemCacheState == CacheItem.CacheState.PLAYING ||
									itemCacheState == CacheItem.CacheState.STREAMING) {
								// A playing or streaming mark on anything but the service's
								// current track of this list is turned into STOPPED.
								if (!isCurrentPlaylist || !isCurrentItem) {
									activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									updatedList = true;
								}
							}
						}

						// update status of the current track
						if (isCurrentPlaylist && isCurrentItem) {
							// The current track is marked STREAMING or PLAYING while playing and
							// PAUSED while paused; other states leave its mark.
							if (activity.audioService.isPlaying()) {
								activity.cacheService.setStatus(uri, activity.audioService.isStreaming() ?
										CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
								updatedList = true;
							} else if (activity.audioService.isPaused()) {
								activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
								updatedList = true;
							}
						}
					}
				}
			}

			// sync cache information without current item in service
			else {
				// Without a service only the completion checks run; no playing marks change.
				int size = activity.playlist.size();
				for (int i = 0; i < size; ++i) {
					if (isCancelled()) break;
					AudioItem item = activity.playlist.getItem(i);
					if (item != null) {

						// url for item
						String uri = item.uri;

						// synchronize items, as needed
						if (activity.cacheService.isDownloaded(uri)) {
							CacheItem cacheItem = activity.cacheService.getItem(uri);

							// pinned items clear completed when they are missing
							if (cacheItem.completed) {
								boolean fileExists = isWifi &&
										activity.isCachedFilePresent(cacheItem.fileName);
								// A completed entry whose file is still present needs no change,
								// so the loop moves to the next item.
								if (fileExists) continue;
								activity.cacheService.setCompleted(uri, false);
								updatedList = true;
							}

							// downloaded items are marked completed or reset
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								boolean fileExists = isWifi &&
										activity.isCachedFilePresent(cacheItem.fileName);
								if (fileExists) {
									activity.cacheService.setCompleted(uri, true);
								} else {
									activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
								}
								updatedList = true;
							}
						}
					}
				}
			}
			// The result is boxed for the raw AsyncTask signature.
			return new Boolean(updatedList);
		}

		@Override
		protected final void onCancelled() {
		}

		// refreshes list on the main thread
		@Override
		protected final void onPostExecute(Object object) {
			// Runs on the main thread and redraws the rows only when the pass changed something
			// and was not cancelled.
			Boolean updatedList = (Boolean)object;

			// Also requires a recycler view.
			if (!isCancelled() && updatedList && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
