/*
 * Shows the track info dialog for an item with no looked-up data: the progress dialog is closed
 * and only the item's title and description are filled in.
 */
package com.wellenix.wisin;

final class TrackInfoRunnable implements Runnable {
    final Audio464783 audio;
    final AudioItem item;

    TrackInfoRunnable(Audio464783 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(Audio464783.DIALOG_TRACK_INFO_PROGRESS);
        this.audio.setTrackInfoDialog();
        this.audio.resetDialogTimeout();
        this.audio.trackInfoTitle = this.item.title;
        // Artist, album, year and shoutcast are cleared so values left from an earlier lookup
        // don't carry over.
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.fillTrackInfo();
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(Audio464783.DIALOG_TRACK_INFO);
    }
}
