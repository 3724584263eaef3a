/*
 * Handles a finished track-info lookup for Audio464785. It dismisses the progress dialog, clears
 * the pending task and item, and copies the track's title and description plus the fetched artist,
 * album and year into the activity's fields. It then shows the track-info dialog. A null info
 * blanks those three fields instead, and the shoutcast field and scroll position are always reset
 * before the dialog is shown.
 */
package com.wellenix.wisin;

final class Audio464785_TrackInfoCallback implements TrackInfoListener
{
	final Audio464785 owner;
	final AudioItem track;

	Audio464785_TrackInfoCallback(Audio464785 activity, AudioItem item)
	{
		owner = activity;
		track = item;
	}

    /**
     * @see com.wellenix.wisin.TrackInfoListener#onTrackInfo(com.wellenix.wisin.TrackInfo)
     */
    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        owner.removeDialog(Audio464785.DIALOG_GETTING_TRACK_INFO);
        
        owner.infoTask = null;

        owner.trackInfoTitle = track.title;
        
        if (info != null)
        {
        	owner.trackInfoArtist = info.artist;
        	owner.trackInfoAlbum = info.album;
        	owner.trackInfoYear = info.year;
        }
        else
        {
        	owner.trackInfoArtist = "";
        	owner.trackInfoAlbum = "";
        	owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = track.description;

        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;

        owner.pendingItem = null;
        owner.showDialog(Audio464785.DIALOG_TRACK_INFO);
    }
}
