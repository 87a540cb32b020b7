/*
 * Runs Downloader directly against the local test server. It covers progress callbacks, how a file
 * name is chosen for a folder target, redirects gated by a RequestController and the headers it
 * adds, and the failure reasons for HTTP errors and low disk space.
 */
package com.rennevia.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class DownloaderTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private File dir;
	private String url;

	@Before
	public void roomOnDisk() throws IOException {
		dir = folder.getRoot();
		url = LocalFiles.url();
		ShadowStatFs.registerStats(dir, 10000, 10000, 10000);
	}

	/**
	 * Returns the reason of the expected DownloadException. fail() throws an AssertionError, which
	 * this catch does not take, so a download that succeeds fails the test. The return null only
	 * satisfies the compiler.
	 */
	private static DownloadException.Reason failure(Downloader downloader) {
		try {
			downloader.download();
			fail("the download should fail");
			return null;
		} catch (DownloadException e) {
			return e.getReason();
		}
	}

	@Test
	public void downloadsToAFileReportingStartProgressAndFinish() throws Exception {
		File target = new File(dir, "out.bin");
		final List<String> events = new ArrayList<String>();
		Downloader downloader = new Downloader(url + "file.bin", target);
		downloader.setListener(new Downloader.ProgressListener() {
			public void onStart(String filename, long total) {
				events.add("start " + filename + " " + total);
			}

			public void onProgress(float percent, long readed) {
				// Only the call at the full length is logged, so the log does not depend on how
				// the body is split into reads.
				if (readed == LocalFiles.BODY.length) {
					events.add("progress " + percent);
				}
			}

			public void onFinish(String fullname) {
				events.add("finish " + fullname);
			}
		});
		downloader.download();
		assertArrayEquals(LocalFiles.BODY, Files.readAllBytes(target.toPath()));
		// 102400 is the 100 KiB body. The name reported at start is the target file's name,
		// out.bin, not the name in the URL.
		assertEquals("[start out.bin 102400, progress 100.0, finish " + target.getAbsolutePath() + "]", events.toString());
	}

	@Test
	public void intoAFolderTheNameComesFromContentDispositionOrTheUrl() throws Exception {
		// /named sends a Content-Disposition file name of report.doc. /plain.zip sends no header,
		// so the last URL segment is used.
		new Downloader(url + "named", dir).download();
		assertEquals(LocalFiles.BODY.length, new File(dir, "report.doc").length());
		new Downloader(url + "plain.zip", dir).download();
		assertEquals(LocalFiles.BODY.length, new File(dir, "plain.zip").length());
		// a header name that leads out of the folder gives way to the URL's
		new Downloader(url + "escape", dir).download();
		assertEquals(LocalFiles.BODY.length, new File(dir, "escape").length());
	}

	@Test
	public void redirectsFollowOnlyWhereTheControllerAllowsAndHeadersAreItsOwn() throws Exception {
		Downloader refused = new Downloader(url + "redirect", new File(dir, "a.bin"));
		refused.setRequestController(controller(false));
		assertEquals(DownloadException.Reason.redirectDenied, failure(refused));

		Downloader allowed = new Downloader(url + "redirect", new File(dir, "b.bin"));
		allowed.setRequestController(controller(true));
		allowed.download();
		assertEquals(LocalFiles.BODY.length, new File(dir, "b.bin").length());

		// No controller is set here, and a relative Location is still followed.
		new Downloader(url + "redirect-relative", new File(dir, "r.bin")).download();
		assertEquals(LocalFiles.BODY.length, new File(dir, "r.bin").length());

		// The server serves /secret only when the X-Key header matches. The controller adds it in
		// onPrepareHeaders, and it must also reach the redirected request.
		Downloader keyed = new Downloader(url + "secret", new File(dir, "c.bin"));
		keyed.setRequestController(controller(true));
		keyed.download();
		assertEquals(LocalFiles.BODY.length, new File(dir, "c.bin").length());
	}

	@Test
	public void httpErrorsAndTooLittleRoomFail() throws Exception {
		assertEquals(DownloadException.Reason.network, failure(new Downloader(url + "missing", new File(dir, "m.bin"))));
		// Without the controller the key is missing, and the 403 is reported as the network
		// reason, just like the 404.
		assertEquals(DownloadException.Reason.network, failure(new Downloader(url + "secret", new File(dir, "s.bin"))));
		// Registers far fewer free blocks, too few for the 100 KiB body.
		ShadowStatFs.registerStats(dir, 10, 1, 1);
		assertEquals(DownloadException.Reason.lowDiskSpace, failure(new Downloader(url + "file.bin", new File(dir, "f.bin"))));
	}

	private static Downloader.RequestController controller(final boolean allow) {
		return new Downloader.RequestController() {
			public boolean allowRedirect(String from, String to, int httpcode) {
				return allow;
			}

			public void onPrepareHeaders(Map<String, String> headers) {
				headers.put("X-Key", "open sesame");
			}
		};
	}
}
