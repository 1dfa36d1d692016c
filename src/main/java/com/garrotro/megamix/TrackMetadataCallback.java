/*
 * Forwards a lookup result for one AudioItem to its owner's showTrackInfo, and records the raw
 * HTML of responses with status -1 or -3 in lastBadHtml.
 */
package com.garrotro.megamix;

final class TrackMetadataCallback implements RemoteTrackInfoTask.ResultListener {
        TrackMetadataCallback(Audio233204 audio, AudioItem item) {
            super();
            owner = audio;
            this.item = item;
        }

        @Override
        public final void onResult(ShoutcastInfo result) {
            owner.showTrackInfo(item, result);
        }

        @Override
        public final void onResponse(String html, int statusCode) {
            // Any other status code leaves lastBadHtml holding its previous value.
            switch (statusCode) {
                case -3:
                case -1: {
                    owner.lastBadHtml = html;
                    break;
                }
                default:
                    break;
            }

        }
        final Audio233204 owner;
        final AudioItem item;
    }
