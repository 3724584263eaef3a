/*
 * Removes dialog 3 on the owning Audio464786 screen and shows the unable_to_get_track_info text as
 * a long toast; it keeps no state but its owner.
 */
package com.wellenix.wisin;

import android.widget.Toast;

final class Audio464786_TrackInfoFailedRunnable
    implements Runnable
{

    final Audio464786 owner;

    Audio464786_TrackInfoFailedRunnable(Audio464786 audio464786)
    {
        owner = audio464786;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
