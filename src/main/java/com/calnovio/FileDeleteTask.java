/*
 * Deletes a file on one shared background thread and passes the File.delete result to the callback
 * on the main thread. The executor has a single thread, so deletions run one at a time in
 * submission order.
 */
package com.calnovio;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class FileDeleteTask {
	public interface FileDeleteCallback {
		void onComplete(boolean isSuccess);
	}

	private static final Executor executor = Executors.newSingleThreadExecutor();

	private final FileDeleteCallback callback;

	public FileDeleteTask(FileDeleteCallback callback) {
		this.callback = callback;
	}

	public void execute(final String path) {
		// The handler is bound to the main looper, so this can be called from any thread.
		final Handler mainHandler = new Handler(Looper.getMainLooper());
		executor.execute(new Runnable() {
			@Override
			public void run() {
				final boolean isSuccess = new File(path).delete();
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						callback.onComplete(isSuccess);
					}
				});
			}
		});
	}
}
