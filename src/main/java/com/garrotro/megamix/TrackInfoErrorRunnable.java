/*
 * Closes the getting-track-info dialog and shows the unable_to_get_track_info message as a long
 * toast, using the owner as the Context; track info fields stay unchanged.
 */
package com.garrotro.megamix;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
        TrackInfoErrorRunnable(Audio233204 audio) {
            super();
            owner = audio;
        }

        @Override
        public final void run() {
            owner.removeDialog(Audio233204.DIALOG_GETTING_TRACK_INFO);
            Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
        final Audio233204 owner;
    }
