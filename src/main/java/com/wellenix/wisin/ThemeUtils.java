package com.wellenix.wisin;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/**
 * Colours and styles from the current theme.
 */
public final class ThemeUtils {
	private ThemeUtils() {
	}

	/** The resource id that the attribute names in the context's theme; 0 when unset. */
	public static int resolveThemeAttr(Context context, int attr) {
		TypedValue value=new TypedValue();
		return(context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0);
	}

	public static Context getThemeById(Context context, int styleResId) {
		return(new ContextThemeWrapper(context, styleResId));
	}

	/** The themed primary text colour: the tint of active buttons and texts. */
	public static int getPrimaryColor(Context themed) {
		return(getThemeColor(themed, android.R.attr.textColorPrimary));
	}

	/** The dimmed tint of inactive indicators: the secondary text colour, else the active one at half alpha. */
	public static int getStyleTint(Context themed, int activeColor) {
		TypedArray values=themed.obtainStyledAttributes(new int[] {android.R.attr.textColorSecondary});
		try {
			return(values.hasValue(0) ? values.getColor(0, activeColor)
					: Color.argb(Color.alpha(activeColor)/2, Color.red(activeColor), Color.green(activeColor), Color.blue(activeColor)));
		} finally {
			values.recycle();
		}
	}

	public static int getThemeColor(Context context, int attr) {
		TypedArray values=context.obtainStyledAttributes(new int[] {attr});
		try {
			return(values.getColor(0, Color.BLACK));
		} finally {
			values.recycle();
		}
	}
}
