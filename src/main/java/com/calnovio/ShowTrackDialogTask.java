/*
 * Shows the track dialog with only the item's title and location. Before that it clears artist,
 * album, genre and comment, removes dialog 3, stops the time limit and releases the lookup.
 */
package com.calnovio;

final class ShowTrackDialogTask implements Runnable {
    final Audioplayer_1616462177_075c97eb12 activity;
    final AudioItem item;

    ShowTrackDialogTask(Audioplayer_1616462177_075c97eb12 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.stopTimeLimit();
        
        this.activity.releaseLookup();
        this.activity.trackTitle = item.title;
        this.activity.trackArtist = "";
        this.activity.trackAlbum = "";
        this.activity.trackGenre = "";
        this.activity.trackComment = "";
        this.activity.trackUrl = item.location;
        
        // Dialog 2 is removed before showDialog so it is built again from the fields just set
        // rather than reused.
        this.activity.removeDialog(2);
        
        this.activity.trackInfoShown = true;
        this.activity.showDialog(2);
    }
}
