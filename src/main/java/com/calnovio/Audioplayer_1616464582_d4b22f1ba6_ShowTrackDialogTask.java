/*
 * Fills the player's now-playing fields from the item's own title and description, blanks the
 * other tags, closes dialog 3 and shows dialog 2.
 */
package com.calnovio;

final class Audioplayer_1616464582_d4b22f1ba6_ShowTrackDialogTask implements Runnable {

    final Audioplayer_1616464582_d4b22f1ba6 player;
    final AudioItem item;

    Audioplayer_1616464582_d4b22f1ba6_ShowTrackDialogTask(Audioplayer_1616464582_d4b22f1ba6 activity, AudioItem item) {
        this.player = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        player.removeDialog(3);
        player.stopTimeLimit();
        player.releaseLookup();
        player.nowPlayingTitle = item.title;
        player.nowPlayingArtist = "";
        player.nowPlayingAlbum = "";
        player.nowPlayingGenre = "";
        player.nowPlayingComment = "";
        player.nowPlayingDescription = item.description;
        // Removing dialog 2 before showing it makes the activity build it again from the new
        // fields instead of reusing the old instance.
        player.removeDialog(2);
        player.nowPlayingInfoLoaded = true;
        player.showDialog(2);
    }
}
