/*
 * Marks one key as downloaded in a cache file and saves that file, from a foreground
 * IntentService. It uses the registered map if there is one; otherwise it loads the file into a
 * new map, or starts empty when the file is absent. It then sets the key's path, cached flag and
 * DOWNLOADED status and writes the whole map back through AudioCacheSaver.save. The result
 * broadcast copies every extra of the request.
 */
package com.calnovio;

import android.app.IntentService;
import android.content.Intent;
import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.IOException;

public class AudioCacheUpdater extends IntentService {
	/**
	 * Differs from the id 1 used by AudioCacheSaver.
	 */
	private static final int NOTIFICATION_ID = 2;

	private volatile boolean cancelled;

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, "audio_cache")
				.setSmallIcon(android.R.drawable.ic_menu_save)
				.build());
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.calnovio.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("com.calnovio.extra.KEY");
		String action = "com.calnovio.AudioCacheUpdater.broadcast.SAVED";
		try {
			AudioCacheMap cache = AudioCacheService.getRegisteredCache(filename);
			if (cache == null) {
				cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
				// getFileStreamPath resolves the same private file that openFileInput reads, so
				// the first update for a filename starts from an empty map instead of failing.
				if (getFileStreamPath(filename).exists()) {
					AudioCacheLoader.load(this, filename, cache);
				}
			}
			if (cancelled) {
				action = "com.calnovio.AudioCacheUpdater.broadcast.CANCELLED";
			}
			else {
				// When the map is the registered one, this changes the live copy, and setStatus
				// may notify that map's statusListener.
				cache.setPath(key, intent.getStringExtra("com.calnovio.extra.PATH"));
				cache.setCached(key, true);
				cache.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
				AudioCacheSaver.save(this, filename, cache);
			}
		}
		catch (IOException e) {
			action = "com.calnovio.AudioCacheUpdater.broadcast.ERROR";
		}
		Intent broadcastIntent = new Intent(action);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Filename, key, path and any other extras of the request all go back to the receiver.
		broadcastIntent.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
	}

	@Override
	public void onDestroy() {
		cancelled = true;
		super.onDestroy();
	}
}
