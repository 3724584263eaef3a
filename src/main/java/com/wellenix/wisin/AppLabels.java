package com.wellenix.wisin;

import android.content.Context;

/**
 * The name shared as the station when no track is playing.
 */
public final class AppLabels {
	private AppLabels() {
	}

	public static int getDefaultStationId(Context context) {
		return(context.getApplicationInfo().labelRes);
	}

	public static String getStationName(Context context, int id) {
		if(id>0) {
			return(context.getString(id));
		}
		return(context.getApplicationInfo().loadLabel(context.getPackageManager()).toString());
	}
}
