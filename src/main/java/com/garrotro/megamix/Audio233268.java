package com.garrotro.megamix;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Registers itself as the click listener for the transport buttons and, through the
 * PlaylistAdapter constructor in refreshTrackList, as the adapter's item-click and context-menu
 * listener, so row taps arrive in onItemClick and menu requests in onItemContextMenu.
 */
public class Audio233268 extends AndromoActivity
        implements  View.OnClickListener,
                    PlaylistAdapter.ItemClickListener,
                    PlaylistAdapter.ContextMenuListener {

    private static boolean firstRun = true;
    /**
     * Static, so one resolver serves every instance of this screen; isParentReachable asks it
     * whether the parent can be reached for the "material" key.
     */
    private static AndromoActivity.NavigationHelper parentResolver = new AndromoActivity.NavigationHelper();

    /**
     * The list this screen shows and hands to the service. It stays null until onCreate builds it
     * from resources or a PlaylistManagerReceiver broadcast delivers it. onServiceConnected may
     * replace it with the service's own instance when isSameAs matches, after which both sides
     * change the same object.
     */
    private Playlist                    playlist = null;
    private int                         toolbarColor;
    private String                      statusText;
    /**
     * Set in onServiceConnected and cleared only in onDestroy; onServiceDisconnected and onStop
     * leave it in place, so the null checks in this class guard the time before the first
     * connection rather than the time after an unbind.
     */
    private AudioService               audioService = null;
    private AudioServiceReceiver       audioReceiver = null;
    private boolean                     cacheBound;
    /**
     * Filled only by cacheConnection. While it is null, the download and delete context actions
     * fall back to starting AudioCacheService with an intent, and the cancel, progress-reset and
     * cleanup steps that need it are skipped.
     */
    private AudioCacheService          audioCacheService = null;
    private AudioCacheApi              cacheLoader = null;
    private SetRingtoneReceiver        ringtoneReceiver = null;
    private PlaylistManagerReceiver    playlistReceiver = null;
    /**
     * The seek bar and text views are looked up lazily and cached. onStop drops titleView and
     * seekBar, and playTrackAt drops titleView; updateSeekBar looks the seek bar up on every call,
     * and a null titleView makes it re-read the now-playing text.
     */
    private SeekBar                     seekBar;
    private TextView                    currentTimeView;
    private TextView                    totalTimeView;
    private TextView                    titleView;
    private ImageButton                 playButton;
    private ImageButton                 pauseButton;
    private Toast                       toast = null;
    private Audio233268.CacheCleanupTask  cacheCleanupTask;
    private View                        trackInfoView;
    /**
     * trackInfoScroll and the trackInfo strings below are the content of the track-info dialog.
     * showTrackInfo fills them, onPrepareDialog copies them into the view, and onSaveInstanceState
     * and onCreate carry them across recreation so an open dialog comes back with the same text
     * and scroll offset.
     */
    int                                 trackInfoScroll;
    String                              trackInfoTitle;
    String                              trackInfoAlbum;
    String                              trackInfoArtist;
    String                              trackInfoYear;
    String                              trackInfoShoutcast;
    String                              trackInfoDescription;
    /**
     * The item whose details are being fetched. onContextItemSelected sets it before showing the
     * progress dialog, onPrepareDialog reads it to start the fetch, and success, failure, dialog
     * cancel and onDestroy clear it. It is parcelled into the saved state so onPrepareDialog can
     * find it again after recreation.
     */
    AudioItem                          pendingTrack;
    /**
     * The fetch in flight, if any. Cancelling the progress dialog and onDestroy cancel it; the
     * failure paths and showTrackInfo set it back to null when the fetch ends.
     */
    TrackInfoTask                       metadataTask;
    /**
     * Compared with a live item's URI by isNewErrorHtml: when they are equal the remote fetch is
     * skipped and the dialog shows empty stream info. It is written by the remote task's failure
     * callback and saved under the key "LastBad7Html"; volatile makes a write from another thread
     * visible to the main thread.
     */
    volatile String                     lastBadHtml;

    /**
     * True when Playlist.isExpandable reports the track resources need expanding. It selects the
     * playlist-manager route in onCreate, makes onStop save the list and onRestart reload or
     * re-expand it, and is kept in the saved state so a recreation during loading still knows its
     * route.
     */
    private boolean                     playlistExpandable;
    /**
     * A request to start track 0 once both the playlist and the service exist. Whichever of
     * onServiceConnected and refreshTrackList sees both first consumes it and sets it back to
     * false.
     */
    private boolean                     pendingAutoplay;
    /**
     * Set in onRetainCustomNonConfigurationInstance and reset in onPause.
     */
    private boolean                     retainingConfig;

    protected RecyclerView                      trackList;
    protected LinearLayoutManager               layoutManager;
    /**
     * The refresh action, present while onCreateOptionsMenu keeps it because refreshPending is
     * true, and null otherwise. startRefreshAnimation needs it and records progressPending when it
     * is missing.
     */
    private MenuItem                   refreshItem;

    /**
     * progressPending remembers a spinner request made before the refresh item existed, so
     * onCreateOptionsMenu can start it; refreshPending decides whether the refresh item stays in
     * the menu at all. Both are saved and restored with the instance state.
     */
    private boolean                     progressPending;
    private boolean                     refreshPending;

    /**
     * Reloaded from PodcastPreferences on every onStart.
     */
    private PlayerType                 playerType = PlayerType.STREAM;
    /**
     * Tints for active and inactive controls. The initial value is replaced by applyColorTheme at
     * the end of onCreate and again when the toolbar swatch arrives; updateShuffleIcon and
     * updateRepeatIcon pick between the two by mode.
     */
    private int                         activeColor = -536870913;
    private int                         inactiveColor = -536870913;
    /**
     * serviceBinding is set when a bind is requested. It is reset only in onStop, which also
     * undoes a bind that has not connected yet.
     */
    private boolean                     serviceBound = false;
    private boolean                     serviceBinding = false;
    /**
     * Switches for the per-track context menu. onItemContextMenu adds an entry only when its
     * switch is on, and onContextItemSelected checks the switch again before acting.
     */
    private boolean                     ringtoneEnabled = false;
    private boolean                     notificationEnabled = false;
    private boolean                     alarmEnabled = false;
    private boolean                     shareEnabled = true;
    /**
     * When true the share item is pinned to the toolbar with its icon; when false
     * onCreateOptionsMenu removes it.
     */
    private boolean                     showShareAction = true;
    /**
     * Visibility for the next blink tick: false hides the elapsed time, true shows it.
     */
    private boolean                     blinkOn = false;
    /**
     * Built with the no-argument constructor, so it posts to the looper of the thread that creates
     * the activity, the main thread; metadata callbacks use it to reach dialogs and toasts from
     * there.
     */
    private final Handler               handler = new Handler();
    /**
     * -1 until onCreate resolves the app-name resource once; share text falls back to that name
     * when no track text is available.
     */
    private int                         fallbackNameRes = -1;
    /**
     * Flashes the elapsed time while playback is paused: the timer starts on a Paused state, and
     * Playing, Preparing, Stopped and onStop stop it. With blinkOn false at first, the first tick
     * hides the time and the next shows it. Stopping does not reset blinkOn, so the receiver
     * branches that stop it set the view back to VISIBLE themselves.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });
    /**
     * Moves the seek bar and elapsed time to the service's position, then reposts itself every
     * 1000 ms while the service is playing. Once playback is no longer playing the chain ends, and
     * updateSeekBar starts it again when a Playing state arrives.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    final int position = audioService.getPosition();
                    // -1 is treated as having no position, so the text shows 0:00 instead of a
                    // formatted time.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setElapsedTime(TimeFormat.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setElapsedTime("0:00");
                    }

                    // Posting on the seek bar runs the runnable on the main thread through the
                    // view's message queue.
                    if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio233268_activity_title);
    }

    /**
     * Yields "audio_event" from the lower-cased type plus the suffix.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Candidate parent screens come from the activity_000_classes string array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentResolver.isReachable(this, "material");
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Maps a RingtoneManager type constant to its label for error toasts. Anything other than
     * TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM throws IllegalArgumentException, so
     * setSoundWithPermission must receive one of those three.
     */
    private String getSoundTypeName(final int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * From API 23 changing system sounds needs the write-settings grant, which
     * Settings.System.canWrite reports; below that there is no runtime check, so true is returned.
     */
    private boolean canWriteSystemSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        else {
            return true;
        }
    }

    /**
     * Request code for the write-settings screen, kept apart from 1 to 3, which the storage
     * permission request uses for the sound type.
     */
    static final int REQUEST_SYSTEM_SETTINGS_ACCESS = 50;

    /**
     * The sound type (1 ringtone, 2 notification, 3 alarm) and track index waiting on a permission
     * step, or -1 when nothing waits. They carry the request across the asynchronous dialog,
     * permission and settings callbacks, and the final outcome clears them.
     */
    private int pendingSoundType = -1;
    private int pendingTrackIndex = -1;

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        switch (requestCode) {
            case REQUEST_SYSTEM_SETTINGS_ACCESS:
                if (canWriteSystemSettings()) {
                    if (pendingSoundType != -1 && pendingTrackIndex != -1) {
                        setTrackAsSound(pendingSoundType, pendingTrackIndex);
                    }
                }
                else {
                    pendingSoundType = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    // Asks for storage access if needed, then sets the track as ringtone (1), notification (2) or alarm (3) sound.
    private void setTrackAsSound(final int requestCode, final int index) {
        // Recorded first so the rationale dialog and onRequestPermissionsResult can resume this
        // exact request.
        pendingSoundType = requestCode;
        pendingTrackIndex = index;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // After an earlier denial a rationale dialog comes first; OK asks again with
            // pendingSoundType as the request code, so the result lands in the matching case 1 to
            // 3 of onRequestPermissionsResult.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (which == DialogInterface.BUTTON_POSITIVE) {
                                ActivityCompat.requestPermissions(Audio233268.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingSoundType);
                            }
                            else {
                                pendingSoundType = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingSoundType = -1;
                            pendingTrackIndex = -1;
                        }
                    });
            }
            else {
                // The sound type itself is the request code, which onRequestPermissionsResult maps
                // back to a RingtoneManager type.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        }
        else {
            // Storage is already granted: 1, 2 and 3 map to the ringtone, notification and alarm
            // types, and any other code does nothing before the pending request is cleared.
            switch (requestCode) {
                case 1:
                    setSoundWithPermission(RingtoneManager.TYPE_RINGTONE, index);
                    break;
                case 2:
                    setSoundWithPermission(RingtoneManager.TYPE_NOTIFICATION, index);
                    break;
                case 3:
                    setSoundWithPermission(RingtoneManager.TYPE_ALARM, index);
                    break;
                default:
                    break;
            }
            pendingSoundType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Used when canWriteSystemSettings is false. It stores the request, explains why, and on OK
     * opens the system write-settings screen for this package with REQUEST_SYSTEM_SETTINGS_ACCESS,
     * whose result comes back in onActivityResult. The negative button or dismissing the dialog
     * drops the request.
     */
    private void requestSettingsPermission(final int requestCode, final int index) {
        pendingSoundType = requestCode;
        pendingTrackIndex = index;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package: URI must name this app's package so the settings screen
                        // opens the switch for this app.
                        intent.setData(Uri.parse("package:com.garrotro.megamix"));
                        startActivityForResult(intent, REQUEST_SYSTEM_SETTINGS_ACCESS);
                    }
                    else {
                        pendingSoundType = -1;
                        pendingTrackIndex = -1;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingSoundType = -1;
                    pendingTrackIndex = -1;
                }
            });
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument
     * (BUTTON_POSITIVE or BUTTON_NEGATIVE); dismissing the dialog without a button goes to the
     * cancel listener instead.
     */
    private void showPermissionDialog(final String message, final DialogInterface.OnClickListener listener,
                                      final DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundWithPermission(RingtoneManager.TYPE_RINGTONE, pendingTrackIndex);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundWithPermission(RingtoneManager.TYPE_NOTIFICATION, pendingTrackIndex);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundWithPermission(RingtoneManager.TYPE_ALARM, pendingTrackIndex);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingSoundType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio233268_activity_title);

        // With View.NO_ID the inflated root keeps the id from the music_controls layout;
        // onToolbarSwatchReady later finds the panel by R.id.music_controls as a LinearLayout.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // playButton and pauseButton are cached here and reused by updateControlButtons, which
        // swaps their visibility; the other buttons are wired but not kept.
        ImageButton button = playButton;
        if (button == null) {
            button = (ImageButton) findViewById(R.id.play);
            playButton = button;
        }
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = pauseButton;
        if (button == null) {
            button = (ImageButton) findViewById(R.id.pause);
            pauseButton = button;
        }
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // setHasFixedSize declares that adapter content does not change the list's own size.
        trackList = (RecyclerView) findViewById(R.id.recycler);
        trackList.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(layoutManager);

        if (fallbackNameRes == -1) {
            fallbackNameRes = AppUtils.getAppNameRes(this);
        }

        // restored becomes true when the info dialog was showing or a fetch was pending; either
        // case loads the playlist with a max age of 0 instead of the longer one below.
        boolean restored = false;
        if (savedInstanceState != null) {
            restored = showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // These keys must match those written in onSaveInstanceState, including
            // "LastBad7Html".
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrack != null) {
                restored = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScroll = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshPending = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        pendingAutoplay = false;
        // Three routes: if the manager is idle and the resources need expanding, ask it to load
        // the saved list; if they do not, build the list here from the resource arrays; if it is
        // already loading, wait for its broadcast and only restore the spinner.
        if (!Audio233268_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio233268_track_types, R.array.Audio233268_track_files);
            if (playlistExpandable) {
                refreshPending = true;
                boolean checkFileValidity = false;
                if (!showingTrackInfo && !restored) {
                    checkFileValidity = true;
                }
                // The long max age goes with a fresh start and 0 with a recreated screen that has
                // a dialog to restore; the value reaches the manager as MAX_AGE_MILLISECS.
                loadPlaylist(checkFileValidity ? 86400000L : 0L);
            }
            else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // The same id string is used in expandPlaylist, so both routes describe the
                // playlist with one id.
                builder.id = "Audio233268/playlist_715593_634419_233268";
                builder = builder.addTracks(this,
                        R.array.Audio233268_track_files,
                        R.array.Audio233268_track_titles,
                        R.array.Audio233268_track_descriptions,
                        R.array.Audio233268_track_types);

                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                // Shuffle and repeat come from the stored preferences, so a rebuilt list starts in
                // the modes last chosen.
                builder.order = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerName = this.getClass().getName();

                playlist = builder.build();
                refreshTrackList();
            }
        }
        else {
            // On a fresh start while the manager is busy, expandability is computed here and the
            // refresh item is kept when it applies; after recreation the restored values stand.
            if (savedInstanceState == null) {
                refreshPending = playlistExpandable = Playlist.isExpandable(this, R.array.Audio233268_track_types, R.array.Audio233268_track_files);
            }
            // If the manager is expanding, the spinner is requested now; without a menu item yet
            // it is deferred through progressPending.
            if (Audio233268_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The display rotation at creation is stored in displayRotation.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 means no swatch yet, so colors come from the toolbar theme.
        applyColorTheme(-1);
    }

    private int displayRotation = -1;

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareAction) {
            final MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (refreshPending) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                startRefreshAnimation();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                final Playlist.PlaylistOrder mode = getShuffleMode();

                // Any order other than SEQUENTIAL counts as shuffle on.
                final int id =  mode == Playlist.PlaylistOrder.SEQUENTIAL
                            ?   R.id.shuffle_mode_off
                            :   R.id.shuffle_mode_on;
                item = submenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                final Playlist.RepeatMode mode = getRepeatMode();
                int id = -1;
                switch (mode) {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        id = R.id.repeat_mode_off;
                        break;
                }
                item = submenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled = false;
        final int id = item.getItemId();
        switch (id) {
            case R.id.share: {

                String trackInfo = "";
                // Share text prefers what the service is playing: its now-playing text, unless
                // empty or the no_track placeholder, wrapped in listening_to, plus the URI for a
                // web link. For example text "Song A" on a link item gives listening_to("Song A"),
                // a space, then the URI.
                if (audioService != null && audioService.hasTrack()) {
                    final String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        trackInfo = getString(R.string.listening_to, title);
                    }
                    final AudioItem track = audioService.getCurrentItem();
                    if (track != null && track.isWebLink()) {
                        if (trackInfo.length() > 0) trackInfo += " ";
                        trackInfo += track.uri;
                    }
                }
                else {
                    // Without a service track, the playlist's current item is described if there
                    // is one.
                    if (playlist != null) {
                        final int currentIndex = playlist.getCurrentIndex();
                        if (currentIndex != -1) {
                            trackInfo = describeTrack(playlist.getCurrentItem());
                        }
                    }
                }

                // describeTrack returns an empty string for an item with neither title nor URI,
                // which also ends here with the app name.
                if (trackInfo.length() == 0) {
                    trackInfo = getString(R.string.listening_to, AppUtils.getAppName(this, fallbackNameRes));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, trackInfo);
                startActivity(intent);

                handled = true;
                break;
            }

            case R.id.stop:
                // The stop action is sent as a start command to the service's own class, using the
                // action string the service supplies.
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;

            case R.id.refresh:
                // The scroll position is saved first so refreshTrackList can return to it once the
                // expanded list arrives.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.shuffle_mode_on:
                applyShuffleMode(Playlist.PlaylistOrder.SHUFFLE, null);
                handled = true;
                break;

            case R.id.shuffle_mode_off:
                applyShuffleMode(Playlist.PlaylistOrder.SEQUENTIAL, null);
                handled = true;
                break;

            case R.id.repeat_mode_off:
                // Repeat changes need a playlist; without one the choice is passed to the base
                // class.
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            // Scrolls to the current index when there is one; an index of -1 or no playlist gives
            // a toast.
            case R.id.goto_current_track:
                if (playlist != null && playlist.getCurrentIndex() != -1) {
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;

        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onItemContextMenu(final ContextMenu menu, final int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.get(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // isPhone() is true when TelephonyManager is missing or reports a phone type
            // other than none. Only then is the ringtone entry offered.
            if (ringtoneEnabled && isPhone()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        Intent  intent;
        boolean handled = false;

        // Each menu entry carries the track index as its item id and the action as its group id: 1
        // ringtone, 2 notification, 3 alarm, 4 share, 6 track info, matching onItemContextMenu.
        // The option flags are checked again here.
        final int index = item.getItemId();
        // Groups 11 to 19 below act on cached downloads and on the playback of a row.
        if (index != -1) {
            handled = true;

            switch (item.getGroupId()) {
                case  1:
                    if (ringtoneEnabled) {
                        // Write-settings comes before storage: with it the request goes straight
                        // to setTrackAsSound, otherwise through the settings screen and
                        // onActivityResult. Groups 2 and 3 follow the same pattern.
                        if (canWriteSystemSettings()) {
                            setTrackAsSound(1, index);
                        }
                        else {
                            requestSettingsPermission(1, index);
                        }
                    }
                    break;

                case  2:
                    if (notificationEnabled) {
                        if (canWriteSystemSettings()) {
                            setTrackAsSound(2, index);
                        }
                        else {
                            requestSettingsPermission(2, index);
                        }
                    }
                    break;

                case  3:
                    if (alarmEnabled) {
                        if (canWriteSystemSettings()) {
                            setTrackAsSound(3, index);
                        }
                        else {
                            requestSettingsPermission(3, index);
                        }
                    }
                    break;

                case  4:
                    if (shareEnabled) {
                        // A single-track share: describeTrack already wraps the text in
                        // listening_to, and an empty result falls back to the app name. A missing
                        // playlist or item gives a toast and no intent.
                        intent = null;
                        if (playlist != null) {
                            final AudioItem track = playlist.get(index);
                            if (track != null) {
                                String trackInfo = describeTrack(track);
                                if (trackInfo.length() == 0) {
                                    trackInfo = getString(R.string.listening_to, AppUtils.getAppName(this, fallbackNameRes));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, trackInfo);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;

                case  6:
                    // The progress dialog is managed: onCreateDialog builds it on first use, and
                    // its cancel listener removes it so a later request gets a new one.
                    if (playlist != null) {
                        final AudioItem track = playlist.get(index);
                        if (track != null) {
                            track.stream.isLive();
                            pendingTrack = track;
                            // onPrepareDialog reads pendingTrack to start the metadata fetch.
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;

                // Downloads a cacheable, non-live track with the autoplay flag set, directly
                // through the bound cache service or, when unbound, by starting AudioCacheService
                // with the DOWNLOAD action and the track URI.
                case 11:
                    if (playlist != null) {
                        final AudioItem track = playlist.get(index);
                        if (track != null && track.isCacheable() && !track.stream.isLive()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(track.uri, false, true);
                            }
                            else {
                                intent = new Intent("com.garrotro.megamix.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.garrotro.megamix.extra.FROM_URI", track.uri);
                                intent.putExtra("com.garrotro.megamix.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;

                // The same download without the autoplay flag.
                case 12:
                    if (playlist != null) {
                        final AudioItem track = playlist.get(index);
                        if (track != null && track.isCacheable() && !track.stream.isLive()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(track.uri, false, false);
                            }
                            else {
                                intent = new Intent("com.garrotro.megamix.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.garrotro.megamix.extra.FROM_URI", track.uri);
                                intent.putExtra("com.garrotro.megamix.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;

                // Cancelling needs the bound cache service; unbound, nothing happens.
                case 13:
                    if (playlist != null && audioCacheService != null) {
                        final AudioItem track = playlist.get(index);
                        if (track != null) {
                            audioCacheService.cancelDownload(track.uri);
                        }
                    }
                    break;

                // Groups 14 and 15 both play the row, like a tap on it.
                case 14:
                    playTrackAt(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                case 15:
                    playTrackAt(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                // Pause (16) and stop (17) act only when the service holds this playlist and the
                // row is its current index; autoplay is turned off and the retry count reset
                // before the command goes out.
                case 16:
                    boolean canDo = false;
                    if (audioService != null && playlist != null) {
                        canDo = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                    }
                    if (canDo) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;

                case 17:
                    canDo = false;
                    if (audioService != null && playlist != null) {
                        canDo = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                    }
                    if (canDo) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;

                // Restarts a row from the beginning: when it is the service's current track of
                // this playlist the service seeks to 0, and in both branches the bound cache
                // service's saved progress for the URI is reset. The list is redrawn only when
                // something changed; a non-current row with no cache service changes nothing.
                case 18:
                    canDo = false;
                    if (audioService != null && playlist != null) {
                        canDo = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                        if (canDo) {
                            audioService.retryCount = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.uriAt(index), 0);
                            }
                            canDo = true;
                        }
                        else {
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.uriAt(index), 0);
                                canDo = true;
                            }
                        }
                    }
                    if (canDo) {
                        final RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    }
                    break;

                // Deletes the cached file for the row, through the bound service or a DELETE
                // intent.
                case 19:
                    if (playlist != null) {
                        final AudioItem track = playlist.get(index);
                        if (track != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteFile(track.uri);
                            }
                            else {
                                intent = new Intent("com.garrotro.megamix.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.garrotro.megamix.extra.FROM_URI", track.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;

                // Unknown groups return straight to the base class.
                default:
                    return super.onContextItemSelected(item);
            }
        }
        return handled || super.onContextItemSelected(item);
    }

    /**
     * True for a non-null value that differs from lastBadHtml. With lastBadHtml null any URI is
     * new; once a failure stores a value equal to a URI, that URI is no longer new; null is never
     * new.
     */
    private boolean isNewErrorHtml(final String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * True from showTrackInfo until the info dialog is confirmed or cancelled; saved with the
     * instance so onCreate can tell a restored dialog and onPrepareDialog fills it.
     */
    boolean             showingTrackInfo = false;
    /**
     * These are dialog ids for showDialog.
     */
    final static int DIALOG_TRACK_INFO          = 2;
    final static int DIALOG_GETTING_TRACK_INFO  = 3;

    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView text = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (text != null) {
                        // An empty title shows the track_has_no_title text rather than a blank
                        // line.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            text.setText(trackInfoTitle);
                        }
                        else {
                            text.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    // Show the artist section if we have data
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null)    heading.setVisibility(View.VISIBLE);
                        if (line != null)       line.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(trackInfoArtist);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null)    heading.setVisibility(View.GONE);
                        if (line != null)       line.setVisibility(View.GONE);
                        if (text != null)       text.setVisibility(View.GONE);
                    }

                    // Show the album section if we have data
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    text = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null)    heading.setVisibility(View.VISIBLE);
                        if (line != null)       line.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(trackInfoAlbum);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null)    heading.setVisibility(View.GONE);
                        if (line != null)       line.setVisibility(View.GONE);
                        if (text != null)       text.setVisibility(View.GONE);
                    }

                    // Show the year section if we have data
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    text = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null)    heading.setVisibility(View.VISIBLE);
                        if (line != null)       line.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(trackInfoYear);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null)    heading.setVisibility(View.GONE);
                        if (line != null)       line.setVisibility(View.GONE);
                        if (text != null)       text.setVisibility(View.GONE);
                    }

                    // Show the shoutcast section if we have data
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null)    heading.setVisibility(View.VISIBLE);
                        if (line != null)       line.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(trackInfoShoutcast);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null)    heading.setVisibility(View.GONE);
                        if (line != null)       line.setVisibility(View.GONE);
                        if (text != null)       text.setVisibility(View.GONE);
                    }

                    // Show the description section if we have data
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    text = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null)    heading.setVisibility(View.VISIBLE);
                        if (line != null)       line.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(trackInfoDescription);
                            text.setVisibility(View.VISIBLE);

                            // Posted so the scroll runs after layout, when the description has its
                            // height; trackInfoScroll is the saved offset, or 0 for freshly
                            // fetched info.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScroll);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (heading != null)    heading.setVisibility(View.GONE);
                        if (line != null)       line.setVisibility(View.GONE);
                        if (text != null)       text.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == DIALOG_GETTING_TRACK_INFO) {
            final AudioItem item = pendingTrack;
            if (item != null) {
                // For a live stream, a URI equal to lastBadHtml skips the network and shows the
                // dialog with ShoutcastInfo.empty(), which gives title and description but no
                // status lines.
                if (item.stream.isLive()) {
                    if (isNewErrorHtml(item.uri)) {
                        pendingTrack = item;

                        RemoteTrackInfoTask task = new RemoteTrackInfoTask(
                            new TrackInfoTask.TrackInfoTaskListener() {
                                @Override
                                public void onTrackInfoFailed(final String streamUri, final String html, final Throwable exception) {
                                    // Failure stores the returned html as lastBadHtml and
                                    // dismisses the progress dialog, keeping its instance; no
                                    // toast is shown on this path.
                                    metadataTask = null;
                                    pendingTrack = null;
                                    lastBadHtml = html;
                                    dismissDialog(DIALOG_GETTING_TRACK_INFO);
                                }
                                @Override
                                public void onTrackInfoReady(final String streamUri, final ShoutcastInfo shoutcastInfo, final String description) {
                                    showTrackInfo(item, shoutcastInfo);
                                }
                            }
                        );
                        metadataTask = task;
                        task.execute(item.uri);
                    }
                    else {
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                }
                else {
                    pendingTrack = item;
                    // One listener serves both the asset and file tasks; its failure path posts to
                    // the handler so the dialog removal and toast run on the main thread.
                    TrackInfoTask.TrackInfoTaskListener listener = new TrackInfoTask.TrackInfoTaskListener() {
                        @Override
                        public void onTrackInfoFailed(final String streamUri, final String html, final Throwable exception) {
                            metadataTask = null;
                            pendingTrack = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        Toast.makeText(Audio233268.this, getString(R.string.metadata_failed, item.title), Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                        @Override
                        public void onTrackInfoReady(final String streamUri, final ShoutcastInfo shoutcastInfo, final String description) {
                            showTrackInfo(item, shoutcastInfo);
                        }
                    };
                    // Assets are read through an AssetFileDescriptor, other URIs by FileInfoTask.
                    if (item.isAsset()) {
                        final AssetInfoTask assetTask = new AssetInfoTask(listener);
                        metadataTask = assetTask;
                        try {
                            String assetName = item.uri;
                            // A screen recreated while its list still loads has no playlist yet; its folder
                            // would be the default "", so a null one opens the uri as it is too.
                            final String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                assetName = folder + "/" + assetName;
                            }
                            // openFd throws IOException when the asset cannot be opened, such as a
                            // missing name. With folder "music" and uri "a.mp3" the name opened is
                            // "music/a.mp3".
                            assetTask.execute(getAssets().openFd(assetName));
                        }
                        catch (IOException exception) {
                            // The catch mirrors the listener's failure path: clear the task and
                            // item, then remove the dialog and show the toast on the main thread.
                            exception.printStackTrace();
                            metadataTask = null;
                            pendingTrack = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        Toast.makeText(Audio233268.this, getString(R.string.metadata_failed, item.title), Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    }
                    else {
                        FileInfoTask task = new FileInfoTask(listener);
                        metadataTask = task;
                        task.execute(item.uri);
                    }
                }
            }
            else {
                // Without a pending item there is nothing to fetch, so a generic failure toast is
                // posted.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(Audio233268.this, R.string.metadata_failed_generic, Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }
    }

    /**
     * Called from the info tasks' ready callbacks and from the live-stream branch that skips the
     * network. The task and item are cleared at once; the rest is posted to the main thread, where
     * the progress dialog is removed, the info fields are rebuilt and the info dialog is shown.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        metadataTask = null;
        pendingTrack = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    // Status lines are added only for a non-null info that is not the
                    // ShoutcastInfo.empty() reference.
                    if (info != null && info != ShoutcastInfo.empty()) {
                        final String ls = System.getProperty("line.separator");

                        // A non-empty stream title goes under the item title after a blank line:
                        // "Mix 1" and "Live set" give "Mix 1", two line separators, then "Live
                        // set".
                        if (info.getStreamTitle().length() > 0) {
                            trackInfoTitle = item.title + ls + ls + info.getStreamTitle();
                        }
                        else {
                            trackInfoTitle = item.title;
                        }
                        // A status of 0 shows offline and any other value shows online.
                        // Listener counts and bitrate follow, one per line.
                        trackInfoShoutcast = ((info.status != 0)        ?   getString(R.string.metadata_status_online)
                                                        :   getString(R.string.metadata_status_offline))
                             + ls + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
                             + ls + getString(R.string.metadata_peak_listeners, info.peakListeners)
                             + ls + getString(R.string.metadata_max_listeners, info.maxListeners)
                             + ls + getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are cleared every time, so those sections stay
                    // hidden; the description comes from the item and the scroll restarts at the
                    // top.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScroll = 0;

                    showingTrackInfo = true;

                    showDialog(DIALOG_TRACK_INFO);

                    isNewErrorHtml(item.uri);
                }
            });
        }
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                break;

            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progress = new ProgressDialog(this);

                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling the progress dialog cancels the task and removes the dialog, so the
                // next request builds a fresh one; with no task running the cancel does nothing
                // more.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingTrack = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // The bind intent carries the START action and player type 0; BIND_AUTO_CREATE creates
            // the service if it is not running.
            Intent intent = new Intent("com.garrotro.megamix.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.garrotro.megamix.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.garrotro.megamix.broadcast.STATE_CHANGED");
            filter.addAction("com.garrotro.megamix.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.garrotro.megamix.broadcast.POSITION_CHANGED");
            filter.addAction("com.garrotro.megamix.broadcast.TRACK_CHANGED");
            filter.addAction("com.garrotro.megamix.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)  registerReceiver(audioReceiver, filter);
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.garrotro.megamix.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.garrotro.megamix.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) registerReceiver(ringtoneReceiver, filter);
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.garrotro.megamix.Audio233268.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.garrotro.megamix.Audio233268.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.garrotro.megamix.Audio233268.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.garrotro.megamix.Audio233268.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.garrotro.megamix.Audio233268.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) registerReceiver(playlistReceiver, filter);
        }

        updateSeekBar();
    }

    /**
     * On connection it takes the service from the binder, refreshes the seek bar, restarts the
     * blink for a paused track and reconciles playlists: an empty service list receives ours
     * without autoplay; a list that isSameAs ours replaces our instance and the adapter is pointed
     * at it, so both share one object; a different list is left alone. A waiting autoplay then
     * plays track 0, and the icons follow the stored modes.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).service.get();
            serviceBound = true;

            updateSeekBar();

            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) blinkTimer.start();
            }

            if (playlist != null && audioService != null) {
                final Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                }
                else {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        final PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                if (pendingAutoplay) {
                    playTrackAt(0);
                    pendingAutoplay = false;
                }
            }
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag changes here; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Stores the cache service and asks it for the "Audio233268_cache.dat" cache; on disconnect
     * the flag and cacheLoader are cleared.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).service.get();
            cacheBound = true;
            audioCacheService.requestCache("Audio233268_cache.dat");
        }
        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheLoader = null;
        }
    };

    /**
     * Background pass that reconciles the cache record of each playlist row with the files on disk
     * and with the service's playback state, returning whether anything changed so onPostExecute
     * can redraw the list. It reads its activity field, which must be assigned before execute;
     * onStop cancels it and the loops stop early once cancelled.
     */
    final class CacheCleanupTask extends AsyncTask {
        Audio233268  activity;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Object doInBackground(Object[] objects) {

            boolean dirty = false;

            if (activity.playlist != null && activity.audioCacheService != null) {
                // autoDelete comes from CachePrefs.isCachingEnabled and autoDownload from
                // isAutoDownloadEnabled, read once per pass.
                final boolean autoDelete = CachePrefs.isCachingEnabled();
                final boolean autoDownload = CachePrefs.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean serviceHasPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service holds another playlist, AudioItem.empty() is used as the
                    // current item so no row matches it.
                    AudioItem currentItem = serviceHasPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    final int max = activity.playlist.size();
                    for (int index = 0; index < max && !isCancelled(); ++index) {
                        final AudioItem item = activity.playlist.get(index);
                        if (item != null) {
                            final String uri = item.uri;

                            final boolean isCurrentItem = item.matches(currentItem);
                            if (activity.audioCacheService.contains(uri)) {
                                final CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    // A record marked downloaded is unmarked when autoDelete is
                                    // false or its file at getFilePath(uri) is gone. With
                                    // autoDelete true and the file present it stays; with the file
                                    // deleted it is unmarked and dirty is set.
                                    if (!autoDelete || !(activity.audioCacheService != null && uri != null && uri.length() > 0 && new File(activity.audioCacheService.getFilePath(uri)).exists())) {
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        dirty = true;
                                    }
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // Queued records start a download when autoDownload is on and the
                                // row is cacheable and not live.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.stream.isLive()) {
                                        activity.audioCacheService.download(item.uri, false, false);
                                    }
                                }
                                else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    // Records still showing PLAYING or STREAMING that are no
                                    // longer the service's current row of this playlist become
                                    // STOPPED.
                                    if (!serviceHasPlaylist || !isCurrentItem) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        dirty = true;
                                    }
                                }
                            }
                            // The service's current row takes its status from the service:
                            // STREAMING when playing a stream, PLAYING when playing otherwise,
                            // PAUSED when paused; a stopped service leaves the record as it was.
                            if (serviceHasPlaylist && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        dirty = true;
                                    }
                                    else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        dirty = true;
                                    }
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    dirty = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a service only the downloaded flags are checked.
                    final int max = activity.playlist.size();
                    for (int index = 0; index < max && !isCancelled(); ++index) {
                        final AudioItem item = activity.playlist.get(index);
                        if (item != null) {
                            final String uri = item.uri;

                            if (activity.audioCacheService.contains(uri) && activity.audioCacheService.getItem(uri).downloaded) {
                                if (!autoDelete || !(activity.audioCacheService != null && uri != null && uri.length() > 0 && new File(activity.audioCacheService.getFilePath(uri)).exists())) {
                                    activity.audioCacheService.setDownloaded(uri, false);
                                    dirty = true;
                                }
                            }
                        }
                    }
                }
            }

            // The result is boxed for the raw AsyncTask; onPostExecute unboxes it, which needs the
            // non-null value returned here.
            return new Boolean(dirty);
        }

        @Override
        protected void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // The list is redrawn only for a pass that was not cancelled, changed something, and
            // still has a list to redraw.
            if (!isCancelled() && changed && activity.trackList != null) {
                final RecyclerView.Adapter adapter = activity.trackList.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Makes index current in the local playlist, then plays it through the service. The item is
     * taken from the adapter, so index is a list position. The playlist is handed over with the
     * retry count reset and autoplay off, and the play action carries TRACK_INDEX. Without a
     * service only the current index changes.
     */
    void playTrackAt(final int index) {
        if (playlist != null) playlist.setCurrentIndex(index);

        final PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                audioService.setAutoPlay(false);
                final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.garrotro.megamix.extra.TRACK_INDEX", index);
                startService(intent);

                // Dropping titleView makes updateSeekBar read the new now-playing text; if the
                // binding was lost, the play intent is reused to bind again and the connection
                // refreshes the bar.
                titleView = null;
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                }
                else {
                    updateSeekBar();
                }
            }
        }
    }

    private void setTotalTime(final String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) totalTimeView.setText(time);
    }

    private void setElapsedTime(final String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) currentTimeView.setText(time);
    }

    /**
     * Also records the text in statusText, which is saved with the instance and compared with
     * no_track by the receiver.
     */
    private void setTrackTitle(final String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) titleView.setText(title);
    }

    /**
     * Syncs the bar with the service. It is enabled only while the service plays this playlist;
     * then max is the duration, a position or duration of -1 shows 0:00, the title is read when
     * titleView is null, the progress runnable starts when playing, and a new listener replaces
     * the old one. Otherwise the bar is disabled.
     */
    private void updateSeekBar() {
        // Looked up on every call, since onStop clears the cached reference.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    if (titleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    final int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setElapsedTime(TimeFormat.format(position));
                    }
                    else {
                        seekBar.setProgress(0);
                        setElapsedTime("0:00");
                    }

                    final int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormat.format(duration));
                    }
                    else {
                        setTotalTime("0:00");
                    }

                    if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000);
                }
                else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStartTrackingTouch(SeekBar seekbar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekbar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser) {
                        // fromUser filters out setProgress calls from the updater and receivers,
                        // so only drags seek; outside this playlist a drag moves the time text but
                        // not playback.
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) audioService.seekTo(progress);
                            setElapsedTime(TimeFormat.format(progress));
                        }
                    }
                });

                updateControlButtons(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * The gate for controls and receivers: true only with a service, a local playlist and isSameAs
     * between it and the service's playlist.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Shows pause while this playlist is playing and play otherwise, so one of the two is visible
     * at a time.
     */
    private void updateControlButtons(final boolean playing) {
        boolean show = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (show) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (show) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SHUFFLE keeps the current drawable and tints it active; SEQUENTIAL and any other value reset
     * the shuffle drawable with the inactive tint.
     */
    private void updateShuffleIcon(final Playlist.PlaylistOrder mode) {
        final ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (mode) {
                case SEQUENTIAL:
                    // display graphic to turn shuffle on
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    // display graphic with shuffle on color
                    button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    // display graphic to turn shuffle on
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the order on the local playlist and shuffles it for SHUFFLE, does the same for the
     * service's playlist, updates the icon, stores the mode under PLAYLIST_MODE and shows the
     * optional toast. commit writes synchronously, so getShuffleMode sees the new value at once.
     */
    private void applyShuffleMode(final Playlist.PlaylistOrder mode, final String toastMessage) {
        if (playlist != null) {
            playlist.order = mode;
            if (mode == Playlist.PlaylistOrder.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.order = mode;
            // The service list is reshuffled only when there is no local list or hasSameOrder
            // reports that its order differs from the local one.
            if (mode == Playlist.PlaylistOrder.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(mode);
        SharedPreferences preferences = getSharedPreferences("com.garrotro.megamix.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showMessage(toastMessage);
        }
    }

    /**
     * ONE_TRACK uses the repeat-one drawable and ALL_TRACKS the plain repeat drawable, both ending
     * with the active tint; OFF and any other value use the plain drawable with the inactive tint.
     */
    private void updateRepeatIcon(final Playlist.RepeatMode mode) {
        final ImageView button = (ImageView) findViewById(R.id.indicator_repeat);
        if (button != null) {
            switch (mode) {
                case OFF:
                    // display repeat-off graphic in default color
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    // display repeat-one graphic in accent color
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    // display repeat-all graphic in accent color
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    // display repeat-off graphic in default color
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Pushes the mode to the service and the local playlist, then to the icon, stores it under
     * REPEAT_MODE and shows the optional toast.
     */
    private void applyRepeatMode(final Playlist.RepeatMode mode, final String toastMessage) {
        if (audioService != null) audioService.setRepeatMode(mode);
        if (playlist != null) playlist.repeatMode = mode;
        updateRepeatIcon(mode);
        final SharedPreferences preferences = getSharedPreferences("com.garrotro.megamix.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name())
                      .commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) showMessage(toastMessage);
    }

    /**
     * One Toast is created and reused, so a new message replaces the text of the one already
     * shown.
     */
    private void showMessage(final String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Reads PLAYLIST_MODE with SEQUENTIAL as default; valueOf throws IllegalArgumentException for
     * a stored name that is not a constant. The fallback to the playlist, then the service, then
     * SEQUENTIAL runs only when no preferences object is returned.
     */
    private Playlist.PlaylistOrder getShuffleMode() {
        Playlist.PlaylistOrder order = null;
        final SharedPreferences preferences = getSharedPreferences("com.garrotro.megamix.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            String savedName = preferences.getString("PLAYLIST_MODE", Playlist.PlaylistOrder.SEQUENTIAL.name());
            order = Playlist.PlaylistOrder.valueOf(savedName);
        }
        if (order == null) {
            if (playlist != null) {
                order = playlist.order;
            }
            else if (audioService != null) {
                order = audioService.getPlaylistOrder();
            }
            else {
                order = Playlist.PlaylistOrder.SEQUENTIAL;
            }
        }
        return order;
    }

    /**
     * The same scheme for REPEAT_MODE, with OFF as default.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        final SharedPreferences preferences = getSharedPreferences("com.garrotro.megamix.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            String savedName = preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(savedName);
        }
        if (mode == null) {
            if (playlist != null) mode = playlist.repeatMode;
            else if (audioService != null) mode = audioService.getRepeatMode();
            else mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    /**
     * Besides gating the ringtone menu entry, setSoundWithPermission uses it to refuse the
     * ringtone type on devices that report no phone.
     */
    private boolean isPhone() {
        boolean isPhone = false;
        final TelephonyManager telephony = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            isPhone = true;
        }
        return isPhone;
    }

    /**
     * Final step once permissions allow: it requires mounted external storage, a playlist and a
     * valid item. Live streams are refused for every type and the ringtone type on a device that
     * is not a phone; otherwise SetRingtoneService gets the item, the playlist folder and the
     * type. Refusals are long toasts.
     */
    private void setSoundWithPermission(final int type, final int index) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {

            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.get(index);
                }
                if (item != null) {
                    if (item.stream.isLive()) {
                        final String message = getString(R.string.unable_to_set_live_stream, getSoundTypeName(type));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }
                    else {
                        boolean okToSet = true;
                        if (!isPhone()) {
                            if (type == RingtoneManager.TYPE_RINGTONE) {
                                final String message = getString(R.string.unable_to_set_ringtone_on_wifi);
                                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                                okToSet = false;
                            }
                        }

                        if (okToSet) {
                            final Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.garrotro.megamix.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.garrotro.megamix.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.garrotro.megamix.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            String message = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * A swatchColor of -1 takes the active color from the toolbar theme's text color; any other
     * value is used as given. The inactive color is the theme's secondary text color derived from
     * the active one, or the active color without that theme. Transport buttons and the texts get
     * the active color; shuffle and repeat start inactive until their update methods tint them by
     * mode.
     */
    private void applyColorTheme(final int swatchColor) {
        if (swatchColor == -1) {
            int toolbarThemeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarThemeResId != 0) {
                activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeResId));
            }
        }
        else {
            activeColor = swatchColor;
        }

        inactiveColor = activeColor;
        int toolbarThemeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarThemeResId != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarThemeResId), activeColor);
        }

        ImageView button = (ImageView) findViewById(R.id.play);
        if (button != null) {
            button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView) findViewById(R.id.pause);
        if (button != null) {
            button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView label = (TextView) findViewById(R.id.track_title);
        if (label != null) {
            label.setTextColor(activeColor);
        }

        label = (TextView) findViewById(R.id.time_current);
        if (label != null) {
            label.setTextColor(activeColor);
        }

        ImageView prevControl = (ImageView) findViewById(R.id.prev);
        if (prevControl != null) {
            prevControl.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextControl = (ImageView) findViewById(R.id.next);
        if (nextControl != null) {
            nextControl.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView indicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView repeater = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeater != null) {
            repeater.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        label = (TextView) findViewById(R.id.time_total);
        if (label != null) {
            label.setTextColor(activeColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(final int mutedColor, final int vibrantColor) {
        if (mutedColor != -1) {
            toolbarColor = mutedColor;
            LinearLayout panel = (LinearLayout) findViewById(R.id.music_controls);
            if (panel != null) {
                panel.setBackgroundColor(toolbarColor);
            }
        }
        applyColorTheme(vibrantColor);
    }

    /**
     * Stores the first fully visible row, 0 when there is none, plus the playlist's playback state
     * name and current index, in this activity's private preferences. refreshTrackList reads
     * listIndex back; onPause and the refresh action call this.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) listIndex = 0;
            final SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);

                    final Playlist current = playlist;
                    if (current != null) {
                        editor.putString("playerState", current.playbackState.name());
                        editor.putInt("currentTrack", current.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * The playlist travels through the manager's static holder, not the intent, so it is set
     * before the SAVE request starts; the extra names the JSON file.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.garrotro.megamix.Audio233268.PlaylistManager.action.SAVE", null, this, Audio233268_PlaylistManager.class);
        intent.putExtra("com.garrotro.megamix.PlaylistManager.extra.FILENAME", "Audio233268_playlist.json");
        Audio233268_PlaylistManager.setPlaylist(playlist);
        startService(intent);
    }

    /**
     * Creates the adapter on first use and afterwards points it at the current playlist, then
     * scrolls to the saved row. A waiting autoplay plays track 0 when the service is stopped, or
     * paused on a different playlist, and is cleared either way.
     */
    private void refreshTrackList() {
        if (trackList != null) {
            if (trackList.getAdapter() == null) {
                trackList.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio233268));
            }
            else {
                final PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
                if (adapter != null) adapter.setPlaylist(playlist);
            }

            final SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                final int listIndex = preferences.getInt("listIndex", 0);
                if (layoutManager != null) layoutManager.scrollToPosition(listIndex);
            }

            if (pendingAutoplay && playlist != null && audioService != null) {
                final boolean alreadyHasPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !alreadyHasPlaylist)) {
                    playTrackAt(0);
                }
                pendingAutoplay = false;
            }
        }
    }

    /**
     * Asks the manager to rebuild the list from the resource arrays. An empty playlist carrying
     * the id, stored modes and owner seeds the static holder first; the intent passes the resource
     * ids and file name and asks for a save afterwards. The spinner runs until PLAYLIST_EXPANDED
     * or an ERROR_EXPANDING broadcast.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.garrotro.megamix.Audio233268.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio233268_PlaylistManager.class);

        final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio233268/playlist_715593_634419_233268";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.order = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerName = this.getClass().getName();
        Audio233268_PlaylistManager.setPlaylist(builder.build());

        intent.putExtra("com.garrotro.megamix.PlaylistManager.extra.FILES_RES_ID", R.array.Audio233268_track_files);
        intent.putExtra("com.garrotro.megamix.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio233268_track_titles);
        intent.putExtra("com.garrotro.megamix.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio233268_track_descriptions);
        intent.putExtra("com.garrotro.megamix.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio233268_track_types);
        intent.putExtra("com.garrotro.megamix.PlaylistManager.extra.FILENAME", "Audio233268_playlist.json");
        intent.putExtra("com.garrotro.megamix.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Asks the manager to read the saved JSON list, passing maxAge; the answer comes as
     * PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which falls back to expandPlaylist.
     */
    void loadPlaylist(final long maxAge) {
        final Intent intent = new Intent("com.garrotro.megamix.Audio233268.PlaylistManager.action.LOAD", null, this, Audio233268_PlaylistManager.class);
        intent.putExtra("com.garrotro.megamix.PlaylistManager.extra.FILENAME", "Audio233268_playlist.json");
        intent.putExtra("com.garrotro.megamix.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    // Hands the new playlist to the service, keeping the service's current track where it can be found in it.
    private void mergeServicePlaylist(final Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            final Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkConsistency();
                // Both callers assign newPlaylist to the field playlist first, so this compares
                // the service's list with the new one. When they match no index work is done; when
                // the service holds an unrelated list, nothing is handed over.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept when it still points at the service's current
                    // item; otherwise the item is searched in the new list, first as an item, then
                    // by URI. With index -1 and the current item's URI at position 5 of the new
                    // list, the result is 5.
                    int newIndex = servicePlaylist.getCurrentIndex();
                    if (newIndex == -1
                        || !AudioItem.same(servicePlaylist.get(newIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            newIndex = newPlaylist.indexOf(currentItem);
                            if (newIndex == -1) newIndex = newPlaylist.indexOfUri(currentItem.uri);
                        }
                        else {
                            newIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(newIndex)) {
                        newPlaylist.setCurrentIndex(newIndex);
                    }
                }
                // The new list takes the service's playback state before it is handed over; a
                // service without a list receives it too.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * Expands the refresh item's action view when the item exists; otherwise records the request
     * in progressPending for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            progressPending = false;
        }
        else {
            progressPending = true;
        }
    }

    /**
     * Collapses the action view and clears any deferred request.
     */
    void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        progressPending = false;
    }

    /**
     * This builds the share text: "Song (Band, Album, 1999)", leaving out missing parts, e.g.
     * "Song (1999)". There are no parentheses when artist, album and year are all empty. A link
     * item appends its URI after a space. Without a title, only the URI is used. The result is
     * wrapped in listening_to, unless it is empty.
     */
    private String describeTrack(final AudioItem item) {
        String trackInfo = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean showArtist = artist != null && artist.length() > 0;
                boolean showAlbum = album != null && album.length() > 0;
                boolean showYear = year != null && year.length() > 0;

                if (showArtist || showAlbum || showYear) {
                    trackInfo = title + " (";
                    if (showArtist) {
                        trackInfo += artist;
                        if (showAlbum) trackInfo += ", " + album;
                        if (showYear) trackInfo += ", " + year;
                    }
                    else {
                        if (showAlbum) {
                            trackInfo += album;
                            if (showYear) trackInfo += ", " + year;
                        }
                        else {
                            if (showYear) trackInfo += year;
                        }
                    }
                    trackInfo += ")";
                }
                else {
                    trackInfo = title;
                }

                if (item.isWebLink()) {
                    if (trackInfo.length() > 0) trackInfo += " ";
                    trackInfo += item.uri;
                }
            }
            else {
                final String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    trackInfo = item.uri;
                }
            }
        }
        return trackInfo.length() > 0 ? getString(R.string.listening_to, trackInfo) : "";
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refreshAds();
            final PlaylistStatus status = Audio233268_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);

        // A pending fetch's item is parcelled so a recreated screen can start the fetch again.
        if (pendingTrack != null)       outState.putParcelable("GettingTrackInfo", pendingTrack);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScroll = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScroll);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", refreshPending);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(final Bundle inState) {
        super.onRestoreInstanceState(inState);

    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onPause() {
        super.onPause();

        saveListPosition();
        retainingConfig = false;
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Audio233268_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

        if (cacheCleanupTask != null) {
            cacheCleanupTask.cancel(true);
            cacheCleanupTask = null;
        }

        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioReceiver != null) {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        titleView = null;
        seekBar = null;

        stopRefreshAnimation();
        // The service connection starts it again when the screen comes back to a paused track.
        if (blinkTimer != null) blinkTimer.stop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }

        pendingTrack = null;
        audioService = null;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(final View view) {
        if (view != null) {
            final int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // The playlist is handed over first, so the index sent, or 0 without a
                    // playlist, refers to the list the service just received.
                    intent.putExtra("com.garrotro.megamix.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.garrotro.megamix.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.previous();
                    final RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    final RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                final Playlist.PlaylistOrder mode = getShuffleMode();
                if (mode == Playlist.PlaylistOrder.SEQUENTIAL) {
                    applyShuffleMode(Playlist.PlaylistOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    applyShuffleMode(Playlist.PlaylistOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                final Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        applyRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    @Override
    public void onItemClick(final int index) {
        if (index >= 0) {
            playTrackAt(index);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Applies manager results. LOADED and EXPANDED adopt the new list with the stored modes, merge
     * it into the service, rebuild the list and icons, and hand it to the service when it held
     * ours or none. LOADED also saves and refreshes the seek bar and blink; EXPANDED stops the
     * spinner. NOT_LOADED falls back to expanding, and ERROR stops the spinner for
     * ERROR_EXPANDING.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.garrotro.megamix.Audio233268.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean replaceCurrentPlaylistWithNew = true;
                // Decided before the field is overwritten: no service gives false, a service with
                // no list or with our current list gives true, and one holding another list gives
                // false.
                if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))) {
                    replaceCurrentPlaylistWithNew = false;
                }

                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.PlaylistOrder orderMode = getShuffleMode();

                final Playlist justLoaded = Audio233268_PlaylistManager.getPlaylist();
                if (justLoaded != null) {
                    playlist = justLoaded;
                    playlist.repeatMode = repeatMode;
                    playlist.order = orderMode;

                    mergeServicePlaylist(playlist);

                    refreshTrackList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // The loaded list is written back through savePlaylist; the expanded branch
                    // makes no call, since its request asked the manager to save.
                    savePlaylist();

                    if (replaceCurrentPlaylistWithNew) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    updateSeekBar();

                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) blinkTimer.start();
                        }
                    }
                }
            }

            else if ("com.garrotro.megamix.Audio233268.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            }

            else if ("com.garrotro.megamix.Audio233268.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean replaceCurrentPlaylistWithNew = true;
                if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))) {
                    replaceCurrentPlaylistWithNew = false;
                }

                final Playlist.RepeatMode repeatMode  = getRepeatMode();
                final Playlist.PlaylistOrder orderMode = getShuffleMode();

                final Playlist newPlaylist = Audio233268_PlaylistManager.getPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.order = orderMode;

                    mergeServicePlaylist(playlist);

                    refreshTrackList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (replaceCurrentPlaylistWithNew) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }

                stopRefreshAnimation();
            }

            else if ("com.garrotro.megamix.Audio233268.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String errorStatus = intent.getStringExtra("com.garrotro.megamix.PlaylistManager.extra.STATUS");
                if (errorStatus != null) {
                    // valueOf throws IllegalArgumentException for a status name it does not know.
                    final PlaylistStatus status = PlaylistStatus.valueOf(errorStatus);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.garrotro.megamix.SetRingtoneService.RINGTONE_SET".equals(action)) {

            }
            else if ("com.garrotro.megamix.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    /**
     * Acts only while the service plays this playlist. STATE_CHANGED updates bar, buttons, title
     * and blink and redraws the rows; POSITION_CHANGED moves the bar; NOW_PLAYING_TEXT_CHANGED
     * sets the title; ERROR shows the message as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (isPlayingThisPlaylist()) {
                if ("com.garrotro.megamix.broadcast.STATE_CHANGED".equals(action)) {
                    final String state = intent.getStringExtra("com.garrotro.megamix.extra.STATE");
                    intent.getIntExtra("com.garrotro.megamix.extra.PLAYER_TYPE", 0);
                    // valueOf throws for a null or unknown state name.
                    switch (AudioService.PlaybackState.valueOf(state)) {
                        case Playing:
                            updateSeekBar();
                            updateControlButtons(true);
                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;

                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updateControlButtons(true);
                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setElapsedTime("0:00");
                            break;

                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setElapsedTime("0:00");
                            updateControlButtons(false);
                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            // The title is blanked unless it already shows the no_track text.
                            if ((statusText != null && !statusText.equals(getString(R.string.no_track)))) {
                                setTrackTitle("");
                            }
                            break;

                        case Paused:
                            updateControlButtons(false);
                            if (blinkTimer != null) blinkTimer.start();
                            break;
                    }

                    // Rows are redrawn after every state change so they reflect the new state.
                    final RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
                else if ("com.garrotro.megamix.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        final int position = intent.getIntExtra("com.garrotro.megamix.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setElapsedTime(TimeFormat.format(position));
                    }
                }
                else if ("com.garrotro.megamix.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String title = intent.getStringExtra("com.garrotro.megamix.extra.NOW_PLAYING_TEXT");

                    // An empty text becomes no_track. A real text is blanked while the service is
                    // stopped and the title is not no_track: stopped, title "Song A", new text
                    // "Song B" gives "".
                    if (title == null || title.length() == 0) {
                        title = getString(R.string.no_track);
                    }
                    else {
                        if (   audioService != null
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && (   statusText != null
                                && !statusText.equals(getString(R.string.no_track)))) {
                            title = "";
                        }
                    }
                    setTrackTitle(title);
                }
                else if ("com.garrotro.megamix.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.garrotro.megamix.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
}
