/*
 * Removes DIALOG_GETTING_INFO on the owning Audio464787 screen and shows the
 * unable_to_get_track_info text as a long toast.
 */
package com.wellenix.wisin;

import android.widget.Toast;

final class Audio464787_TrackInfoFailedRunnable implements Runnable {
  final Audio464787 owner;

  Audio464787_TrackInfoFailedRunnable(Audio464787 audio) {
    owner = audio;
  }

  @Override
  public final void run() {
    owner.removeDialog(Audio464787.DIALOG_GETTING_INFO);
    Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
