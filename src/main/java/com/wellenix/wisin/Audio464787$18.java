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
    // Shows dialog 2 with only the title and description. Unlike $17, access$5500 runs before the
    // fields are set.
    this$0.removeDialog(3);
    Audio464787.access$5300(this$0);
    Audio464787.access$5500(this$0);
    this$0.trackInfoTitle = val$item.title;
    this$0.trackInfoArtist = "";
    this$0.trackInfoAlbum = "";
    this$0.trackInfoYear = "";
    this$0.trackInfoShoutcast = "";
    this$0.trackInfoDescription = val$item.description;
    Audio464787.access$5100(this$0);
    this$0.showingTrackInfo = true;
    this$0.showDialog(2);
  }
}
