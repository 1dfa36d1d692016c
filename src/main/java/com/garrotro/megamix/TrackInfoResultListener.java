/*
 * Passes a remote track info result to outer.showTrackInfo for its item; a raw response with code
 * -3 or -1 is stored in outer.lastBadHtml, and other codes are ignored.
 */
package com.garrotro.megamix;

final class TrackInfoResultListener implements RemoteTrackInfoTask.ResultListener {
	private final AudioItem item; private final Audio233259 outer;
	TrackInfoResultListener(Audio233259 outer, AudioItem item){
		this.outer = outer; this.item = item;
	}
	
	@Override
	public final void onResponse(String response, int code) {
		switch (code){
		case -3:
		case -1:
			outer.lastBadHtml = response;
			break;
		}
	}
	
	@Override
	public final void onResult(ShoutcastInfo shoutcastInfo) {
		outer.showTrackInfo(item, shoutcastInfo);
	}
}
