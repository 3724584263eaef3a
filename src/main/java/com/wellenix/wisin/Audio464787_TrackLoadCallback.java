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
  public final void onError(String url, int code) {
    // Only these two codes keep the url in lastBadHtml; any other error code is dropped.
    if (code == StreamInfoTask.NOT_STATUS_FORMAT || code == StreamInfoTask.NO_STATUS_PAGE)
      owner.lastBadHtml = url;
  }
}
