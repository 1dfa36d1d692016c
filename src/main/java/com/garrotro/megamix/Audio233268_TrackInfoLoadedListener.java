package com.garrotro.megamix;

final class Audio233268_TrackInfoLoadedListener implements TrackInfoListener {
	final Audio233268 owner;
	final AudioItem item;
	
	Audio233268_TrackInfoLoadedListener(Audio233268 instance, AudioItem trackItem) {
		owner = instance;
		item = trackItem;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo data) {
		owner.removeDialog(Audio233268.DIALOG_GETTING_TRACK_INFO);
		owner.stopRefreshAnimation();
		
    	owner.trackInfoTitle = item.title;
    	// A null result still opens DIALOG_TRACK_INFO, with artist, album and year blanked so
    	// values from an earlier track never show.
    	if (data != null) {
    		owner.trackInfoArtist = data.artist;
    		owner.trackInfoAlbum = data.album;
    		owner.trackInfoYear = data.year;
    	} else {
        	owner.trackInfoArtist = "";
        	owner.trackInfoAlbum = "";
        	owner.trackInfoYear = "";
    	}
    	// Shoutcast is always cleared, whatever the lookup returned.
    	owner.trackInfoShoutcast = "";
    	owner.trackInfoDescription = item.description;
    	
    	owner.showingTrackInfo = true;
        owner.showDialog(Audio233268.DIALOG_TRACK_INFO);
    }
}
