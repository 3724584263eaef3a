package com.wellenix.wisin;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound in-process service to its client; the reference may have been cleared.
 */
public class ServiceBinder<T extends Service> extends Binder {
	public final WeakReference<T> serviceReference;

	public ServiceBinder(T service) {
		serviceReference=new WeakReference<T>(service);
	}
}
