package com.wellenix.wisin;

import android.app.PendingIntent;

/**
 * What a bound client can ask of the audio cache.
 */
public interface AudioCacheControl {
	/** Told of every change of an item's cache state. */
	interface StatusCallback {
		void onStatusChanged(String key, CacheItem.CacheState state);
	}

	void selectFile(String fileName);

	void preload(String fileName);

	boolean download(String fromLocation, boolean overwrite, boolean autoPlay, PendingIntent autoplayIntent);

	boolean downloadNow(String fromLocation);

	void cancelDownload(String fromLocation);

	boolean deleteFile(String fromLocation);

	CacheItem getItem(String fromLocation);

	boolean isDownloaded(String fromLocation);

	boolean isInCache(String fromLocation);

	String getLocalPath(String fromLocation);

	void setStatus(String fromLocation, CacheItem.CacheState newState);

	void setCompleted(String fromLocation, boolean completed);

	void setProgress(String fromLocation, int completed);

	String getFilePath(String fileName);
}
