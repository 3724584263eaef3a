/*
 * Called with a file's tags, it closes the progress dialog, copies the item's title and
 * description plus the tags into the owner's track-info fields, and shows the track-info dialog.
 */
package com.wellenix.wisin;

final class Audio464787_TrackInfoCallback implements TrackInfoListener {
  final Audio464787 owner;
  final AudioItem item;

  Audio464787_TrackInfoCallback(Audio464787 audio, AudioItem item) {
    owner = audio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    owner.removeDialog(Audio464787.DIALOG_GETTING_INFO);
    // Clearing infoTask marks the lookup as finished.
    owner.infoTask = null;
    owner.trackInfoTitle = item.title;
    if (trackInfo != null) {
      owner.trackInfoArtist = trackInfo.artist;
      owner.trackInfoAlbum = trackInfo.album;
      owner.trackInfoYear = trackInfo.year;
    } else {
      owner.trackInfoArtist = "";
      owner.trackInfoAlbum = "";
      owner.trackInfoYear = "";
    }
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    // Each opening starts scrolled to the top.
    owner.trackInfoScrollY = 0;
    owner.showingTrackInfo = true;
    owner.pendingItem = null;
    owner.showDialog(Audio464787.DIALOG_SHOW_TRACK_INFO);
  }
}
