/*
 * Answers network questions from the active network reported by ConnectivityManager, using the
 * context stored by init; both checks give fixed answers until init runs.
 */
package com.wellenix.wisin;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network state for the services and screens; init hands it the application context.
 */
public final class NetworkUtils {
	private static Context context;

	private NetworkUtils() {
	}

	public static void init(Context anyContext) {
		// Keeps the application context rather than the one passed in, so any context may be
		// given.
		context=anyContext.getApplicationContext();
	}

	private static NetworkInfo activeNetwork() {
		ConnectivityManager manager=(ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		return((manager==null) ? null : manager.getActiveNetworkInfo());
	}

	/** True before init. */
	public static boolean isNetworkAvailable() {
		if(context==null) {
			return(true);
		}
		NetworkInfo network=activeNetwork();
		return((network!=null)&&network.isConnected());
	}

	/** False before init. */
	public static boolean isWifiConnected() {
		if(context==null) {
			return(false);
		}
		NetworkInfo network=activeNetwork();
		// True only for a connected active network of Wi-Fi type; mobile data gives false.
		return((network!=null)&&network.isConnected()&&(network.getType()==ConnectivityManager.TYPE_WIFI));
	}
}
