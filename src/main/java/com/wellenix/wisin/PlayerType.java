package com.wellenix.wisin;

/**
 * How tracks are played. Its ordinal is sent as the PLAYER_TYPE extra, so STREAM stays first.
 */
public enum PlayerType {
	STREAM
}
