package com.garrotro.megamix;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.io.IOException;

/**
 * Plays the playlist a screen hands it with setPlaylist, one track at a time through a
 * MediaPlayer, and tells the screens what it is doing through broadcasts (category DEFAULT).
 * The screens bind to it for the queries below and start it with the actions it hands out.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlaybackState {
        Stopped, Preparing, Playing, Paused
    }

    private static final String ACTION_PLAY = "com.garrotro.megamix.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.garrotro.megamix.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.garrotro.megamix.audio.action.STOP";
    private static final String ACTION_PREVIOUS = "com.garrotro.megamix.audio.action.PREVIOUS";
    private static final String ACTION_NEXT = "com.garrotro.megamix.audio.action.NEXT";

    private static final String BROADCAST_STATE_CHANGED = "com.garrotro.megamix.broadcast.STATE_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.garrotro.megamix.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = "com.garrotro.megamix.broadcast.POSITION_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = "com.garrotro.megamix.broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = "com.garrotro.megamix.broadcast.ERROR";

    private static final String EXTRA_TRACK_INDEX = "com.garrotro.megamix.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "com.garrotro.megamix.extra.PLAYER_TYPE";
    private static final String EXTRA_STATE = "com.garrotro.megamix.extra.STATE";
    private static final String EXTRA_CURRENT_ITEM = "com.garrotro.megamix.extra.CURRENT_ITEM";
    private static final String EXTRA_NOW_PLAYING_TEXT = "com.garrotro.megamix.extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_SEEK_POSITION = "com.garrotro.megamix.extra.SEEK_POSITION";
    private static final String EXTRA_ERROR_MESSAGE = "com.garrotro.megamix.extra.ERROR_MESSAGE";

    /** A track that fails is tried again at most this many times, and only with auto-play on. */
    private static final int MAX_RETRIES = 3;
    private static final long POSITION_INTERVAL_MS = 1000;

    /** Failed attempts on the current track; the screens reset it on an explicit start. */
    public int retryCount = 0;

    private boolean autoPlay = false;
    private Playlist playlist;
    /** The track last started; it stays set after a stop. */
    private AudioItem currentItem;
    private MediaPlayer player;
    private PlaybackState state = PlaybackState.Stopped;
    /** The PLAYER_TYPE extra of the last PLAY, echoed in STATE_CHANGED. */
    private int playerType = 0;

    private final Handler handler = new Handler(Looper.getMainLooper());

    // Sends the position about once a second while playing.
    private final Runnable positionTick = new Runnable() {
        @Override
        public void run() {
            if (state == PlaybackState.Playing) {
                Intent intent = newBroadcast(BROADCAST_POSITION_CHANGED);
                intent.putExtra(EXTRA_SEEK_POSITION, getPosition());
                sendBroadcast(intent);
                handler.postDelayed(this, POSITION_INTERVAL_MS);
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = (intent != null) ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
            play(intent.getIntExtra(EXTRA_TRACK_INDEX, 0));
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action)) {
            if ((playlist != null) && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
                moved();
            }
        } else if (ACTION_PREVIOUS.equals(action)) {
            if ((playlist != null) && playlist.previous()) {
                moved();
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(positionTick);
        releasePlayer();
        super.onDestroy();
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /** When on, a track that fails is tried again by itself (see retryCount). */
    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public boolean hasTrack() {
        return currentItem != null;
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** True when the current track is a live stream. */
    public boolean isStreaming() {
        return (currentItem != null) && currentItem.stream.isLive();
    }

    /** The current track's title, its uri when it has none, "" without a track. */
    public String getNowPlayingText() {
        if (currentItem == null) {
            return "";
        }
        if ((currentItem.title != null) && (currentItem.title.length() > 0)) {
            return currentItem.title;
        }
        return currentItem.uri;
    }

    /** Position in ms, -1 when no track is playing or paused. */
    public int getPosition() {
        return hasPosition() ? player.getCurrentPosition() : -1;
    }

    /** Duration in ms, -1 when unknown. */
    public int getDuration() {
        return hasPosition() ? player.getDuration() : -1;
    }

    public void seekTo(int ms) {
        if (hasPosition()) {
            player.seekTo(ms);
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.PlaylistOrder getPlaylistOrder() {
        return (playlist != null) ? playlist.order : Playlist.PlaylistOrder.SEQUENTIAL;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        retryCount = 0;
        mp.start();
        setState(PlaybackState.Playing);
    }

    /**
     * The playlist moves on by its repeat mode and order (ONE_TRACK stays, ALL_TRACKS wraps) and
     * the new current track plays; playback stops when OFF reaches the end.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (playlist.advance(Playlist.AdvanceReason.TRACK_ENDED)) {
            playCurrent();
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        failed();
        return true;
    }

    /**
     * Resumes when the track at index is the paused one; otherwise plays that track from the
     * start.
     */
    private void play(int index) {
        if ((playlist == null) || !playlist.isValidIndex(index)) {
            return;
        }
        if ((state == PlaybackState.Paused) && AudioItem.same(playlist.get(index), currentItem)) {
            player.start();
            setState(PlaybackState.Playing);
        } else {
            playlist.setCurrentIndex(index);
            playCurrent();
        }
    }

    private void pause() {
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        setState(PlaybackState.Stopped);
        stopSelf();
    }

    /**
     * After NEXT or PREVIOUS moved the playlist: a stopped service only resends its state, so
     * the screens redraw the moved cursor; otherwise the new current track plays.
     */
    private void moved() {
        if (state == PlaybackState.Stopped) {
            setState(PlaybackState.Stopped);
        } else {
            playCurrent();
        }
    }

    /**
     * Starts preparing the playlist's current track: a web or live uri directly, an asset through
     * its file descriptor under the playlist's folder.
     */
    private void playCurrent() {
        releasePlayer();
        currentItem = playlist.getCurrentItem();
        sendBroadcast(newBroadcast(BROADCAST_TRACK_CHANGED));
        Intent textIntent = newBroadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        textIntent.putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText());
        sendBroadcast(textIntent);
        setState(PlaybackState.Preparing);

        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (currentItem.isAsset()) {
                String folder = playlist.folder;
                String path = ((folder == null) || (folder.length() == 0))
                        ? currentItem.uri : folder + "/" + currentItem.uri;
                AssetFileDescriptor fd = getAssets().openFd(path);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                fd.close();
            } else {
                player.setDataSource(currentItem.uri);
            }
            player.prepareAsync();
        } catch (IOException | IllegalArgumentException e) {
            failed();
        }
    }

    /**
     * A track that could not be prepared is tried again while auto-play is on and retries are
     * left; otherwise playback stops and ERROR carries the message.
     */
    private void failed() {
        if (autoPlay && (retryCount < MAX_RETRIES)) {
            retryCount++;
            playCurrent();
        } else {
            String message = getString(R.string.unable_to_play_track, getNowPlayingText());
            stop();
            Intent intent = newBroadcast(BROADCAST_ERROR);
            intent.putExtra(EXTRA_ERROR_MESSAGE, message);
            sendBroadcast(intent);
        }
    }

    private boolean hasPosition() {
        return (state == PlaybackState.Playing) || (state == PlaybackState.Paused);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    /**
     * Records the state, also in the playlist, and sends STATE_CHANGED. Playing starts the
     * position ticks; they end by themselves in any other state.
     */
    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playbackState = newState;
        }
        Intent intent = newBroadcast(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        intent.putExtra(EXTRA_CURRENT_ITEM, currentItem);
        sendBroadcast(intent);
        if (newState == PlaybackState.Playing) {
            handler.removeCallbacks(positionTick);
            handler.postDelayed(positionTick, POSITION_INTERVAL_MS);
        }
    }

    private static Intent newBroadcast(String action) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }
}
