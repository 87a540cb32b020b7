/*
 * A single loopback HTTP server, started on first use, shared by the download tests. The start of
 * the request path picks the reply: redirects, 404 or 403 errors, Content-Disposition names, or a
 * reply held back by a latch. Any other path gets BODY.
 */
package com.rennevia.app;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/** The download tests' own file server on 127.0.0.1. */
final class LocalFiles {

	/**
	 * 102400 bytes, each the low byte of its index, so byte 256 wraps back to 0.
	 */
	static final byte[] BODY = new byte[100 * 1024];
	static {
		for (int i = 0; i < BODY.length; i++) {
			BODY[i] = (byte) i;
		}
	}

	/** Released to let /slow answer. */
	static volatile CountDownLatch gate = new CountDownLatch(0);

	private static HttpServer server;

	/**
	 * synchronized so that concurrent first calls start only one server. Port 0 lets the system
	 * pick a free port, which is read back into the URL.
	 */
	static synchronized String url() throws IOException {
		if (server == null) {
			server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
			server.createContext("/", LocalFiles::handle);
			// A cached pool means a request held on /slow does not block others served at the same
			// time.
			server.setExecutor(Executors.newCachedThreadPool());
			server.start();
		}
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	private static void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		if (path.startsWith("/redirect")) {
			// /redirect-relative answers with a bare file name. Other /redirect paths answer with
			// an absolute URL. Both point at file.bin.
			ex.getResponseHeaders().set("Location", path.endsWith("-relative") ? "file.bin" : url() + "file.bin");
			ex.sendResponseHeaders(302, -1);
			ex.close();
			return;
		}
		// && binds tighter than ||, so /missing always fails and /secret fails only without the
		// matching X-Key.
		if (path.startsWith("/missing") || path.startsWith("/secret")
				&& !"open sesame".equals(ex.getRequestHeaders().getFirst("X-Key"))) {
			// -1 sends the status with no body.
			ex.sendResponseHeaders(path.startsWith("/missing") ? 404 : 403, -1);
			ex.close();
			return;
		}
		if (path.startsWith("/named")) {
			ex.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"report.doc\"");
		}
		if (path.startsWith("/escape")) {
			ex.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"..\"");
		}
		if (path.startsWith("/slow")) {
			try {
				// The wait is capped at 20 seconds, after which the body is sent even if the gate
				// is never opened.
				gate.await(20, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		ex.sendResponseHeaders(200, BODY.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(BODY);
		}
	}
}
