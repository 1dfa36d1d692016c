/*
 * Swaps the getting-track-info dialog for DIALOG_TRACK_INFO, stopping the refresh animation and
 * setting the owner's track fields and showingTrackInfo flag before showDialog is called.
 */
package com.garrotro.megamix;

/**
 * Opens DIALOG_TRACK_INFO with only the item's title and description; every looked-up field is
 * cleared.
 */
final class Audio233268_ShowTrackInfoTask implements Runnable {
	final Audio233268 owner;
	final AudioItem item;
	
	Audio233268_ShowTrackInfoTask(Audio233268 instance, AudioItem trackItem) {
		owner = instance;
		item = trackItem;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(Audio233268.DIALOG_GETTING_TRACK_INFO);
		
		owner.stopRefreshAnimation();
    	
    	owner.trackInfoTitle = item.title;
    	// Empty strings overwrite the artist, album, year and shoutcast values left by an earlier
    	// track.
    	owner.trackInfoArtist = "";
    	owner.trackInfoAlbum = "";
    	owner.trackInfoYear = "";
    	owner.trackInfoShoutcast = "";
    	owner.trackInfoDescription = item.description;
    	
    	owner.showingTrackInfo = true;
    	owner.showDialog(Audio233268.DIALOG_TRACK_INFO);
    }
}
