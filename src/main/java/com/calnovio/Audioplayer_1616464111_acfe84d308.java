/*
 * Sets up the shared PlayerActivity screen for this playlist and routes playlist storage and load
 * intents to Audioplayer_1616464111_acfe84d308_PlaylistManager. Resolving a tap goes through this
 * screen's own AudioItemCallback, which plays the resolved track or stores an error in
 * lastErrorMessage. The track-info lookup uses this screen's own callback, dialog and error tasks.
 */
package com.calnovio;

import android.content.Intent;

public class Audioplayer_1616464111_acfe84d308 extends PlayerActivity {
    String lastErrorMessage;
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoComment;
    String infoLocation;
    boolean infoReady;

    public Audioplayer_1616464111_acfe84d308() {
        super("audioplayer_1616464111_acfe84d308", R.string.Audioplayer_1616464111_acfe84d308_title,
                Audioplayer_1616464111_acfe84d308_PlaylistManager.getActionPrefix(),
                R.array.audioplayer_1616464111_acfe84d308_files, R.array.audioplayer_1616464111_acfe84d308_titles,
                R.array.audioplayer_1616464111_acfe84d308_descriptions, R.array.audioplayer_1616464111_acfe84d308_track_types);
    }

    @Override
    Intent createLoadIntent(String filename) {
        return Audioplayer_1616464111_acfe84d308_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audioplayer_1616464111_acfe84d308_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1616464111_acfe84d308_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    String resolve(AudioItem item) {
        // Cleared before each call so a message from an earlier item cannot be returned; the
        // callback sets it for error codes -3 and -1 only, so any other failure returns null and
        // shows no toast.
        lastErrorMessage = null;
        TrackResolver.resolve(this, item, cache, new Audioplayer_1616464111_acfe84d308_AudioItemCallback(this, item));
        return lastErrorMessage;
    }

    @Override
    void showTrackInfo(AudioItem item) {
        lookUp(item, new Audioplayer_1616464111_acfe84d308_TrackInfoCallback(this, item),
                new Audioplayer_1616464111_acfe84d308_ShowTrackDialogTask(this, item),
                new Audioplayer_1616464111_acfe84d308_TrackInfoErrorTask(this));
    }

    @Override
    String getTrackInfo() {
        // The arguments fill track_info_location positionally, so their order must match that
        // resource's placeholders.
        return getString(R.string.track_info_location, infoTitle, infoArtist, infoAlbum, infoGenre,
                infoComment, infoLocation);
    }
}
