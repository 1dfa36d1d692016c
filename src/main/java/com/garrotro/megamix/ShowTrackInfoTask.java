/*
 * Runnable that swaps outer's getting-track-info dialog for the track info dialog, setting its
 * fields from the item's title and description and blanking artist, album, year and shoutcast
 * before showing it.
 */
package com.garrotro.megamix;

final class ShowTrackInfoTask implements Runnable {
	private final AudioItem item; private final Audio233259 outer;
	ShowTrackInfoTask(Audio233259 outer, AudioItem item){
		this.outer = outer; this.item = item;
	}
	
	@Override
	public final void run(){
		outer.removeDialog(Audio233259.GETTING_TRACK_INFO_DIALOG);			
		outer.hideRefreshAction();
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.showingTrackInfo = true;
		outer.showDialog(Audio233259.TRACK_INFO_DIALOG);
	}
}
