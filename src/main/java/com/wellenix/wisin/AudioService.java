/*
 * Screens hand it a Playlist and send PLAY, PAUSE, STOP, NEXT and PREVIOUS intents. A PLAY either
 * plays at once through playIndex and startTrack, or waits for its playlist to load and then runs
 * through adoptLoadedPlaylist. Each track gets a new MediaPlayer that prepares asynchronously;
 * onPrepared starts it, onCompletion moves to the next index, and errors go to fail and stop.
 * Every state change goes through setState, which mirrors the state onto the playlist, broadcasts
 * it and rebuilds the notification. Static notifications from loader threads reach the live
 * instance through a weak reference and are posted to the main-thread handler.
 */
package com.wellenix.wisin;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.media.app.NotificationCompat.MediaStyle;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;

/**
 * Plays a screen's playlist with MediaPlayer: assets, remote files (their cached copy when
 * AudioCacheService has one) and live streams. Screens bind to it in-process and drive it with
 * intents; it reports through local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, AudioManager.OnAudioFocusChangeListener {
	public enum PlayerState { Stopped, Preparing, Playing, Paused }

	private static final String ACTION="com.wellenix.wisin.audio.action.";
	private static final String EXTRA="com.wellenix.wisin.extra.";
	private static final String BROADCAST="com.wellenix.wisin.broadcast.";
	private static final String CHANNEL_ID="audio_player";
	private static final int NOTIFICATION_ID=1;
	/**
	 * The order must match the icons array in updateNotification. Its indices 1 and 2 are PLAY and
	 * PAUSE, and exactly one of them is shown at a time.
	 */
	private static final String[] NOTIFICATION_ACTIONS={"PREVIOUS", "PLAY", "PAUSE", "STOP", "NEXT"};

	/**
	 * Held weakly so the static field does not keep a destroyed service in memory.
	 */
	private static WeakReference<AudioService> instance=new WeakReference<AudioService>(null);

	/** Index played when playback starts by itself or PLAY has no TRACK_INDEX. */
	public int startIndex;

	/**
	 * volatile, so a read from another thread sees the latest playlist.
	 */
	private volatile Playlist playlist;
	private Playlist expandedShell;
	private PlayerState state=PlayerState.Stopped;
	private AudioItem currentItem;
	private String trackTitle;
	private MediaPlayer player;
	/**
	 * True only between onPrepared and releasePlayer. It guards the position and duration calls.
	 */
	private boolean prepared;
	/**
	 * True only when the source is the item's network uri.
	 */
	private boolean streaming;
	/**
	 * A PLAY waiting for its playlist to load, together with the index it asked for.
	 */
	private String pendingPlaylistId;
	private int pendingIndex;
	private Handler handler;
	private LocalBroadcastManager broadcastManager;
	private AudioManager audioManager;
	private WifiManager.WifiLock wifiLock;
	/**
	 * Tracked so the receiver is registered once and unregistered once; unregisterReceiver throws
	 * for a receiver that is not registered.
	 */
	private boolean noisyReceiverRegistered;
	private final BroadcastReceiver noisyReceiver=new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Audio becoming noisy only pauses playback; nothing resumes it here.
			pause();
		}
	};

	/**
	 * Called by a PlaylistManager on its worker thread after a fresh load. A pending PLAY for
	 * that playlist (from a download's PendingIntent) then plays it; otherwise nothing happens.
	 */
	static void notifyPlaylistLoaded(final Playlist playlist) {
		// The instance is read once. With no live service, the loaded playlist is ignored.
		final AudioService service=instance.get();
		if(service!=null) {
			service.handler.post(new Runnable() {
				@Override
				public void run() {
					service.adoptLoadedPlaylist(playlist);
				}
			});
		}
	}

	/** Called by a PlaylistManager with the unexpanded playlist before it is replaced. */
	static void notifyPlaylistExpanded(final Playlist original) {
		final AudioService service=instance.get();
		if(service!=null) {
			service.handler.post(new Runnable() {
				@Override
				public void run() {
					service.expandedShell=original;
				}
			});
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Later instances replace earlier ones, so the static calls always reach the newest
		// service.
		instance=new WeakReference<AudioService>(this);
		handler=new Handler(Looper.getMainLooper());
		broadcastManager=LocalBroadcastManager.getInstance(this);
		audioManager=(AudioManager)getSystemService(AUDIO_SERVICE);
		WifiManager wifiManager=(WifiManager)getApplicationContext().getSystemService(WIFI_SERVICE);
		if(wifiManager!=null) {
			wifiLock=wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "AudioService");
			// Not reference-counted, so a single release drops the lock however many tracks
			// acquired it.
			wifiLock.setReferenceCounted(false);
		}
		NetworkUtils.init(this);
		// On Android O and later, the channel must exist before a notification is posted to
		// CHANNEL_ID.
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O) {
			NotificationChannel channel=new NotificationChannel(CHANNEL_ID, getString(R.string.audio_player_notification_channel), NotificationManager.IMPORTANCE_LOW);
			((NotificationManager)getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
		}
	}

	@Override
	public void onDestroy() {
		stop();
		// Clears the reference only when no newer instance has replaced this one.
		if(instance.get()==this) {
			instance.clear();
		}
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return(new ServiceBinder<AudioService>(this));
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent gives a null action, which matches nothing, so the call does nothing.
		String action=(intent==null) ? null : intent.getAction();
		if(getPlayAction().equals(action)) {
			play(intent);
		} else if(getPauseAction().equals(action)) {
			pause();
		} else if(getStopAction().equals(action)) {
			stop();
		} else if(getNextAction().equals(action)) {
			if(playlist!=null) {
				// playIndex ignores an index for which the playlist gives no item.
				playIndex(playlist.advance(Playlist.AdvanceReason.MANUAL));
			}
		} else if(getPreviousAction().equals(action)) {
			if(playlist!=null) {
				playIndex(playlist.previous());
			}
		}
		return(START_NOT_STICKY);
	}

	public String getPlayAction() {
		return(ACTION+"PLAY");
	}

	public String getPauseAction() {
		return(ACTION+"PAUSE");
	}

	public String getStopAction() {
		return(ACTION+"STOP");
	}

	public String getNextAction() {
		return(ACTION+"NEXT");
	}

	public String getPreviousAction() {
		return(ACTION+"PREVIOUS");
	}

	public Playlist getPlaylist() {
		return(playlist);
	}

	/** Never starts or interrupts playback. */
	public void setPlaylist(Playlist playlist) {
		this.playlist=playlist;
	}

	/** When set while stopped, the track at startIndex starts playing. */
	public void setPlayWhenReady(boolean playWhenReady) {
		// Only a stopped player starts; a paused one is not resumed here.
		if(playWhenReady&&(state==PlayerState.Stopped)) {
			playIndex(startIndex);
		}
	}

	public PlayerState getPlayerState() {
		return(state);
	}

	public AudioItem getCurrentItem() {
		return(currentItem);
	}

	public boolean isPlaying() {
		return(state==PlayerState.Playing);
	}

	public boolean isPaused() {
		return(state==PlayerState.Paused);
	}

	public boolean isStopped() {
		return(state==PlayerState.Stopped);
	}

	public boolean isPreparing() {
		return(state==PlayerState.Preparing);
	}

	/** Playing or about to; never while paused. */
	public boolean isActive() {
		return((state==PlayerState.Playing)||(state==PlayerState.Preparing));
	}

	/** The current track plays from the network, not from a cached file or an asset. */
	public boolean isStreaming() {
		return(hasTrack()&&streaming);
	}

	public boolean hasTrack() {
		return(state!=PlayerState.Stopped);
	}

	public String getTrackTitle() {
		return((trackTitle==null) ? "" : trackTitle);
	}

	private boolean isSeekable() {
		// A live kind has no usable position or duration.
		return(prepared&&(currentItem!=null)&&!currentItem.streamInfo.isLive());
	}

	/** Milliseconds; -1 when unknown or live. */
	public int getPosition() {
		return(isSeekable() ? player.getCurrentPosition() : -1);
	}

	/** Milliseconds; -1 when unknown or live. */
	public int getDuration() {
		return(isSeekable() ? player.getDuration() : -1);
	}

	public void seekTo(int position) {
		if(isSeekable()) {
			player.seekTo(position);
			// Screens hear about every seek through POSITION_CHANGED, but only when the seek was
			// made.
			Intent intent=broadcast("POSITION_CHANGED");
			intent.putExtra(EXTRA+"SEEK_POSITION", position);
			broadcastManager.sendBroadcast(intent);
		}
	}

	private SharedPreferences getModePreferences() {
		return(getSharedPreferences("com.wellenix.wisin.AudioActivity", Context.MODE_PRIVATE));
	}

	/**
	 * Returns the constant whose name is stored. A missing or unknown name, such as "foo", gives
	 * the fallback.
	 */
	private static <T extends Enum<T>> T savedMode(SharedPreferences preferences, String key, T fallback) {
		String name=preferences.getString(key, fallback.name());
		for(T mode : fallback.getDeclaringClass().getEnumConstants()) {
			if(mode.name().equals(name)) {
				return(mode);
			}
		}
		return(fallback);
	}

	/** The repeat mode is global: the screens and the service keep it in the same preferences. */
	public Playlist.RepeatMode getSavedRepeatMode() {
		return(savedMode(getModePreferences(), "REPEAT_MODE", Playlist.RepeatMode.OFF));
	}

	public void setRepeatMode(Playlist.RepeatMode repeatMode) {
		// Saved first, so a playlist loaded later also gets the new mode through
		// adoptLoadedPlaylist.
		getModePreferences().edit().putString("REPEAT_MODE", repeatMode.name()).apply();
		if(playlist!=null) {
			playlist.repeatMode=repeatMode;
		}
	}

	public Playlist.ShuffleMode getSavedShuffleMode() {
		// Unlike the repeat mode, it is read from the current playlist rather than from the
		// preferences.
		return((playlist!=null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL);
	}

	private Intent broadcast(String name) {
		Intent intent=new Intent(BROADCAST+name);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		return(intent);
	}

	private void broadcastText(String text) {
		broadcastManager.sendBroadcast(broadcast("NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA+"NOW_PLAYING_TEXT", text));
	}

	private void setState(PlayerState newState) {
		// Skipping a same-state call avoids repeated broadcasts and notification rebuilds.
		if(state==newState) {
			return;
		}
		state=newState;
		if(playlist!=null) {
			playlist.playerState=newState;
		}
		broadcastManager.sendBroadcast(broadcast("STATE_CHANGED")
				.putExtra(EXTRA+"STATE", newState.name()).putExtra(EXTRA+"PLAYER_TYPE", PlayerType.STREAM.ordinal()));
		updateNotification();
	}

	/** PLAY: a track of the service's playlist, or of a playlist that must be loaded first. */
	private void play(Intent intent) {
		int index=intent.getIntExtra(EXTRA+"TRACK_INDEX", startIndex);
		String playlistId=intent.getStringExtra(EXTRA+"PLAYLIST_ID");
		// A PLAY for a playlist other than the current one is stored and waits. A matching or
		// missing id plays from the current playlist.
		if((playlistId!=null)&&((playlist==null)||!playlistId.equals(playlist.className))) {
			pendingPlaylistId=playlistId;
			pendingIndex=index;
			String title=intent.getStringExtra(EXTRA+"TITLE");
			// The title is broadcast at once, so screens show it while the playlist loads.
			if(title!=null) {
				trackTitle=title;
				broadcastText(title);
			}
			PendingIntent load=intent.getParcelableExtra(EXTRA+"PLAYLIST_LOAD_INTENT");
			if(load!=null) {
				try {
					// The playlist load is started through the PendingIntent. Without one, the
					// request waits for any load notification that matches the id.
					load.send();
				} catch(PendingIntent.CanceledException e) {
					// A cancelled load drops the request, so a later load of that playlist does
					// not start playing.
					pendingPlaylistId=null;
				}
			}
			return;
		}
		playIndex(index);
	}

	private void adoptLoadedPlaylist(Playlist loaded) {
		// Only a load that matches the waiting request is adopted; any other load leaves the
		// service untouched.
		if((loaded==null)||(pendingPlaylistId==null)||!pendingPlaylistId.equals(loaded.className)) {
			return;
		}
		pendingPlaylistId=null;
		// The saved repeat and shuffle modes are applied to the newly loaded playlist.
		loaded.repeatMode=getSavedRepeatMode();
		loaded.shuffleMode=savedMode(getModePreferences(), "PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL);
		if(loaded.shuffleMode==Playlist.ShuffleMode.SHUFFLE) {
			loaded.shuffle();
		}
		playlist=loaded;
		// startTrack is called directly, so the track starts fresh even when it matches the
		// current item.
		startTrack(pendingIndex);
	}

	/** The same track resumes when paused and goes on when playing; any other starts anew. */
	private void playIndex(int index) {
		AudioItem item=(playlist==null) ? null : playlist.getItem(index);
		if(item==null) {
			return;
		}
		// Same track at the current index: a paused player resumes and a preparing or playing one
		// is left alone. A stopped player, another track or another index restarts playback.
		if(AudioItem.isSameTrack(item, currentItem)&&(index==playlist.getCurrentIndex())) {
			if(state==PlayerState.Paused) {
				resume();
				return;
			}
			if(isActive()) {
				return;
			}
		}
		startTrack(index);
	}

	private void startTrack(int index) {
		AudioItem item=playlist.getItem(index);
		if(item==null) {
			return;
		}
		// Releasing first also drops the old Wi-Fi lock, noisy receiver and audio focus before new
		// ones are taken.
		releasePlayer();
		playlist.setCurrentIndex(index);
		currentItem=item;
		// An empty or null title falls back to the uri.
		trackTitle=((item.title!=null)&&(item.title.length()>0)) ? item.title : item.uri;
		streaming=false;
		player=new MediaPlayer();
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		// TRACK_CHANGED and the new text go out before the Preparing state.
		broadcastManager.sendBroadcast(broadcast("TRACK_CHANGED"));
		broadcastText(trackTitle);
		setState(PlayerState.Preparing);
		try {
			// Source order: a complete cached copy, then an asset, then the network. Only the
			// network case sets streaming and takes the Wi-Fi lock.
			String cachedPath=cachedPath(item);
			if(cachedPath!=null) {
				player.setDataSource(cachedPath);
			} else if(item.isAsset()) {
				String folder=playlist.folder;
				// Asset paths are relative to the playlist folder when it is set: folder "music"
				// and uri "a.mp3" open "music/a.mp3".
				AssetFileDescriptor descriptor=getAssets().openFd(((folder!=null)&&(folder.length()>0)) ? folder+"/"+item.uri : item.uri);
				player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
				// The descriptor can be closed once setDataSource has returned.
				descriptor.close();
			} else {
				streaming=true;
				if(wifiLock!=null) {
					wifiLock.acquire();
				}
				player.setDataSource(item.uri);
			}
			// Returns at once; onPrepared or onError follows later.
			player.prepareAsync();
		} catch(IOException|RuntimeException e) {
			// A setup failure broadcasts ERROR and stops before focus or the noisy receiver are
			// taken.
			fail();
			return;
		}
		audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
		if(!noisyReceiverRegistered) {
			registerReceiver(noisyReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
			noisyReceiverRegistered=true;
		}
	}

	/** The downloaded copy from the shared cache, when complete and present. */
	private static String cachedPath(AudioItem item) {
		// The cache map name is fixed, and only that map's cache is used. A copy counts only when
		// the item is remote, marked completed and present on disk; otherwise playback streams
		// from the uri.
		AudioCacheMap map=AudioCacheService.getCacheMap("audio_cache.dat");
		if((map==null)||!item.isRemote()||!map.getItem(item.uri).completed) {
			return(null);
		}
		String path=map.getLocalPath(item.uri);
		return(new File(path).isFile() ? path : null);
	}

	@Override
	public void onPrepared(MediaPlayer mediaPlayer) {
		prepared=true;
		// Playback starts as soon as preparation ends.
		mediaPlayer.start();
		setState(PlayerState.Playing);
	}

	@Override
	public void onCompletion(MediaPlayer mediaPlayer) {
		// startTrack is called directly because the state is still Playing. playIndex would see
		// the same track at the same index and do nothing when the next index equals the finished
		// one. A negative index stops playback.
		int next=(playlist==null) ? -1 : playlist.advance(Playlist.AdvanceReason.AUTOMATIC);
		if(next<0) {
			stop();
		} else {
			startTrack(next);
		}
	}

	@Override
	public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
		fail();
		// Returning true marks the error as handled, so MediaPlayer does not also call
		// onCompletion.
		return(true);
	}

	private void fail() {
		// The message is built before stop, which may clear the title.
		String message=getString(R.string.unable_to_play, getTrackTitle());
		broadcastManager.sendBroadcast(broadcast("ERROR").putExtra(EXTRA+"ERROR_MESSAGE", message));
		stop();
	}

	@Override
	public void onAudioFocusChange(int focusChange) {
		// Only LOSS and LOSS_TRANSIENT pause; other focus changes are ignored, and regaining focus
		// does not resume.
		if((focusChange==AudioManager.AUDIOFOCUS_LOSS)||(focusChange==AudioManager.AUDIOFOCUS_LOSS_TRANSIENT)) {
			pause();
		}
	}

	private void pause() {
		// Only a playing track pauses; a preparing one keeps going.
		if(state==PlayerState.Playing) {
			player.pause();
			setState(PlayerState.Paused);
		}
	}

	private void resume() {
		player.start();
		setState(PlayerState.Playing);
	}

	private void stop() {
		releasePlayer();
		currentItem=null;
		// While a playlist load is pending, the title set by play is kept.
		if(pendingPlaylistId==null) {
			trackTitle=null;
		}
		// STATE_CHANGED and the empty text are sent only when the state really changes.
		if(state!=PlayerState.Stopped) {
			setState(PlayerState.Stopped);
			broadcastText("");
		}
	}

	/**
	 * Can be called many times, and releases whatever is held. Audio focus is abandoned on every
	 * call.
	 */
	private void releasePlayer() {
		if(player!=null) {
			player.release();
			player=null;
		}
		prepared=false;
		if((wifiLock!=null)&&wifiLock.isHeld()) {
			wifiLock.release();
		}
		if(noisyReceiverRegistered) {
			unregisterReceiver(noisyReceiver);
			noisyReceiverRegistered=false;
		}
		audioManager.abandonAudioFocus(this);
	}

	/** In the foreground with a notification while preparing or playing; a plain one while paused. */
	private void updateNotification() {
		// Stopped: the foreground ends and the notification is removed.
		if(state==PlayerState.Stopped) {
			stopForeground(true);
			((NotificationManager)getSystemService(NOTIFICATION_SERVICE)).cancel(NOTIFICATION_ID);
			return;
		}
		NotificationCompat.Builder builder=new NotificationCompat.Builder(this, CHANNEL_ID)
				.setSmallIcon(android.R.drawable.ic_media_play)
				.setContentTitle(getTrackTitle())
				.setContentText(getString(R.string.app_name))
				.setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
				.setOnlyAlertOnce(true)
				.setStyle(new MediaStyle().setShowActionsInCompactView(0, 1, 3));
		int[] icons={android.R.drawable.ic_media_previous, android.R.drawable.ic_media_play,
				android.R.drawable.ic_media_pause, android.R.drawable.ic_menu_close_clear_cancel, android.R.drawable.ic_media_next};
		for(int i=0; i<NOTIFICATION_ACTIONS.length; i++) {
			// Exactly one of PLAY and PAUSE is added, so there are always four actions. Compact
			// slots 0, 1 and 3 show PREVIOUS, PAUSE and NEXT while active, and PREVIOUS, PLAY and
			// NEXT otherwise.
			if((i==1&&isActive())||(i==2&&!isActive())) {
				continue;
			}
			Intent intent=new Intent(ACTION+NOTIFICATION_ACTIONS[i], null, this, AudioService.class);
			// Request codes -1 to -5 give each action its own PendingIntent; the content intent
			// uses -10.
			builder.addAction(icons[i], NOTIFICATION_ACTIONS[i], PendingIntent.getService(this, -1-i, intent, 0));
		}
		if((playlist!=null)&&(playlist.className!=null)) {
			// Tapping the notification opens the screen named by the playlist's className and
			// marks the start with fromNotification.
			Intent open=new Intent().setClassName(this, playlist.className).putExtra("fromNotification", true);
			builder.setContentIntent(PendingIntent.getActivity(this, -10, open, 0));
		}
		Notification notification=builder.build();
		if(isActive()) {
			startForeground(NOTIFICATION_ID, notification);
		} else {
			// When paused, the service leaves the foreground but keeps the notification, which is
			// posted again with the PLAY action.
			stopForeground(false);
			((NotificationManager)getSystemService(NOTIFICATION_SERVICE)).notify(NOTIFICATION_ID, notification);
		}
	}
}
