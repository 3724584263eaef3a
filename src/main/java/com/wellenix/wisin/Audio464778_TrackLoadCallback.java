package com.wellenix.wisin;

final class Audio464778_TrackLoadCallback implements StreamInfoTask.ResultListener {
    
    final Audio464778 owner;
    
    final AudioItem item;

    Audio464778_TrackLoadCallback(Audio464778 activity, AudioItem audioitem)
    {
        owner= activity;
        item = audioitem;
    }

    @Override
    public final void onResult(DownloadResult trackinfo)
    {
        owner.showTrackInfo(item, trackinfo);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only codes -1 and -3 store the text in lastBadHtml; every other code is ignored and
        // nothing is shown.
        switch(i)
        {
        default:
            return;

        case -1: 
        case -3: 
            owner.lastBadHtml = s;
            return;
        }
    }
}
