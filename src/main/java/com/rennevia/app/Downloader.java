package com.rennevia.app;

import android.os.StatFs;

import com.rennevia.io.IOUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * Downloads one URL to a file, following redirects by hand so a RequestController can veto each
 * hop and add headers to every request.
 */
public class Downloader {

	public interface ProgressListener {
		void onFinish(String fullname);

		void onProgress(float percent, long readed);

		void onStart(String filename, long total);
	}

	public interface RequestController {
		/**
		 * Called when redirect needed
		 * 
		 * @return true if redirect should be performed
		 */
		boolean allowRedirect(String from, String to, int httpcode);

		/**
		 * Called when prepare request headers
		 */
		void onPrepareHeaders(Map<String, String> headers);
	}

	private static final int BUFFER_SIZE = 32 * 1024;

	private String url;
	// if directory - real file name according to Content-Dispostion or
	// url-filename,
	// if regular file - it's path is used as a target full name
	private File file;

	private ProgressListener listener;

	private Downloader.RequestController requestController;

	/**
	 * @param file
	 *          - regular destination file or directory. If this is directory
	 *          file name will be detected from Content-Disposition header or
	 *          from URL.
	 */
	public Downloader(String url, File file) {
		this.url = url;

		this.file = file;
	}

	public Downloader(String url, String outFileFullName) {
		this(url, new File(outFileFullName));
	}

	/**
	 * Download file to local storage. If HTTP code isn't 200 OK, throws
	 * {@link DownloadException}.<br>
	 * If file parameter is a regular file, uses its absolute name as output
	 * filename. If file parameter is a directory, tries to determine file name
	 * from HTTP Content-Disposition header, if fails, uses from path of the
	 * request.
	 * 
	 * @throws DownloadException
	 */
	public void download() throws DownloadException {
		InputStream in = null;
		OutputStream out = null;
		HttpURLConnection httpConnection = openConnection();

		try {
			int responseCode = httpConnection.getResponseCode();
			if (responseCode != HttpURLConnection.HTTP_OK)
				throw new DownloadException(
						DownloadException.Reason.network,
						"Cannot download file, HTTP returns code:"
								+ String.valueOf(responseCode));

			in = httpConnection.getInputStream();
			// -1 when the server sends no length; the space check then always passes and progress
			// percentages come out negative.
			long totalsize = httpConnection.getContentLengthLong();
			// Resolved only after the 200 check, so a failed response never creates an empty file
			// on disk.
			File destinationFile = getDestinationFile(httpConnection);
			if (!canAllocateFile(destinationFile, totalsize))
				throw new DownloadException(
						DownloadException.Reason.lowDiskSpace);

			out = new FileOutputStream(destinationFile);

			byte[] buffer = new byte[BUFFER_SIZE];
			int readed = 0;
			long totalreaded = 0;

			onStart(destinationFile.getName(), totalsize);
			// The inner finally closes both streams and the connection before onFinish runs, so a
			// listener sees a fully flushed file.
			try {
				// A read of 0 also ends the loop, not just -1 at end of stream.
				while ((readed = in.read(buffer)) > 0) {
					out.write(buffer, 0, readed);
					totalreaded += readed;
					onProgress(totalreaded, totalsize);
				}
			} finally {
				IOUtils.closeQuietly(out);
				IOUtils.closeQuietly(in);
				httpConnection.disconnect();
			}

			onFinish(destinationFile.getAbsolutePath());
		} catch (IOException e) {
			throw new DownloadException(e);
		} finally {
			// Also on an HTTP error or too little room, which end before the inner finally.
			IOUtils.closeQuietly(in);
			httpConnection.disconnect();
		}
	}

	protected HttpURLConnection openConnection() throws DownloadException {
		// we handle redirects manualy
		HttpURLConnection.setFollowRedirects(false);
		String url = this.url;
		try {
			HttpURLConnection httpConnection;

			while (true) {
				URL reqUrl = new URL(url);
				httpConnection = (HttpURLConnection) reqUrl.openConnection();
				setHeaders(httpConnection);
				// Reading the response code sends the request, so headers must be set before this
				// call.
				int responseCode = httpConnection.getResponseCode();
				if (responseCode >= 300 && responseCode < 400) {
					String to = httpConnection.getHeaderField("Location");
					// A relative Location is resolved against the URL that answered.
					if (to != null)
						to = new URL(reqUrl, to).toString();
					if (requestController != null
							&& !requestController.allowRedirect(url, to,
									responseCode)) {
						httpConnection.disconnect();
						throw new DownloadException(
								DownloadException.Reason.redirectDenied, "From: "
										+ url + " to: " + to + " httpcode: "
										+ String.valueOf(responseCode));
					}
					// A 3xx without Location leaves url null, and the next new URL(null) throws
					// MalformedURLException, which is wrapped in DownloadException.
					url = to;
					httpConnection.disconnect();
					continue;
				} else
					break;
			}
			// The caller owns the returned connection and must disconnect it.
			return httpConnection;
		} catch (MalformedURLException e) {
			throw new DownloadException(e);
		} catch (IOException e) {
			throw new DownloadException(e);
		}
	}

	private void setHeaders(HttpURLConnection httpConnection) {
		if (requestController != null) {
			HashMap<String, String> headers = new HashMap<String, String>();
			requestController.onPrepareHeaders(headers);
			for (String key : headers.keySet())
				httpConnection.addRequestProperty(key, headers.get(key));
		}
	}

	private boolean canAllocateFile(File file, long size) {
		// StatFs is given the destination file itself, which already exists because
		// getDestinationFile creates it.
		StatFs stat = new StatFs(file.getAbsolutePath());
		long blockSize = stat.getBlockSize();
		long availableBlocks = stat.getAvailableBlocks();
		long availableSpace = availableBlocks * blockSize;
		// Strict comparison: space exactly equal to the size is reported as insufficient.
		return availableSpace > size;
	}

	private File getDestinationFile(HttpURLConnection httpConnection)
			throws IOException {
		File result = null;
		/**
		 * - get file name from header if present - if absent - get filename from
		 * url
		 */
		if (file.isDirectory()) {
			String contentDisposition = httpConnection
					.getHeaderField("Content-Disposition");
			if (contentDisposition != null && contentDisposition.length() > 0) {
				// e.g
				// aplication/msword; charset=koi8-r; filename="report.doc"
				String[] params = contentDisposition.split(";");
				for (String s : params) {
					// Splitting on every '=' makes tokens longer than two for a quoted name
					// containing '=', and such a parameter is skipped.
					String[] tokens = s.split("=");
					String paramName = tokens[0].trim();
					if ("filename".equalsIgnoreCase(paramName)
							&& tokens.length == 2) {
						// getName keeps only the last path segment, e.g. "../x/report.doc" becomes
						// "report.doc".
						String filename = new File(tokens[1].replace("\"", "")
								.trim()).getName();
						result = resolveChild(file, filename);
						break;
					}
				}
			}
			// Reached when there is no header, no usable filename parameter, or resolveChild
			// rejected the name.
			if (result == null) {
				// getURL reflects the final redirected URL, and getFile includes any query string,
				// which stays in the name.
				String filename = httpConnection.getURL().getFile();
				// Get filename from request
				filename = filename.substring(filename.lastIndexOf('/') + 1);
				result = new File(file, filename);
			}
		} else
			result = file;
		// Creates the file early so StatFs in canAllocateFile has an existing path to inspect.
		if (!result.exists())
			result.createNewFile();
		return result;
	}

	/**
	 * Returns null for an empty name or for a child whose canonical path lies outside dir.
	 */
	private File resolveChild(File dir, String name) throws IOException {
		if (name.length() == 0)
			return null;
		File child = new File(dir, name);
		String base = dir.getCanonicalPath();
		// The trailing separator stops a sibling like "/data/dl2" from matching base "/data/dl".
		if (!base.endsWith(File.separator))
			base += File.separator;
		return child.getCanonicalPath().startsWith(base) ? child : null;
	}

	public void setListener(ProgressListener listener) {
		this.listener = listener;
	}

	public void setRequestController(RequestController controller) {
		this.requestController = controller;
	}

	private void onStart(String filename, long total) {
		if (listener != null)
			listener.onStart(filename, total);
	}

	private void onProgress(long recived, long total) {
		if (listener != null)
			listener.onProgress((float) recived / (float) total * 100,
					recived);
	}

	private void onFinish(String path) {
		if (listener != null)
			listener.onFinish(path);
	}

}
