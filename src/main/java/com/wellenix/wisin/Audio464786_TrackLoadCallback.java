/*
 * Receives the result of a stream-info lookup for one audio item and passes it to the owner. On
 * two specific error codes it records the stream url in the owner instead.
 */
package com.wellenix.wisin;

final class Audio464786_TrackLoadCallback implements StreamInfoTask.ResultListener
{
    final Audio464786 owner;

    final AudioItem item;

    Audio464786_TrackLoadCallback(Audio464786 audio464786, AudioItem audioItem)
    {
        owner = audio464786;
        item = audioItem;
    }

    @Override
    public final void onResult(DownloadResult result)
    {
        // Passes along the item captured at construction, so the owner knows which track this
        // result belongs to.
        owner.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String url, int code)
    {
        // Only these two codes keep the stream's url; other errors leave lastBadHtml unchanged.
        if(code == StreamInfoTask.NOT_STATUS_FORMAT || code == StreamInfoTask.NO_STATUS_PAGE)
            owner.lastBadHtml = url;
    }
}
