/*
 * Each instance is bound to one Audio233204 and one AudioItem at construction and writes straight
 * into the owner's trackInfo fields, so the dialog shows whatever those fields hold when it opens.
 */
package com.garrotro.megamix;

/**
 * Fills the owner's track info fields, then swaps the getting-track-info dialog for the track info
 * dialog.
 */
final class ShowTrackInfoListener implements TrackInfoListener {
        ShowTrackInfoListener(Audio233204 audio, AudioItem item) {
            super();
            owner = audio;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo ti) {
            owner.removeDialog(Audio233204.DIALOG_GETTING_TRACK_INFO);
            owner.hideRefreshButton();
            owner.trackInfoTitle = item.title;
            // A null result still opens the dialog, with artist, album and year blanked.
            if (ti != null) {
                owner.trackInfoArtist = ti.artist;
                owner.trackInfoAlbum = ti.album;
                owner.trackInfoYear = ti.year;
            } else {
                owner.trackInfoArtist = "";
                owner.trackInfoAlbum = "";
                owner.trackInfoYear = "";
            }
            // The Shoutcast field is cleared on both paths; title and description always come from
            // the item.
            owner.trackInfoShoutcast = "";
            owner.trackInfoDescription = item.description;
            owner.showingTrackInfo = true;
            owner.showDialog(Audio233204.DIALOG_TRACK_INFO);
        }
        final Audio233204 owner;
        final AudioItem item;
    }
