/*
 * When run, it removes dialog 3, clears the owner's pending task and item, writes every track-info
 * field on the owner and then opens dialog 2, which reads those fields.
 */
package com.wellenix.wisin;

/**
 * Fallback with no track data: shows only the item's title and description, every other field
 * empty.
 */
final class Audio464786_TrackInfoRunnable
    implements Runnable
{

    final AudioItem item;
    final Audio464786 owner;

    Audio464786_TrackInfoRunnable(Audio464786 audio464786, AudioItem audioItem)
    {
        owner = audio464786;
        item = audioItem;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        owner.pendingTrackInfoItem = null;
        owner.trackInfoTitle = item.title;
        // Fields with no data are set to empty strings so values from an earlier track are not
        // left in place.
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // The scroll offset goes back to 0 for the new info.
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
