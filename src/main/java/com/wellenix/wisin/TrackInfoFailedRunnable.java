/*
 * Closes the track info progress dialog and tells the user, with a long toast, that the track info
 * could not be fetched.
 */
package com.wellenix.wisin;

import android.widget.Toast;

final class TrackInfoFailedRunnable implements Runnable {
    final Audio464783 audio;
    TrackInfoFailedRunnable(Audio464783 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(Audio464783.DIALOG_TRACK_INFO_PROGRESS);
        Toast.makeText(
                this.audio,
                R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
