/*
 * Keeps a map of downloaded audio items keyed by source URI, starts downloads in a separate
 * downloader service, and keeps a foreground notification up while any download is active. Four
 * local-broadcast receivers handle events from the downloader, saver, loader and updater services.
 * Each event updates currentCache, the pendingDownloads set and activeDownloadCount, then
 * rebroadcasts an AudioCache event for clients. When the counter drops to zero, the cache is saved
 * if it changed since the last save, and the service leaves the foreground. Cache files are
 * switched, loaded, saved and merged by filename through a static registry that maps filenames to
 * in-memory maps. Clients reach all of this through the binder's CacheController or through
 * onStartCommand actions.
 */
package com.calnovio;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.collection.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheController {
	/**
	 * Capacity passed to every AudioCacheMap created here; getDefaultCacheSize exposes it to the
	 * package.
	 */
	private static final int CACHE_SIZE = 1024;

	/**
	 * Filename that currentCache belongs to. It is empty until setCurrentFile or switchCache sets
	 * it. Download events tagged with this name are accepted even when the URI is not in the map.
	 */
	private String currentFileName = "";

	LocalBroadcastManager localBroadcastManager;

	/**
	 * Accepts a downloader event only when it carries the current cache filename or its URI is
	 * already in currentCache, so downloads queued for another cache file do not change this map.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			String filename = intent.getStringExtra("com.calnovio.extra.AUDIO_CACHE_FILENAME");
			// A missing filename extra gives false, so such events depend only on
			// currentCache.hasItem.
			boolean isEqualFilename = filename != null && filename.equals(currentFileName);						

			if ("com.calnovio.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String from_uri = intent.getStringExtra("com.calnovio.extra.FROM_URI");
				// On DOWNLOADING the item's status changes and the URI is recorded as pending, so
				// the later DOWNLOADED, CANCELLED or ERROR event decrements the counter. The event
				// is then rebroadcast to clients with the same URI and path.
				if (from_uri != null && from_uri.length() > 0 && (isEqualFilename || currentCache.hasItem(from_uri))) {
					String to_path = intent.getStringExtra("com.calnovio.extra.TO_PATH");
					currentCache.setStatus(from_uri, CacheItem.CacheStatus.DOWNLOADING);
					// The pending collection is a set, so adding a URI that queue already added
					// has no effect.
					addPendingDownload(from_uri);
					Intent downloadingIntent = new Intent();
					downloadingIntent.setAction("com.calnovio.AudioCache.broadcast.DOWNLOADING");
					downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
					downloadingIntent.putExtra("com.calnovio.extra.FROM_URI", from_uri);
					downloadingIntent.putExtra("com.calnovio.extra.TO_PATH", to_path);
					localBroadcastManager.sendBroadcast(downloadingIntent);
				}
			}
			if ("com.calnovio.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String from_uri = intent.getStringExtra("com.calnovio.extra.FROM_URI");
				if (from_uri != null && from_uri.length() > 0) {
					// Marks the item cached and downloaded, fires any autoplay intent, then
					// settles the pending bookkeeping.
					if (isEqualFilename || currentCache.hasItem(from_uri)) {
						String to_path = intent.getStringExtra("com.calnovio.extra.TO_PATH");
						currentCache.setCached(from_uri, true);
						currentCache.setStatus(from_uri, CacheItem.CacheStatus.DOWNLOADED);
						if (intent.getBooleanExtra("com.calnovio.extra.AUTOPLAY", false)) {
							PendingIntent autoplay_pi = intent.getParcelableExtra("com.calnovio.extra.AUTOPLAY_INTENT");
							if (autoplay_pi != null) {
								// A cancelled PendingIntent is ignored; the download is still
								// recorded as complete.
								try {
									autoplay_pi.send();
								}
								catch (PendingIntent.CanceledException e) {
									// Do nothing
								}
							}
						}
						// Computed before the removal below, because after the URI leaves the set
						// isPending would return false.
						boolean modifiedPending = (isPending(from_uri) || isEqualFilename);
						if (pendingDownloads != null) {
							pendingDownloads.remove(from_uri);
							if (pendingDownloads.isEmpty()) {
								// An empty set is replaced by null; isPending and
								// addPendingDownload both treat null as empty.
								pendingDownloads = null;
							}
						}
						broadcastDownloaded(from_uri, to_path);
						// The counter is decremented once per finished pending or current-file
						// download and clamped at zero. Reaching zero saves the cache if it has
						// unsaved changes, and stopForeground(true) also removes the notification.
						if (modifiedPending) {
							activeDownloadCount--;
							if (activeDownloadCount <= 0) {
								activeDownloadCount = 0;
								saveCurrentCache();
								stopForeground(true);
							}
						}	
					}
					// The download belongs to another cache file, or the event has no filename. It
					// is handed to AudioCacheUpdater to record there, but only when filename, URI
					// and path are all non-empty. For example, with the current file "a" and an
					// event for "b", the updater records the URI and path under "b".
					if (!isEqualFilename) {
						String to_path = intent.getStringExtra("com.calnovio.extra.TO_PATH");	
						if (filename != null && !filename.isEmpty() && from_uri != null && !from_uri.isEmpty() &&
								to_path != null && !to_path.isEmpty()) {
							Intent saveIntent = new Intent("com.calnovio.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
							if (intent != null) {
								// All incoming extras, including autoplay, are copied first; the
								// three keys the updater reads are then set explicitly.
								saveIntent.putExtras(intent.getExtras());
							}
							saveIntent.putExtra("com.calnovio.extra.AUDIO_CACHE_FILENAME", filename);
							saveIntent.putExtra("com.calnovio.extra.KEY", from_uri);
							saveIntent.putExtra("com.calnovio.extra.PATH", to_path);
							ContextCompat.startForegroundService(AudioCacheService.this, saveIntent);
						}
					}
				}
			}
			else if ("com.calnovio.FileDownloader.broadcast.PROGRESS".equals(action)) {
				// Progress only refreshes the notification; it does not touch the cache map.
				String from_uri = intent.getStringExtra("com.calnovio.extra.FROM_URI");
				if (from_uri != null && from_uri.length() > 0 && (isEqualFilename || currentCache.hasItem(from_uri))) {
					// A missing extra defaults to 0 bytes.
					long current_bytes = intent.getLongExtra("com.calnovio.extra.PROGRESS_BYTES", 0);
					long total_bytes = intent.getLongExtra("com.calnovio.extra.TOTAL_BYTES", 0);
					
					String text = "";
					String path = intent.getStringExtra("com.calnovio.extra.TO_PATH");
					if (path != null) {
						// Takes the last path segment as the notification text, for example
						// "/x/y/track.mp3" gives "track.mp3". A backslash is used only when no
						// slash exists, and a path with neither separator is shown whole.
						int nameIndex = path.lastIndexOf('/');
						if (nameIndex < 0) {
							nameIndex = path.lastIndexOf('\\');
						}
						if (nameIndex >= 0) {
							text = path.substring(nameIndex + 1);
						}
						else {
							text = path;
						}
					}
					
					Notification notification = getNotificationBuilder()
							.setContentText(text)
							.setProgress((int)total_bytes, (int)current_bytes, false)
							.build();
					// Uses the same id as startForeground, so the foreground notification is
					// updated in place instead of a second one being posted.
					notificationManager.notify(R.id.audio_download_notification, notification);
				}
			}
			else if ("com.calnovio.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String from_uri = intent.getStringExtra("com.calnovio.extra.FROM_URI");
				if (from_uri != null && from_uri.length() > 0 && (isEqualFilename || currentCache.hasItem(from_uri))) {
					// The status is set for any accepted event, but the counter only moves for
					// URIs that were pending or tagged with the current filename.
					currentCache.setStatus(from_uri, CacheItem.CacheStatus.CANCELLED);
					if (isEqualFilename || isPending(from_uri)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(from_uri);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						activeDownloadCount--;
						if (activeDownloadCount <= 0) {
							activeDownloadCount = 0;
							saveCurrentCache();
							stopForeground(true);
						}	
					}
				}
			}
			else if ("com.calnovio.FileDownloader.broadcast.ERROR".equals(action)) {
				String from_uri = intent.getStringExtra("com.calnovio.extra.FROM_URI");
				if (from_uri != null && from_uri.length() > 0 && (isEqualFilename || currentCache.hasItem(from_uri))) {
					currentCache.setStatus(from_uri, CacheItem.CacheStatus.ERROR);
					String error_message = intent.getStringExtra("com.calnovio.extra.ERROR_MESSAGE");
					// A non-empty message is forwarded as-is; otherwise the generic error
					// broadcast carries no message.
					if (error_message != null && error_message.length() > 0) {
						Intent errorIntent = new Intent();
						errorIntent.setAction("com.calnovio.AudioCache.broadcast.ERROR");
						errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
						errorIntent.putExtra("com.calnovio.extra.ERROR_MESSAGE", error_message);
						localBroadcastManager.sendBroadcast(errorIntent);
					}
					else {
						broadcastError();
					}
					if (isEqualFilename || isPending(from_uri)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(from_uri);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						activeDownloadCount--;
						if (activeDownloadCount <= 0) {
							activeDownloadCount = 0;
							saveCurrentCache();
							stopForeground(true);
						}	
					}
				}
			}
		}
	}

	/**
	 * Creates the set lazily; it returns to null whenever it empties.
	 */
	private void addPendingDownload(String from_uri) {
		if (pendingDownloads == null) {
			pendingDownloads = new ArraySet<String>();
		}
		pendingDownloads.add(from_uri);
	}

	/**
	 * Returns false for a null URI or when nothing is pending.
	 */
	final boolean isPending(String from_uri) {
		return (pendingDownloads != null && from_uri != null && pendingDownloads.contains(from_uri));
	}

	/**
	 * Optional second listener, called after each status-change broadcast.
	 */
	private CacheStatusListener statusListener;	

	/**
	 * URIs handed to the downloader whose final event has not yet been handled. Null stands for an
	 * empty set.
	 */
	private Set<String> pendingDownloads;	
	
	/**
	 * Name the saver is currently writing. startSaver will not start a second save of the same
	 * name, and saver events for other names are ignored.
	 */
	private String savingFileName;
	/**
	 * Name the loader is currently reading. startLoader will not restart it, and loader CANCELLED
	 * and ERROR events must match it.
	 */
	private String loadingFileName;
	/**
	 * File to load once the running save ends; cleared as soon as its loader starts.
	 */
	private String pendingFileName = "";
	/**
	 * Incremented each time a foreground notification is posted and decremented as pending
	 * downloads finish. Zero means the service can leave the foreground.
	 */
	private int activeDownloadCount;
	
	private FileDownloaderReceiver fileDownloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;

	/**
	 * Handles only events for savingFileName. Every outcome clears savingFileName so the next save
	 * can start, then starts any deferred load.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.calnovio.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String filename = intent.getStringExtra("com.calnovio.extra.FILENAME");
				if (filename != null && filename.equals(savingFileName)) {
					// Only a successful save advances lastSaveTime, so after a cancel or error
					// hasUnsavedChanges stays true and the next save tries again.
					lastSaveTime = System.currentTimeMillis();
					broadcastSaved(filename);
					savingFileName = "";
					if (pendingFileName != null && pendingFileName.length() > 0) {
						startLoader(pendingFileName);
						// Cleared here as well because startLoader leaves pendingFileName set when
						// it skips a file that is already loading.
						pendingFileName = "";
					}
				}
			}
			else if ("com.calnovio.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.calnovio.extra.FILENAME");
				if (filename != null && filename.equals(savingFileName)) {
					broadcastCancelled(filename);
					savingFileName = "";
					if (pendingFileName != null && pendingFileName.length() > 0) {
						startLoader(pendingFileName);
						pendingFileName = "";
					}
				}
			}
			else if ("com.calnovio.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.calnovio.extra.FILENAME");
				if (filename != null && filename.equals(savingFileName)) {
					broadcastError();
					savingFileName = "";
					if (pendingFileName != null && pendingFileName.length() > 0) {
						startLoader(pendingFileName);
						pendingFileName = "";
					}
				}
			}
		}
	}

	/**
	 * Handles loader results. Merge-mode results come from mergeCache, and plain results come from
	 * startLoader for the current file.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.calnovio.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.calnovio.extra.FILENAME");
				if (filename != null && filename.length() > 0) {
					if (intent.getBooleanExtra("com.calnovio.extra.MERGE_AND_DELETE", false)) {
						// The loaded map is folded into the current cache; LOADED is announced
						// only if a registered map was found.
						if (deleteMergedCache(filename)) {
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(filename);
						}
					}
					else {
						// Results for a file that is no longer current are dropped.
						if (filename.equals(currentFileName)) {
							// switchCache runs before loadingFileName is cleared. If it finds no
							// registered map, its startLoader call therefore sees the same name
							// and does not restart the loader.
							switchCache(filename, true);
							if (filename.equals(pendingFileName)) {
								pendingFileName = "";
							}
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(filename);
							loadingFileName = "";
						}
					}
				}
			}
			else if ("com.calnovio.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.calnovio.extra.FILENAME");
				if (filename != null && filename.equals(loadingFileName)) {
					broadcastCancelled(filename);
					loadingFileName = "";
				}
			}
			else if ("com.calnovio.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String filename = intent.getStringExtra("com.calnovio.extra.FILENAME");
				if (intent.getBooleanExtra("com.calnovio.extra.MERGE_AND_DELETE", false)) {
					// The flag makes mergeCache skip this file from now on.
					markNotFound(AudioCacheService.this, filename);
				}
				else {
					if (filename != null && filename.equals(loadingFileName)) {
						broadcastError();
						loadingFileName = "";
					}
				}
			}
			else if ("com.calnovio.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.calnovio.extra.FILENAME");
				// Merge-mode load errors are dropped without a broadcast.
				if (!intent.getBooleanExtra("com.calnovio.extra.MERGE_AND_DELETE", false)) {
					if (filename != null && filename.equals(loadingFileName)) {
						broadcastError();						
						loadingFileName = "";
					}
				}
			}
		}
	}

	/**
	 * Handles AudioCacheUpdater results for downloads that were recorded in another cache file.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.calnovio.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String from_uri = intent.getStringExtra("com.calnovio.extra.KEY");
				if (from_uri != null && from_uri.length() > 0) {
					String to_path = intent.getStringExtra("com.calnovio.extra.PATH");
					if (intent.getBooleanExtra("com.calnovio.extra.AUTOPLAY", false)) {
						PendingIntent autoplay_pi = intent.getParcelableExtra("com.calnovio.extra.AUTOPLAY_INTENT");
						if (autoplay_pi != null) {
							try {
								autoplay_pi.send();
							}
							catch (PendingIntent.CanceledException e) {
							  // Do nothing
							}
						}
					}					
					// A URI is still pending here only if the DOWNLOADED handler skipped it. That
					// happens when the event's filename differed from currentFileName and
					// currentCache.hasItem was false for the URI.
					boolean mustDecrement = isPending(from_uri);										
					if (mustDecrement) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(from_uri);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						broadcastDownloaded(from_uri, to_path);
						activeDownloadCount--;
						if (activeDownloadCount <= 0) {
							activeDownloadCount = 0;
							saveCurrentCache();
							stopForeground(true);
						}
					}
					else {
						// Clients are told of the download in both branches; only the counter
						// handling differs.
						broadcastDownloaded(from_uri, to_path);							
					}
				}
			}
			else if ("com.calnovio.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String from_uri = intent.getStringExtra("com.calnovio.extra.KEY");
				// Cancel and error only settle the counter for URIs still pending; nothing is
				// broadcast.
				if (from_uri != null && from_uri.length() > 0 && isPending(from_uri)) {
					if (pendingDownloads != null) {
						pendingDownloads.remove(from_uri);
						if (pendingDownloads.isEmpty()) {
							pendingDownloads = null;
						}
					}
					activeDownloadCount--;
					if (activeDownloadCount <= 0) {
						activeDownloadCount = 0;
						saveCurrentCache();
						stopForeground(true);
					}
				}
			}
			else if ("com.calnovio.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String from_uri = intent.getStringExtra("com.calnovio.extra.KEY");
				if (from_uri != null && from_uri.length() > 0 && isPending(from_uri)) {
					if (pendingDownloads != null) {
						pendingDownloads.remove(from_uri);
						if (pendingDownloads.isEmpty()) {
							pendingDownloads = null;
						}
					}
					activeDownloadCount--;
					if (activeDownloadCount <= 0) {
						activeDownloadCount = 0;
						saveCurrentCache();
						stopForeground(true);
					}
				}				
			}		
		}		
	}

	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	/**
	 * Built once and reused, so content text set by one caller carries over to later builds until
	 * it is overwritten. The "audio_cache" channel is created in onCreate on Android O and later.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if (notificationBuilder == null) {
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache");
			notificationBuilder.setContentTitle(getString(R.string.status_downloading))
				.setCategory(Notification.CATEGORY_SERVICE)
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.setTicker("")
				.setOnlyAlertOnce(true)
				.setOngoing(true)
				.setShowWhen(false);
		}		
		return notificationBuilder;
	}
	
	private void showForegroundNotification(Notification notification) {
		// Each call counts as one more active download; startForeground with the same id replaces
		// the notification.
		activeDownloadCount++;
		startForeground(R.id.audio_download_notification, notification);
	}

	/**
	 * Returning true from onUnbind below makes the system call onRebind for later binds.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		// Use the binder to send the controller reference back to the client
		return new ServiceBinder<CacheController>(this);		
	}

	/**
	 * Static, so it is shared by every instance and by other classes through registerCache and
	 * getRegisteredCache. The saver and loader find maps here by filename.
	 */
	private static Map<String, AudioCacheMap> registeredCaches;
	
	/**
	 * An empty name is ignored, and a null cache removes the entry. ConcurrentHashMap rejects null
	 * keys and values, so neither reaches it.
	 */
	public static void registerCache(String filename, AudioCacheMap cache) {
		if (filename != null && filename.length() > 0) {
			if (registeredCaches == null) {
				registeredCaches = new ConcurrentHashMap<String, AudioCacheMap>();
			}
			if (registeredCaches != null)	{
				if (cache != null) {
					registeredCaches.put(filename, cache);
				}
				else {
					registeredCaches.remove(filename);
				}
			}
		}
	}

	public static AudioCacheMap getRegisteredCache(String filename) {
		if (filename != null && filename.length() > 0 && registeredCaches != null) {
			return registeredCaches.get(filename);
		}
		return null;
	}

	/**
	 * Writes "notfound_" plus the filename into the "AudioCacheService" preferences; mergeCache
	 * reads the same key. apply stores the value in memory at once and writes it to disk later.
	 */
	private static void markNotFound(Context context, String filename) {
		if (filename != null && filename.length() > 0) {
			SharedPreferences settings = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (settings != null) {
				SharedPreferences.Editor ed = settings.edit();
				if (ed != null) { 
					ed.putBoolean("notfound_" + filename, true);
					ed.apply();
				}
			}			
		}
	}
	
	/**
	 * Returns false for an empty name, the current file, or a name with no registered map.
	 * Otherwise the registered map gets this service's listeners, currentCache is merged into it,
	 * and it becomes currentCache under currentFileName. The file is then deleted, flagged not
	 * found and dropped from the registry. Example: current "a", merging "b": the map loaded from
	 * "b" ends up registered as "a", and file "b" is removed.
	 */
	private boolean deleteMergedCache(String filename) {
		boolean result = false;
		if (filename != null && filename.length() > 0 && !filename.equals(currentFileName)) {
			AudioCacheMap merged = getRegisteredCache(filename);
			if (merged != null) {
				if (merged != null) {
					merged.deleteListener = deleteListener;
					merged.statusListener = broadcastStatusListener;					
					if (merged != currentCache && currentCache != null) {
						merged.merge(currentCache);
					}
					currentCache = merged;
					// Registering under the current name makes the next save of the current file
					// write the merged map.
					registerCache(currentFileName, currentCache);
				}
				// The path is resolved in the app's private files directory, where the saver and
				// loader work by filename.
				File cacheFile = getFileStreamPath(filename);
				String path = cacheFile.getAbsolutePath();
				if (cacheFile.exists()) {
					new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {					
						@Override
						public void onComplete(boolean isSuccess) {
							if (!isSuccess) {
								broadcastErrorMessage(path, getString(R.string.unable_to_delete_file, path));					
							}
						}
					}).execute(path);
				}
				// The file is flagged even before asynchronous deletion finishes, so mergeCache
				// will not request it again.
				markNotFound(this, filename);
				if (filename.length() > 0 && registeredCaches != null) {
					registeredCaches.remove(filename);
				}
				result = true;
			}
		}
		return result;
	}

	private void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.calnovio.AudioCache.broadcast.SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra("com.calnovio.extra.FILENAME", filename);

		// Local broadcasts reach only receivers in this process; every event here adds the default
		// category.
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastDownloaded(String from_uri, String to_path) {
		Intent intent = new Intent();
		intent.setAction("com.calnovio.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		
		intent.putExtra("com.calnovio.extra.FROM_URI", from_uri);
		intent.putExtra("com.calnovio.extra.TO_PATH", to_path);
		
		localBroadcastManager.sendBroadcast(intent);
	}

	private void broadcastAlreadyInCache(String from_uri, String to_path) {
		Intent intent = new Intent();
		intent.setAction("com.calnovio.AudioCache.broadcast.ALREADY_IN_CACHE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		
		intent.putExtra("com.calnovio.extra.FROM_URI", from_uri);
		intent.putExtra("com.calnovio.extra.TO_PATH", to_path);
		
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastDeleted(String from_uri, String to_path) {
		Intent intent = new Intent();
		intent.setAction("com.calnovio.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		
		intent.putExtra("com.calnovio.extra.FROM_URI", from_uri);
		intent.putExtra("com.calnovio.extra.TO_PATH", to_path);
		
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.calnovio.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		
		intent.putExtra("com.calnovio.extra.FILENAME", filename);
		
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastCancelled(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.calnovio.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		
		intent.putExtra("com.calnovio.extra.FILENAME", filename);
		
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Carries an empty FILE extra and no ERROR_MESSAGE, so receivers get a generic error.
	 */
	final void broadcastError() {
		Intent intent = new Intent();
		intent.setAction("com.calnovio.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		
		intent.putExtra("com.calnovio.extra.FILE", "");
		
		localBroadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * FILE carries a path or a URI key, depending on the caller.
	 */
	final void broadcastErrorMessage(String file, String message) {
		Intent intent = new Intent();
		intent.setAction("com.calnovio.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		
		intent.putExtra("com.calnovio.extra.ERROR_MESSAGE", message);
		intent.putExtra("com.calnovio.extra.FILE", file);
		
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * If nothing is registered under the new name, a fresh empty map is registered and the loader
	 * is started to fill it; the content arrives later through LOADED. Otherwise the registered
	 * map gets this service's listeners and, when merge is true, currentCache is merged into it.
	 * currentFileName changes in both cases.
	 */
	private void switchCache (String newFileName, boolean merge) {
		AudioCacheMap newCache = getRegisteredCache(newFileName);
		if (newCache == null) {
			currentCache = new AudioCacheMap(CACHE_SIZE, deleteListener);
			currentCache.statusListener = broadcastStatusListener;
			registerCache(newFileName, currentCache);
			startLoader(newFileName);
		}
		else {
			newCache.deleteListener = deleteListener;
			newCache.statusListener = broadcastStatusListener;
			if (merge && currentCache != null && newCache != currentCache) {
				newCache.merge(currentCache);
			}
			currentCache = newCache;
		}
		currentFileName = newFileName;
	}
	
	private CacheStatusListener broadcastStatusListener = new CacheStatusListener() {		
		@Override
		public void onStatusChanged(String key, CacheItem.CacheStatus status) {
			// Every status change stamps lastChangeTime, which keeps hasUnsavedChanges true until
			// the next successful save.
			lastChangeTime = System.currentTimeMillis();

			Intent intent = new Intent();
			intent.setAction("com.calnovio.AudioCache.broadcast.STATUS_CHANGE");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			
			// Status is sent by enum name, and the item key travels in the FILE extra.
			intent.putExtra("com.calnovio.extra.STATUS", status.name());
			intent.putExtra("com.calnovio.extra.FILE", key);
			
			localBroadcastManager.sendBroadcast(intent);
			if (statusListener != null) {
				statusListener.onStatusChanged(key, status);
			}		  
		}		
	};
	
	private AudioCacheMap.CacheDeleteListener deleteListener = new AudioCacheMap.CacheDeleteListener() {		
		@Override
		public void onDeleted(String key, String path, boolean success) {
			// Reports the outcome of deletions that the map performs itself.
			if (success) {
				broadcastDeleted(key, path);
			}
			else {
				broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
			}
		}
	};
	
	/**
	 * Field initializers run in textual order, and deleteListener is declared above, so it is
	 * already assigned here.
	 */
	private AudioCacheMap currentCache = new AudioCacheMap(CACHE_SIZE, deleteListener);
	
	private void saveCurrentCache() {
		// Saves only when a status change has happened since the last successful save.
		if (hasUnsavedChanges()) {
			startSaver(currentFileName, currentCache);	
		}
	}
	
	private void saveCache(String filename) {
		// Saves without checking for changes; startSaver still skips a name that is already being
		// saved.
		startSaver(filename, currentCache);
	}
	
	static int getDefaultCacheSize() {
		return CACHE_SIZE;
	}

	final void startLoader(String filename) {
		// A repeat request for the file already loading is ignored. loadingFileName is set before
		// the service starts so the loader's replies match.
		if (filename != null && filename.length() > 0 && !filename.equals(loadingFileName)) {
			Intent service = new Intent(this, AudioCacheLoader.class);
			service.putExtra("com.calnovio.extra.FILENAME", filename);
			loadingFileName = filename;
			startService(service);
			if (filename.equals(pendingFileName)) {
				pendingFileName = "";
			}
		}
	}
	
	private boolean hasUnsavedChanges() {
		// Both times start at 0 in milliseconds, so this is false until the first status change.
		return lastChangeTime > lastSaveTime;
	}

	private long lastChangeTime;
	private long lastSaveTime;
	
	private void startSaver(String filename, AudioCacheMap cache) {
		if (filename != null && filename.length() > 0 && cache != null
				&& !filename.equals(savingFileName)) {
			Intent service = new Intent(this, AudioCacheSaver.class);
			// Registers the map so the saver can find it by the filename in the intent.
			AudioCacheService.registerCache(filename, cache);
			service.putExtra("com.calnovio.extra.FILENAME", filename);
			savingFileName = filename;
			ContextCompat.startForegroundService(this, service);
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		// Everything below depends on this manager, so it is set up before any receiver is
		// registered.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
				
		notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel =
					new NotificationChannel(
							"audio_cache",
							getString(R.string.audio_manager_notification_channel),
							NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}
		
		// Replaces a missing map or the NONE sentinel, then attaches the broadcasting status
		// listener.
		if (currentCache == null || currentCache == AudioCacheMap.NONE) {
			currentCache = new AudioCacheMap(CACHE_SIZE, deleteListener);
		}
		currentCache.statusListener = broadcastStatusListener;

		// Each receiver is registered once; its filter lists exactly the actions its onReceive
		// handles.
		if (fileDownloaderReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.calnovio.FileDownloader.broadcast.DOWNLOADED");
			intentFilter.addAction("com.calnovio.FileDownloader.broadcast.DOWNLOADING");
			intentFilter.addAction("com.calnovio.FileDownloader.broadcast.PROGRESS");
			intentFilter.addAction("com.calnovio.FileDownloader.broadcast.CANCELLED");
			intentFilter.addAction("com.calnovio.FileDownloader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			fileDownloaderReceiver = new FileDownloaderReceiver();
			if (fileDownloaderReceiver != null) {								
				localBroadcastManager.registerReceiver(fileDownloaderReceiver, intentFilter);
			}
		}
		if (saverReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.calnovio.AudioCacheSaver.broadcast.SAVED");
			intentFilter.addAction("com.calnovio.AudioCacheSaver.broadcast.CANCELLED");
			intentFilter.addAction("com.calnovio.AudioCacheSaver.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {								
				localBroadcastManager.registerReceiver(saverReceiver, intentFilter);
				savingFileName = "";
			}
		}
		if (loaderReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.calnovio.AudioCacheLoader.broadcast.LOADED");
			intentFilter.addAction("com.calnovio.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			intentFilter.addAction("com.calnovio.AudioCacheLoader.broadcast.CANCELLED");
			intentFilter.addAction("com.calnovio.AudioCacheLoader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {								
				localBroadcastManager.registerReceiver(loaderReceiver, intentFilter);
				loadingFileName = "";
			}
		}
		if (updaterReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.calnovio.AudioCacheUpdater.broadcast.SAVED");
			intentFilter.addAction("com.calnovio.AudioCacheUpdater.broadcast.CANCELLED");
			intentFilter.addAction("com.calnovio.AudioCacheUpdater.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null) {								
				localBroadcastManager.registerReceiver(updaterReceiver, intentFilter);
			}
		}
	}
	
	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}
	
	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
    }
	
	@Override
	public boolean onUnbind(Intent intent) {
		return true;
	}

	/**
	 * Receivers are removed first so no events arrive during teardown. savingFileName is cleared
	 * before the final save so a save in progress cannot block it. Listeners are detached and
	 * currentCache is nulled, after which the controller methods return neutral values.
	 */
	@Override
	public void onDestroy() {
		if (fileDownloaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}
		if (saverReceiver != null) {
			localBroadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFileName = "";
		}
		if (loaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFileName = "";
		}
		if (updaterReceiver != null) {
			localBroadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		saveCurrentCache();
		if (currentCache != null) {
			currentCache.statusListener = null;
			currentCache.deleteListener = null;
		}
		currentCache = null;
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent.getAction();
		// START only starts the service. SET_ITEM does nothing. Other actions fall back to the
		// current filename when none is given.
		if (action.equals("com.calnovio.AudioCache.action.START")) {
			//Do nothing
		}
		else if (action.equals("com.calnovio.AudioCache.action.SAVE_CACHE")) {
			String filename = intent.getStringExtra("com.calnovio.extra.FILENAME");
			if ((filename == null || filename.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
				filename = currentFileName;
			}
			// With ONLY_IF_CHANGED set, the save happens only when there are unsaved changes;
			// otherwise it always happens.
			if (!intent.getBooleanExtra("com.calnovio.extra.ONLY_IF_CHANGED", false) || hasUnsavedChanges()) {
			  saveCache(filename);
			}
		}
		else if (action.equals("com.calnovio.AudioCache.action.LOAD_CACHE")) {
			String filename = intent.getStringExtra("com.calnovio.extra.FILENAME");
			if ((filename == null || filename.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
				filename = currentFileName;
			}
			startLoader(filename);
		}
		else if (action.equals("com.calnovio.AudioCache.action.SET_ITEM")) {
			//Do nothing
		}
		else if (action.equals("com.calnovio.AudioCache.action.DOWNLOAD")) {
			queueDownload(
					intent.getStringExtra("com.calnovio.extra.FROM_URI"), 
					intent.getBooleanExtra("com.calnovio.extra.OVERWRITE", false), 
					intent.getBooleanExtra("com.calnovio.extra.AUTOPLAY", false), 
					intent.getParcelableExtra("com.calnovio.extra.AUTOPLAY_INTENT"));
		}
		else if (action.equals("com.calnovio.AudioCache.action.DELETE")) {
			deleteCache(intent.getStringExtra("com.calnovio.extra.FROM_URI"));
		}
		// The service is not recreated with a null intent if the process is killed.
		return START_NOT_STICKY;
	}

  //Service interface implementation

	@Override
	public CacheItem getCacheItem(String key) {
		// These accessors check currentCache because onDestroy sets it to null. After that they
		// return CacheItem.none, false or an empty string.
		if (currentCache != null) {
			return currentCache.getItem(key);
		}
		else {
			return CacheItem.none();
		}
	}

	@Override
	public boolean isCached(String key) {
		if (currentCache != null) {
			return currentCache.isCached(key);
		}
		else {
			return false;
		}
	}

	@Override
	public boolean hasItem(String key) {
		if (currentCache != null) {
			return currentCache.hasItem(key);
		}
		else {
			return false;
		}
	}
	
	@Override
	public String getItemPath(String key) {	
		if (currentCache != null) {
			return currentCache.getPath(key);
		}
		else {
			return "";
		}
	}			

	@Override
	public String getItemTitle(String key) {	
		if (currentCache != null) {
			return currentCache.getTitle(key);
		}
		else {
			return "";
		}
	}			
	
	/**
	 * Returns true for any cached item, even if the path is empty or the file deletion is still
	 * running; it returns false otherwise.
	 */
	@Override
	public boolean deleteCache(final String key) {
		if (currentCache == null || key == null || key.length() <= 0) {
			return false;
		}
		if (currentCache.isCached(key)) {
			final String path = currentCache.getPath(key);
			if (path != null && path.length() > 0) {
				File file = new File(path);
				// An existing file is deleted on a background task, and the item is reset to
				// uncached READY only if deletion succeeds. A missing file is reset immediately
				// without a DELETED broadcast.
				if (file.exists()) {
					new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {					
						@Override
						public void onComplete(boolean isSuccess) {
							if (isSuccess) {
								currentCache.setCached(key, false);
								currentCache.setStatus(key, CacheItem.CacheStatus.READY);
				  			broadcastDeleted(key, path);
							}
							else {
							  broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));								
							}
						}
					}).execute(path);
				}
				else {
					currentCache.setCached(key, false);
					currentCache.setStatus(key, CacheItem.CacheStatus.READY);
				}
			}
			return true;
		}
		return false;
	}			

	/**
	 * Download without overwrite or autoplay.
	 */
	public boolean download(String from_uri) {
		return queueDownload(from_uri, false, false, null);
	}

	/**
	 * Returns true when the URI is already pending, already cached with its file present, or newly
	 * queued. It returns false with no cache, an empty URI, or no network. Setting overwrite skips
	 * the cached check, and a cached entry whose file is gone is downloaded again.
	 */
	public boolean queueDownload(String from_uri, boolean overwrite, boolean autoplay, PendingIntent autoplay_pi)	{
		if (isPending(from_uri)) {
			return true;
		}
		if (currentCache != null && from_uri != null && from_uri.length() > 0)	{
			if (!overwrite && currentCache.isCached(from_uri)) {
				String path = currentCache.getPath(from_uri);
				File file = new File(path);
				if (file.exists()) {
					currentCache.setStatus(from_uri, CacheItem.CacheStatus.READY);
					broadcastAlreadyInCache(from_uri, path);
					return true;
				}
			}
			if (NetworkChecker.isAvailable()) {
				// Clearing the text on the shared builder removes the previous progress file name.
				// Each queued download raises activeDownloadCount by one.
				showForegroundNotification(getNotificationBuilder().setContentText("").build());
				queue(from_uri, overwrite, autoplay, autoplay_pi);
				return true;
			}
		}
		return false;
	}			

	/**
	 * Sets the status to QUEUED, creates the cache directory, and stores a generated path for the
	 * item. It then tags the request with currentFileName so downloader events can be routed back
	 * to this cache file even after a switch.
	 */
	private void queue(String from_uri, boolean overwrite, boolean autoplay, PendingIntent autoplay_pi) {
		currentCache.setStatus(from_uri, CacheItem.CacheStatus.QUEUED);
		
		File f = new File(currentCache.getDirectory());
		f.mkdirs();
		String to_path = currentCache.generatePath(from_uri);
		currentCache.setPath(from_uri, to_path);
		
		Intent intent = new Intent(this, FileDownloader.class);
		
		intent.putExtra("com.calnovio.extra.FROM_URI", from_uri);
		intent.putExtra("com.calnovio.extra.TO_PATH", currentCache.getPath(from_uri));
		intent.putExtra("com.calnovio.extra.ACCEPT_HEADER", "audio/*");
		intent.putExtra("com.calnovio.extra.AUTOPLAY", autoplay);
		intent.putExtra("com.calnovio.extra.AUDIO_CACHE_FILENAME", currentFileName);
		intent.putExtra("com.calnovio.extra.TIMESTAMP", System.currentTimeMillis());

		if (autoplay_pi != null) {
			intent.putExtra("com.calnovio.extra.AUTOPLAY_INTENT", autoplay_pi);
		}		
		intent.putExtra("com.calnovio.extra.OVERWRITE", overwrite);
		// Responses of type text/html are listed as unacceptable for the downloader.
		ArrayList<String> unacceptable_mime_types = new ArrayList<String>();
		unacceptable_mime_types.add("text/html");
		intent.putStringArrayListExtra("com.calnovio.extra.UNACCEPTABLE_MIME_TYPES", unacceptable_mime_types);

		startService(intent);
		// Marked pending so a repeat queueDownload returns early and the final event decrements
		// the counter.
		addPendingDownload(from_uri);
	}
	
	public void cancelDownload(String from_uri) {
		if (currentCache != null && from_uri != null && from_uri.length() > 0) {
			CacheItem.CacheStatus status = currentCache.getStatus(from_uri);
			// A cancel is sent only while the item is QUEUED or DOWNLOADING; the downloader's
			// CANCELLED event then settles the counters.
			if (status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING) {
				Intent intent = new Intent("com.calnovio.FileDownloader.action.CANCEL", null,
				    getApplicationContext(), FileDownloader.class);
				intent.putExtra("com.calnovio.extra.FROM_URI", from_uri);
				intent.putExtra("com.calnovio.extra.TIMESTAMP", System.currentTimeMillis());
				intent.putExtra("com.calnovio.extra.AUDIO_CACHE_FILENAME", currentFileName);
				
				startService(intent);
			}
		}
		return;
	}

	@Override
	public void setItemStatus(String key, CacheItem.CacheStatus status) {
		if (currentCache != null) {
			currentCache.setStatus(key, status);
		}		
	}

	@Override
	public void setItemProgress(String key, int progress) {
		if (currentCache != null) {
			currentCache.setProgress(key, progress);
		}		
	}
	
	@Override
	public void setItemProgressStatus(String key, int progress, CacheItem.CacheStatus status) {
		if (currentCache != null) {
			currentCache.setProgressAndStatus(key, progress, status);
		}		
	}
	
	@Override
	public void setItemFlag(String key, boolean flag) {
		// The flag is the item's cached state.
		if (currentCache != null) {
			currentCache.setCached(key, flag);
		}		
	}

	@Override
	public String getCacheDirectory() {
		if (currentCache != null) {
			return currentCache.getDirectory();
		}		
		return "";		
	}

	/**
	 * An empty name is ignored, and the same name changes nothing. With no current name, the new
	 * file is adopted with merge so items gathered before any file was chosen are kept. Otherwise
	 * the old cache is registered and saved under its name, then the new one is switched in
	 * without merging. If currentCache is null, the switch happens directly.
	 */
	@Override
	public void setCurrentFile(String filename) {
		if (filename.length() > 0) {
			if (currentCache != null) {
				if (filename.equals(currentFileName)) {
					return;
				}
				else if (currentFileName == null || currentFileName.length() <= 0) {
					switchCache(filename, true);
					return;
				}
				else {
					registerCache(currentFileName, currentCache);
					saveCache(currentFileName);
				}
			}
			switchCache(filename, false);
		}
	}	
	
	@Override
	public void mergeCache(String filename) {
		// A file flagged not found is never requested again, and the current file cannot be merged
		// into itself.
		boolean isNotFound = false;
		if (filename.length() > 0) {
			SharedPreferences settings = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (settings != null) {
				isNotFound = settings.getBoolean("notfound_" + filename, false);
			}
			if (!isNotFound && !filename.equals(currentFileName)) {
				Intent service = new Intent(this, AudioCacheLoader.class);
				service.putExtra("com.calnovio.extra.FILENAME", filename);
				// The loader replies with MERGE_AND_DELETE set, and AudioCacheLoaderReceiver
				// passes LOADED to deleteMergedCache.
				service.putExtra("com.calnovio.extra.MERGE_AND_DELETE", true);
				startService(service);
			}
		}
	}
}
