/*
 * Loads a saved cache file into a fresh AudioCacheMap on the IntentService worker thread. Unless
 * the service was destroyed during the read, it registers the map with AudioCacheService under the
 * filename. It then reports LOADED, CANCELLED, FILE_NOT_FOUND or ERROR in a local broadcast that
 * carries the filename and the MERGE_AND_DELETE flag from the request. AudioCacheUpdater reuses
 * load.
 */
package com.calnovio;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class AudioCacheLoader extends IntentService {
	/**
	 * Written by onDestroy and read on the worker thread, hence volatile; it is checked only after
	 * the read ends, so a read already running is not interrupted.
	 */
	private volatile boolean cancelled;

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	/**
	 * Entries go into the caller's map through AudioCacheMap.read, and try-with-resources closes
	 * the stream even when read throws.
	 */
	static void load(Context context, String filename, AudioCacheMap cache) throws IOException {
		try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)))) {
			cache.read(in);
		}
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.calnovio.extra.FILENAME");
		String action = "com.calnovio.AudioCacheLoader.broadcast.LOADED";
		try {
			// The map has the default size and no delete listener, so entries evicted while
			// reading are not reported to anyone.
			AudioCacheMap cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
			load(this, filename, cache);
			if (cancelled) {
				action = "com.calnovio.AudioCacheLoader.broadcast.CANCELLED";
			}
			else {
				AudioCacheService.registerCache(filename, cache);
			}
		}
		catch (FileNotFoundException e) {
			// This catch comes ahead of IOException, its superclass, so a missing file gets its
			// own action.
			action = "com.calnovio.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
		}
		catch (IOException e) {
			action = "com.calnovio.AudioCacheLoader.broadcast.ERROR";
		}
		Intent broadcastIntent = new Intent(action);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.calnovio.extra.FILENAME", filename);
		// Echoes the caller's flag, defaulting to false, so the receiver gets it back unchanged
		// whatever the outcome.
		broadcastIntent.putExtra("com.calnovio.extra.MERGE_AND_DELETE", intent.getBooleanExtra("com.calnovio.extra.MERGE_AND_DELETE", false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
	}

	@Override
	public void onDestroy() {
		// If a load finishes after this point, it is reported as CANCELLED and its map is not
		// registered.
		cancelled = true;
		super.onDestroy();
	}
}
