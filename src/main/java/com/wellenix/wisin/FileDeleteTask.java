/*
 * Deletes the file at the first given path on a background thread and hands File.delete's result
 * to the optional callback on the main thread.
 */
package com.wellenix.wisin;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes one file in the background and reports whether it was deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
	public interface DeleteCallback {
		void onDeleteResult(boolean success);
	}

	private final DeleteCallback callback;

	public FileDeleteTask(DeleteCallback callback) {
		this.callback=callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		// Only the first path is used; any further paths are ignored.
		return(new File(paths[0]).delete());
	}

	@Override
	protected void onPostExecute(Boolean result) {
		if(callback!=null) {
			callback.onDeleteResult(result);
		}
	}
}
