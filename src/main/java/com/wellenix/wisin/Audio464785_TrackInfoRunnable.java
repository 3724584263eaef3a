package com.wellenix.wisin;

final class Audio464785_TrackInfoRunnable implements Runnable
{
	final Audio464785 owner;
	final AudioItem track;

	Audio464785_TrackInfoRunnable(Audio464785 activity, AudioItem item)
	{
		owner = activity;
		track = item;
	}

	@Override
	public final void run()
	{
    	// Same sequence as Audio464785_TrackInfoCallback but with no fetched info: only title and description
    	// come from the track, and every other field is blank.
    	owner.removeDialog(Audio464785.DIALOG_GETTING_TRACK_INFO);
		owner.infoTask = null;
    	owner.pendingItem = null;
    	owner.trackInfoTitle = track.title;
    	owner.trackInfoArtist = "";
    	owner.trackInfoAlbum = "";
    	owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = track.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(Audio464785.DIALOG_TRACK_INFO);
	}
}
