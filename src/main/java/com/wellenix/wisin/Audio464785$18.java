package com.wellenix.wisin;

final class Audio464785$18 implements Runnable
{
	final Audio464785 owner;
	final AudioItem track;

	Audio464785$18(Audio464785 activity, AudioItem item)
	{
		owner = activity;
		track = item;
	}

	@Override
	public final void run()
	{
    	// Same sequence as Audio464785$17 but with no fetched info: only title and description
    	// come from the track, and every other field is blank.
    	owner.removeDialog(3);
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
		owner.showDialog(2);
	}
}
