/*
 * Each start puts the service in the foreground at once. The single worker thread then writes the
 * requested map in arrival order and broadcasts SAVED, ERROR or CANCELLED together with the file
 * name. CANCELLED means the store had no map for that name, including when the intent was null.
 */
package com.wellenix.wisin;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Writes a cache map from AudioCacheService's store to its file, in the foreground, on a worker thread.
 */
public class AudioCacheSaver extends Service {
	private static final String EXTRA="com.wellenix.wisin.extra.";
	private static final String BROADCAST="com.wellenix.wisin.AudioCacheSaver.broadcast.";

	/**
	 * With a single thread, two saves of the same file never overlap.
	 */
	private final ExecutorService worker=Executors.newSingleThreadExecutor();

	/** The quiet notification of the cache services while they write; AudioCacheService makes its channel. */
	static Notification savingNotification(Service service) {
		return(new NotificationCompat.Builder(service, "audio_cache")
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.setContentTitle(service.getString(R.string.audio_manager_notification_channel))
				.setOngoing(true)
				.build());
	}

	@Override
	public IBinder onBind(Intent intent) {
		return(null);
	}

	@Override
	public int onStartCommand(final Intent request, int flags, final int startId) {
		// Runs before the work is queued, so the service is in the foreground while it writes.
		startForeground(R.id.audio_cache_notification, savingNotification(this));
		worker.execute(new Runnable() {
			@Override
			public void run() {
				String fileName=(request==null) ? null : request.getStringExtra(EXTRA+"FILENAME");
				AudioCacheMap map=AudioCacheService.getCacheMap(fileName);
				String result="CANCELLED";
				if(map!=null) {
					try {
						map.writeFile(AudioCacheSaver.this, fileName);
						result="SAVED";
					} catch(IOException e) {
						result="ERROR";
					}
				}
				// This is true only when startId is the latest start, so the notification stays
				// while newer requests are queued.
				if(stopSelfResult(startId)) {
					stopForeground(true);
				}
				Intent intent=new Intent(BROADCAST+result);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA+"FILENAME", fileName);
				LocalBroadcastManager.getInstance(AudioCacheSaver.this).sendBroadcast(intent);
			}
		});
		return(START_NOT_STICKY);
	}

	@Override
	public void onDestroy() {
		// shutdown lets queued saves finish but accepts no new ones.
		worker.shutdown();
		super.onDestroy();
	}
}
