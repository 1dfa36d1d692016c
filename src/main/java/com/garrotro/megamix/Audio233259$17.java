package com.garrotro.megamix;

/**
 * Shows track info once a lookup for one item ends.
 */
final class TrackInfoLoadedListener implements TrackInfoListener {
	private final AudioItem item; private final Audio233259 outer;
	TrackInfoLoadedListener(Audio233259 _outer, AudioItem _item){
		outer = _outer; item = _item;
	}
	
	@Override
	public final void onTrackInfoLoaded(TrackInfo result) {
		// Dialog 3 is removed before dialog 2 is shown.
		outer.removeDialog(3);
		Audio233259.access$5100(outer);
		outer.trackInfoTitle = item.title;
		if (result != null){
			outer.trackInfoArtist = result.artist;
			outer.trackInfoAlbum = result.album;
			outer.trackInfoYear = result.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		Audio233259.access$4900(outer);
		outer.showingTrackInfo = true;
		Audio233259.access$5300(outer);
		outer.showDialog(2);
	}
};
