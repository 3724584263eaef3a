package com.wellenix.wisin;

final class Audio464778_TrackInfoRunnable
 implements Runnable
{

    final Audio464778 owner;
    final AudioItem item;

    Audio464778_TrackInfoRunnable(Audio464778 activity, AudioItem audioItem)
    {
        owner = activity;
        item = audioItem;
    }

    /**
     * Opens the dialog with only the item's title and description. resetTrackInfoState runs before
     * the fields are filled, unlike Audio464778_TrackInfoCallback.
     */
    @Override
    public final void run()
    {
        owner.removeDialog(Audio464778.DIALOG_TRACK_INFO_PROGRESS);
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
        owner.showDialog(Audio464778.DIALOG_TRACK_INFO);
    }
}
