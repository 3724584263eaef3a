/*
 * Reads the title, artist, album and year tags with a MediaMetadataRetriever on a background
 * thread. The result goes to the listener on the main thread, or null when the source could not be
 * read.
 */
package com.wellenix.wisin;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a remote or local audio file.
 */
public class FileInfoTask extends InfoLoadTask<String, TrackInfo> {
	private final TrackInfoListener listener;

	public FileInfoTask(TrackInfoListener listener) {
		this.listener=listener;
	}

	@Override
	protected TrackInfo doInBackground(String... locations) {
		String location=locations[0];
		MediaMetadataRetriever retriever=new MediaMetadataRetriever();
		try {
			if(location.startsWith("http://")||location.startsWith("https://")) {
				retriever.setDataSource(location, new HashMap<String, String>());
			} else {
				retriever.setDataSource(location.startsWith("file://") ? location.substring("file://".length()) : location);
			}
			return(tags(retriever));
		} catch(RuntimeException e) {
			return(null);
		} finally {
			release(retriever);
		}
	}

	/** The title, artist, album and year tags of the retriever's source. */
	static TrackInfo tags(MediaMetadataRetriever retriever) {
		TrackInfo info=new TrackInfo();
		// Each tag is null when the source has none.
		info.title=retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
		info.artist=retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
		info.album=retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
		info.year=retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
		return(info);
	}

	static void release(MediaMetadataRetriever retriever) {
		try {
			retriever.release();
		} catch(Exception e) {
			// nothing more to free
		}
	}

	@Override
	protected void onPostExecute(TrackInfo info) {
		listener.onTrackInfo(info);
	}
}
