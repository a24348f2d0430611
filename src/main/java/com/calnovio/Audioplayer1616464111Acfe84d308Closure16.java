package com.calnovio;

final class Audioplayer1616464111Acfe84d308Closure16 implements TrackResolver.ResultListener {
    final Audioplayer_1616464111_acfe84d308 outer;
    final AudioItem item;

    Audioplayer1616464111Acfe84d308Closure16(Audioplayer_1616464111_acfe84d308 activity, AudioItem audioItem) {
        this.outer = activity;
        this.item = audioItem;
    }

    @Override
    public final void onResolved(ResolvedTrack rt) {
        Audioplayer_1616464111_acfe84d308.access$3300(this.outer, this.item, rt);
    }

    @Override
    public final void onError(String data, int responseCode) {
        switch (responseCode) {
            case -3:
            case -1:
                this.outer.lastErrorMessage = data;
                break;
        }
    }
}
