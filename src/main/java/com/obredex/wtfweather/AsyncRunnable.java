/*
 * Runs itself on a five-thread pool that all instances share and that is created on first use; run
 * only records completion in a field.
 */
package com.obredex.wtfweather;

import android.content.Context;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AsyncRunnable implements Runnable {

	private static int ASYNC_POOL_SIZE = 5;
	private static ExecutorService fetchExe;

	private boolean isComplete = false;

	private static void execute(Runnable job) {
		if (fetchExe == null) {
			fetchExe = Executors.newFixedThreadPool(ASYNC_POOL_SIZE);
		}
		fetchExe.execute(job);
	}

	@Override
	public void run() {
		isComplete = true;
	}

	public void async(Context ctx) {
		execute(this);
	}

	public boolean isComplete() {
		// Reports whether the shared pool has been shut down, and gives false before any job was
		// submitted.
		return fetchExe != null ? fetchExe.isShutdown() : false;
	}

}
