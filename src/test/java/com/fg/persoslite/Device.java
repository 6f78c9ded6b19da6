package com.fg.persoslite;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Runs the services the app starts and stops, as Android would: one instance per class. */
final class Device {

	final Map<String, ServiceController<? extends Service>> running = new HashMap<String, ServiceController<? extends Service>>();
	private int handled;

	/** Starts every service started since the last call, stops every one stopped, then settles. */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	Device run() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		boolean changed = true;
		while (changed) {
			changed = false;
			Launcher.settle();
			List<Intent> started = shadowOf(app).getAllStartedServices();
			while (handled < started.size()) {
				Intent i = started.get(handled++);
				String name = i.getComponent().getClassName();
				ServiceController c = running.get(name);
				if (c == null) {
					c = Robolectric.buildService((Class) Class.forName(name), i).create();
					running.put(name, c);
				}
				c.withIntent(i).startCommand(0, handled);
				changed = true;
			}
			Intent stopped;
			while ((stopped = shadowOf(app).getNextStoppedService()) != null) {
				ServiceController<? extends Service> c = running.remove(stopped.getComponent().getClassName());
				if (c != null) {
					c.destroy();
				}
				changed = true;
			}
		}
		return this;
	}

	boolean isRunning(Class<?> service) {
		return running.containsKey(service.getName());
	}

	@SuppressWarnings("unchecked")
	<T extends Service> T service(Class<T> type) {
		return (T) running.get(type.getName()).get();
	}
}
