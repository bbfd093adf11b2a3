package com.mivorio.dev585695.app741770;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Plays the part of Android that Robolectric leaves out: creates the app's bound services, hands
 * their binders to the screens, and runs the services that the app starts.
 */
class TestSystem
{
	final Application app = RuntimeEnvironment.getApplication();
	final AudioService audio;
	AudioCacheService cache;
	/** Started intents for classes that are not the app's services. */
	final List<Intent> otherStarts = new ArrayList<Intent>();

	TestSystem() {
		TestBroadcasts.reset();
		// a new process: no cache map of an earlier test is left in memory
		AudioCacheService.putCacheMap("audio_cache.dat", null);
		// every track plays for a second
		ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
			@Override
			public ShadowMediaPlayer.MediaInfo get(DataSource source) {
				return new ShadowMediaPlayer.MediaInfo(1000, 0);
			}
		});
		audio = Robolectric.buildService(AudioService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), audio.onBind(null));
		startCache();
	}

	/** Starts the cache service anew, as after the process ended. */
	AudioCacheService startCache() {
		cache = Robolectric.buildService(AudioCacheService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
				new Intent("com.mivorio.dev585695.app741770.AudioCache.action.START", null, app, AudioCacheService.class),
				new ComponentName(app, AudioCacheService.class), cache.onBind(null));
		return cache;
	}

	/** Runs the services started so far, and what they start, and delivers their broadcasts. */
	void settle() {
		for (int round = 0; round < 30; round++) {
			shadowOf(Looper.getMainLooper()).idle();
			Intent next;
			while ((next = shadowOf(app).getNextStartedService()) != null) {
				run(next);
				shadowOf(Looper.getMainLooper()).idle();
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	private void run(Intent intent) {
		String type = intent.getComponent().getClassName();
		if (type.equals(AudioService.class.getName())) {
			audio.onStartCommand(intent, 0, 1);
		} else if (type.equals(AudioCacheService.class.getName())) {
			cache.onStartCommand(intent, 0, 1);
		} else {
			try {
				Class<? extends Service> serviceType = Class.forName(type).asSubclass(Service.class);
				Service service = Robolectric.buildService(serviceType).create().get();
				if (!(service instanceof IntentService)) {
					otherStarts.add(intent);
					return;
				}
				Method handle = serviceType.getDeclaredMethod("onHandleIntent", Intent.class);
				handle.setAccessible(true);
				handle.invoke(service, intent);
			} catch (ReflectiveOperationException e) {
				throw new AssertionError(e);
			}
		}
	}
}
