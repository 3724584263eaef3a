package com.wellenix.wisin;

import android.widget.Toast;

final class Audio464787$19 implements Runnable {
  final Audio464787 this$0;

  Audio464787$19(Audio464787 audio) {
    super();
    this$0 = audio;
  }

  @Override
  public final void run() {
    this$0.removeDialog(3);
    // Dialog 3 is removed first; duration 1 is Toast.LENGTH_LONG.
    Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
