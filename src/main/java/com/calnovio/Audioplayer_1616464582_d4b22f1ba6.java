/*
 * Sets up the shared PlayerActivity screen for this playlist and routes playlist storage and load
 * intents to Audioplayer_1616464582_d4b22f1ba6_PlaylistManager. Its AudioItemCallback plays a
 * resolved track or records an error in resolveErrorMessage. Unlike the screens built on
 * track_info_location, this one formats its info dialog with track_info_description and ends the
 * text with nowPlayingDescription.
 */
package com.calnovio;

import android.content.Intent;

public class Audioplayer_1616464582_d4b22f1ba6 extends PlayerActivity {
    String resolveErrorMessage;
    String nowPlayingTitle;
    String nowPlayingArtist;
    String nowPlayingAlbum;
    String nowPlayingGenre;
    String nowPlayingComment;
    String nowPlayingDescription;
    boolean nowPlayingInfoLoaded;

    public Audioplayer_1616464582_d4b22f1ba6() {
        super("audioplayer_1616464582_d4b22f1ba6", R.string.Audioplayer_1616464582_d4b22f1ba6_title,
                Audioplayer_1616464582_d4b22f1ba6_PlaylistManager.getActionPrefix(),
                R.array.audioplayer_1616464582_d4b22f1ba6_files, R.array.audioplayer_1616464582_d4b22f1ba6_titles,
                R.array.audioplayer_1616464582_d4b22f1ba6_descriptions, R.array.audioplayer_1616464582_d4b22f1ba6_track_types);
    }

    @Override
    Intent createLoadIntent(String filename) {
        return Audioplayer_1616464582_d4b22f1ba6_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audioplayer_1616464582_d4b22f1ba6_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1616464582_d4b22f1ba6_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    String resolve(AudioItem item) {
        // Reset so the returned value only reflects this call: null unless the callback reported
        // error code -3 or -1 before TrackResolver.resolve returned.
        resolveErrorMessage = null;
        TrackResolver.resolve(this, item, cache, new Audioplayer_1616464582_d4b22f1ba6_AudioItemCallback(this, item));
        return resolveErrorMessage;
    }

    @Override
    void showTrackInfo(AudioItem item) {
        lookUp(item, new Audioplayer_1616464582_d4b22f1ba6_TrackInfoCallback(this, item),
                new Audioplayer_1616464582_d4b22f1ba6_ShowTrackDialogTask(this, item),
                new Audioplayer_1616464582_d4b22f1ba6_TrackInfoErrorTask(this));
    }

    @Override
    String getTrackInfo() {
        // Six values fill track_info_description in order, and the last is the description rather
        // than a location, so the order must match that resource.
        return getString(R.string.track_info_description, nowPlayingTitle, nowPlayingArtist, nowPlayingAlbum, nowPlayingGenre,
                nowPlayingComment, nowPlayingDescription);
    }
}
