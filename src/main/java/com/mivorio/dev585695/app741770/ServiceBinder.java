package com.mivorio.dev585695.app741770;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

/** Hands a bound client its local service. */
public class ServiceBinder<T extends Service> extends Binder
{
	public final WeakReference<T> serviceRef;

	public ServiceBinder(T service) {
		serviceRef = new WeakReference<T>(service);
	}
}
