package com.wellenix.wisin;

import android.widget.Toast;

final class Audio464779$19 implements Runnable {
    final Audio464779 owner;

    Audio464779$19(Audio464779 audio464779)
    {
        super();
        owner = audio464779;
    }

    @Override
    public final void run()
    {
        // Closes dialog 3 and shows a long toast, since 1 is Toast.LENGTH_LONG.
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
}
