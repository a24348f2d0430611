/*
 * Decides where a track plays from and reports back through the listener before returning. A track
 * with no location gets error -3. A location the cache marks as cached, with its file still
 * present, resolves to the cached path. A valid URL or an existing file resolves to the location
 * itself, and anything else gets error -1.
 */
package com.calnovio;

import android.content.Context;
import android.webkit.URLUtil;

import java.io.File;

final class TrackResolver {
    interface ResultListener {
        void onResolved(ResolvedTrack track);

        void onError(String message, int code);
    }

    static void resolve(Context context, AudioItem item, CacheController cache, ResultListener listener) {
        String location = item.location;
        if (location == null || location.length() == 0) {
            listener.onError(context.getString(R.string.track_has_no_location, item.title), -3);
        } else if (cache != null && cache.isCached(location) && new File(cache.getItemPath(location)).exists()) {
            listener.onResolved(new ResolvedTrack(cache.getItemPath(location)));
        } else if (URLUtil.isValidUrl(location) || new File(location).isFile()) {
            listener.onResolved(new ResolvedTrack(location));
        } else {
            listener.onError(context.getString(R.string.invalid_track_location, location), -1);
        }
    }
}
