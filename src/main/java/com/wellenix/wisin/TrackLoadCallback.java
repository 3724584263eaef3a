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
    public final void onError(String message, int statusCode) {
        // Only status codes -1 and -3 keep the stream's url in lastHtml; other failures leave it
        // unchanged.
        if (statusCode == -1 || statusCode == -3) {
            this.audio.lastHtml = message;
        }
    }
}
