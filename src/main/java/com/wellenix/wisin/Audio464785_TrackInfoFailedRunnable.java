/*
 * When run, removes the owner's getting-track-info dialog and shows a long toast saying the track
 * info could not be obtained.
 */
package com.wellenix.wisin;

import android.widget.Toast;

final class Audio464785_TrackInfoFailedRunnable implements Runnable
{
	final Audio464785 owner;

	Audio464785_TrackInfoFailedRunnable(Audio464785 activity)
	{
		owner = activity;
	}

	@Override
	public final void run()
    {
    	owner.removeDialog(Audio464785.DIALOG_GETTING_TRACK_INFO);
    	
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();

    }
}
