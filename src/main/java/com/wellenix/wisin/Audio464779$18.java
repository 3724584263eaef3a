package com.wellenix.wisin;

final class Audio464779$18
 implements Runnable
{

    final Audio464779 owner;
    final AudioItem item;

    Audio464779$18(Audio464779 activity, AudioItem audioitem)
    {
        super();
        owner = activity;
        item = audioitem;
    }

    /**
     * Opens the dialog with only the item's title and description. resetTrackInfoState runs before
     * the fields are filled, unlike the TrackInfoCallback path.
     */
    @Override
    public final void run()
    {
        owner.removeDialog(3);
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
        owner.showDialog(2);
    }
}
