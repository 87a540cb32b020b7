/*
 * Drives one start of the app from a wiped data folder to its main screen, and each step waits on
 * the main looper through AppRun.idleUntil. The location fix is first set as the last known one,
 * then delivered again once the app registers a listener. The run then follows each started
 * activity, taking the model-choice and tutorial screens only when they appear, and finally opens
 * each of the four tab activities from its intent. If no screen opens, or the main screen is not
 * reached, a screen named stopped is saved and the test returns without an assertion failing.
 */
package com.obredex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TabHost;

import com.obredex.control.MainActivity;
import com.obredex.control.SplashActivity;
import com.obredex.wtfweather.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The start: the host's part around the app. It runs the API replacement, plays the device (the
 * network location provider on, a fix; -Dlat and -Dlon choose it), starts SplashActivity and
 * follows what the app opens, pressing what a person would, and saves each screen it reaches
 * under target/screens/ with the texts it shows. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	/**
	 * Real milliseconds per wait: up to one minute for the listener and up to one for the next
	 * screen.
	 */
	private static final long WAIT = 60_000;

	@Test
	public void start() throws Exception {
		AppRun.fresh(true);
		double lat = Double.parseDouble(System.getProperty("lat", "37.77"));
		double lon = Double.parseDouble(System.getProperty("lon", "-122.42"));
		ShadowLocationManager device = AppRun.device(lat, lon);

		Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		show(splash, "1-splash");
		// A fix simulated before the app listens would reach no listener. If none appears within
		// WAIT, no fix is sent, and the run still waits for the next screen.
		if (AppRun.idleUntil(() -> !device.getLocationUpdateListeners().isEmpty(), WAIT)) {
			device.simulateLocation(AppRun.fix(lat, lon));
		}
		if (!AppRun.idleUntil(() -> shadowOf(splash).peekNextStartedActivity() != null, WAIT)) {
			Dialog dialog = ShadowDialog.getLatestDialog();
			// Whenever any dialog has been opened, the latest dialog's window is saved instead of
			// the splash window.
			stop(dialog != null ? dialog.getWindow().getDecorView() : splash.getWindow().getDecorView(), "the splash screen",
					"it opened no other screen");
			return;
		}
		Activity next = AppRun.follow(splash);
		if (next.getClass().getSimpleName().equals("ModelChoiceActivity")) {
			show(next, "2-model-choice");
			next.findViewById(R.id.btn_gal).performClick();
			next.findViewById(R.id.btn_done).performClick();
			Activity tutorial = AppRun.follow(next);
			show(tutorial, "3-tutorial");
			long now = System.currentTimeMillis();
			// Only a down event at 100, 100 is sent, with the down time and the event time both
			// set to now.
			tutorial.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 100, 0));
			next = AppRun.follow(tutorial);
		}
		if (!(next instanceof MainActivity)) {
			stop(next.getWindow().getDecorView(), next.getClass().getSimpleName(), "it did not open the main screen");
			return;
		}
		// The condition never holds, so this just runs the looper for three seconds of real time.
		AppRun.idleUntil(() -> false, 3_000);
		TabHost tabs = ((MainActivity) next).getTabHost();
		String[] names = {"4-weather", "5-travel", "6-fashion", "7-settings"};
		for (int i = 0; i < names.length; i++) {
			// Each tab's content intent is read from its spec and started as its own activity, so
			// the activity for tab i is saved as names[i].
			tabs.setCurrentTab(i);
			Intent intent = shadowOf(shadowOf(tabs).getCurrentTabSpec()).getContentAsIntent();
			Activity tab = AppRun.start(intent);
			AppRun.idleUntil(() -> false, 3_000);
			show(tab, names[i]);
		}
		System.out.println("Reached the main screen's four tabs.");
	}

	private static void show(Activity activity, String name) throws Exception {
		show(activity.getWindow().getDecorView(), name);
	}

	private static void show(View root, String name) throws Exception {
		List<String> texts = new ArrayList<String>();
		AppRun.texts(root, texts);
		System.out.println(name + ": " + AppRun.screenshot(root, name) + "\n  shows: " + texts);
	}

	private static void stop(View root, String where, String why) throws Exception {
		// Every stop writes the same file, target/screens/stopped.png.
		show(root, "stopped");
		System.out.println("Stopped at " + where + ": " + why + ".");
	}
}
