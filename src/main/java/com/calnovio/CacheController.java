/*
 * Operations on a keyed audio cache: reading a record, its cached flag, path and title, updating
 * status, progress and a flag, deleting an entry, and choosing or merging cache files by filename.
 */
package com.calnovio;

public interface CacheController {
	CacheItem getCacheItem(String key);

	boolean isCached(String key);

	boolean hasItem(String key);

	String getItemPath(String key);

	String getItemTitle(String key);

	boolean deleteCache(String key);

	void setItemStatus(String key, CacheItem.CacheStatus status);

	void setItemProgress(String key, int progress);

	void setItemProgressStatus(String key, int progress, CacheItem.CacheStatus status);

	void setItemFlag(String key, boolean flag);

	String getCacheDirectory();

	void setCurrentFile(String filename);

	void mergeCache(String filename);
}
