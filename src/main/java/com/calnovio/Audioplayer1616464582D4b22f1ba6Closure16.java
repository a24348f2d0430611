package com.calnovio;

final class Audioplayer1616464582D4b22f1ba6Closure16 implements TrackResolver.ResultListener {

    final Audioplayer_1616464582_d4b22f1ba6 player;
    final AudioItem item;

    Audioplayer1616464582D4b22f1ba6Closure16(Audioplayer_1616464582_d4b22f1ba6 audioplayer, AudioItem audioitem) {
        this.player = audioplayer;
        this.item = audioitem;
    }

    @Override
    public final void onResolved(ResolvedTrack resolvedtrack) {
        Audioplayer_1616464582_d4b22f1ba6.access$3300(player, item, resolvedtrack);
    }

    @Override
    public final void onError(String str, int i) {
        if (i == -3 || i == -1) {
            this.player.resolveErrorMessage = str;
        }
    }
}
