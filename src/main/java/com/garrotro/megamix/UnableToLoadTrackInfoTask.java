package com.garrotro.megamix;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast when track info cannot be loaded.
 */
final class UnableToLoadTrackInfoTask implements Runnable {
	private final Audio233259 outer;
	UnableToLoadTrackInfoTask(Audio233259 outer){
		this.outer = outer;
	}
	
	@Override
	public final void run(){
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
