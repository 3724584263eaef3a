package com.wellenix.wisin;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.util.Arrays;

/**
 * The base of the screens: content, toolbar title, Up to the start screen, and the hooks the
 * screens override.
 */
public abstract class AndromoActivity extends AppCompatActivity {
	/**
	 * Tells whether the start screen lists this screen, so that Up can return to it.
	 */
	public static class ParentReachability {
		public boolean isParentReachable(AndromoActivity activity, String navigationStyle) {
			return(Arrays.asList(activity.getParentClassNamesArray()).contains(activity.getClass().getName()));
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView();
		ActionBar actionBar=getSupportActionBar();
		if((actionBar!=null)&&isToolbarEnabled()) {
			actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
		}
		NetworkUtils.init(this);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// No colour swatch is taken from artwork here: -1 for both.
		onToolbarSwatchReady(-1, -1);
	}

	/** Sets the screen's layout. */
	protected abstract void setContentView();

	protected void setToolbarTitle(int resId) {
		setTitle(resId);
		ActionBar actionBar=getSupportActionBar();
		if(actionBar!=null) {
			actionBar.setTitle(resId);
		}
	}

	protected boolean isToolbarEnabled() {
		return(true);
	}

	protected void onToolbarSwatchReady(int toolbarColor, int contrastColor) {
	}

	protected boolean getHandleCustomWindowColor() {
		return(false);
	}

	/** Class names of the screens that the start screen lists. */
	public String[] getParentClassNamesArray() {
		return(new String[0]);
	}

	protected boolean isParentReachable() {
		return(false);
	}

	protected boolean isDetailActivity() {
		return(false);
	}

	protected String getActivityTitleForAnalytics() {
		return(String.valueOf(getTitle()));
	}

	protected String getActivityTypeForAnalytics() {
		return(getClass().getSimpleName());
	}

	public void onDelayedAdLoad() {
	}

	/** Adds no common items of its own. */
	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addCommonItems) {
		return(super.onCreateOptionsMenu(menu));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if(item.getItemId()==android.R.id.home) {
			startActivity(new Intent(this, Activity000.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP));
			finish();
			return(true);
		}
		return(false);
	}
}
