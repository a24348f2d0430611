/*
 * Saves the map registered under the requested filename to app-private storage from a foreground
 * IntentService. It then broadcasts SAVED, CANCELLED or ERROR with the filename. AudioCacheUpdater
 * reuses save.
 */
package com.calnovio;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class AudioCacheSaver extends IntentService {
	private static final int NOTIFICATION_ID = 1;

	private volatile boolean cancelled;

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	static void save(Context context, String filename, AudioCacheMap cache) throws IOException {
		// MODE_PRIVATE replaces any existing file, and AudioCacheMap.write holds the map's lock
		// for the whole write.
		try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE)))) {
			cache.write(out);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs for each start request, before the intent is queued for onHandleIntent. The
		// notification uses the channel id "audio_cache", which must already exist where
		// notification channels apply.
		startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, "audio_cache")
				.setSmallIcon(android.R.drawable.ic_menu_save)
				.build());
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.calnovio.extra.FILENAME");
		AudioCacheMap cache = AudioCacheService.getRegisteredCache(filename);
		String action = "com.calnovio.AudioCacheSaver.broadcast.SAVED";
		// The flag is checked once, before saving, so a destroy during the write does not stop it.
		if (cancelled) {
			action = "com.calnovio.AudioCacheSaver.broadcast.CANCELLED";
		}
		else if (cache == null) {
			// When no map is registered for the filename, nothing is written.
			action = "com.calnovio.AudioCacheSaver.broadcast.ERROR";
		}
		else {
			try {
				save(this, filename, cache);
			}
			catch (IOException e) {
				action = "com.calnovio.AudioCacheSaver.broadcast.ERROR";
			}
		}
		Intent broadcastIntent = new Intent(action);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.calnovio.extra.FILENAME", filename);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
	}

	@Override
	public void onDestroy() {
		cancelled = true;
		super.onDestroy();
	}
}
