/*
 * Handles arriving track info for its activity: it removes dialog 3, fills the track-info fields
 * from the item and the TrackInfo, and shows dialog 2. A null TrackInfo leaves the artist, album
 * and year empty.
 */
package com.wellenix.wisin;

final class Audio464786_TrackInfoCallback implements TrackInfoListener
{

    final AudioItem item;
    final Audio464786 owner;

    Audio464786_TrackInfoCallback(Audio464786 audio464786, AudioItem audioItem)
    {
        owner = audio464786;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        owner.removeDialog(3);
        // Clearing trackInfoTask and pendingTrackInfoItem here marks the request finished, and the
        // scroll position restarts at 0.
        owner.trackInfoTask = null;
        owner.trackInfoTitle = item.title;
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
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.pendingTrackInfoItem = null;
        owner.showDialog(2);
    }
}
