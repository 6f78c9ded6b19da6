package com.fg.persoslite;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

/** Starts the app as Android does: the manifest's launcher, then whatever screen it hands on to. */
final class Launcher {

	private Launcher() {
	}

	/** Launches MAIN/LAUNCHER, touches the splash and returns the screen it lands on. */
	static Activity start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Activity splash = open(launch);
		long end = System.currentTimeMillis() + 10000;
		Intent next = null;
		while (next == null && System.currentTimeMillis() < end) {
			splash.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
			Thread.sleep(50);
			next = shadowOf(app).getNextStartedActivity();
		}
		if (next == null) {
			throw new AssertionError("The splash handed on to no screen");
		}
		return open(next);
	}

	/** Opens the screen an intent names, as far as resumed and visible. */
	@SuppressWarnings("unchecked")
	static <T extends Activity> T open(Intent intent) throws Exception {
		Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
		ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
		ShadowLooper.idleMainLooper();
		return c.get();
	}

	/** The next screen the app started, opened. */
	static <T extends Activity> T openNext() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Intent next = shadowOf(app).getNextStartedActivity();
		if (next == null) {
			throw new AssertionError("No screen was started");
		}
		return open(next);
	}

	/** Runs the main looper and waits until the app's background tasks are done. */
	static void settle() throws InterruptedException {
		java.util.concurrent.ThreadPoolExecutor pool = (java.util.concurrent.ThreadPoolExecutor) android.os.AsyncTask.THREAD_POOL_EXECUTOR;
		long end = System.currentTimeMillis() + 20000;
		int quiet = 0;
		while (quiet < 3 && System.currentTimeMillis() < end) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(20);
			quiet = pool.getActiveCount() == 0 && pool.getQueue().isEmpty() ? quiet + 1 : 0;
		}
		ShadowLooper.idleMainLooper();
	}

	/** How many live threads have a name that starts with this. */
	static int liveThreads(String name) {
		int alive = 0;
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			alive += t.isAlive() && t.getName().startsWith(name) ? 1 : 0;
		}
		return alive;
	}

	/** The texts of every visible TextView (buttons included) of a screen. */
	static List<String> texts(Activity activity) {
		List<String> out = new ArrayList<String>();
		collect(activity.getWindow().getDecorView(), out);
		return out;
	}

	private static void collect(View v, List<String> out) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			out.add(((TextView) v).getText().toString());
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				collect(((ViewGroup) v).getChildAt(i), out);
			}
		}
	}

	/** Clicks the visible view that shows this text. */
	static void click(Activity activity, String text) {
		View v = find(activity.getWindow().getDecorView(), text);
		if (v == null) {
			throw new AssertionError("No view shows " + text + " in " + texts(activity));
		}
		v.performClick();
		ShadowLooper.idleMainLooper();
		SystemClock.sleep(0);
	}

	private static View find(View v, String text) {
		if (v.getVisibility() != View.VISIBLE) {
			return null;
		}
		if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
			return v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = find(((ViewGroup) v).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
