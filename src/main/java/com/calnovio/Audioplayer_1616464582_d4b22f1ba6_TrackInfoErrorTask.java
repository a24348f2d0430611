/*
 * Closes dialog 3 and shows a long toast when track info could not be fetched.
 */
package com.calnovio;

import android.widget.Toast;

final class Audioplayer_1616464582_d4b22f1ba6_TrackInfoErrorTask implements Runnable {

    final Audioplayer_1616464582_d4b22f1ba6 player;

    Audioplayer_1616464582_d4b22f1ba6_TrackInfoErrorTask(Audioplayer_1616464582_d4b22f1ba6 activity) {
        this.player = activity;
    }

    @Override
    public final void run() {
        player.removeDialog(3);
        // The player is passed as the toast's context.
        Toast.makeText(player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
