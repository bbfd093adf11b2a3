package com.mivorio.dev585695.app741770;

import android.support.v4.content.LocalBroadcastManager;

import java.lang.reflect.Field;

/**
 * LocalBroadcastManager keeps one instance for the process; each test starts a new application,
 * so the instance, and the receivers of an earlier test's services, are dropped before a test.
 */
class TestBroadcasts
{
	static void reset() {
		try {
			Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
			instance.setAccessible(true);
			instance.set(null, null);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}
}
