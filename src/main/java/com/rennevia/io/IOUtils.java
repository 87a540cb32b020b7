package com.rennevia.io;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;

/**
 * Stream helpers: copying and quiet closing. No method closes the streams it copies.
 */
public class IOUtils {

	/**
	 * 4096 bytes for stream copies, 4096 chars for reader copies.
	 */
	private static final int BUFFER_SIZE = 4 * 1024;

	public static void closeQuietly(Closeable closeable) {
		try {
			if (closeable != null) {
				closeable.close();
			}
		} catch (IOException ignored) {
		}
	}

	/**
	 * Returns the number of bytes copied, or -1 past Integer.MAX_VALUE; copyLarge gives the full
	 * count.
	 */
	public static int copy(InputStream input, OutputStream output) throws IOException {
		long count = copyLarge(input, output);
		// Past Integer.MAX_VALUE the cast would wrap, so -1 is returned instead. For example, 3
		// GiB copied gives -1.
		return count > Integer.MAX_VALUE ? -1 : (int) count;
	}

	public static long copyLarge(InputStream input, OutputStream output) throws IOException {
		byte[] buffer = new byte[BUFFER_SIZE];
		long count = 0;
		// Only read's -1 ends the loop. A read of 0 bytes just goes round again.
		for (int n; (n = input.read(buffer)) != -1;) {
			output.write(buffer, 0, n);
			count += n;
		}
		return count;
	}

	public static void copy(InputStream input, Writer output, String encoding) throws IOException {
		// An unknown encoding name throws UnsupportedEncodingException before anything is read.
		// The reader is left open, and so is input.
		Reader reader = new InputStreamReader(input, encoding);
		char[] buffer = new char[BUFFER_SIZE];
		for (int n; (n = reader.read(buffer)) != -1;) {
			output.write(buffer, 0, n);
		}
	}
}
