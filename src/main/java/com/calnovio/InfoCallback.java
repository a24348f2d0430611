/*
 * Callback that receives a TrackInfo holding a track's artist, album and genre.
 */
package com.calnovio;

interface InfoCallback {
    void onTrackInfo(TrackInfo info);
}
