package com.mivorio.dev585695.app741770;

import android.os.AsyncTask;

import java.io.File;

/** Deletes files in the background and tells the listener, on the main thread, whether all went. */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean>
{
	public interface DeleteResultListener
	{
		void onDeleteFinished(boolean succeeded);
	}

	private final DeleteResultListener listener;

	public FileDeleteTask(DeleteResultListener listener) {
		this.listener = listener;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		boolean deleted = true;
		for (String path : paths) {
			deleted &= new File(path).delete();
		}
		return deleted;
	}

	@Override
	protected void onPostExecute(Boolean deleted) {
		listener.onDeleteFinished(deleted);
	}
}
