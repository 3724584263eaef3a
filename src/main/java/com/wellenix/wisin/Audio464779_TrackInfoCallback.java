/*
 * Handles the result of a track-info lookup for one item: it fills the owner's track-info fields
 * from the result and the item, then swaps the progress dialog for the track-info dialog.
 */
package com.wellenix.wisin;

final class Audio464779_TrackInfoCallback
 implements TrackInfoListener
{

    final Audio464779 owner;
    final AudioItem item;

    Audio464779_TrackInfoCallback(Audio464779 activity, AudioItem audioItem)
    {
        owner= activity;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        owner.removeDialog(Audio464779.DIALOG_TRACK_INFO_PROGRESS);
        owner.clearTrackInfo();
        owner.trackInfoTitle = item.title;
        // A null result still opens the dialog, with artist, album and year left blank.
        if(trackInfo != null)
        {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // The views are refreshed from the fields just set, before the dialog is shown.
        owner.updateTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.resetTrackInfoState();
        owner.showDialog(Audio464779.DIALOG_TRACK_INFO);
    }
}
