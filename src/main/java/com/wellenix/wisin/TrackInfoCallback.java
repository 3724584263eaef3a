/*
 * Receives the result of a track info lookup and swaps the progress dialog for the track info
 * dialog on Audio464783, copying the item's title and description and the result's artist, album
 * and year into the activity's fields.
 */
package com.wellenix.wisin;

final class TrackInfoCallback implements TrackInfoListener {
    final Audio464783 audio;
    final AudioItem item;

    TrackInfoCallback(Audio464783 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.audio.removeDialog(Audio464783.DIALOG_TRACK_INFO_PROGRESS);
        this.audio.setTrackInfoDialog();
        this.audio.trackInfoTitle = item.title;
        // A null result still shows the dialog, with artist, album and year set empty.
        if (info != null) {
            this.audio.trackInfoArtist = info.artist;
            this.audio.trackInfoAlbum = info.album;
            this.audio.trackInfoYear = info.year;
        } else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = item.description;
        this.audio.fillTrackInfo();
        this.audio.showingTrackInfo = true;
        this.audio.resetDialogTimeout();
        this.audio.showDialog(Audio464783.DIALOG_TRACK_INFO);
    }
}
