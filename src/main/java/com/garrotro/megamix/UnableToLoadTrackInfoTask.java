package com.garrotro.megamix;

import android.widget.Toast;

/**
 * Closes the getting track info dialog and shows a long toast when track info cannot be loaded.
 */
final class UnableToLoadTrackInfoTask implements Runnable {
	private final Audio233259 outer;
	UnableToLoadTrackInfoTask(Audio233259 outer){
		this.outer = outer;
	}
	
	@Override
	public final void run(){
		outer.removeDialog(Audio233259.GETTING_TRACK_INFO_DIALOG);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
