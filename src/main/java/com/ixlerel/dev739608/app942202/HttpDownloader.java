/*
 * Streams one HTTP response into a file. The status and content type are checked before anything
 * is written. The body is then copied in buffer-sized chunks, and the listener is asked after each
 * chunk whether to stop. Nested finally blocks close the streams and remove an incomplete file,
 * then disconnect the connection, on every path.
 */
package com.ixlerel.dev739608.app942202;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Downloads a URL to a file over {@link HttpURLConnection}, reporting progress to a
 * {@link DownloadListener} that can stop the download.
 */
public final class HttpDownloader {

	/** Receives the size and progress of a download. */
	public interface DownloadListener {
		/** Number of bytes read between two progress reports. */
		int getBufferSize();

		/** Returns true to stop the download. */
		boolean reportProgress(long readBytes);

		void setTotalBytes(long totalBytes);
	}

	private HttpDownloader() {
	}

	/**
	 * Downloads fromUri to file, following redirects. A non-2xx answer or a content type listed in
	 * unacceptableMimeTypes throws before the file is created. A download stopped by the listener
	 * (or failing while reading) leaves no file behind.
	 */
	public static void download(String fromUri, File file, String acceptHeader, Collection<String> unacceptableMimeTypes, DownloadListener listener) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
		try {
			// HttpURLConnection follows redirects only within the same protocol, so a redirect
			// from http to https still returns the 3xx code and is rejected below.
			connection.setInstanceFollowRedirects(true);
			if (acceptHeader != null) {
				connection.setRequestProperty("Accept", acceptHeader);
			}

			// This call sends the request, so a failure to connect throws here before any file is
			// opened.
			int code = connection.getResponseCode();
			if (code < 200 || code > 299) {
				throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + fromUri);
			}
			String contentType = connection.getContentType();
			if (contentType != null && unacceptableMimeTypes != null) {
				// "text/html; charset=utf-8" is compared as "text/html".
				String mimeType = contentType.split(";")[0].trim();
				if (unacceptableMimeTypes.contains(mimeType)) {
					throw new IOException("Unacceptable content type " + mimeType + ": " + fromUri);
				}
			}

			// getContentLength is -1 when the server sends no length, and the listener receives
			// that -1 as it is.
			listener.setTotalBytes(connection.getContentLength());
			byte[] buffer = new byte[listener.getBufferSize()];
			boolean complete = false;
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(file);
			try {
				long readBytes = 0;
				boolean end = false;
				boolean stopped = false;
				while (!end && !stopped) {
					// Fills the whole buffer (or reads to the end) before each progress report.
					int count = 0;
					// Keeps reading until the buffer is full. With a buffer of 8192 and reads of
					// 3000, 3000 and 2192, there is one write and one report at 8192. The last
					// chunk can be shorter, or even 0 bytes, and is still written and reported.
					while (count < buffer.length) {
						int n = in.read(buffer, count, buffer.length - count);
						if (n < 0) {
							end = true;
							break;
						}
						count += n;
					}
					out.write(buffer, 0, count);
					readBytes += count;
					stopped = listener.reportProgress(readBytes);
				}
				// complete is true only when the stream ended before the listener asked to stop;
				// an exception thrown inside the loop also leaves it false.
				complete = !stopped;
			} finally {
				out.close();
				in.close();
				// Deleting the file after closing out makes sure no partial file stays behind
				// after a stop or a read failure.
				if (!complete) {
					file.delete();
				}
			}
		} finally {
			// The outer finally also runs when the status or type check throws, so the connection
			// is always released.
			connection.disconnect();
		}
	}
}
