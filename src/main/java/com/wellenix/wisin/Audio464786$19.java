package com.wellenix.wisin;

import android.widget.Toast;

final class Audio464786$19
    implements Runnable
{

    final Audio464786 owner;

    Audio464786$19(Audio464786 audio464786)
    {
        owner = audio464786;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        // 1 is Toast.LENGTH_LONG.
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
}
