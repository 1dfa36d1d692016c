/*
 * Forwards a remote track-info result to the owner's showTrackInfo for this item, and keeps the
 * raw HTML on the owner when the response code is -3 or -1.
 */
package com.garrotro.megamix;

final class Audio233268_TrackInfoResultListener implements RemoteTrackInfoTask.ResultListener {
	final Audio233268 owner;
	final AudioItem item;
	
	Audio233268_TrackInfoResultListener(Audio233268 instance, AudioItem trackItem) {
		owner = instance;
		item = trackItem;
	}
	
	@Override
	public final void onResult(ShoutcastInfo data) {
		owner.showTrackInfo(item, data);
    }
    
    @Override
    public final void onResponse(String html, int responseCode) {
    	switch ( responseCode ) {
		case -3:
		case -1:
			owner.lastBadHtml = html;
			break;
		default:
			break;
		}
    }
}
