/*
 * Closes the track-info progress dialog and shows a long toast saying the track info could not be
 * fetched.
 */
package com.wellenix.wisin;

import android.widget.Toast;

final class Audio464778_TrackInfoFailedRunnable
 implements Runnable
{

    final Audio464778 owner;

    Audio464778_TrackInfoFailedRunnable(Audio464778 activity)
    {
        owner = activity;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(Audio464778.DIALOG_TRACK_INFO_PROGRESS);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
