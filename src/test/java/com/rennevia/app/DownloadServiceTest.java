/*
 * Drives DownloadService through its binder against the local test server and follows each
 * download by the broadcasts it sends. It covers the copy from the temp folder into the
 * destination, reuse of an id while a URL is queued or has failed, removal, and keeping ids apart
 * after a removal. Downloads run on other threads, so each check waits by polling the broadcasts
 * recorded by Robolectric.
 */
package com.rennevia.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class DownloadServiceTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private File tmp;
	private File dest;
	private DownloadService.DownloadServiceBinder service;

	@Before
	public void bind() throws Exception {
		tmp = folder.newFolder("tmp");
		dest = folder.newFolder("dest");
		ShadowStatFs.registerStats(folder.getRoot(), 10000, 10000, 10000);
		service = Robolectric.buildService(DownloadService.class).create().get().onBind(null);
	}

	/** The broadcast with this action about this download, waiting for it to come. */
	private static Intent broadcast(String action, String url) throws InterruptedException {
		// Tries up to 500 rounds: each advances the main looper by 10 ms, scans every broadcast
		// sent so far, then sleeps 20 ms. That is about 15 seconds of real waiting before the test
		// fails. The first matching intent is returned, so earlier broadcasts can still be found
		// later.
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
				if (action.equals(intent.getAction()) && url.equals(intent.getStringExtra(DownloadService.EXTRA_URL))) {
					return intent;
				}
			}
			Thread.sleep(20);
		}
		throw new AssertionError("no " + action + " for " + url);
	}

	@Test
	public void downloadsThroughTheTempFolderIntoTheDestinationWithBroadcasts() throws Exception {
		String url = LocalFiles.url() + "service.bin";
		// With a temp folder given, the started broadcast reports the temp folder. The finished
		// one reports the file in dest, and no copy is left in tmp.
		long id = service.enqueue(url, tmp.getPath(), dest.getPath());
		assertEquals(id, broadcast(DownloadService.BROADCAST_DOWNLOAD_QUEUED, url).getLongExtra(DownloadService.EXTRA_DOWNLOAD_ID, -2));
		assertEquals(tmp.getPath(), broadcast(DownloadService.BROADCAST_DOWNLOAD_STARTED, url).getStringExtra(DownloadService.EXTRA_DIR));
		Intent finished = broadcast(DownloadService.BROADCAST_DOWNLOAD_FINISHED, url);

		File file = new File(dest, "service.bin");
		assertEquals(file.getAbsolutePath(), finished.getStringExtra(DownloadService.EXTRA_PATH));
		assertArrayEquals(LocalFiles.BODY, Files.readAllBytes(file.toPath()));
		assertFalse(new File(tmp, "service.bin").exists());
		assertEquals(Download.State.finished, service.getDownload(url).getState());
		// An empty URL is refused with the ERROR id.
		assertEquals(DownloadService.ERROR, service.enqueue("", null, dest.getPath()));
	}

	@Test
	public void theSameUrlIsReusedWhileQueuedAndRequeuedAfterAnError() throws Exception {
		// The gate holds every path starting with /slow until it is counted down, which keeps this
		// download active while it is enqueued again.
		LocalFiles.gate = new CountDownLatch(1);
		String slow = LocalFiles.url() + "slow.bin";
		long id = service.enqueue(slow, null, dest.getPath());
		assertEquals(id, service.enqueue(slow.toUpperCase().replace("HTTP", "http"), null, dest.getPath()));
		assertTrue(service.getDownload(slow).isActive());
		LocalFiles.gate.countDown();
		broadcast(DownloadService.BROADCAST_DOWNLOAD_FINISHED, slow);

		String missing = LocalFiles.url() + "missing.bin";
		long failed = service.enqueue(missing, null, dest.getPath());
		// The server answers /missing with 404, which is expected to come back as the network
		// reason.
		Intent error = broadcast(DownloadService.BROADCAST_DOWNLOAD_ERROR, missing);
		assertEquals(DownloadException.Reason.network, error.getSerializableExtra(DownloadService.EXTRA_ERROR_REASON));
		assertEquals(Download.State.error, service.getDownload(missing).getState());
		// Enqueuing a failed URL again returns that entry's id rather than a new one.
		assertEquals(failed, service.enqueue(missing, null, dest.getPath()));

		// removeDownload returns the entry it dropped, after which the URL is no longer known.
		assertEquals(missing, service.removeDownload(missing).getUrl());
		assertNull(service.getDownload(missing));
	}

	@Test
	public void aFailedCopyFromTheTempFolderIsAnErrorAndIsRequeued() throws Exception {
		String url = LocalFiles.url() + "uncopied.bin";
		// A destination folder that is never created. The test expects the download to end in an
		// error, reported with the enqueued id.
		String gone = new File(folder.getRoot(), "gone").getPath();
		long id = service.enqueue(url, tmp.getPath(), gone);
		Intent error = broadcast(DownloadService.BROADCAST_DOWNLOAD_ERROR, url);
		assertEquals(id, error.getLongExtra(DownloadService.EXTRA_DOWNLOAD_ID, -2));
		assertEquals(Download.State.error, service.getDownload(url).getState());
		// Enqueuing again after the error gives back the same id and puts the entry back in the
		// queued state.
		assertEquals(id, service.enqueue(url, tmp.getPath(), gone));
		assertEquals(Download.State.queued, service.getDownload(url).getState());
	}

	@Test
	public void anEntryEnqueuedAfterARemovalKeepsTheOthersAndTheirIds() throws Exception {
		LocalFiles.gate = new CountDownLatch(1);
		String first = LocalFiles.url() + "slow-removed.bin";
		String second = LocalFiles.url() + "kept.bin";
		String third = LocalFiles.url() + "added.bin";
		// The first URL starts with /slow, so it is still held by the gate when it is removed.
		service.enqueue(first, null, dest.getPath());
		long secondId = service.enqueue(second, null, dest.getPath());
		service.removeDownload(first);
		long thirdId = service.enqueue(third, null, dest.getPath());

		// An entry added after a removal must get a fresh id. It must not collide with the second
		// entry, which keeps both its URL and its id.
		assertTrue(thirdId != secondId);
		assertEquals(second, service.getDownload(second).getUrl());
		assertEquals(third, service.getDownload(third).getUrl());
		LocalFiles.gate.countDown();
		assertEquals(secondId, broadcast(DownloadService.BROADCAST_DOWNLOAD_FINISHED, second).getLongExtra(DownloadService.EXTRA_DOWNLOAD_ID, -2));
		assertEquals(thirdId, broadcast(DownloadService.BROADCAST_DOWNLOAD_FINISHED, third).getLongExtra(DownloadService.EXTRA_DOWNLOAD_ID, -2));
	}
}
