/*
 * When run, it clears the owner's info task and pending item, writes the owner's track-info fields
 * from the item alone and opens DIALOG_SHOW_TRACK_INFO.
 */
package com.wellenix.wisin;

final class Audio464787_TrackInfoRunnable implements Runnable {
  final Audio464787 owner;
  final AudioItem item;

  Audio464787_TrackInfoRunnable(Audio464787 audio, AudioItem item) {
    owner = audio;
    this.item = item;
  }

  @Override
  public final void run() {
    // Shows dialog 2 with only the title and description.
    owner.removeDialog(Audio464787.DIALOG_GETTING_INFO);
    owner.infoTask = null;
    owner.pendingItem = null;
    owner.trackInfoTitle = item.title;
    // Artist, album, year and shoutcast are set to empty strings so values from an earlier track
    // are not left in place.
    owner.trackInfoArtist = "";
    owner.trackInfoAlbum = "";
    owner.trackInfoYear = "";
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    owner.trackInfoScrollY = 0;
    owner.showingTrackInfo = true;
    // Opened last, once every field it reads has been set.
    owner.showDialog(Audio464787.DIALOG_SHOW_TRACK_INFO);
  }
}
