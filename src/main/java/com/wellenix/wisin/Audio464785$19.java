package com.wellenix.wisin;

import android.widget.Toast;

final class Audio464785$19 implements Runnable
{
	final Audio464785 owner;

	Audio464785$19(Audio464785 activity)
	{
		owner = activity;
	}

	@Override
	public final void run()
    {
    	// Closes dialog 3, then shows a long toast; duration 1 is Toast.LENGTH_LONG.
    	owner.removeDialog(3);
    	
        (Toast.makeText(owner, R.string.unable_to_get_track_info, 1)).show();

    }
}
