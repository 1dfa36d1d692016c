package com.garrotro.megamix;

/**
 * Shows the track info dialog with only the title and description. The other fields are cleared
 * so values from an earlier track are not shown.
 */
final class ShowTrackInfoRunnable implements Runnable {
        ShowTrackInfoRunnable(Audio233204 audio, AudioItem item) {
            super();
            owner = audio;
            this.item = item;
        }

        @Override
        public final void run() {
            owner.removeDialog(Audio233204.DIALOG_GETTING_TRACK_INFO);
            owner.hideRefreshButton();
            owner.trackInfoTitle = item.title;
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
            owner.trackInfoShoutcast = "";
            owner.trackInfoDescription = item.description;
            owner.showingTrackInfo = true;
            owner.showDialog(Audio233204.DIALOG_TRACK_INFO);
        }
        final Audio233204 owner;
        final AudioItem item;
    }
