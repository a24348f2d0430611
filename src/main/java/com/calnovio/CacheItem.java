/*
 * Mutable record for one cache key; it defaults to empty path and title, not cached, READY and
 * progress 0, and none returns a new default record.
 */
package com.calnovio;

public class CacheItem {
	public enum CacheStatus {
		READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
	}

	public String path = "";
	public String title = "";
	public boolean cached;
	public CacheStatus status = CacheStatus.READY;
	public int progress;

	public static CacheItem none() {
		return new CacheItem();
	}
}
