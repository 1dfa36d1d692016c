package com.garrotro.megamix;

/**
 * Shows track info with only the title and description. The other fields are blanked so nothing
 * from an earlier item remains.
 */
final class ShowTrackInfoTask implements Runnable {
	private final AudioItem item; private final Audio233259 outer;
	ShowTrackInfoTask(Audio233259 _outer, AudioItem _item){
		outer = _outer; item = _item;
	}
	
	@Override
	public final void run(){
		outer.removeDialog(3);			
		Audio233259.access$5100(outer);
		Audio233259.access$5300(outer);
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		Audio233259.access$4900(outer);
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
};
