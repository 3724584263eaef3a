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
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A service that manages a combination of a cache and an audio file, and allows both to be manipulated as one entity. There can
 * optionally be multiple caches, depending on the audio file that is currently active. An active audio file is selected by name.
 * When this name is changed, the old cache is automatically saved, and the new cache is automatically loaded.
 * Most methods return immediately, allowing the service to do its work in the background. Apps can query the status of the
 * service via broadcast receivers.
 */
public class AudioCacheService extends Service implements AudioCacheControl
	{
	/**
	 * Static, so the maps outlive a destroyed and recreated service in the same process. Other
	 * services use this store to reach a map by file name.
	 */
	private static Map<String, AudioCacheMap> cacheMaps;
	private long lastChangeTime;
	private long lastSaveTime;
	private int activeDownloads;
	private String currentFilename = "";
	private String queuedFilename = "";
	private Set<String> pendingDownloads;
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	LocalBroadcastManager broadcastManager;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	private String loadingFilename;
	private String savingFilename;
	private StatusCallback externalListener;
	AudioCacheMap cache;
	
	
	/**
	 * Saves the specified cache map in a static in-memory map, keyed by filename.
	 */
	public static void putCacheMap(String fileName, AudioCacheMap map)
		{
		if (fileName != null && fileName.length() > 0)
			{
			if (cacheMaps == null)
				cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
			if (cacheMaps != null)
				{
				// Passing null removes the entry for fileName. Null or empty names are ignored.
				if (map != null)
					cacheMaps.put(fileName, map);
				else
					cacheMaps.remove(fileName);
				}
			}
		}
	
	
	/**
	 * Returns a stored cache map for the specified audio filename. The returned object is a static in-memory object keyed by filename.
	 */
	public static AudioCacheMap getCacheMap(String fileName)
		{
		if (fileName != null && fileName.length() > 0)
			if (cacheMaps != null)
				return cacheMaps.get(fileName);
		// Also returns null for a null or empty name, or when nothing was stored.
		return null;
		}

	
	/**
	 * Listener for file deletion results from the cache map.
	 */
	private AudioCacheMap.CacheMapListener mapListener = new AudioCacheMap.CacheMapListener()
		{
		public final void onFileDeleted(String fromURI, String path, boolean success)
			{
			if (success)
				broadcastDeleted(fromURI, path);
			else
				broadcastErrorFor(fromURI, getString(R.string.unable_to_delete_file, path));
			}
		};

		
	/**
	 * Saves the current cache if it changed since it was last saved.
	 */
	private void saveCurrent()
		{
		if (hasChanged())
			{
			System.currentTimeMillis();
			startSaver(currentFilename, cache);
			}
		}
		
		
	/**
	 * Remembers that the cache file with the specified name was not found.
	 */
	private static void markNotFound(Context context, String fileName)
		{
		if (fileName != null && fileName.length() > 0)
			{
			// The flag is stored under "notfound_" plus the file name, e.g. "notfound_lesson1" for
			// "lesson1", and preload() reads it.
			SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (prefs != null)
				{
				SharedPreferences.Editor ed = prefs.edit();
				if (ed != null)
					{
					ed.putBoolean("notfound_"+fileName, true);
					ed.apply();
					}
				}
			}
		}
		
		
	/**
	 * Starts the AudioCacheSaver service to save the cache to the internal storage file. The cache map is first added to the static map so that
	 * the cache saver can access it.
	 */
	private void startSaver(String fileName, AudioCacheMap cacheMap)
		{
		if (fileName != null && fileName.length() > 0)
			if (cacheMap != null)
				if (!fileName.equals(savingFilename))
					{
					Intent intent = new Intent(this, AudioCacheSaver.class);
					// The map is stored before the service starts, so the saver can look it up by
					// the name in the FILENAME extra.
					AudioCacheService.putCacheMap(fileName, cacheMap);
					intent.putExtra("com.wellenix.wisin.extra.FILENAME", fileName);
					savingFilename = fileName;
					ContextCompat.startForegroundService(this, intent);
					}
		}
	
	
	/**
	 * Switches to the specified filename by first attempting to find a stored cache map for that filename. If it is not found, then load
	 * the cache map with the AudioCacheLoader. If a stored map is found and copyExisting is true, then the existing map is merged into it.
	 */
	private void switchFile(String audioFileName, boolean copyExisting)
		{
		AudioCacheMap mCache = getCacheMap(audioFileName);
		// With no stored map, an empty map is made current and stored at once, and the loader is
		// started. The loader's LOADED broadcast calls switchFile again.
		if (mCache == null)
			{
			cache = new AudioCacheMap(mapListener);
			cache.statusListener = cacheStatusListener;
			AudioCacheService.putCacheMap(audioFileName, cache);
			startLoader(audioFileName);
			}
		else
			{
			mCache.listener = mapListener;
			mCache.statusListener = cacheStatusListener;
			// The identity check keeps a map from merging into itself.
			if (copyExisting && cache != null && mCache != cache)
				mCache.mergeFrom(cache);
			cache = mCache;
			}
		currentFilename = audioFileName;
		}
	
	
	/**
	 * Indicates whether the cache changed since it was last saved.
	 */
	private boolean hasChanged()
		{
		// Every status change sets lastChangeTime, and the saver's SAVED broadcast sets
		// lastSaveTime.
		return lastChangeTime > lastSaveTime;
		}
	

	private NotificationCompat.Builder getNotificationBuilder()
		{
		if (notificationBuilder == null)
			{
			// "audio_cache" must match the channel created in onCreate. The builder is kept so
			// that progress updates change one notification, and setOnlyAlertOnce keeps each
			// update silent.
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
				.setContentTitle(getString(R.string.status_downloading))
				.setCategory(Notification.CATEGORY_SERVICE)
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.setTicker("")
				.setOnlyAlertOnce(true)
				.setOngoing(true)
				.setShowWhen(false);
			}
		return notificationBuilder;
		}
	
	
	private void saveToCache(String fileName)
		{
		startSaver(fileName, cache);
		}
	
	
	private void addPendingDownload(String fromLocation)
		{
		if (pendingDownloads == null)
			pendingDownloads = new ArraySet<String>();
		pendingDownloads.add(fromLocation);
		}
	
	
	/**
	 * Listener that will receive status change messages from the cache. Every time the status of an item in the cache changes, this listener
	 * records the change, broadcasts it and passes it on to the external listener.
	 */
	private AudioCacheControl.StatusCallback cacheStatusListener = new AudioCacheControl.StatusCallback()
		{
		public final void onStatusChanged(String keyName, CacheItem.CacheState state)
			{
			// Every status change marks the cache as unsaved for hasChanged().
			lastChangeTime = System.currentTimeMillis();
			broadcastStatusChange(state, keyName);
			if (externalListener != null)
				externalListener.onStatusChanged(keyName, state);
			}
		};


	final void broadcastError()
		{
		Intent intent = new Intent();
		intent.setAction("com.wellenix.wisin.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.wellenix.wisin.extra.FILE", "");
		broadcastManager.sendBroadcast(intent);
		}


	/**
	 * Starts the AudioCacheLoader service to load the cache file with the specified name.
	 */
	final void startLoader(String fileName)
		{
		if (fileName != null && fileName.length() > 0)
			if (!fileName.equals(loadingFilename))
				{
				Intent intent = new Intent(this, AudioCacheLoader.class);
				intent.putExtra("com.wellenix.wisin.extra.FILENAME", fileName);
				loadingFilename = fileName;
				startService(intent);
				if (fileName.equals(queuedFilename))
					queuedFilename = "";
				}
		}
	
	
	public AudioCacheService()
		{
		super();
		// Created before onCreate so the public accessors have a map. Its status listener is
		// attached in onCreate.
		cache = new AudioCacheMap(mapListener);
		}
	
	
	/**
	 * Sets the current number of completed bytes for the file identified by fromLocation.
	 */
	public final void setProgress(String fromLocation, int completed)
		{
		if (cache != null)
			cache.setProgress(fromLocation, completed);
		}
	
	
	/**
	 * Changes the value of the status for the file identified by fromLocation.
	 */
	public final void setStatus(String fromLocation, CacheItem.CacheState newState)
		{
		if (cache != null)
			cache.setStatus(fromLocation, newState);
		}
	
	
	final void broadcastDownloaded(String fromLocation, String localPath)
		{
		Intent intent = new Intent();
		intent.setAction("com.wellenix.wisin.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.wellenix.wisin.extra.FROM_URI", fromLocation);
		intent.putExtra("com.wellenix.wisin.extra.TO_PATH", localPath);
		broadcastManager.sendBroadcast(intent);
		}


	/**
	 * Sets the completed state of the file identified by fromLocation.
	 */
	public final void setCompleted(String fromLocation, boolean completed)
		{
		if (cache != null)
			cache.setCompleted(fromLocation, completed);
		}
	
	
	/**
	 * Queue a file to be downloaded and cached. If the file is already queued, then true is returned. Unless overwrite is true, a file that is
	 * in the cache and exists locally is not downloaded again, and true is returned. Otherwise the file is queued for download, and true is
	 * returned. If autoplayIntent is not null, then that intent will be sent when the download completes successfully. If the network is
	 * not available, this method will return false.
	 */
	public final boolean download(String fromLocation, boolean overwrite, boolean autoPlay, PendingIntent autoplayIntent)
		{
		// A location already pending returns at once, without being counted again.
		if (isQueued(fromLocation))
			return true;
		if (cache != null)
			if (fromLocation != null && fromLocation.length() > 0)
				{
				boolean contains = false;
				if (!overwrite)
					{
					contains = cache.contains(fromLocation);
					// A cache entry counts as present only if its local file still exists.
					// Otherwise the file is downloaded again.
					if (contains)
						{
						String localPath = cache.getLocalPath(fromLocation);
						File file = new File(localPath);
						if (file.exists())
							{
							cache.setStatus(fromLocation, CacheItem.CacheState.READY);
							Intent intent = new Intent();
							intent.setAction("com.wellenix.wisin.AudioCache.broadcast.ALREADY_IN_CACHE");
							intent.addCategory(Intent.CATEGORY_DEFAULT);
							intent.putExtra("com.wellenix.wisin.extra.FROM_URI", fromLocation);
							intent.putExtra("com.wellenix.wisin.extra.TO_PATH", localPath);
							broadcastManager.sendBroadcast(intent);
							return true;
							}
						}
					}
				if (NetworkUtils.isNetworkAvailable())
					{
					//Put this service in the foreground until the download is complete
					android.app.Notification n = getNotificationBuilder()
							.setContentText("")
							.build();
					// Each download handed to the downloader is counted. The count drops on DOWNLOADED, CANCELLED or
					// ERROR from the downloader and on results from the updater, and the service leaves the
					// foreground at zero.
					activeDownloads++;
					startForeground(R.id.audio_download_notification, n);
					cache.setStatus(fromLocation, CacheItem.CacheState.QUEUED);
					File cacheDir = new File(cache.getCacheDirectory());
					// The cache directory is created before the downloader writes into it. mkdirs
					// does nothing if the directory already exists.
					cacheDir.mkdirs();
					String localPath = cache.generateLocalPath(fromLocation);	//Generate the local path from the URL
					cache.setLocalPath(fromLocation, localPath);
					Intent intent = new Intent(this, FileDownloader.class);
					intent.putExtra("com.wellenix.wisin.extra.FROM_URI", fromLocation);
					intent.putExtra("com.wellenix.wisin.extra.TO_PATH", cache.getLocalPath(fromLocation));
					intent.putExtra("com.wellenix.wisin.extra.ACCEPT_HEADER", "audio/*");
					intent.putExtra("com.wellenix.wisin.extra.AUTOPLAY", autoPlay);
					// The download is tagged with the cache file that was current when it started.
					// FileDownloaderReceiver compares this tag with currentFilename to decide
					// whether a result belongs to the loaded cache or must be forwarded to
					// AudioCacheUpdater for another cache file.
					intent.putExtra("com.wellenix.wisin.extra.AUDIO_CACHE_FILENAME", currentFilename);
					intent.putExtra("com.wellenix.wisin.extra.TIMESTAMP", System.currentTimeMillis());
					if (autoplayIntent != null)
						intent.putExtra("com.wellenix.wisin.extra.AUTOPLAY_INTENT", autoplayIntent);
					intent.putExtra("com.wellenix.wisin.extra.OVERWRITE", overwrite);
					ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
					unacceptableMimeTypes.add("text/html");
					intent.putStringArrayListExtra("com.wellenix.wisin.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
					startService(intent);
					// Recorded after the service is started. isQueued reads this set.
					addPendingDownload(fromLocation);
					return true;
					}
				}
		return false;
		}
	
	
	final void broadcastDeleted(String fromLocation, String localPath)
		{
		Intent intent = new Intent();
		intent.setAction("com.wellenix.wisin.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.wellenix.wisin.extra.FROM_URI", fromLocation);
		intent.putExtra("com.wellenix.wisin.extra.TO_PATH", localPath);
		broadcastManager.sendBroadcast(intent);
		}


	/**
	 * Requests that the specified cache file be preloaded. Nothing is done if the file was previously not found or if it is the current file.
	 * Once loaded, the current cache is merged into it.
	 */
	public final void preload(String fileName)
		{
		if (fileName.length() > 0)
			{
			boolean isMissing = false;
			if (fileName.length() > 0)
				{
				SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
				if (prefs != null)
					isMissing = prefs.getBoolean("notfound_"+fileName, false);
				}
			// A file once reported missing is not requested again, and the current file is already
			// in memory.
			if (!isMissing)
				{
				if (!fileName.equals(currentFilename))
					{
					Intent intent = new Intent(this, AudioCacheLoader.class);
					intent.putExtra("com.wellenix.wisin.extra.FILENAME", fileName);
					// MERGE_AND_DELETE routes the loader's result to the merge branch of
					// AudioCacheLoaderReceiver.
					intent.putExtra("com.wellenix.wisin.extra.MERGE_AND_DELETE", true);
					startService(intent);			
					}
				}
			}
		}
	
	
	final void broadcastErrorFor(String fromLocation, String message)
		{
		Intent intent = new Intent();
		intent.setAction("com.wellenix.wisin.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.wellenix.wisin.extra.ERROR_MESSAGE", message);
		intent.putExtra("com.wellenix.wisin.extra.FILE", fromLocation);
		broadcastManager.sendBroadcast(intent);
		}


	@Override
	/**
	 * Selects the audio file ID. When changed, the service loads the (optional) cache so that the new file ID can be used.
	 */
	public final void selectFile(String fromLocation)
		{
		if (fromLocation.length() > 0)
			{
			if (cache != null)
				{
				if (fromLocation.equals(currentFilename))
					return;
				if (currentFilename != null && currentFilename.length() > 0)
					{
					// The outgoing cache is stored and saved under its own name before the switch.
					putCacheMap(currentFilename, cache);
					saveToCache(currentFilename);
					}
				else
					{
					// On the first selection, entries gathered before any file was chosen are
					// merged into the selected file's cache.
					switchFile(fromLocation, true);
					return;
					}
				}
			switchFile(fromLocation, false);
			}
		}
	
	
	/**
	 * Indicates whether or not the file identified by fromLocation is queued for download.
	 */
	final boolean isQueued(String fromLocation)
		{
		return pendingDownloads != null && fromLocation != null && pendingDownloads.contains(fromLocation);
		}


	/**
	 * Requests that the file identified by fromLocation be downloaded, without overwriting and without autoplay.
	 * This method returns true if the file is already in the cache, already queued, or was queued for download.
	 */
	public final boolean downloadNow(String fromLocation)
		{
		return download(fromLocation, false, false, null);
		}


	/**
	 * Requests that the download of the specified file be cancelled if it is queued or being downloaded.
	 * @param fromLocation The unique ID of the file
	 */
	public final void cancelDownload(String fromLocation)
		{
		if (cache != null)
			if (fromLocation != null && fromLocation.length() > 0)
				{
				CacheItem.CacheState state = cache.getStatus(fromLocation);
				// Other states have nothing to cancel. The count is adjusted when the downloader's
				// CANCELLED broadcast arrives.
				if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING)
					{
					Intent intent = new Intent("com.wellenix.wisin.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
					intent.putExtra("com.wellenix.wisin.extra.FROM_URI", fromLocation);
					intent.putExtra("com.wellenix.wisin.extra.TIMESTAMP", System.currentTimeMillis());
					intent.putExtra("com.wellenix.wisin.extra.AUDIO_CACHE_FILENAME", currentFilename);
					startService(intent);
					}
				}
		}
		
		
	/**
	 * Deletes the local file associated with fromLocation and marks the item as not downloaded.
	 */
	public final boolean deleteFile(final String fromLocation)
		{
		if (this.cache != null)
			if (fromLocation != null && fromLocation.length() > 0)
				{
				if (cache.contains(fromLocation))
					{
					final String path = cache.getLocalPath(fromLocation);
					if (path != null && path.length() > 0)
						{
						File file = new File(path);
						if (file.exists())
							{
							// The file is deleted in the background. The item is reset and DELETED
							// is broadcast only once deletion succeeds.
							FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback()
								{
								public void onDeleteResult(boolean success)
									{
									if (success)
										{
										cache.setCompleted(fromLocation, false);
										cache.setStatus(fromLocation, CacheItem.CacheState.READY);
										broadcastDeleted(fromLocation, path);
										}
									else
										broadcastErrorFor(fromLocation, getString(R.string.unable_to_delete_file, path));
									}
								});
							task.execute(path);
							return true;
							}
						else
							{
							// With no file on disk, the item is reset at once and no DELETED
							// broadcast is sent.
							this.cache.setCompleted(fromLocation, false);
							this.cache.setStatus(fromLocation, CacheItem.CacheState.READY);
							return true;
							}
						}
					return true;
					}
				}
		return false;
		}

		
	/**
	 * Returns the cache status of the file identified by fromLocation.
	 */
	public final CacheItem getItem(String fromLocation)
		{
		// After onDestroy the cache is null, and an empty item is returned.
		return this.cache != null ? this.cache.getItem(fromLocation) : CacheItem.empty();
		}
	
	
	final void broadcastStatusChange(CacheItem.CacheState state, String keyName)
		{
		Intent intent = new Intent();
		intent.setAction("com.wellenix.wisin.AudioCache.broadcast.STATUS_CHANGE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.wellenix.wisin.extra.STATUS", state.name());
		intent.putExtra("com.wellenix.wisin.extra.FILE", keyName);
		broadcastManager.sendBroadcast(intent);
		}
	
		
	/**
	 * Indicates whether or not the file identified by fromLocation has been completely downloaded.
	 */	
	public final boolean isDownloaded(String fromLocation)
		{
		return this.cache != null ? this.cache.isDownloaded(fromLocation) : false;
		}


	/**
	 * Indicates whether or not the file identified by fromLocation is in the cache.
	 */
	public final boolean isInCache(String fromLocation)
		{
		return this.cache != null ? this.cache.contains(fromLocation) : false;
		}


	/**
	 * Returns the local path of the file identified by fromLocation.
	 */
	public final String getLocalPath(String fromLocation)
		{
		return this.cache != null ? this.cache.getLocalPath(fromLocation) : "";
		}


	/**
	 * Returns the path of a cached file given by its name; an absolute name is returned as it is.
	 */
	public final String getFilePath(String fileName)
		{
		File file = new File(fileName);
		return file.isAbsolute() ? fileName : new File(cache.getCacheDirectory(), fileName).getPath();
		}

	
	/**
	 * Inner class for receiving progress and other broadcasts from the downloader service.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
		{
		@Override
		public void onReceive(Context context, Intent intent)
			{
			String action = intent.getAction();
			//Broadcasts for other cache files are handled only for items in the current cache
			String targetFilename = intent.getStringExtra("com.wellenix.wisin.extra.AUDIO_CACHE_FILENAME");
			// A broadcast without the tag never counts as belonging to the current file.
			boolean isCurrentFile = (targetFilename != null && targetFilename.equals(currentFilename));
			if ("com.wellenix.wisin.FileDownloader.broadcast.DOWNLOADING".equals(action))
				{
				String fromLocation = intent.getStringExtra("com.wellenix.wisin.extra.FROM_URI");
				if (fromLocation != null && fromLocation.length() > 0)
					if (isCurrentFile || cache.isDownloaded(fromLocation))
						{
						String localPath = intent.getStringExtra("com.wellenix.wisin.extra.TO_PATH");
						cache.setStatus(fromLocation, CacheItem.CacheState.DOWNLOADING);
						addPendingDownload(fromLocation);
						broadcastDownloading(fromLocation, localPath);
						}
				}
			if ("com.wellenix.wisin.FileDownloader.broadcast.DOWNLOADED".equals(action))
				{
				String fromLocation = intent.getStringExtra("com.wellenix.wisin.extra.FROM_URI");
				if (fromLocation != null && fromLocation.length() > 0)
					{
					if (isCurrentFile || cache.isDownloaded(fromLocation))
						{
						String localPath = intent.getStringExtra("com.wellenix.wisin.extra.TO_PATH");
						cache.setCompleted(fromLocation, true);
						cache.setStatus(fromLocation, CacheItem.CacheState.DOWNLOADED);
						if (intent.getBooleanExtra("com.wellenix.wisin.extra.AUTOPLAY", false))
							{
							PendingIntent autoPlayIntent = intent.getParcelableExtra("com.wellenix.wisin.extra.AUTOPLAY_INTENT");
							if (autoPlayIntent != null)
								try {
									autoPlayIntent.send();
									} catch (PendingIntent.CanceledException e)
									{
									}
							}
						// A result for the current cache file was always counted by download(). A
						// result for another cache file is counted only if this instance still
						// holds it as pending, so results never counted here leave activeDownloads
						// unchanged.
						boolean decreaseCount = isCurrentFile ? true : isQueued(fromLocation);
						//Remove it from the pending downloads, and decrease the count if it was counted
						if (pendingDownloads != null)
							{
							pendingDownloads.remove(fromLocation);
							// The set is dropped when it becomes empty. addPendingDownload
							// recreates it, and isQueued treats null as empty.
							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
							}
						broadcastDownloaded(fromLocation, localPath);
						if (decreaseCount)
							{
							activeDownloads--;
							// Clamped at zero so that extra decrements cannot leave the count
							// negative. Reaching zero saves the cache before leaving the
							// foreground, so the final states of the finished downloads are
							// written.
							if (activeDownloads <= 0)
								{
								activeDownloads = 0;
								saveCurrent();
								stopForeground(true);
								}
							}
						}
				// A download tagged with another cache file is forwarded to AudioCacheUpdater,
				// which gets that file name as AUDIO_CACHE_FILENAME. When the current cache also
				// marks the item as downloaded, both this block and the one above run.
				if (!isCurrentFile)
					{
					String localPath = intent.getStringExtra("com.wellenix.wisin.extra.TO_PATH");
					if (targetFilename != null && !targetFilename.isEmpty()
							&& fromLocation != null && !fromLocation.isEmpty()
							&& localPath != null && !localPath.isEmpty())
						{
						Intent newIntent = new Intent("com.wellenix.wisin.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
						if (intent != null)
							newIntent.putExtras(intent.getExtras());
						newIntent.putExtra("com.wellenix.wisin.extra.AUDIO_CACHE_FILENAME", targetFilename);
						newIntent.putExtra("com.wellenix.wisin.extra.KEY", fromLocation);
						newIntent.putExtra("com.wellenix.wisin.extra.PATH", localPath);
						// On Android 8 and later, a service started with startForegroundService
						// must call startForeground soon after it starts, or the system treats it
						// as a failure.
						ContextCompat.startForegroundService(AudioCacheService.this, newIntent);
						}
					}
				}
				}
			if ("com.wellenix.wisin.FileDownloader.broadcast.PROGRESS".equals(action))
				{
				String fromLocation = intent.getStringExtra("com.wellenix.wisin.extra.FROM_URI");
				if (fromLocation != null && fromLocation.length() > 0)
					if (isCurrentFile || cache.isDownloaded(fromLocation))
						{
						long progress = intent.getLongExtra("com.wellenix.wisin.extra.PROGRESS_BYTES", 0);
						long total = intent.getLongExtra("com.wellenix.wisin.extra.TOTAL_BYTES", 0);
						String localPath = intent.getStringExtra("com.wellenix.wisin.extra.TO_PATH");
						//Extract the filename from the path, which may use forward or back slashes
						String filename = "";
						if (localPath != null)
							{
							filename = localPath;
							// The forward slash is searched first, and the backslash only when
							// there is none. "/sdcard/cache/track.mp3" gives "track.mp3",
							// "C:\audio\b.mp3" gives "b.mp3", and "a/b\c" gives "b\c". With no
							// separator, the whole path is kept.
							int separatorPos = filename.lastIndexOf('/');
							if (separatorPos < 0)
								separatorPos = filename.lastIndexOf('\\');
							if (separatorPos >= 0)
								filename = filename.substring(separatorPos+1);
							}
						Notification n = getNotificationBuilder()
							.setContentText(filename)
							.setProgress((int)total, (int)progress, false)
							.build();
						// Using the same id as startForeground replaces the foreground
						// notification instead of adding a second one.
						notificationManager.notify(R.id.audio_download_notification, n);
						}
				}
			if ("com.wellenix.wisin.FileDownloader.broadcast.CANCELLED".equals(action))
				{
				String fromLocation = intent.getStringExtra("com.wellenix.wisin.extra.FROM_URI");
				if (fromLocation != null && fromLocation.length() > 0)
					if (isCurrentFile || cache.isDownloaded(fromLocation))
						{
						cache.setStatus(fromLocation, CacheItem.CacheState.CANCELLED);
						// As with DOWNLOADED, only a result for the current file or one still
						// pending here lowers the count.
						if (isCurrentFile || isQueued(fromLocation))
							{
							if (pendingDownloads != null)
								{
								pendingDownloads.remove(fromLocation);
								if (pendingDownloads.isEmpty())
									pendingDownloads = null;
								}
							activeDownloads--;
							if (activeDownloads <= 0)
								{
								activeDownloads = 0;
								saveCurrent();
								stopForeground(true);
								}
							}
						}
				}
			if ("com.wellenix.wisin.FileDownloader.broadcast.ERROR".equals(action))
				{
				String fromLocation = intent.getStringExtra("com.wellenix.wisin.extra.FROM_URI");
				if (fromLocation != null && fromLocation.length() > 0)
					if (isCurrentFile || cache.isDownloaded(fromLocation))
						{
						cache.setStatus(fromLocation, CacheItem.CacheState.ERROR);
						String errorMessage = intent.getStringExtra("com.wellenix.wisin.extra.ERROR_MESSAGE");
						if (errorMessage != null && errorMessage.length() > 0)
							broadcastErrorFor(fromLocation, errorMessage);
						else
							broadcastError();
						if (isCurrentFile || isQueued(fromLocation))
							{
							if (pendingDownloads != null)
								{
								pendingDownloads.remove(fromLocation);
								if (pendingDownloads.isEmpty())
									pendingDownloads = null;
								}
							activeDownloads--;
							if (activeDownloads <= 0)
								{
								activeDownloads = 0;
								saveCurrent();
								stopForeground(true);
								}
							}
						}
				}
			}
		}
	
	/**
	 * Inner class for receiving status broadcasts from the saver service.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver
		{
		@Override
		public void onReceive(Context context, Intent intent)
			{
			String action = intent.getAction();
			if ("com.wellenix.wisin.AudioCacheSaver.broadcast.SAVED".equals(action))
				{
				String fileName = intent.getStringExtra("com.wellenix.wisin.extra.FILENAME");
				if (fileName != null)
					if (fileName.equals(savingFilename))
						{
						//Update the last save time
						lastSaveTime = System.currentTimeMillis();
						broadcastSaved(fileName);
						savingFilename = "";
						// Once the save ends, whatever the outcome, a queued file name gets its
						// load started.
						if (queuedFilename != null && queuedFilename.length() > 0)
							{
							startLoader(queuedFilename);
							queuedFilename = "";
							}
						}
				}
			else
			if ("com.wellenix.wisin.AudioCacheSaver.broadcast.CANCELLED".equals(action))
				{
				String fileName = intent.getStringExtra("com.wellenix.wisin.extra.FILENAME");
				if (fileName != null)
					if (fileName.equals(savingFilename))
						{
						broadcastCancelled(fileName);
						savingFilename = "";
						if (queuedFilename != null && queuedFilename.length() > 0)
							{
							startLoader(queuedFilename);
							queuedFilename = "";
							}
						}
				}
			else
			if ("com.wellenix.wisin.AudioCacheSaver.broadcast.ERROR".equals(action))
				{
				String fileName = intent.getStringExtra("com.wellenix.wisin.extra.FILENAME");
				if (fileName != null)
					if (fileName.equals(savingFilename))
						{
						broadcastError();
						savingFilename = "";
						if (queuedFilename != null && queuedFilename.length() > 0)
							{
							startLoader(queuedFilename);
							queuedFilename = "";
							}
						}
				}
			}
		}


	/**
	 * Inner class for receiving relay broadcasts from the updater service.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver
		{
		@Override
		public void onReceive(Context context, Intent intent)
			{
			String action = intent.getAction();
			if ("com.wellenix.wisin.AudioCacheUpdater.broadcast.SAVED".equals(action))
				{
				String fromLocation = intent.getStringExtra("com.wellenix.wisin.extra.KEY");
				if (fromLocation != null && fromLocation.length() > 0)
					{
					String localPath = intent.getStringExtra("com.wellenix.wisin.extra.PATH");
					// For a download forwarded to another cache file, autoplay is triggered here
					// once the updater reports SAVED, not in FileDownloaderReceiver.
					if (intent.getBooleanExtra("com.wellenix.wisin.extra.AUTOPLAY", false))
						{
						PendingIntent autoPlayIntent = intent.getParcelableExtra("com.wellenix.wisin.extra.AUTOPLAY_INTENT");
						if (autoPlayIntent != null)
							try {
								autoPlayIntent.send();
								} catch (PendingIntent.CanceledException e)
								{
								}
						}
					// Only a download still pending in this instance lowers the count. Any other
					// result is only broadcast.
					if (isQueued(fromLocation))
						{
						//Remove it from the pending downloads and decrease the count
						if (pendingDownloads != null)
							{
							pendingDownloads.remove(fromLocation);
							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
							}
						broadcastDownloaded(fromLocation, localPath);
						activeDownloads--;
						if (activeDownloads <= 0)
							{
							activeDownloads = 0;
							saveCurrent();
							stopForeground(true);
							}
						}
					else
						broadcastDownloaded(fromLocation, localPath);
					}
				}
			else
			if ("com.wellenix.wisin.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
				{
				String fromLocation = intent.getStringExtra("com.wellenix.wisin.extra.KEY");
				if (fromLocation != null && fromLocation.length() > 0)
					if (isQueued(fromLocation))
						{
						if (pendingDownloads != null)
							{
							pendingDownloads.remove(fromLocation);
							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
							}
						activeDownloads--;
						if (activeDownloads <= 0)
							{
							activeDownloads = 0;
							saveCurrent();
							stopForeground(true);
							}
						}
				}
			else
			if ("com.wellenix.wisin.AudioCacheUpdater.broadcast.ERROR".equals(action))
				{
				String fromLocation = intent.getStringExtra("com.wellenix.wisin.extra.KEY");
				if (fromLocation != null && fromLocation.length() > 0)
					if (isQueued(fromLocation))
						{
						if (pendingDownloads != null)
							{
							pendingDownloads.remove(fromLocation);
							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
							}
						activeDownloads--;
						if (activeDownloads <= 0)
							{
							activeDownloads = 0;
							saveCurrent();
							stopForeground(true);
							}
						}
				}
			}
		}

	
	/**
	 * Inner class for receiving status broadcasts from the loader service.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver
		{
		@Override
		public void onReceive(Context context, Intent intent)
			{
			String action = intent.getAction();
			if ("com.wellenix.wisin.AudioCacheLoader.broadcast.LOADED".equals(action))
				{
				String fileName = intent.getStringExtra("com.wellenix.wisin.extra.FILENAME");
				if (fileName != null && fileName.length() > 0)
					{
					// MERGE_AND_DELETE marks the loads requested by preload().
					if (intent.getBooleanExtra("com.wellenix.wisin.extra.MERGE_AND_DELETE", false))
						{
						//Merge the current cache into the loaded one, make it current and delete the loaded file
						boolean success = false;
						if (fileName != null && fileName.length() > 0)
							if (!fileName.equals(currentFilename))
								{
								AudioCacheMap map = getCacheMap(fileName);
								if (map != null)
									{
									// The loaded map becomes current with the previous cache
									// merged into it, and is stored under currentFilename. The
									// file it came from is deleted from internal storage, marked
									// not found and removed from the static store, so preload()
									// will not request it again.
									map.listener = mapListener;
									map.statusListener = cacheStatusListener;
									if (map != cache && cache != null)
										map.mergeFrom(cache);
									cache = map;
									putCacheMap(currentFilename, cache);
									File file = getFileStreamPath(fileName);
									final String path = file.getAbsolutePath();
									if (file.exists())
										{
										FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback()
											{
											public void onDeleteResult(boolean deleted)
												{
												//Nothing to do after the file is deleted
												}
											});
										task.execute(path);
										}
									markNotFound(AudioCacheService.this, fileName);
									if (fileName != null && fileName.length() > 0)
										if (cacheMaps != null)
											cacheMaps.remove(fileName);
									success = true;
									}
								}
						if (success)
							{
							// Bumping lastChangeTime makes hasChanged() true, so the merged result
							// is written by the next saveCurrent().
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(fileName);
							}
						}
					else
						{
						// A plain load result is applied only while its file is still the selected
						// one. Results for a file already switched away from are ignored.
						if (fileName.equals(currentFilename))
							{
							// With copyExisting true, switchFile merges the cache in use into the
							// map stored for fileName, if one is stored, and makes that map
							// current.
							switchFile(fileName, true);
							if (fileName.equals(queuedFilename))
								queuedFilename = "";
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(fileName);
							loadingFilename = "";	//Indicate that loading is complete
							}
						}
					}
				}
			else
			if ("com.wellenix.wisin.AudioCacheLoader.broadcast.CANCELLED".equals(action))
				{
				String fileName = intent.getStringExtra("com.wellenix.wisin.extra.FILENAME");
				if (fileName != null && fileName.equals(loadingFilename))
					{
					broadcastCancelled(fileName);
					loadingFilename = "";
					}
				}
			else
			if ("com.wellenix.wisin.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
				{
				String fileName = intent.getStringExtra("com.wellenix.wisin.extra.FILENAME");
				boolean merge = intent.getBooleanExtra("com.wellenix.wisin.extra.MERGE_AND_DELETE", false);
				// A missing preload target is recorded so that preload() skips it from now on. No
				// error is broadcast for it.
				if (merge)
					markNotFound(AudioCacheService.this, fileName);
				else
					{
					if (fileName != null)
						{
						if (fileName.equals(loadingFilename))
							{
							broadcastError();
							loadingFilename = "";
							}
						}
					}
				}
			else
			if ("com.wellenix.wisin.AudioCacheLoader.broadcast.ERROR".equals(action))
				{
				String fileName = intent.getStringExtra("com.wellenix.wisin.extra.FILENAME");
				boolean merge = intent.getBooleanExtra("com.wellenix.wisin.extra.MERGE_AND_DELETE", false);
				// Errors from preload requests are not reported.
				if (!merge)
					{
					if (fileName != null)
						if (fileName.equals(loadingFilename))
							{
							broadcastError();
							loadingFilename = "";	//Indicate that loading is complete
							}
					}
				}
			}
		}
		
	
	final void broadcastDownloading(String fromLocation, String localPath)
		{
		Intent intent = new Intent();
		intent.setAction("com.wellenix.wisin.AudioCache.broadcast.DOWNLOADING");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.wellenix.wisin.extra.FROM_URI", fromLocation);
		intent.putExtra("com.wellenix.wisin.extra.TO_PATH", localPath);
		broadcastManager.sendBroadcast(intent);
		}


	final void broadcastLoaded(String fileName)
		{
		Intent intent = new Intent();
		intent.setAction("com.wellenix.wisin.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.wellenix.wisin.extra.FILENAME", fileName);
		broadcastManager.sendBroadcast(intent);
		}
	
	
	final void broadcastSaved(String fileName)
		{
		Intent intent = new Intent();
		intent.setAction("com.wellenix.wisin.AudioCache.broadcast.SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.wellenix.wisin.extra.FILENAME", fileName);
		broadcastManager.sendBroadcast(intent);
		}
	

	final void broadcastCancelled(String fileName)
		{
		Intent intent = new Intent();
		intent.setAction("com.wellenix.wisin.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.wellenix.wisin.extra.FILENAME", fileName);
		broadcastManager.sendBroadcast(intent);
		}
	
	@Override
	public IBinder onBind(Intent intent)
		{
		return new ServiceBinder<AudioCacheService>(this);
		}


	@Override
	public void onCreate()
		{
		super.onCreate();
		NetworkUtils.init(this);
		AudioCacheMap.setCacheDirectory(new File(getExternalFilesDir(null) != null ? getExternalFilesDir(null) : getFilesDir(), "audio_cache").getAbsolutePath());
		broadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
			{
			// The channel must exist before startForeground on Android 8 and later, and its id
			// must match the builder's. IMPORTANCE_LOW shows it without sound.
			NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
			}
		// The constructor already made a map. A new one is made here only if the map was cleared
		// or is the shared EMPTY instance.
		if (cache == null || cache == AudioCacheMap.EMPTY)
			cache = new AudioCacheMap(mapListener);
		cache.statusListener = cacheStatusListener;
		// onDestroy nulls each receiver, so each one is registered once per create.
		if (downloaderReceiver == null)
			{	//If we are here after being destroyed, then add a new receiver
			IntentFilter filter = new IntentFilter("com.wellenix.wisin.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.wellenix.wisin.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.wellenix.wisin.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.wellenix.wisin.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.wellenix.wisin.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null)
				broadcastManager.registerReceiver(downloaderReceiver, filter);
			}
		if (saverReceiver == null)
			{
			IntentFilter filter = new IntentFilter("com.wellenix.wisin.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.wellenix.wisin.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.wellenix.wisin.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null)
				{
				broadcastManager.registerReceiver(saverReceiver, filter);
				// A new instance starts with no save or load in progress, so a name left from
				// earlier cannot block startSaver or startLoader.
				savingFilename = "";
				}
			}
		if (loaderReceiver == null)
			{
			IntentFilter filter = new IntentFilter("com.wellenix.wisin.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.wellenix.wisin.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.wellenix.wisin.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.wellenix.wisin.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null)
				{
				broadcastManager.registerReceiver(loaderReceiver, filter);
				loadingFilename = "";
				}
			}
		if (updaterReceiver == null)
			{
			IntentFilter filter = new IntentFilter("com.wellenix.wisin.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.wellenix.wisin.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.wellenix.wisin.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null)
				broadcastManager.registerReceiver(updaterReceiver, filter);
			}
		}


	@Override
	public void onDestroy()
		{
		// Receivers are removed before the final save, so this instance does not handle that
		// save's SAVED broadcast.
		if (downloaderReceiver != null)
			{
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
			}
		if (saverReceiver != null)
			{
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFilename = "";
			}
		if (loaderReceiver != null)
			{
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFilename = "";
			}
		if (updaterReceiver != null)
			{
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
			}
		saveCurrent();
		if (cache != null)
			{
			// The map can stay in the static store after this service is gone. Its listeners are
			// cleared so it stops calling into this instance.
			cache.statusListener = null;
			cache.listener = null;
			}
		cache = null;
		super.onDestroy();
		}


	@Override
	public void onLowMemory()
		{
		super.onLowMemory();
		}


	@Override
	/**
	 * Gets called on receipt of an intent. The following actions are understood:
	 * <ul>
	 * <li><code>START</code> Nothing is done.</li>
	 * <li><code>SAVE_CACHE</code> Saves the specified cache, or the current one; optionally only if there are unsaved changes.</li>
	 * <li><code>LOAD_CACHE</code> Loads the specified cache file, or the current one, into memory.</li>
	 * <li><code>SET_ITEM</code> Nothing is done.</li>
	 * <li><code>DOWNLOAD</code> Downloads an audio file from the specified location.</li>
	 * <li><code>DELETE</code> Deletes the local file for the specified location.</li>
	 * </ul>
	 */
	public int onStartCommand(Intent intent, int flags, int startId)
		{
		String action = intent.getAction();
		if (action.equals("com.wellenix.wisin.AudioCache.action.START"))
			{
			}
		else
		if (action.equals("com.wellenix.wisin.AudioCache.action.SAVE_CACHE"))
			{
			String fileName = intent.getStringExtra("com.wellenix.wisin.extra.FILENAME");
			// Without a name the current file is used. If both are empty, startSaver ignores the
			// request.
			if ((fileName == null || fileName.length() == 0) && currentFilename != null && currentFilename.length() > 0)
				fileName = currentFilename;
			boolean onlyIfChanged = intent.getBooleanExtra("com.wellenix.wisin.extra.ONLY_IF_CHANGED", false);
			// ONLY_IF_CHANGED skips the save when nothing changed since the last SAVED broadcast.
			if (!onlyIfChanged || hasChanged())
				saveToCache(fileName);
			}
		else
		if (action.equals("com.wellenix.wisin.AudioCache.action.LOAD_CACHE"))
			{
			String fileName = intent.getStringExtra("com.wellenix.wisin.extra.FILENAME");
			if ((fileName == null || fileName.length() == 0) && currentFilename != null && currentFilename.length() > 0)
				fileName = currentFilename;
			startLoader(fileName);
			}
		else
		if (action.equals("com.wellenix.wisin.AudioCache.action.SET_ITEM"))
			{
			}
		else
		if (action.equals("com.wellenix.wisin.AudioCache.action.DOWNLOAD"))
			{
			String fromLocation = intent.getStringExtra("com.wellenix.wisin.extra.FROM_URI");
			download(fromLocation,
					intent.getBooleanExtra("com.wellenix.wisin.extra.OVERWRITE", false),
					intent.getBooleanExtra("com.wellenix.wisin.extra.AUTOPLAY", false),
					intent.getParcelableExtra("com.wellenix.wisin.extra.AUTOPLAY_INTENT"));
			}
		else
		if (action.equals("com.wellenix.wisin.AudioCache.action.DELETE"))
			{
			String fromLocation = intent.getStringExtra("com.wellenix.wisin.extra.FROM_URI");
			deleteFile(fromLocation);
			}
		// START_NOT_STICKY means the system does not restart the service after killing it.
		return Service.START_NOT_STICKY;
		}


	@Override
	public void onTaskRemoved(Intent rootIntent)
		{
		super.onTaskRemoved(rootIntent);
		}


	@Override
	public boolean onUnbind(Intent intent)
		{
		// Returning true makes the system call onRebind when clients bind again.
		return true;
		}
	}
