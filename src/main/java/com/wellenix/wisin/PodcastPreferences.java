package com.wellenix.wisin;

import android.content.Context;

/**
 * The listener's playback preferences.
 */
public final class PodcastPreferences {
	private static final String PREFERENCES_NAME="com.wellenix.wisin.PodcastPreferences";
	private static final String KEY_PLAYER_TYPE="PLAYER_TYPE";

	private PodcastPreferences() {
	}

	/** The stored player type; STREAM when none or unknown is stored. */
	public static PlayerType getPlayerType(Context context) {
		String name=context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
				.getString(KEY_PLAYER_TYPE, PlayerType.STREAM.name());
		for(PlayerType type : PlayerType.values()) {
			if(type.name().equals(name)) {
				return(type);
			}
		}
		return(PlayerType.STREAM);
	}
}
