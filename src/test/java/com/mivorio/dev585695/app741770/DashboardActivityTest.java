/*
 * Checks the launcher screen: the app's launch intent must open DashboardActivity, its list must
 * offer one row per entry of the dashboard_classes array with the matching title, and a tapped row
 * must start that class. tapEntry lets other tests reach a screen the way a user would, and the up
 * test checks that home leads back to the dashboard and finishes the screen.
 */
package com.mivorio.dev585695.app741770;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DashboardActivityTest
{
	/** Starts the activity the launcher starts. */
	static DashboardActivity launch() {
		// Resolving the launch intent through the package manager checks the manifest entry, not
		// just the class.
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.mivorio.dev585695.app741770");
		assertEquals(DashboardActivity.class.getName(), launch.getComponent().getClassName());
		return Robolectric.buildActivity(DashboardActivity.class, launch).setup().get();
	}

	/** Taps the launcher's entry of a screen and answers the intent it starts. */
	static Intent tapEntry(String screen) {
		DashboardActivity dashboard = launch();
		RecyclerView list = (RecyclerView) dashboard.findViewById(R.id.screens);
		// The row position is the class name's index in dashboard_classes; a name missing from the
		// array gives -1 and no view to click.
		int position = java.util.Arrays.asList(dashboard.getResources().getStringArray(R.array.dashboard_classes)).indexOf(screen);
		// Rows off screen have no view, so the list is scrolled and the looper idled to lay the
		// row out before findViewByPosition.
		list.scrollToPosition(position);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		list.getLayoutManager().findViewByPosition(position).performClick();
		return shadowOf(dashboard).getNextStartedActivity();
	}

	@Test
	public void listsTheScreensAndStartsTheTappedOne() {
		DashboardActivity dashboard = launch();
		RecyclerView list = (RecyclerView) dashboard.findViewById(R.id.screens);
		String[] classes = dashboard.getResources().getStringArray(R.array.dashboard_classes);
		assertEquals(classes.length, list.getAdapter().getItemCount());
		// Only the rows already laid out are checked; at the top of the list each child index
		// equals its position, so it indexes dashboard_titles directly.
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView title = (TextView) list.getChildAt(i).findViewById(R.id.screen_title);
			assertEquals(dashboard.getResources().getStringArray(R.array.dashboard_titles)[i], title.getText().toString());
		}
		list.getChildAt(1).performClick();
		assertEquals(classes[1], shadowOf(dashboard).getNextStartedActivity().getComponent().getClassName());

		// the banner still measures when no ancestor has its parent id
		View banner = dashboard.findViewById(R.id.banner);
		((ViewGroup) banner.getParent()).removeView(banner);
		// The banner is detached first, because a view that still has a parent can't become
		// another window's content.
		dashboard.setContentView(banner);
		// 360 px exact width, and at most 640 px of height.
		banner.measure(View.MeasureSpec.makeMeasureSpec(360, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(640, View.MeasureSpec.AT_MOST));
		assertTrue(banner.getMeasuredHeight() > 0);
	}

	@Test
	public void upFromAScreenReturnsToTheLauncher() {
		Website462948 screen = Robolectric.buildActivity(Website462948.class, tapEntry(Website462948.class.getName())).setup().get();
		// Up arrives as the android.R.id.home menu item.
		screen.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(android.R.id.home));
		assertEquals(DashboardActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		org.junit.Assert.assertTrue(screen.isFinishing());
	}
}
