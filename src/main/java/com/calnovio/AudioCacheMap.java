/*
 * Keeps one record per key (path, title, cached flag, status, progress) in an access-ordered
 * LinkedHashMap capped at maxSize. When an insert takes the map past the cap, the least recently
 * used entry is dropped and its file is deleted on a background thread, and deleteListener hears
 * the result. statusListener is told only when a key's status actually changes. Setters create a
 * record on first use and lock the map instance. write and read serialize a count, then key, path,
 * title, cached flag, status name and progress for each entry.
 */
package com.calnovio;

import android.webkit.URLUtil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class AudioCacheMap {
	public interface CacheDeleteListener {
		void onDeleted(String key, String path, boolean success);
	}

	/**
	 * With maxSize 0, every put makes the size 1, which is over the cap, so the new entry is
	 * evicted at once.
	 */
	public static final AudioCacheMap NONE = new AudioCacheMap(0, null);

	public volatile CacheStatusListener statusListener;
	public volatile CacheDeleteListener deleteListener;

	private final LinkedHashMap<String, CacheItem> items;

	public AudioCacheMap(final int maxSize, CacheDeleteListener deleteListener) {
		this.deleteListener = deleteListener;
		// Passing true orders entries by access, so get and put move an entry to the end and the
		// eldest is the least recently used; removeEldestEntry runs after every put.
		items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
			@Override
			protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
				// Example: with maxSize 2, a third distinct key makes the size 3, so the least
				// recently accessed entry is removed and its file deleted.
				if (size() <= maxSize) {
					return false;
				}
				deleteFile(eldest.getKey(), eldest.getValue().path);
				return true;
			}
		};
	}

	private void deleteFile(final String key, final String path) {
		// An empty path means no file was recorded for the key; the deletion callback reaches the
		// listener on the main thread through FileDeleteTask.
		if (path.length() > 0 && new File(path).exists()) {
			new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
				@Override
				public void onComplete(boolean isSuccess) {
					CacheDeleteListener listener = deleteListener;
					if (listener != null) {
						listener.onDeleted(key, path, isSuccess);
					}
				}
			}).execute(path);
		}
	}

	// The app's cache directory: Android sets java.io.tmpdir to it when the app process starts
	public String getDirectory() {
		return new File(System.getProperty("java.io.tmpdir"), "audio").getAbsolutePath();
	}

	public String generatePath(String uri) {
		// nameUUIDFromBytes always gives the same UUID for the same URI bytes, so one URI maps to
		// one file name, and the guessed file name keeps a readable suffix.
		String name = UUID.nameUUIDFromBytes(uri.getBytes()) + "-" + URLUtil.guessFileName(uri, null, null);
		return new File(getDirectory(), name).getAbsolutePath();
	}

	/**
	 * Callers must already hold this map's lock; the put can evict a different entry.
	 */
	private CacheItem obtain(String key) {
		CacheItem item = items.get(key);
		if (item == null) {
			item = new CacheItem();
			items.put(key, item);
		}
		return item;
	}

	/**
	 * A missing key gives a fresh default record instead of null, and changes to that record are
	 * not stored.
	 */
	public synchronized CacheItem getItem(String key) {
		CacheItem item = items.get(key);
		return item != null ? item : CacheItem.none();
	}

	public synchronized boolean hasItem(String key) {
		return items.containsKey(key);
	}

	/**
	 * These unsynchronized getters are still consistent per call, because each goes through the
	 * synchronized getItem.
	 */
	public boolean isCached(String key) {
		return getItem(key).cached;
	}

	public String getPath(String key) {
		return getItem(key).path;
	}

	public String getTitle(String key) {
		return getItem(key).title;
	}

	public CacheItem.CacheStatus getStatus(String key) {
		return getItem(key).status;
	}

	public synchronized void setPath(String key, String path) {
		obtain(key).path = path;
	}

	public synchronized void setCached(String key, boolean cached) {
		obtain(key).cached = cached;
	}

	public synchronized void setProgress(String key, int progress) {
		obtain(key).progress = progress;
	}

	public synchronized void setProgressAndStatus(String key, int progress, CacheItem.CacheStatus status) {
		obtain(key).progress = progress;
		// setStatus is synchronized on the same object, and Java locks are reentrant, so this
		// nested call does not block.
		setStatus(key, status);
	}

	public synchronized void setStatus(String key, CacheItem.CacheStatus status) {
		CacheItem item = obtain(key);
		// The listener runs while this map's lock is held, and only when the status differs.
		if (item.status != status) {
			item.status = status;
			CacheStatusListener listener = statusListener;
			if (listener != null) {
				listener.onStatusChanged(key, status);
			}
		}
	}

	/**
	 * Locks this map and then other. A key already present keeps its own record; records from
	 * other are put by reference, so both maps share the same objects.
	 */
	public synchronized void merge(AudioCacheMap other) {
		synchronized (other) {
			for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
				if (!items.containsKey(entry.getKey())) {
					// This put can evict this map's least recently used entry and delete its file.
					items.put(entry.getKey(), entry.getValue());
				}
			}
		}
	}

	synchronized void write(DataOutputStream out) throws IOException {
		out.writeInt(items.size());
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			CacheItem item = entry.getValue();
			out.writeUTF(entry.getKey());
			out.writeUTF(item.path);
			out.writeUTF(item.title);
			out.writeBoolean(item.cached);
			// The status is stored by enum name, so renaming a constant makes valueOf throw
			// IllegalArgumentException when an older file is read.
			out.writeUTF(item.status.name());
			out.writeInt(item.progress);
		}
	}

	synchronized void read(DataInputStream in) throws IOException {
		// Entries are added to the existing contents. A key present in the file replaces the
		// record here, and going past maxSize evicts entries and deletes their files.
		for (int count = in.readInt(); count > 0; count--) {
			String key = in.readUTF();
			CacheItem item = new CacheItem();
			item.path = in.readUTF();
			item.title = in.readUTF();
			item.cached = in.readBoolean();
			item.status = CacheItem.CacheStatus.valueOf(in.readUTF());
			item.progress = in.readInt();
			items.put(key, item);
		}
	}
}
