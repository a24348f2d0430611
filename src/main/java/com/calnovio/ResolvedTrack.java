/*
 * Immutable holder for the location a track plays from, either a cached file path or the track's
 * own location.
 */
package com.calnovio;

final class ResolvedTrack {
    final String location;

    ResolvedTrack(String location) {
        this.location = location;
    }
}
