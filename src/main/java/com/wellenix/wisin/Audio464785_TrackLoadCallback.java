package com.wellenix.wisin;

final class Audio464785_TrackLoadCallback implements StreamInfoTask.ResultListener
{
	final Audio464785 owner;
	final AudioItem track;
	
	Audio464785_TrackLoadCallback(Audio464785 activity, AudioItem item)
	{
		owner = activity;
		track = item;
	}

	@Override
	public final void onResult(DownloadResult result)
	{
		owner.showTrackInfo(track, result);
	}

	@Override
	public final void onError(String errorMessage, int error)
	{
		switch (error)
		{
			// Only error codes -3 and -1 store the message; any other code is ignored.
			case -3:
			case -1:
			owner.lastFetchedHtml = errorMessage;
		}
	}
}
