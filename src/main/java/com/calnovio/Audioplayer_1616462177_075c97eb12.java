/*
 * Sets up the shared PlayerActivity screen for one playlist. The constructor passes this screen's
 * id, title and resource arrays to the base class. The overrides send playlist access and load
 * intents to the static methods of Audioplayer_1616462177_075c97eb12_PlaylistManager, and they
 * build the callbacks for resolving and for the track-info lookup.
 */
package com.calnovio;

import android.content.Intent;

public class Audioplayer_1616462177_075c97eb12 extends PlayerActivity {
    String errorMessage;
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackGenre;
    String trackComment;
    String trackUrl;
    boolean trackInfoShown;

    public Audioplayer_1616462177_075c97eb12() {
        super("audioplayer_1616462177_075c97eb12", R.string.Audioplayer_1616462177_075c97eb12_title,
                Audioplayer_1616462177_075c97eb12_PlaylistManager.getActionPrefix(),
                R.array.audioplayer_1616462177_075c97eb12_files, R.array.audioplayer_1616462177_075c97eb12_titles,
                R.array.audioplayer_1616462177_075c97eb12_descriptions, R.array.audioplayer_1616462177_075c97eb12_track_types);
    }

    @Override
    Intent createLoadIntent(String filename) {
        return Audioplayer_1616462177_075c97eb12_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audioplayer_1616462177_075c97eb12_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1616462177_075c97eb12_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    String resolve(AudioItem item) {
        // The field is cleared first, so a message left from an earlier item is not returned; only
        // what is stored here before TrackResolver.resolve returns reaches the caller's toast.
        errorMessage = null;
        TrackResolver.resolve(this, item, cache, new AudioItemCallback(this, item));
        return errorMessage;
    }

    @Override
    void showTrackInfo(AudioItem item) {
        lookUp(item, new TrackInfoCallback(this, item), new ShowTrackDialogTask(this, item),
                new TrackInfoErrorTask(this));
    }

    @Override
    String getTrackInfo() {
        // The six fields fill the placeholders of track_info_location in this order, so the
        // argument order must match that resource.
        return getString(R.string.track_info_location, trackTitle, trackArtist, trackAlbum, trackGenre,
                trackComment, trackUrl);
    }
}
