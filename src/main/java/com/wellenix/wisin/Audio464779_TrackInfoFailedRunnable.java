/*
 * When run, removes the owner's track-info progress dialog, then shows a long toast saying the
 * track info could not be obtained.
 */
package com.wellenix.wisin;

import android.widget.Toast;

final class Audio464779_TrackInfoFailedRunnable implements Runnable {
    /**
     * Both the activity whose dialog is removed and the context for the toast.
     */
    final Audio464779 owner;

    Audio464779_TrackInfoFailedRunnable(Audio464779 audio464779)
    {
        owner = audio464779;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(Audio464779.DIALOG_TRACK_INFO_PROGRESS);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
