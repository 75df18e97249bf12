/*
 * Runs file download requests one at a time on the IntentService worker thread and reports each
 * stage through LocalBroadcastManager. onHandleIntent reads the request extras and stores the URI
 * and timestamp in fields. downloadFile then resolves the target file, holds a Wi-Fi lock,
 * broadcasts DOWNLOADING and passes the work to HttpDownloader with a ProgressReporter that sends
 * PROGRESS events. Cancel requests arrive in onStartCommand on the main thread. They are matched
 * against the stored URI and timestamp and set volatile cancelled flags that the worker thread
 * reads. Broadcasts carry the extras of the triggering intent so that receivers can tell requests
 * apart.
 */
package com.ixlerel.dev739608.app942202;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

/**
 * An {@link IntentService} subclass for handling asynchronous file download requests in
 * a service on a separate handler thread, notifying of results with the support
 * {@link android.support.v4.content.LocalBroadcastManager}:
 * <ul>
 *   <li>{@link #ACTION_FILE_DOWNLOADING}</li>
 *   <li>{@link #ACTION_FILE_PROGRESS}</li>
 *   <li>{@link #ACTION_FILE_DOWNLOADED}</li>
 *   <li>{@link #ACTION_FILE_ERROR}</li>
 *   <li>{@link #ACTION_FILE_CANCELLED}</li>
 * </ul>
 */
public class FileDownloader extends IntentService {
	/** Broadcast action indicating a download is in progress. */
	public static final String ACTION_FILE_DOWNLOADING = "com.ixlerel.dev739608.app942202.FileDownloader.broadcast.DOWNLOADING";
	/** Broadcast action reporting download progress. */
	public static final String ACTION_FILE_PROGRESS = "com.ixlerel.dev739608.app942202.FileDownloader.broadcast.PROGRESS";
	/** Broadcast action indicating a download has completed successfully. */
	public static final String ACTION_FILE_DOWNLOADED = "com.ixlerel.dev739608.app942202.FileDownloader.broadcast.DOWNLOADED";
	/** Broadcast action indicating a download error has occurred (but has not been cancelled). */
	public static final String ACTION_FILE_ERROR = "com.ixlerel.dev739608.app942202.FileDownloader.broadcast.ERROR";
	/** Broadcast action indicating a download has been cancelled. */
	public static final String ACTION_FILE_CANCELLED = "com.ixlerel.dev739608.app942202.FileDownloader.broadcast.CANCELLED";

	private static final String ACTION_FILE_CANCEL = "com.ixlerel.dev739608.app942202.FileDownloader.action.CANCEL";
	private static final String EXTRA_FROM_URI = "com.ixlerel.dev739608.app942202.extra.FROM_URI";
	private static final String EXTRA_TIMESTAMP = "com.ixlerel.dev739608.app942202.extra.TIMESTAMP";
	private static final String EXTRA_TO_PATH = "com.ixlerel.dev739608.app942202.extra.TO_PATH";
	private static final String EXTRA_ACCEPT_HEADER = "com.ixlerel.dev739608.app942202.extra.ACCEPT_HEADER";
	private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.ixlerel.dev739608.app942202.extra.UNACCEPTABLE_MIME_TYPES";
	private static final String EXTRA_OVERWRITE = "com.ixlerel.dev739608.app942202.extra.OVERWRITE";
	private static final String EXTRA_PROGRESS_BYTES = "com.ixlerel.dev739608.app942202.extra.PROGRESS_BYTES";
	private static final String EXTRA_TOTAL_BYTES = "com.ixlerel.dev739608.app942202.extra.TOTAL_BYTES";
	private static final String EXTRA_ERROR_MESSAGE = "com.ixlerel.dev739608.app942202.extra.ERROR_MESSAGE";

	/**
	 * Written on the main thread by onStartCommand and onDestroy and read on the worker thread, so
	 * it is volatile; nothing in this class sets it back to false.
	 */
	private volatile boolean cancelled;
	/**
	 * Timestamp of the request being processed; 0 means none was given, and the cancel matching in
	 * onStartCommand treats 0 as matching any request.
	 */
	private volatile long timestamp;
	/**
	 * URI of the request being processed, compared against the URI in incoming cancel requests.
	 */
	private volatile String fromUri;
	/* package */ LocalBroadcastManager broadcastManager;
	/* package */ ProgressReporter progressReporter;

	public FileDownloader() {
		super("FileDownloader");
	}

	/**
	 * Returns the target file on success or when an existing file is kept. It returns null when an
	 * argument is missing or after an IOException has already been broadcast as an error. It
	 * throws if no filename can be derived for a directory target.
	 */
	private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent originalIntent) {
		if (fromUri == null || toPath == null) {
			return null;
		}

		File file = new File(toPath);

		if (file.isDirectory()) {
			String filename = URLUtil.guessFileName(fromUri, null, null);
			if (filename == null) {
				throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
			}
			file = new File(file, filename);
		}

		// An existing file is returned without any DOWNLOADING broadcast, and onHandleIntent still
		// reports it as DOWNLOADED.
		if (!overwrite && file.exists()) {
			return file;
		}

		WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		// WIFI_MODE_FULL keeps the Wi-Fi radio active while the lock is held.
		WifiManager.WifiLock wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");

		try {

			// Prevent wifi from going to sleep while downloading...
			if (wifiLock != null) {
				// Without reference counting, the single release in finally fully undoes this
				// acquire.
				wifiLock.setReferenceCounted(false);
				try {
					wifiLock.acquire();
				} catch (UnsupportedOperationException e) {
					e.printStackTrace();
				}
			}

			// Updated so the DOWNLOADING broadcast names the resolved file, including any guessed
			// filename.
			toPath = file.getAbsolutePath();

			Intent intent = new Intent();
			intent.setAction(ACTION_FILE_DOWNLOADING);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			if (originalIntent != null) {
				intent.putExtras(originalIntent.getExtras());
			}
			intent.putExtra(EXTRA_FROM_URI, fromUri);
			intent.putExtra(EXTRA_TO_PATH, toPath);
			broadcastManager.sendBroadcast(intent);

			// A new reporter is made for each download and kept in the field so that
			// onStartCommand and onDestroy can set its cancelled flag while the download runs.
			progressReporter = new ProgressReporter(fromUri, new Intent(originalIntent));
			HttpDownloader.download(fromUri, file, acceptHeader, unacceptableMimeTypes, progressReporter);

			return file;
		} catch (IOException e) {
			e.printStackTrace();
			// After this error broadcast the method returns null, so onHandleIntent sends no
			// DOWNLOADED event.
			sendError(fromUri, e.getMessage(), originalIntent);
		} finally {
			// Placed in finally so the lock is released after success, IOException or any other
			// exception.
			if (wifiLock != null && wifiLock.isHeld()) {
				wifiLock.release();
			}
		}

		return null;
	}

	/**
	 * Intent.putExtras(Intent) copies the extras of the original request into the broadcast, then
	 * the URI extra is set on top.
	 */
	private void sendCancelled(String fromUri, Intent originalIntent) {
		Intent intent = new Intent();
		intent.setAction(ACTION_FILE_CANCELLED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (originalIntent != null) {
			intent.putExtras(originalIntent);
		}
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		broadcastManager.sendBroadcast(intent);
	}

	private void sendError(String fromUri, String message, Intent originalIntent) {
		Intent intent = new Intent();
		intent.setAction(ACTION_FILE_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (originalIntent != null) {
			intent.putExtras(originalIntent);
		}
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		intent.putExtra(EXTRA_ERROR_MESSAGE, message);
		broadcastManager.sendBroadcast(intent);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Must be set before any request is handled, because every broadcast goes through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Marks the current work cancelled so that a download still running on the worker thread
		// sees it through the reporter.
		cancelled = true;
		if (progressReporter != null) {
			progressReporter.cancelled = true;
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Stored in fields before the download starts so that a cancel arriving during the
		// download can be matched against them.
		this.fromUri = intent.getStringExtra(EXTRA_FROM_URI);
		this.timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0L);
		String toPath = intent.getStringExtra(EXTRA_TO_PATH);
		String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
		ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
		// Overwriting is the default when the extra is absent.
		boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

		if (fromUri == null || toPath == null) {
			sendError(fromUri, getString(R.string.error_invalid_parameters), intent);
			return;
		}

		File file = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
		// Checked before success, so a cancelled request reports CANCELLED even when a file was
		// returned.
		if (cancelled) {
			sendCancelled(fromUri, intent);
			return;
		}

		if (file != null) {
			Intent completionEvent = new Intent();
			completionEvent.setAction(ACTION_FILE_DOWNLOADED);
			completionEvent.addCategory(Intent.CATEGORY_DEFAULT);
			if (intent != null) {
				completionEvent.putExtras(intent.getExtras());
			}
			completionEvent.putExtra(EXTRA_FROM_URI, fromUri);
			completionEvent.putExtra(EXTRA_TO_PATH, file.getAbsolutePath());
			broadcastManager.sendBroadcast(completionEvent);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			// onStartCommand runs on the main thread before the intent is queued, so a cancel can
			// act while the worker is busy with a download.
			String action = intent.getAction();
			if (action != null && action.equals(ACTION_FILE_CANCEL)) {
				String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0L);
				// A cancel matches unless both timestamps are set and the cancel is older. For
				// example, with a current request at 1000, a cancel at 900 is ignored while one at
				// 1000 matches.
				boolean matchedRequest = timestamp == 0L || this.timestamp == 0L || timestamp >= this.timestamp;

				// A cancel with no URI stops whatever is running; an empty URI never matches.
				if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(this.fromUri) && matchedRequest)) {
					cancelled = true;
					if (progressReporter != null) {
						progressReporter.cancelled = true;
					}
					// Reports the running request's URI, not the URI from the cancel intent.
					sendCancelled(this.fromUri, intent);
					stopSelf();
				}
			}
		}

		// Every intent, including a cancel intent, is passed on to IntentService to be queued for
		// onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Listener that HttpDownloader calls during a transfer. It keeps the total size given through
	 * setTotalBytes and turns each progress call into a PROGRESS broadcast.
	 */
	final class ProgressReporter implements HttpDownloader.DownloadListener {
		private String fromUri;
		private Intent originalIntent;
		/* package */ volatile boolean cancelled;
		private long totalBytes;

		ProgressReporter(String fromUri, Intent originalIntent) {
			this.fromUri = fromUri;
			this.originalIntent = originalIntent;
		}

		@Override
		public final int getBufferSize() {
			// Buffer size is 5% of the total with a 2 MiB floor. For example, 100,000,000 bytes
			// gives 5,000,000, while 10,000,000 bytes (500,000) or an unknown total of 0 gives
			// 2,097,152.
			int bufferSize = (int) ((double) totalBytes * 0.05);
			return Math.max(bufferSize, 1024 * 1024 * 2);
		}

		@Override
		public final boolean reportProgress(long readBytes) {
			// Once cancelled, no more progress broadcasts are sent.
			if (!cancelled) {
				Intent intent = new Intent();
				intent.setAction(ACTION_FILE_PROGRESS);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				if (originalIntent != null) {
					intent.putExtras(originalIntent.getExtras());
				}
				intent.putExtra(EXTRA_FROM_URI, fromUri);
				intent.putExtra(EXTRA_PROGRESS_BYTES, readBytes);
				intent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
				broadcastManager.sendBroadcast(intent);
			}
			// Returns the cancelled flag to HttpDownloader on each progress call, which is how a
			// cancel from another thread reaches the running download.
			return cancelled;
		}

		@Override
		public final void setTotalBytes(long totalBytes) {
			// Also used by getBufferSize, so the buffer size depends on whether the total has been
			// set yet.
			this.totalBytes = totalBytes;
		}
	}
}
