package com.wellenix.wisin;

final class Audio464787$17 implements TrackInfoListener {
  final Audio464787 this$0;
  final AudioItem val$item;

  Audio464787$17(Audio464787 audio, AudioItem item) {
    super();
    this$0 = audio;
    val$item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    // Every track field is set before showDialog(2), so the dialog shows the new values.
    this$0.removeDialog(3);
    this$0.infoTask = null;
    this$0.trackInfoTitle = val$item.title;
    // A null trackInfo still opens the dialog, with artist, album and year blank.
    if (trackInfo != null) {
      this$0.trackInfoArtist = trackInfo.artist;
      this$0.trackInfoAlbum = trackInfo.album;
      this$0.trackInfoYear = trackInfo.year;
    } else {
      this$0.trackInfoArtist = "";
      this$0.trackInfoAlbum = "";
      this$0.trackInfoYear = "";
    }
    this$0.trackInfoShoutcast = "";
    this$0.trackInfoDescription = val$item.description;
    this$0.trackInfoScrollY = 0;
    this$0.showingTrackInfo = true;
    this$0.pendingItem = null;
    this$0.showDialog(2);
  }
}
