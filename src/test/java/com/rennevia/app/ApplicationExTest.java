/*
 * Checks isAccessedFromBackground against a single faked running task, changing the task's package
 * and its top activity.
 */
package com.rennevia.app;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class ApplicationExTest {

	private final ApplicationEx app = (ApplicationEx) RuntimeEnvironment.getApplication();

	/**
	 * The base and top activities share one package. The task is installed as the only running
	 * task through the ActivityManager shadow before the app is asked.
	 */
	private boolean withForegroundTask(String basePackage, String baseClass, String topClass) {
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.baseActivity = new ComponentName(basePackage, baseClass);
		task.topActivity = new ComponentName(basePackage, topClass);
		ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
		shadowOf(am).setTasks(Collections.singletonList(task));
		return app.isAccessedFromBackground();
	}

	@Test
	public void onlyOurTaskWithItsBaseActivityOnTopCounts() {
		String ours = app.getPackageName();
		// Only our own package with the base activity also on top gives true. The same package
		// with another activity on top gives false, and so does a foreign package.
		assertTrue(withForegroundTask(ours, "Splash", "Splash"));
		assertFalse(withForegroundTask(ours, "Splash", "Main"));
		assertFalse(withForegroundTask("com.other.app", "Splash", "Splash"));
	}
}
