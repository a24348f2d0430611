/*
 * Receives the looked-up track info, copies it with the item's title and description into the
 * player's now-playing fields, and swaps dialog 3 for a fresh dialog 2.
 */
package com.calnovio;

final class Audioplayer_1616464582_d4b22f1ba6_TrackInfoCallback implements InfoCallback {

    final Audioplayer_1616464582_d4b22f1ba6 player;
    final AudioItem item;

    Audioplayer_1616464582_d4b22f1ba6_TrackInfoCallback(Audioplayer_1616464582_d4b22f1ba6 activity, AudioItem item) {
        this.player = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        player.removeDialog(3);
        player.stopTimeLimit();
        player.nowPlayingTitle = item.title;
        // A null info still shows the dialog, with artist, album and genre blank.
        if (info != null) {
            player.nowPlayingArtist = info.artist;
            player.nowPlayingAlbum = info.album;
            player.nowPlayingGenre = info.genre;
        } else {
            player.nowPlayingArtist = "";
            player.nowPlayingAlbum = "";
            player.nowPlayingGenre = "";
        }
        player.nowPlayingComment = "";
        player.nowPlayingDescription = item.description;
        player.removeDialog(2);
        player.nowPlayingInfoLoaded = true;
        // The lookup is released only after every field is set and before the dialog is shown.
        player.releaseLookup();
        player.showDialog(2);
    }
}
