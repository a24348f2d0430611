package com.calnovio;

final class Audioplayer1616464582D4b22f1ba6Closure17 implements InfoCallback {

    final Audioplayer_1616464582_d4b22f1ba6 player;
    final AudioItem item;

    Audioplayer1616464582D4b22f1ba6Closure17(Audioplayer_1616464582_d4b22f1ba6 audioplayer, AudioItem audioitem) {
        this.player = audioplayer;
        this.item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        player.removeDialog(3);
        Audioplayer_1616464582_d4b22f1ba6.access$5300(player);
        player.nowPlayingTitle = item.title;
        if (trackinfo != null) {
            player.nowPlayingArtist = trackinfo.artist;
            player.nowPlayingAlbum = trackinfo.album;
            player.nowPlayingGenre = trackinfo.genre;
        } else {
            player.nowPlayingArtist = "";
            player.nowPlayingAlbum = "";
            player.nowPlayingGenre = "";
        }
        player.nowPlayingComment = "";
        player.nowPlayingDescription = item.description;
        Audioplayer_1616464582_d4b22f1ba6.access$5100(player);
        player.nowPlayingInfoLoaded = true;
        Audioplayer_1616464582_d4b22f1ba6.access$5500(player);
        player.showDialog(2);
    }
}
