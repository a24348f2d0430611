/*
 * AudioCacheMap.setStatus calls this under the map's lock when a key's status changes.
 */
package com.calnovio;

public interface CacheStatusListener {
	void onStatusChanged(String key, CacheItem.CacheStatus status);
}
