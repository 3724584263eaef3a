package com.wellenix.wisin;

/**
 * Receives a file's tags, or null when they could not be read.
 */
public interface TrackInfoListener {
	void onTrackInfo(TrackInfo info);
}
