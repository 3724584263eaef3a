/*
 * Each start goes to the foreground, and the single worker thread then runs update and broadcasts
 * SAVED, ERROR or CANCELLED with every extra of the request copied onto it. update works on the
 * map in AudioCacheService's store when it is loaded, so that map's entries and listener see the
 * change. Otherwise it reads the file, or starts from an empty map when there is no file.
 */
package com.wellenix.wisin;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Marks a finished download in a cache file that is not the current one, and writes that file.
 */
public class AudioCacheUpdater extends Service {
	private static final String EXTRA="com.wellenix.wisin.extra.";
	private static final String BROADCAST="com.wellenix.wisin.AudioCacheUpdater.broadcast.";
	private static final String ACTION_SET_DOWNLOADED="com.wellenix.wisin.AudioCacheUpdater.action.SET_DOWNLOADED";

	private final ExecutorService worker=Executors.newSingleThreadExecutor();

	@Override
	public IBinder onBind(Intent intent) {
		return(null);
	}

	@Override
	public int onStartCommand(final Intent request, int flags, final int startId) {
		startForeground(R.id.audio_cache_notification, AudioCacheSaver.savingNotification(this));
		worker.execute(new Runnable() {
			@Override
			public void run() {
				String result=update(request);
				if(stopSelfResult(startId)) {
					stopForeground(true);
				}
				// putExtras copies the request's extras, so the receiver gets the key, path and
				// file name back.
				Intent intent=new Intent(BROADCAST+result).putExtras(request);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				LocalBroadcastManager.getInstance(AudioCacheUpdater.this).sendBroadcast(intent);
			}
		});
		return(START_NOT_STICKY);
	}

	private String update(Intent request) {
		String fileName=request.getStringExtra(EXTRA+"AUDIO_CACHE_FILENAME");
		String key=request.getStringExtra(EXTRA+"KEY");
		String path=request.getStringExtra(EXTRA+"PATH");
		// The action must be SET_DOWNLOADED and all three extras must be present; otherwise
		// nothing is written.
		if(!ACTION_SET_DOWNLOADED.equals(request.getAction())||(fileName==null)||(key==null)||(path==null)) {
			return("CANCELLED");
		}
		try {
			AudioCacheMap map=AudioCacheService.getCacheMap(fileName);
			if(map==null) {
				try {
					map=AudioCacheMap.readFile(this, fileName);
				} catch(FileNotFoundException e) {
					// A missing file is not an error. A new map holding only this entry is
					// written.
					map=new AudioCacheMap(null);
				}
			}
			// All three marks are set before the write, so the saved entry records the file,
			// completion and DOWNLOADED together.
			map.setLocalPath(key, path);
			map.setCompleted(key, true);
			map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
			map.writeFile(this, fileName);
			return("SAVED");
		} catch(IOException e) {
			return("ERROR");
		}
	}

	@Override
	public void onDestroy() {
		worker.shutdown();
		super.onDestroy();
	}
}
