/*
 * Ends a track-info lookup for one item: it removes the progress dialog and hides the refresh
 * action, fills the screen's trackInfo fields from the item and the lookup result, then shows the
 * track info dialog.
 */
package com.garrotro.megamix;

/**
 * Shows track info once a lookup for one item ends.
 */
final class TrackInfoLoadedListener implements TrackInfoListener {
	private final AudioItem item; private final Audio233259 outer;
	TrackInfoLoadedListener(Audio233259 outer, AudioItem item){
		this.outer = outer; this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo result) {
		outer.removeDialog(Audio233259.GETTING_TRACK_INFO_DIALOG);
		outer.hideRefreshAction();
		outer.trackInfoTitle = item.title;
		if (result != null){
			outer.trackInfoArtist = result.artist;
			outer.trackInfoAlbum = result.album;
			outer.trackInfoYear = result.year;
		} else {
			// A null result blanks these fields, so no earlier lookup's values stay on show.
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.showingTrackInfo = true;
		outer.showDialog(Audio233259.TRACK_INFO_DIALOG);
	}
}
