package com.wellenix.wisin;

import android.widget.Toast;

final class Audio464778$19
 implements Runnable
{

    final Audio464778 owner;

    Audio464778$19(Audio464778 activity)
    {
        super();
        owner = activity;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
}
