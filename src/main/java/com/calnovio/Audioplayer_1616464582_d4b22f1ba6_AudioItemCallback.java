/*
 * Hands TrackResolver's result for one item back to its screen: success plays the track with the
 * resolved location, while errors with code -3 or -1 store their message in resolveErrorMessage
 * and all other codes are ignored.
 */
package com.calnovio;

final class Audioplayer_1616464582_d4b22f1ba6_AudioItemCallback implements TrackResolver.ResultListener {

    final Audioplayer_1616464582_d4b22f1ba6 player;
    final AudioItem item;

    Audioplayer_1616464582_d4b22f1ba6_AudioItemCallback(Audioplayer_1616464582_d4b22f1ba6 activity, AudioItem item) {
        this.player = activity;
        this.item = item;
    }

    @Override
    public final void onResolved(ResolvedTrack track) {
        player.play(item, track);
    }

    @Override
    public final void onError(String message, int errorCode) {
        if (errorCode == -3 || errorCode == -1) {
            this.player.resolveErrorMessage = message;
        }
    }
}
