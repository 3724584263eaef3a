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
	public final void onError(String url, int code)
	{
		switch (code)
		{
			// Only these two codes store the url; any other code is ignored.
			case StreamInfoTask.NOT_STATUS_FORMAT:
			case StreamInfoTask.NO_STATUS_PAGE:
			owner.lastBadHtml = url;
		}
	}
}
