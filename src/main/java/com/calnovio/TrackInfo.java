/*
 * Reads the artist, album and genre tags of a media location with MediaMetadataRetriever. A
 * missing tag becomes an empty string, and the retriever is released whether or not reading
 * succeeds.
 */
package com.calnovio;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

final class TrackInfo {
    String artist;
    String album;
    String genre;

    static TrackInfo read(String location) throws IOException {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The empty header map adds no request headers.
            retriever.setDataSource(location, new HashMap<String, String>());
            TrackInfo info = new TrackInfo();
            info.artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
            info.album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
            info.genre = tag(retriever, MediaMetadataRetriever.METADATA_KEY_GENRE);
            return info;
        } finally {
            retriever.release();
        }
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        // A missing tag becomes "", so the fields are never null after read returns normally.
        return value != null ? value : "";
    }
}
