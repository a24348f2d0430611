/*
 * Closes dialog 3 and shows a long toast with the unable_to_get_track_info string.
 */
package com.calnovio;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
    final Audioplayer_1616462177_075c97eb12 activity;

    TrackInfoErrorTask(Audioplayer_1616462177_075c97eb12 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
