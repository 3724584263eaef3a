package com.wellenix.wisin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The host's part that Robolectric leaves out: it runs the services the app starts, one running
 * instance per class as on a device, and records the local broadcasts sent.
 */
class ServiceHost {
	final Application app=RuntimeEnvironment.getApplication();
	final List<Intent> broadcasts=new ArrayList<Intent>();
	private final Map<Class<?>, Service> running=new HashMap<Class<?>, Service>();
	private int startId;

	ServiceHost(String... actions) {
		forgetReceivers();
		IntentFilter filter=new IntentFilter();
		for(String action : actions) {
			filter.addAction(action);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				broadcasts.add(intent);
			}
		}, filter);
	}

	/**
	 * The support library keeps one LocalBroadcastManager per process; a new test starts with a
	 * new one, so the receivers of an earlier test's screens hear nothing of it.
	 */
	static void forgetReceivers() {
		try {
			java.lang.reflect.Field instance=LocalBroadcastManager.class.getDeclaredField("mInstance");
			instance.setAccessible(true);
			instance.set(null, null);
		} catch(ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Uses an instance that the test made as the running one of its class. */
	<T extends Service> T adopt(T service) {
		running.put(service.getClass(), service);
		return service;
	}

	/** Starts every service asked for so far and delivers the main looper's messages. */
	void pump() throws Exception {
		shadowOf(Looper.getMainLooper()).idle();
		for(Intent intent=shadowOf(app).getNextStartedService(); intent!=null; intent=shadowOf(app).getNextStartedService()) {
			Class<? extends Service> type=Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
			Service service=running.get(type);
			if(service==null) {
				service=IntentService.class.isAssignableFrom(type)
						? Robolectric.buildIntentService(type.asSubclass(IntentService.class), intent).create().get()
						: Robolectric.buildService(type, intent).create().get();
				running.put(type, service);
			}
			service.onStartCommand(intent, 0, ++startId);
			if(service instanceof IntentService) {
				shadowOf(Looper.getMainLooper()).idle();
			}
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** Pumps until a broadcast with the action arrives; returns it. */
	Intent await(String action) throws Exception {
		for(long end=System.currentTimeMillis()+30000; System.currentTimeMillis()<end; Thread.sleep(10)) {
			pump();
			for(Intent intent : broadcasts) {
				if(intent.getAction().equals(action)) {
					broadcasts.remove(intent);
					return intent;
				}
			}
		}
		throw new AssertionError("no broadcast "+action);
	}
}
