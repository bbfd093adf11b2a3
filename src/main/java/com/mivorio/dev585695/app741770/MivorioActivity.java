package com.mivorio.dev585695.app741770;

import android.app.Activity;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of every screen: the content view hook, the toolbar, Up navigation to the start screen,
 * the toolbar swatch callback and the delayed ad load.
 */
public abstract class MivorioActivity extends AppCompatActivity
{
	private static final String TAG = "MivorioActivity";
	/** Ads load this long after the screen is created. */
	private static final long AD_LOAD_DELAY_MS = 1000;

	private final Handler baseHandler = new Handler();
	private final Runnable delayedAdLoad = new Runnable() {
		@Override
		public void run() {
			onDelayedAdLoad();
		}
	};

	/** Sets the screen's layout; called by onCreate before the toolbar is set up. */
	protected abstract void setContentView();

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	protected boolean isToolbarEnabled() {
		return true;
	}

	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	protected boolean isDetailActivity() {
		return false;
	}

	protected boolean isParentReachable() {
		return false;
	}

	public String[] getParentClassNamesArray() {
		return new String[0];
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView();
		if (isToolbarEnabled()) {
			Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
			if (toolbar != null) {
				setSupportActionBar(toolbar);
				ActionBar actionBar = getSupportActionBar();
				actionBar.setDisplayHomeAsUpEnabled(isDetailActivity() || isParentReachable());
			}
		}
		if (getHandleCustomWindowColor() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			getWindow().setStatusBarColor(resolveThemeColor(R.attr.colorPrimaryDark));
		}
		Log.i(TAG, "screen " + getActivityTypeForAnalytics() + ": " + getActivityTitleForAnalytics());
	}

	/** The subclass's onCreate has run by now, so the views it inflated can take the colours. */
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		onToolbarSwatchReady(resolveThemeColor(R.attr.colorPrimary), -1);
		baseHandler.postDelayed(delayedAdLoad, AD_LOAD_DELAY_MS);
	}

	@Override
	protected void onDestroy() {
		baseHandler.removeCallbacks(delayedAdLoad);
		super.onDestroy();
	}

	private int resolveThemeColor(int attr) {
		TypedArray a = obtainStyledAttributes(new int[] { attr });
		int color = a.getColor(0, -1);
		a.recycle();
		return color;
	}

	protected void setToolbarTitle(int resId) {
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setTitle(resId);
		} else {
			setTitle(resId);
		}
	}

	/**
	 * Colours of the toolbar: the background and the foreground, -1 where there is none.
	 */
	protected void onToolbarSwatchReady(int background, int foreground) {
	}

	/** Called when ads may load, after the start delay. */
	public void onDelayedAdLoad() {
	}

	/** Adds the common items of every screen to a menu its subclass inflated. */
	public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean detail) {
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			if (isDetailActivity() || !navigateToParent()) {
				finish();
			}
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/** Starts the first parent class that resolves; false when none does. */
	private boolean navigateToParent() {
		if (!isParentReachable()) {
			return false;
		}
		for (String name : getParentClassNamesArray()) {
			Intent intent = new Intent().setClassName(this, name);
			if (intent.resolveActivity(getPackageManager()) != null) {
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(intent);
				finish();
				return true;
			}
		}
		return false;
	}

	public static class ActivityHelper
	{
		/** True when a parent class of the screen is another activity of this app. */
		public boolean isReachable(Activity activity, String style) {
			for (String name : ((MivorioActivity) activity).getParentClassNamesArray()) {
				if (!name.equals(activity.getClass().getName())
						&& new Intent().setClassName(activity, name).resolveActivity(activity.getPackageManager()) != null) {
					return true;
				}
			}
			return false;
		}
	}
}
