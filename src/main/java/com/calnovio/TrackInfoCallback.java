/*
 * Fills the activity's track fields from a lookup result and shows dialog 2. Title and location
 * always come from the item, while artist, album and genre come from the info, or are empty
 * strings when info is null.
 */
package com.calnovio;

final class TrackInfoCallback implements InfoCallback {
    final Audioplayer_1616462177_075c97eb12 activity;
    final AudioItem item;

    TrackInfoCallback(Audioplayer_1616462177_075c97eb12 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.activity.removeDialog(3);
        this.activity.stopTimeLimit();
        
        this.activity.trackTitle = item.title;
        
        if (info != null) {
            this.activity.trackArtist = info.artist;
            this.activity.trackAlbum = info.album;
            this.activity.trackGenre = info.genre;
        } else {
            this.activity.trackArtist = "";
            this.activity.trackAlbum = "";
            this.activity.trackGenre = "";
        }

        this.activity.trackComment = "";
        this.activity.trackUrl = item.location;

        this.activity.removeDialog(2);

        this.activity.trackInfoShown = true;

        // The lookup is released only after every field is copied, just before the dialog is
        // shown.
        this.activity.releaseLookup();
        this.activity.showDialog(2);
    }
}
