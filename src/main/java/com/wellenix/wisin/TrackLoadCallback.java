package com.wellenix.wisin;

// Receives the result of loading a track's stream info.
final class TrackLoadCallback implements StreamInfoTask.ResultListener {
    final Audio464783 audio;
    final AudioItem item;

    TrackLoadCallback(Audio464783 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResult(DownloadResult result) {
        this.audio.showTrackInfo(this.item, result);
    }

    @Override
    public final void onError(String url, int code) {
        // Only these two codes keep the stream's url in lastBadHtml; other failures leave it
        // unchanged.
        if (code == StreamInfoTask.NO_STATUS_PAGE || code == StreamInfoTask.NOT_STATUS_FORMAT) {
            this.audio.lastBadHtml = url;
        }
    }
}
