package com.garrotro.megamix;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
        TrackInfoErrorRunnable(Audio233204 audio) {
            super();
            owner = audio;
        }

        @Override
        public final void run() {
            owner.removeDialog(3);
            // Dialog 3 is removed first. A duration of 1 equals Toast.LENGTH_LONG.
            Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
        }
        final Audio233204 owner;
    }
