/*
 * Closes the getting-track-info dialog, then shows a long toast that track info is unavailable;
 * owner fields stay unchanged.
 */
package com.garrotro.megamix;

import android.widget.Toast;

final class Audio233268_TrackInfoErrorTask implements Runnable {
	final Audio233268 owner;
	
	Audio233268_TrackInfoErrorTask(Audio233268 instance) {
		owner = instance;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(Audio233268.DIALOG_GETTING_TRACK_INFO);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
