/*
 * Forwards a track resolver's outcome to the activity: a resolved track plays the stored item,
 * while only error codes -3 and -1 store the message in the activity's errorMessage.
 */
package com.calnovio;

final class AudioItemCallback implements TrackResolver.ResultListener {
    final Audioplayer_1616462177_075c97eb12 activity;
    final AudioItem item;
    
    AudioItemCallback(Audioplayer_1616462177_075c97eb12 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onResolved(ResolvedTrack track) {
        this.activity.play(this.item, track);
    }
    
    @Override
    public final void onError(String message, int errorCode) {
        if (errorCode == -3 || errorCode == -1) {
            this.activity.errorMessage = message;
        }
    }
}
