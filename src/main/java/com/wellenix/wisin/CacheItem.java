package com.wellenix.wisin;

import java.io.Serializable;

/**
 * The cache entry of one remote audio file.
 */
public class CacheItem implements Serializable {
	private static final long serialVersionUID=1L;

	public enum CacheState { NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED }

	public CacheState state=CacheState.NONE;
	/** The file was downloaded completely. */
	public boolean completed;
	/** Bare name of the cached file in the cache directory. */
	public String fileName="";
	/** Stored playback progress. */
	public int progress;

	public static CacheItem empty() {
		return(new CacheItem());
	}

	CacheItem copy() {
		CacheItem item=new CacheItem();
		item.state=state;
		item.completed=completed;
		item.fileName=fileName;
		item.progress=progress;
		return(item);
	}
}
