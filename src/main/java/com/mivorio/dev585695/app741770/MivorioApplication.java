package com.mivorio.dev585695.app741770;

import android.app.Application;
import android.content.Context;

/** Keeps the application context for the helpers that are called without one. */
public class MivorioApplication extends Application
{
	private static Context context;

	@Override
	public void onCreate() {
		super.onCreate();
		context = getApplicationContext();
	}

	static Context getContext() {
		return context;
	}
}
