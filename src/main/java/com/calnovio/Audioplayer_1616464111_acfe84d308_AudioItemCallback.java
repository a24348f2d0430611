/*
 * Receives TrackResolver's outcome for one tapped item. A resolved track is played through the
 * screen's play. An error is stored in lastErrorMessage only for codes -3 and -1; any other code
 * leaves it null, so the screen shows no message.
 */
package com.calnovio;

final class Audioplayer_1616464111_acfe84d308_AudioItemCallback implements TrackResolver.ResultListener {
    final Audioplayer_1616464111_acfe84d308 outer;
    final AudioItem item;

    Audioplayer_1616464111_acfe84d308_AudioItemCallback(Audioplayer_1616464111_acfe84d308 activity, AudioItem audioItem) {
        this.outer = activity;
        this.item = audioItem;
    }

    @Override
    public final void onResolved(ResolvedTrack track) {
        this.outer.play(this.item, track);
    }

    @Override
    public final void onError(String message, int errorCode) {
        switch (errorCode) {
            case -3:
            case -1:
                this.outer.lastErrorMessage = message;
                break;
        }
    }
}
