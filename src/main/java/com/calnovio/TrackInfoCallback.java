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
        Audioplayer_1616462177_075c97eb12.access$5300(this.activity);
        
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

        Audioplayer_1616462177_075c97eb12.access$5100(this.activity);

        this.activity.trackInfoShown = true;

        Audioplayer_1616462177_075c97eb12.access$5500(this.activity);
        this.activity.showDialog(2);
    }
}
