/*
 * Runs File.delete on a background thread and hands its boolean result to an optional listener on
 * the main thread.
 */
package com.ixlerel.dev739608.app942202;

import android.os.AsyncTask;

import java.io.File;

/** Deletes the file at the given path off the main thread and reports the outcome on it. */
public class FileDeleter extends AsyncTask<String, Void, Boolean> {

	public interface DeleteResultListener {
		void onResult(boolean success);
	}

	private final DeleteResultListener listener;

	public FileDeleter(DeleteResultListener listener) {
		this.listener = listener;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		// Only the first path is used, and calling execute with no path throws. delete returns
		// false instead of throwing when the file is missing or cannot be removed.
		return new File(paths[0]).delete();
	}

	@Override
	protected void onPostExecute(Boolean success) {
		// The listener may be null to fire and forget.
		if (listener != null) {
			listener.onResult(success);
		}
	}
}
