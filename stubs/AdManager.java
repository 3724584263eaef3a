/*
 * Stand-in for the ad service the screens show ads from. It shows no ads: the ad area is left
 * empty and hidden.
 */
package com.wellenix.wisin;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

public final class AdManager {
	private AdManager() {
	}

	public static void loadInto(Activity activity, LinearLayout container) {
		if(container!=null) {
			container.removeAllViews();
			container.setVisibility(View.GONE);
		}
	}

	public static void resume() {
	}
}
