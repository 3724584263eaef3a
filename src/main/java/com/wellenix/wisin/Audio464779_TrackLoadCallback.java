package com.wellenix.wisin;

final class Audio464779_TrackLoadCallback implements StreamInfoTask.ResultListener {
    
    final Audio464779 owner;
    
    final AudioItem item;

    Audio464779_TrackLoadCallback(Audio464779 activity, AudioItem audioItem)
    {
        owner= activity;
        item = audioItem;
    }

    @Override
    public final void onResult(DownloadResult result)
    {
        owner.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String url, int code)
    {
        // Only a stream without status page, or one in another format, keeps its url in
        // lastBadHtml; every other code is ignored and nothing is shown.
        switch(code)
        {
        default:
            return;

        case StreamInfoTask.NO_STATUS_PAGE:
        case StreamInfoTask.NOT_STATUS_FORMAT:
            owner.lastBadHtml = url;
            return;
        }
    }
}
