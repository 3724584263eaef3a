/*
 * Reads the tags of one asset through MediaMetadataRetriever, using FileInfoTask's helpers. It
 * passes the result, or null on failure, to the listener.
 */
package com.wellenix.wisin;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an audio file bundled as an asset; closes its descriptor.
 */
public class AssetInfoTask extends InfoLoadTask<AssetFileDescriptor, TrackInfo> {
	private final TrackInfoListener listener;

	public AssetInfoTask(TrackInfoListener listener) {
		this.listener=listener;
	}

	@Override
	protected TrackInfo doInBackground(AssetFileDescriptor... descriptors) {
		AssetFileDescriptor descriptor=descriptors[0];
		MediaMetadataRetriever retriever=new MediaMetadataRetriever();
		try {
			// Offset and length are needed because the descriptor addresses a slice of a larger
			// file, not a standalone file.
			retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
			return(FileInfoTask.tags(retriever));
		} catch(RuntimeException e) {
			return(null);
		} finally {
			// Runs on success and on failure, so the retriever is released and the descriptor
			// closed either way.
			FileInfoTask.release(retriever);
			try {
				descriptor.close();
			} catch(IOException e) {
				// already closed
			}
		}
	}

	@Override
	protected void onPostExecute(TrackInfo info) {
		listener.onTrackInfo(info);
	}
}
