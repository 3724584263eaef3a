package com.wellenix.wisin;

final class Audio464787$16 implements StreamInfoTask.ResultListener {
  final Audio464787 this$0;
  final AudioItem val$item;

  Audio464787$16(Audio464787 audio, AudioItem item) {
    super();
    this$0 = audio;
    val$item = item;
  }

  @Override
  public final void onResult(DownloadResult result) {
    this$0.showTrackInfo(val$item, result);
  }

  @Override
  public final void onError(String message, int code) {
    // Only codes -3 and -1 keep the message in lastBadHtml; any other error code is dropped.
    if (code == -3 || code == -1)
      this$0.lastBadHtml = message;
  }
}
