/*
 * Runnable that shows track info for an item from its title and location alone, blanking the
 * artist, album, genre and comment fields. It removes dialog 3, calls stopTimeLimit and
 * releaseLookup, sets the fields, and then rebuilds and shows dialog 2.
 */
package com.calnovio;

final class Audioplayer_1616464111_acfe84d308_ShowTrackDialogTask implements Runnable {
    final Audioplayer_1616464111_acfe84d308 outer;
    final AudioItem item;

    Audioplayer_1616464111_acfe84d308_ShowTrackDialogTask(Audioplayer_1616464111_acfe84d308 activity, AudioItem audioItem) {
        this.outer = activity;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        this.outer.stopTimeLimit();
        this.outer.releaseLookup();
        this.outer.infoTitle = this.item.title;
        this.outer.infoArtist = "";
        this.outer.infoAlbum = "";
        this.outer.infoGenre = "";
        this.outer.infoComment = "";
        this.outer.infoLocation = this.item.location;
        // Removing dialog 2 before showing it makes the activity create it again from the new
        // fields instead of reusing a managed dialog.
        this.outer.removeDialog(2);
        this.outer.infoReady = true;
        this.outer.showDialog(2);
    }
}
