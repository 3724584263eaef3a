package com.wellenix.wisin;

final class Audio464787$18 implements Runnable {
  final Audio464787 this$0;
  final AudioItem val$item;

  Audio464787$18(Audio464787 audio, AudioItem item) {
    super();
    this$0 = audio;
    val$item = item;
  }

  @Override
  public final void run() {
    // Shows dialog 2 with only the title and description.
    this$0.removeDialog(3);
    this$0.infoTask = null;
    this$0.pendingItem = null;
    this$0.trackInfoTitle = val$item.title;
    this$0.trackInfoArtist = "";
    this$0.trackInfoAlbum = "";
    this$0.trackInfoYear = "";
    this$0.trackInfoShoutcast = "";
    this$0.trackInfoDescription = val$item.description;
    this$0.trackInfoScrollY = 0;
    this$0.showingTrackInfo = true;
    this$0.showDialog(2);
  }
}
