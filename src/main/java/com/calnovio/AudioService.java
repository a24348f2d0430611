/*
 * Plays a playlist track by track with MediaPlayer in a started service. play stores the playlist
 * and cache controller in static fields and passes the track index and location; a request for the
 * location already playing stops playback instead. Each track is prepared asynchronously and
 * started once ready. When a track completes, the next one is resolved through TrackResolver;
 * playback ends after the last track or on any error. onPlaylistLoaded swaps in a newer copy of
 * the current playlist when the ids match.
 */
package com.calnovio;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

public class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener {
    /**
     * These are static so the static play and onPlaylistLoaded can set them without a service
     * instance, and volatile so the service sees writes made from other threads.
     */
    private static volatile Playlist playlist;
    private static volatile CacheController cache;

    MediaPlayer player;
    private String location;
    /**
     * Position of the playing track in playlist.tracks; it is -1 when the request had no index
     * extra.
     */
    private int index;

    static void play(Context context, Playlist from, int index, String location, CacheController cacheController) {
        playlist = from;
        cache = cacheController;
        context.startService(new Intent(context, AudioService.class)
                .putExtra("com.calnovio.extra.TRACK_INDEX", index)
                .putExtra("com.calnovio.extra.LOCATION", location));
    }

    static void onPlaylistLoaded(Playlist loaded) {
        Playlist current = playlist;
        // Only a playlist with the same id replaces the current one, so loading some other
        // playlist does not change what plays next.
        if (current != null && current.id.equals(loaded.id)) {
            playlist = loaded;
        }
    }

    static void onPlaylistExpanded(Playlist expanded) {
        onPlaylistLoaded(expanded);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String location = intent.getStringExtra("com.calnovio.extra.LOCATION");
        // A second request for the location now playing acts as a toggle and stops the service.
        if (location.equals(this.location)) {
            stop();
        } else {
            play(intent.getIntExtra("com.calnovio.extra.TRACK_INDEX", -1), location);
        }
        // The system does not restart the service after killing it.
        return START_NOT_STICKY;
    }

    private void play(int index, String location) {
        // Any previous player is released before the new one is created, so only one plays.
        release();
        this.index = index;
        this.location = location;
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        try {
            player.setDataSource(location);
            // prepareAsync returns at once and onPrepared starts playback; if setDataSource throws
            // IOException, the service stops.
            player.prepareAsync();
        } catch (IOException e) {
            stop();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        mediaPlayer.start();
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        Playlist from = playlist;
        // Example: with 3 tracks and index 1, 2 < 3, so the third track is resolved; at index 2
        // the check fails and the service stops.
        if (from != null && index + 1 < from.tracks.size()) {
            TrackResolver.resolve(this, from.tracks.get(index + 1), cache, new TrackResolver.ResultListener() {
                @Override
                public void onResolved(ResolvedTrack track) {
                    // index still refers to the finished track here, because play updates it only
                    // when it runs.
                    play(index + 1, track.location);
                }

                @Override
                public void onError(String message, int code) {
                    stop();
                }
            });
        } else {
            stop();
        }
    }

    private void stop() {
        release();
        // With location cleared, the next request for any location starts playback instead of
        // stopping it.
        location = null;
        stopSelf();
    }

    private void release() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onDestroy() {
        release();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
