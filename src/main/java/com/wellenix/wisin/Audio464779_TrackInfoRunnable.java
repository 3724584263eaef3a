package com.wellenix.wisin;

final class Audio464779_TrackInfoRunnable
 implements Runnable
{

    final Audio464779 owner;
    final AudioItem item;

    Audio464779_TrackInfoRunnable(Audio464779 activity, AudioItem audioItem)
    {
        owner = activity;
        item = audioItem;
    }

    /**
     * Opens the dialog with only the item's title and description. resetTrackInfoState runs before
     * the fields are filled, unlike Audio464779_TrackInfoCallback.
     */
    @Override
    public final void run()
    {
        owner.removeDialog(Audio464779.DIALOG_TRACK_INFO_PROGRESS);
        owner.clearTrackInfo();
        owner.resetTrackInfoState();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.showDialog(Audio464779.DIALOG_TRACK_INFO);
    }
}
