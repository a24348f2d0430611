/*
 * Runnable that removes dialog 3 and shows a long toast saying the track info could not be
 * obtained, using the activity as the context.
 */
package com.calnovio;

import android.widget.Toast;

final class Audioplayer_1616464111_acfe84d308_TrackInfoErrorTask implements Runnable {
    final Audioplayer_1616464111_acfe84d308 outer;

    Audioplayer_1616464111_acfe84d308_TrackInfoErrorTask(Audioplayer_1616464111_acfe84d308 activity) {
        this.outer = activity;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
