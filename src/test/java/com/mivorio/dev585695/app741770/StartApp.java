/*
 * Runs as a test only to get Robolectric's environment, and asserts nothing. The screen is built
 * with setup, settled through TestSystem, then its decor view is walked for visible texts and
 * drawn at its laid-out size.
 */
package com.mivorio.dev585695.app741770;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start command: starts the launcher activity (or the screen named by -Dscreen=Name)
 * under Robolectric, with the playlists' remote entries served on this machine, prints the texts it
 * shows and writes a PNG of its window to target/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp
{
	@Test
	public void start() throws Exception {
		String pkg = "com.mivorio.dev585695.app741770";
		String screen = System.getProperty("screen", "");
		// An empty property picks the launch intent; otherwise the value names a class in the
		// app's package, such as Website462948.
		Intent intent = screen.isEmpty()
				? RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(pkg)
				: new Intent().setClassName(pkg, pkg + "." + screen);
		// the playlists' remote entries, served on this machine
		TestServer server = AudioScreensTest.serveRemoteEntries().serve("/", "text/html", "<html><body>Website</body></html>");
		TestSystem system = new TestSystem();
		// The activity class comes from the intent's component, so both ways of choosing a screen
		// go through the same build.
		Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(type, intent).setup().get();
		system.settle();
		View window = activity.getWindow().getDecorView();
		System.out.println("Screen " + type.getSimpleName() + " shows:");
		printTexts(window);
		// The bitmap takes the decor view's laid-out size in pixels; quality 100 changes nothing,
		// since PNG is lossless.
		Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(picture));
		// The path is relative to the working directory, and target must already exist there.
		File file = new File("target/" + type.getSimpleName() + ".png");
		try (OutputStream out = new FileOutputStream(file)) {
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Picture of the window: " + file.getAbsolutePath());
		server.close();
	}

	/**
	 * Walks depth first in child order. A view that isn't VISIBLE hides its whole subtree, and an
	 * empty TextView, or a subclass such as a button, prints nothing.
	 */
	private static void printTexts(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("  " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
