package com.rennevia.app;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;

import java.util.List;

public class ApplicationEx extends Application {

	/**
	 * Checks the current foreground task.
	 * @return <code>true</code> if the foreground task belongs to this application 
	 * and its top activity is its base activity
	 */
	public boolean isAccessedFromBackground() {
		
		boolean result = false;
		
		String ourAppPackage = getPackageName();
		ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1); 
		
		if (!tasks.isEmpty()) {
			ActivityManager.RunningTaskInfo foregroundTask = tasks.get(0); 
			// True only when our package owns the task's base activity and that same activity is
			// on top, i.e. the task holds no other activity above it.
			if (ourAppPackage.equals(foregroundTask.baseActivity.getPackageName()) 
					&& foregroundTask.baseActivity.equals(foregroundTask.topActivity)) {
				result = true;
			} else {
				result = false;
			}
		}
		
		return result;
	}
}
