package com.calnovio;

import android.widget.Toast;

final class Audioplayer1616464582D4b22f1ba6Closure19 implements Runnable {

    final Audioplayer_1616464582_d4b22f1ba6 player;

    Audioplayer1616464582D4b22f1ba6Closure19(Audioplayer_1616464582_d4b22f1ba6 audioplayer) {
        this.player = audioplayer;
    }

    @Override
    public final void run() {
        player.removeDialog(3);
        Toast.makeText(player, R.string.unable_to_get_track_info, 1).show();
    }
}
