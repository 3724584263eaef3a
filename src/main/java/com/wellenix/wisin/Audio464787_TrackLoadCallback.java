package com.wellenix.wisin;

final class Audio464787_TrackLoadCallback implements StreamInfoTask.ResultListener {
  final Audio464787 owner;
  final AudioItem item;

  Audio464787_TrackLoadCallback(Audio464787 audio, AudioItem item) {
    owner = audio;
    this.item = item;
  }

  @Override
  public final void onResult(DownloadResult result) {
    owner.showTrackInfo(item, result);
  }

  @Override
  public final void onError(String message, int code) {
    // Only codes -3 and -1 keep the message in lastBadHtml; any other error code is dropped.
    if (code == -3 || code == -1)
      owner.lastBadHtml = message;
  }
}
