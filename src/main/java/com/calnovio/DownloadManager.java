/*
 * Downloads a URL into a file over HttpURLConnection and rejects listed MIME types before the body
 * is read. Byte progress goes to a listener that also picks the buffer size and can stop the copy.
 * The file is deleted when the copy stops early or throws, and the connection is always
 * disconnected.
 */
package com.calnovio;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

public class DownloadManager {
	public interface ProgressListener {
		void setTotalBytes(long totalBytes);

		int getBufferSize();

		boolean onProgress(long progressBytes);
	}

	public static void download(String fromUri, File toFile, String acceptHeader, Collection<String> unacceptableMimeTypes, ProgressListener listener) throws IOException {
		HttpURLConnection connection = (HttpURLConnection)new URL(fromUri).openConnection();
		try {
			if (acceptHeader != null) {
				connection.setRequestProperty("Accept", acceptHeader);
			}
			// getContentType connects, so the Accept header has to be set before this call.
			String contentType = connection.getContentType();
			if (contentType != null && unacceptableMimeTypes != null) {
				// Example: "Text/HTML; charset=utf-8" becomes "text/html".
				String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
				if (unacceptableMimeTypes.contains(mimeType)) {
					throw new IOException("Unacceptable MIME type " + mimeType + " from " + fromUri);
				}
			}
			// getContentLength gives -1 when the server sends no length.
			listener.setTotalBytes(connection.getContentLength());
			InputStream in = connection.getInputStream();
			boolean complete = false;
			try (OutputStream out = new FileOutputStream(toFile)) {
				complete = copy(in, out, listener);
			}
			finally {
				// complete stays false when copy threw or the listener stopped it, and in either
				// case the partial file is removed.
				if (!complete) {
					toFile.delete();
				}
			}
		}
		finally {
			connection.disconnect();
		}
	}

	// Writes and reports each full buffer; false when the listener stopped the copy
	private static boolean copy(InputStream in, OutputStream out, ProgressListener listener) throws IOException {
		// getBufferSize must return a positive size; the whole buffer is written and reported only
		// once it is full.
		byte[] buffer = new byte[listener.getBufferSize()];
		long progressBytes = 0;
		int filled = 0;
		int count;
		// One buffer is filled over several reads. Example: with size 4096, reads of 1000 and then
		// 3096 fill it, so it is written and 4096 is reported.
		while ((count = in.read(buffer, filled, buffer.length - filled)) != -1) {
			filled += count;
			if (filled == buffer.length) {
				out.write(buffer);
				progressBytes += filled;
				filled = 0;
				if (listener.onProgress(progressBytes)) {
					return false;
				}
			}
		}
		// Writes the last partial buffer; for an empty body filled is 0 and nothing is written.
		out.write(buffer, 0, filled);
		// The final report always happens, even for an empty body; true from the listener here
		// still discards the file.
		return !listener.onProgress(progressBytes + filled);
	}
}
