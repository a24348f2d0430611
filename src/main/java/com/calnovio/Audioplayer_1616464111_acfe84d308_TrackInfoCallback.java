/*
 * InfoCallback that fills the activity's track-info fields from a TrackInfo result and then shows
 * dialog 2. It removes dialog 3 and calls stopTimeLimit first, and uses the item's own title and
 * location.
 */
package com.calnovio;

final class Audioplayer_1616464111_acfe84d308_TrackInfoCallback implements InfoCallback {
    final Audioplayer_1616464111_acfe84d308 outer;
    final AudioItem item;

    Audioplayer_1616464111_acfe84d308_TrackInfoCallback(Audioplayer_1616464111_acfe84d308 activity, AudioItem audioItem) {
        this.outer = activity;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.outer.removeDialog(3);
        this.outer.stopTimeLimit();
        this.outer.infoTitle = this.item.title;
        // A null result leaves the artist, album and genre fields empty.
        if (info != null) {
            this.outer.infoArtist = info.artist;
            this.outer.infoAlbum = info.album;
            this.outer.infoGenre = info.genre;
        } else {
            this.outer.infoArtist = "";
            this.outer.infoAlbum = "";
            this.outer.infoGenre = "";
        }
        this.outer.infoComment = "";
        this.outer.infoLocation = this.item.location;

        this.outer.removeDialog(2);
        this.outer.infoReady = true;

        // Unlike the no-lookup path, the lookup is released only after the fields are set and just
        // before the dialog is shown.
        this.outer.releaseLookup();

        this.outer.showDialog(2);
    }
}
