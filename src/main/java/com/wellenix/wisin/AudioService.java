package com.wellenix.wisin;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Plays a screen's playlist.
 */
public class AudioService extends Service {
	public enum PlayerState { Stopped, Preparing, Playing, Paused }

	/** Called by a PlaylistManager on its worker thread after a fresh load. */
	static void notifyPlaylistLoaded(Playlist playlist) {
	}

	/** Called by a PlaylistManager with the unexpanded playlist before it is replaced. */
	static void notifyPlaylistExpanded(Playlist original) {
	}

	@Override
	public IBinder onBind(Intent intent) {
		return(null);
	}
}
