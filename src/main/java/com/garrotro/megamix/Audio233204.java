/*
 * Drives an audio playlist screen: it builds a Playlist from resource arrays, or has
 * Audio233204_PlaylistManager load or expand one, and lists it in a RecyclerView. Play, pause,
 * stop, previous and next are sent to a bound AudioService as startService intents. Results come
 * back through three broadcast receivers that onStart registers and onStop unregisters:
 * AudioServiceReceiver updates the buttons, seek bar and title, PlaylistManagerReceiver installs a
 * loaded or expanded playlist and hands it to the service, and SetRingtoneReceiver receives
 * ringtone results. Shuffle and repeat modes are stored as enum names in shared preferences and
 * copied into both the local playlist and the service's playlist. Setting a track as ringtone,
 * notification or alarm sound runs in order through a write-settings check, a storage permission
 * request and SetRingtoneService, with pendingSoundType and pendingTrackIndex carrying the choice
 * between steps.
 */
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
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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
 * Audio player screen: shows the playlist with transport controls and talks to the audio service.
 */
public class Audio233204
        extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener
{
    // Logging
    private static boolean logging = true;

    // Analytics
    protected static final String ANALYTICS_EVENT_TYPE = "Audio";
    /**
     * Static, so every instance shares one helper; isParentReachable asks it whether the parent
     * screen can be reached.
     */
    private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();

    // Context menu groups
    public static final int CONTEXT_MENU_RINGTONE = 1;
    /**
     * These values are group ids: onItemContextMenu passes them to menu.add with the row position
     * as the item id, and onContextItemSelected switches on getGroupId() and reads the position
     * back from getItemId().
     */
    public static final int CONTEXT_MENU_NOTIFICATION = 2;
    public static final int CONTEXT_MENU_ALARM = 3;
    public static final int CONTEXT_MENU_SHARE = 4;
    /**
     * Opens the progress dialog, which starts the background track info lookup in onPrepareDialog.
     */
    public static final int CONTEXT_MENU_TRACK_INFO = 6;
    public static final int CONTEXT_MENU_START = 14;
    /**
     * PLAYPAUSE and STOP act only when the chosen row is the current track of the playlist the
     * service is playing; any other row is ignored.
     */
    public static final int CONTEXT_MENU_PLAYPAUSE = 16;
    public static final int CONTEXT_MENU_STOP = 17;
    public static final int CONTEXT_MENU_SEEKTO_ZERO = 18;

    /**
     * Cache actions go straight to the bound AudioCacheService when one is connected, and
     * otherwise start AudioCacheService with an intent; DECACHE has no intent fallback and needs
     * the bound service.
     */
    public static final int CONTEXT_MENU_DOWNLOAD = 11;
    public static final int CONTEXT_MENU_CACHE = 12;
    public static final int CONTEXT_MENU_DECACHE = 13;
    public static final int CONTEXT_MENU_DELETE = 19;

    /**
     * Values are stored as enum names in the shared "com.garrotro.megamix.AudioActivity"
     * preferences.
     */
    private static final String PREF_PLAYLIST_ORDER = "PLAYLIST_MODE";
    /**
     * getRepeatMode reads this back with RepeatMode.valueOf, so only names of that enum may be
     * written under this key.
     */
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

    // Dialog ids
    static final int DIALOG_TRACK_INFO = 2;
    /**
     * Ids for the two managed dialogs: onCreateDialog builds each once, and onPrepareDialog
     * refills it every time showDialog is called for that id.
     */
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Each view field is found with findViewById on first use and then kept; onStop clears
     * titleView and seekBar so they are looked up again against the current layout.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Set in onToolbarSwatchReady and used as the background of the music controls layout.
     */
    private int toolbarColor;
    /**
     * Stays -1 until onCreate fills it from AppUtils.getAppNameRes; share text falls back to the
     * app name from this resource when a track gives no description.
     */
    int fallbackNameRes = -1;
    /**
     * Overwritten by applyThemeColors, which onCreate calls; the active tint colors the transport
     * buttons, title and times, and the inactive tint colors the shuffle and repeat indicators
     * when they are off.
     */
    private int activeTintColor = -536870913;
    private int inactiveTintColor = -536870913;
    /**
     * Refreshed from PodcastPreferences at every onStart.
     */
    private PlayerType playerMode = PlayerType.STREAM;

    /**
     * Kept and reused so that a new message replaces the toast already on screen instead of
     * queueing after it.
     */
    private Toast messageToast = null;

    // Permission requests
    private static final int PERMISSION_WRITE_RINGTONE = 1;
    /**
     * Each PERMISSION_WRITE_* value is used both as the requestPermissions request code and as the
     * sound type, and onRequestPermissionsResult maps it back to a RingtoneManager type.
     */
    private static final int PERMISSION_WRITE_NOTIFICATION = 2;
    private static final int PERMISSION_WRITE_ALARM = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult matches on it to resume
     * the pending sound request.
     */
    private static final int MANAGE_WRITE_SETTINGS = 50;
    /**
     * -1 means no request is pending. pendingSoundType holds a PERMISSION_WRITE_* code and
     * pendingTrackIndex the playlist position.
     * Both must survive the trip through the system permission and settings screens.
     * They are not stored in the instance state, so a recreated activity starts with nothing
     * pending.
     */
    private int pendingSoundType = -1;
    private int pendingTrackIndex = -1;

    // Playback
    private Playlist playlist;
    /**
     * Assigned in playerConnection.onServiceConnected and set to null only in onDestroy, so after
     * onStop it can still hold the previous service; each use checks for null.
     */
    private AudioService audioService;
    /**
     * cacheServiceBound, audioCacheService and cacheRequest are set or cleared only by
     * cacheConnection; while audioCacheService is null the cache menu actions fall back to
     * intents.
     */
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private AudioCacheApi cacheRequest;
    /**
     * Each receiver field is non-null exactly while it is registered: onStart creates and
     * registers it only when the field is null, and onStop unregisters it and sets it back to
     * null.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * serviceBindRequested becomes true when bindService is called and serviceBound when the
     * connection arrives; together they stop onStart and playTrackAt from binding twice, and they
     * decide whether onStop unbinds.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * These flags decide both which entries onItemContextMenu adds and whether
     * onContextItemSelected acts when the entry is picked.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    /**
     * Read in onCreateOptionsMenu: when true the share item is forced onto the action bar,
     * otherwise the item is removed.
     */
    private boolean shareMenuVisible = true;
    /**
     * When true, the next refreshList or service connection starts track 0; both clear it after
     * acting, and onCreate resets it to false.
     */
    private boolean pendingSync;
    /**
     * Toggled by the blinkTimer runnable on every tick to alternate the current time between shown
     * and hidden.
     */
    private boolean blinkVisible = false;
    /**
     * The last text passed to setTrackTitle; it is saved in the instance state, and the Stopped
     * handlers compare it with the no_track string.
     */
    private String statusText;

    // Auto-expansion of playlist
    private boolean retainingInstance;
    /**
     * True when the track resources need expansion by the playlist manager; it chooses between
     * loading and building in onCreate, and decides the save in onStop and the reload in
     * onRestart.
     */
    private boolean playlistExpandable;

    // Recycler view
    protected RecyclerView recyclerView;
    /**
     * Used to restore the saved scroll position, to read the first fully visible row in
     * savePlaybackState, and to jump to the current track.
     */
    protected LinearLayoutManager layoutManager;

    // Menu
    private MenuItem refreshMenuItem;
    /**
     * refreshMenuItem is non-null only when onCreateOptionsMenu kept the refresh item;
     * progressWhenReady records a showRefreshButton call made before that item existed, so the
     * menu can replay it.
     */
    private boolean progressWhenReady;
    private boolean needRefreshAction;

    // Track info state
    boolean showingTrackInfo;
    /**
     * Filled by showTrackInfo and saved in the instance state, so a recreated activity can refill
     * the info dialog without another lookup.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The HTML body of the last failed status page. hasNewHtml compares a stream uri against it
     * when deciding on a remote query.
     */
    volatile String lastBadHtml;
    /**
     * Inflated in onCreateDialog and kept so onPrepareDialog and onSaveInstanceState can reach its
     * rows and its scroll view.
     */
    private View trackInfoView;
    int trackInfoScrollY;

    // Track info retrieval state
    AudioItem pendingItem;
    /**
     * pendingItem is the item whose info is being fetched and pendingTask the task doing it; task
     * listeners compare their item with pendingItem, so clearing it makes any later result be
     * ignored.
     */
    TrackInfoTask pendingTask;

    /**
     * Created while the activity is constructed, so it posts to that thread's looper;
     * showTrackInfo and the error paths use it to change dialogs from a posted runnable.
     */
    private final Handler handler = new Handler();
    /**
     * Captured in onCreate from the default display; -1 until then.
     */
    private int displayRotation = -1;

    //------------------------------------------------------
    // Private methods
    //------------------------------------------------------
    private void updateTransportButtons(boolean isPlaying)
    {
        // Pause replaces play only when the service is playing and isPlayingPlaylist confirms it
        // plays this screen's list, so playback started from another playlist leaves play visible
        // here.
        boolean showPause = false;
        if (isPlaying)
            showPause = isPlayingPlaylist();

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);

        if (playButton != null)
        {
            if (showPause)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);

        if (pauseButton != null)
        {
            if (showPause)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }


    /**
     * Makes trackIndex current locally, hands the playlist to the service and sends the play
     * action with TRACK_INDEX; nothing happens when the adapter has no item at that index or the
     * service has not connected yet.
     */
    private void playTrackAt(int trackIndex)
    {
        Intent intent;
        if (playlist != null)
            playlist.setCurrentIndex(trackIndex);
        // recyclerView is not null-checked; onCreate must already have found R.id.recycler.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (adapter != null)
            audioItem = adapter.getItem(trackIndex);
        if ((audioItem != null) && (audioService != null))
        {
            audioService.setPlaylist(playlist);
            // The retry counter is reset and autoplay turned off before this explicit play request
            // is sent.
            audioService.retryCount = 0;
            audioService.setAutoPlay(false);
            intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.garrotro.megamix.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Clearing titleView makes the next updateSeekBar call rewrite the title from the
            // service's now-playing text.
            titleView = null;
            // When unbound, the same play intent is used to bind; onServiceConnected then calls
            // updateSeekBar in place of the else branch below.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                // An update will be done in the ServiceConnection handler.
            } else
                updateSeekBar();

        }
    }

    /**
     * SHUFFLE keeps the current drawable and only applies the active tint; SEQUENTIAL and any
     * other value reset the shuffle icon and apply the inactive tint.
     */
    private void updateShuffleIndicator(Playlist.PlaylistOrder order)
    {
        ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null)
        {
            switch (order)
            {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveTintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(activeTintColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveTintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the order to the local playlist and to the service's playlist, repaints the
     * indicator, stores the enum name in preferences and shows the toast if there is one.
     */
    private void setShuffleMode(Playlist.PlaylistOrder order, String toastText)
    {
        if (playlist != null)
        {
            playlist.order = order;
            if (order == Playlist.PlaylistOrder.SHUFFLE)
                playlist.shuffle();
        }
        Playlist servicePlaylist = null;
        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null)
        {
            servicePlaylist.order = order;
            if (order == Playlist.PlaylistOrder.SHUFFLE)
            {
                // When the local list was just shuffled and hasSameOrder says the service's list
                // already has that order, a second shuffle is skipped so the two orders do not
                // drift apart.
                boolean performShuffle = true;
                if (playlist != null)
                    performShuffle = !servicePlaylist.hasSameOrder(playlist);

                if (performShuffle)
                    servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(order);
        SharedPreferences sp = getSharedPreferences("com.garrotro.megamix.AudioActivity", MODE_PRIVATE);
        if (sp != null)
        {
            SharedPreferences.Editor ed = sp.edit();
            if (ed != null)
            {
                ed.putString(PREF_PLAYLIST_ORDER, order.name());
                // commit() writes synchronously, and getShuffleMode reads this key, so
                // onPrepareOptionsMenu and later indicator updates see the new value at once.
                ed.commit();
            }
        }
        // The options menu passes null and the indicator button passes text, so only taps on the
        // button produce a toast.
        if ((toastText != null) && (toastText.length() > 0))
            showToast(toastText);
    }

    /**
     * ONE_TRACK switches to the repeat-one icon; ALL_TRACKS and OFF share the plain repeat icon
     * and differ only by tint, active for ALL_TRACKS and inactive for OFF.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode)
    {
        ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null)
        {
            switch (mode)
            {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveTintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(activeTintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(activeTintColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveTintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The service, the local playlist, the indicator and the preference are each updated; while
     * the service is unbound only the local side and the preference change.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText)
    {
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;
        updateRepeatIndicator(mode);
        SharedPreferences sp = getSharedPreferences("com.garrotro.megamix.AudioActivity", MODE_PRIVATE);
        if (sp != null)
        {
            SharedPreferences.Editor ed = sp.edit();
            if (ed != null)
            {
                ed.putString(PREF_REPEAT_MODE, mode.name());
                ed.commit();
            }
        }
        if ((toastText != null) && (toastText.length() > 0))
            showToast(toastText);
    }

    /**
     * The view is found on first use; if the layout has no R.id.time_current the text is dropped
     * quietly.
     */
    private void setCurrentTimeText(String text)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    /**
     * Turns a RingtoneManager type into its label for toast messages; any other type throws
     * IllegalArgumentException, so callers pass only the three types.
     */
    private String ringtoneTypeLabel(int ringtoneType)
    {
        String label;
        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                label = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                label = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                label = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return label;
    }

    /**
     * "Audio".toLowerCase() plus "_event" gives "audio_event".
     */
    private static String analyticsEventName()
    {
        return ANALYTICS_EVENT_TYPE.toLowerCase() + "_event";
    }

    /**
     * A primaryColor of -1 takes the active tint from the toolbar theme's text color, and keeps
     * the previous value when that theme attribute is missing; the inactive tint is then derived
     * from the theme's secondary text color with the active tint passed in, or equals the active
     * tint when there is no toolbar theme.
     */
    private void applyThemeColors(int primaryColor)
    {
        // onCreate passes -1, and onToolbarSwatchReady passes the toolbar text color.
        if (primaryColor != -1)
            activeTintColor = primaryColor;
        else
        {
            int titleThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (titleThemeId != 0)
                activeTintColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, titleThemeId));
        }
        inactiveTintColor = activeTintColor;

        int titleThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (titleThemeId != 0)
            inactiveTintColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, titleThemeId), activeTintColor);

        // Play, pause, prev, next, title and both time labels take the active tint; shuffle and
        // repeat start with the inactive tint until their update methods repaint them.
        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null)
            imageView.setColorFilter(activeTintColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null)
            imageView.setColorFilter(activeTintColor, PorterDuff.Mode.SRC_IN);
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(activeTintColor);
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(activeTintColor);
        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null)
            imageView.setColorFilter(activeTintColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null)
            imageView.setColorFilter(activeTintColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null)
            imageView.setColorFilter(inactiveTintColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null)
            imageView.setColorFilter(inactiveTintColor, PorterDuff.Mode.SRC_IN);
        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null)
            textView.setTextColor(activeTintColor);
    }

    /**
     * Example: title "Song", album "A", year "1999" gives "Song (A, 1999)". An empty title falls
     * back to the uri alone. The result is wrapped in the listening_to string; an empty name gives
     * "", so callers fall back to the app name.
     */
    private String describeItem(AudioItem item)
    {
        String name;
        if (item != null)
        {
            name = item.title;
            if ((name != null) && (name.length() > 0))
            {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);

                // Present fields are joined with ", " in album, artist, year order; for example
                // artist "B" and year "2001" with no album give "Song (B, 2001)".
                if (hasAlbum || hasArtist || hasYear)
                {
                    name += " (";

                    if (hasAlbum)
                    {
                        name += album;
                        if (hasArtist)
                            name += ", " + artist;
                        if (hasYear)
                            name += ", " + year;
                    }
                    else if (hasArtist)
                    {
                        name += artist;
                        if (hasYear)
                            name += ", " + year;
                    }
                    else if (hasYear)
                        name += year;

                    name += ")";
                }

                // Append the link for items that have one
                if (item.isWebLink())
                {
                    // For example, title "Song" with no other fields and web-link uri u gives
                    // "Song u".
                    if (name.length() > 0)
                        name += " ";
                    name += item.uri;
                }
            }
            else
            {
                // An untitled item shows its uri alone; the web-link step above runs only for
                // titled items, so the uri is not appended twice.
                String file = item.uri;
                if ((file != null) && (file.length() > 0))
                    name = item.uri;
                else
                    name = "";
            }
        }
        else
            name="";

        return (name.length() > 0) ? getString(R.string.listening_to, name) : "";
    }
    /**
     * Records the request, then asks for WRITE_EXTERNAL_STORAGE, showing a rationale dialog first
     * when the platform says to; if the permission is already held, the sound is applied at once
     * and the pending state cleared.
     */
    private void requestStoragePermission(int requestCode, int audioPosition)
    {
        // Stored first because onRequestPermissionsResult takes the track from pendingTrackIndex,
        // not from these arguments.
        pendingSoundType = requestCode;
        pendingTrackIndex = audioPosition;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
                {
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingSoundType equals the requestCode passed in, so the
                                // result comes back under the same PERMISSION_WRITE_* code.
                                ActivityCompat.requestPermissions(Audio233204.this, new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingSoundType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                // Cancel and any other button forget the request, so a later
                                // permission result finds no track to apply.
                                pendingSoundType = -1;
                                pendingTrackIndex = -1;
                                break;
                            default:
                                pendingSoundType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                // Dismissing with back or a tap outside also forgets the request.
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                      public final void onCancel(DialogInterface dialog) {
                        pendingSoundType = -1;
                        pendingTrackIndex = -1;
                      }
                };

                showPermissionDialog(getString(R.string.file_save_permission_request),
                        listener,
                        cancelListener);
            }
            else
                ActivityCompat.requestPermissions(this, new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
        }
        else
        {
            // A requestCode other than the three PERMISSION_WRITE_* codes applies nothing, but the
            // pending state is still cleared below.
            switch (requestCode)
            {
                case PERMISSION_WRITE_RINGTONE:
                    setAsRingtoneType(audioPosition, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERMISSION_WRITE_NOTIFICATION:
                    setAsRingtoneType(audioPosition, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSION_WRITE_ALARM:
                    setAsRingtoneType(audioPosition, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingSoundType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Checks in order: storage mounted, a playlist present, a valid index, an item that is not a
     * live stream, and telephony for the ringtone type; each failure shows its own toast and stops
     * there.
     */
    private void setAsRingtoneType(int listPosition, int ringtoneType)
    {
        // Any storage state other than mounted refuses the request.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            AudioItem item = null;
            if (playlist != null)
            {
                // An index outside the playlist leaves item null, which leads to the
                // could-not-get-item toast.
                if (playlist.isValidIndex(listPosition))
                    item = playlist.get(listPosition);
                if (item != null)
                {
                    Intent intent;
                    // Live streams can't be used as a sound
                    if (item.stream.isLive())
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                    // Ringtones need a phone
                    else if (!isTelephonyAvailable() && (ringtoneType == RingtoneManager.TYPE_RINGTONE))
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    else
                    {
                        // The work goes to SetRingtoneService; its RINGTONE_SET or ERROR broadcast
                        // reaches SetRingtoneReceiver.
                        intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.garrotro.megamix.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.garrotro.megamix.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.garrotro.megamix.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                }
                else
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    /**
     * Returns false only when a TelephonyManager exists and reports PHONE_TYPE_NONE; if the
     * manager is missing, telephony is treated as available.
     */
    private boolean isTelephonyAvailable()
    {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        if (telephonyManager != null)
        {
            int phoneType = telephonyManager.getPhoneType();
            return phoneType != TelephonyManager.PHONE_TYPE_NONE;
        }
        else
            return true;
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return ANALYTICS_EVENT_TYPE;
    }

    /**
     * statusText is stored even when the view can't be found, so the title still survives in the
     * saved instance state.
     */
    private void setTrackTitle(String trackTitle)
    {
        statusText = trackTitle;
        if (titleView == null)
            titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setText(trackTitle);
    }

    private void setTotalTimeText(String text)
    {
        if (totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(text);
    }

    /**
     * Null or empty messages show nothing; otherwise the single kept toast is given the new text
     * and shown again.
     */
    private void showToast(String message)
    {
        if ((message != null) && (message.length() > 0))
        {
            if (messageToast == null)
                messageToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (messageToast != null)
            {
                messageToast.setText(message);
                messageToast.show();
            }
        }
    }

    /**
     * Builds an AUTOMATIC playlist with the stored shuffle and repeat modes, sets it as the
     * manager's current playlist, and starts the EXPAND action with the track resource array ids;
     * the result arrives as PLAYLIST_EXPANDED or ERROR in PlaylistManagerReceiver.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.garrotro.megamix.Audio233204.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio233204_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        // Same id as the playlist onCreate builds for the non-expandable case.
        builder.id = "Audio233204/playlist_715593_634419_233204";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.order = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerName = getClass().getName();
        // Set statically before the intent starts; the receiver later reads the result back
        // through getCurrentPlaylist.
        Audio233204_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.garrotro.megamix.PlaylistManager.extra.FILES_RES_ID", R.array.Audio233204_track_files);
        intent.putExtra("com.garrotro.megamix.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio233204_track_titles);
        intent.putExtra("com.garrotro.megamix.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio233204_track_descriptions);
        intent.putExtra("com.garrotro.megamix.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio233204_track_types);
        intent.putExtra("com.garrotro.megamix.PlaylistManager.extra.FILENAME", "Audio233204_playlist.json");
        // Asks the manager to write the expanded list to the JSON file, which is why the EXPANDED
        // handler does not save again.
        intent.putExtra("com.garrotro.megamix.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The refresh progress stays shown until the EXPANDED or ERROR_EXPANDING broadcast calls
        // hideRefreshButton.
        showRefreshButton();
    }

    /**
     * Asks the manager to load the saved JSON playlist if it is no older than maxAgeMillisecs;
     * PLAYLIST_LOADED installs it and PLAYLIST_NOT_LOADED falls back to expandPlaylist. onCreate
     * and onRestart pass 24*60*60*1000 = 86,400,000 ms, one day.
     */
    private void loadPlaylist(long maxAgeMillisecs)
    {
        Intent intent = new Intent("com.garrotro.megamix.Audio233204.PlaylistManager.action.LOAD",
                null,
                this,
                Audio233204_PlaylistManager.class);

        intent.putExtra("com.garrotro.megamix.PlaylistManager.extra.FILENAME", "Audio233204_playlist.json");
        intent.putExtra("com.garrotro.megamix.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    /**
     * Publishes the current playlist to the manager statically, then starts SAVE to the JSON file;
     * onStop and the LOADED handler call it.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.garrotro.megamix.Audio233204.PlaylistManager.action.SAVE",
                null,
                this,
                Audio233204_PlaylistManager.class);

        intent.putExtra("com.garrotro.megamix.PlaylistManager.extra.FILENAME", "Audio233204_playlist.json");
        Audio233204_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Creates the adapter on the first call and afterwards only swaps its playlist, then scrolls
     * to the saved listIndex, which defaults to 0.
     */
    private void refreshList()
    {
        SharedPreferences prefs;

        if (recyclerView != null)
        {
            if (recyclerView.getAdapter() == null)
                recyclerView.setAdapter(new PlaylistAdapter(this,
                        this,
                        this,
                        playlist, R.layout.audio_list_row_audio233204));
            else
            {
                PlaylistAdapter adapter = ((PlaylistAdapter)recyclerView.getAdapter());
                if (adapter != null)
                    adapter.setPlaylist(playlist);
            }

            prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                // listIndex is written by savePlaybackState into the same getPreferences file.
                int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null)
                    layoutManager.scrollToPosition(listIndex);
            }

            if (pendingSync && (playlist != null) && (audioService != null))
            {
                boolean isSame = playlist.isSameAs(audioService.getPlaylist());
                // Starts track 0 when the service is stopped, or paused on a different playlist; a
                // service paused on this list, or playing anything, is left alone.
                if (audioService.isStopped() || (audioService.isPaused() && !isSame))
                    playTrackAt(0);
                pendingSync = false;
            }
        }
    }

    /**
     * True when the service is connected and its playlist isSameAs this screen's, in any playback
     * state; broadcast handling, the seek bar and prev/next all depend on it.
     */
    private boolean isPlayingPlaylist()
    {
        return ((audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist()));
    }

    @Override
    public final void onItemClick(int itemIndex) {
        // Negative indexes are ignored.
        if (itemIndex >= 0)
        {
            playTrackAt(itemIndex);
            Audio233204.analyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Settings.System.canWrite exists from API 23; earlier versions grant the write-settings
     * permission at install, so true is returned.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= 23)
            return Settings.System.canWrite(this);
        else
            return true;
    }

    /**
     * Both buttons use the same listener, which switches on the button id; the cancel listener
     * covers back and taps outside.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener onClickListener,
                                      DialogInterface.OnCancelListener onCancelListener)
    {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * Records the pending request and explains it; OK opens the system write-settings page for
     * this package, and onActivityResult continues with requestStoragePermission if access was
     * granted.
     */
    private void requestSettingsPermission(int requestCode, int audioPosition)
    {
        pendingSoundType = requestCode;
        pendingTrackIndex = audioPosition;
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
        {
            public final void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                    {
                        // The package uri opens the page for this app only.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.garrotro.megamix"));
                        startActivityForResult(intent, MANAGE_WRITE_SETTINGS);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingSoundType = -1;
                        pendingTrackIndex = -1;
                        break;
                    default:
                        pendingSoundType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
            public final void onCancel(DialogInterface dialog)
            {
                pendingSoundType = -1;
                pendingTrackIndex = -1;
            }
        };

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                listener,
                cancelListener);
    }

    //------------------------------------------------------
    // Activity override methods
    //------------------------------------------------------
    //
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;

        // Managed dialogs are created once per id and reused, with onPrepareDialog filling them on
        // each show; removeDialog discards one so the next showDialog builds it again.
        switch (id)
        {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                // Inflated without a parent because AlertDialog attaches it through setView.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface unused, int whichButton) {
                                        // OK and cancel both clear showingTrackInfo so
                                        // onSaveInstanceState stops recording the dialog as open.
                                        showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    @Override
                                    public final void onCancel(DialogInterface unused)
                                    {
                                        showingTrackInfo = false;
                                    }
                        });
                dialog = builder.create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the background task and clears pendingItem,
                // so a result that still arrives fails isPending and is dropped.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface unused) {
                        if (pendingTask != null)
                        {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio233204_activity_title);
    }


    /**
     * Inflates the controls stub, wires the buttons, sets up the list and restores saved state,
     * then either waits for a load or expansion already running, loads the saved JSON for an
     * expandable playlist, or builds the playlist directly from resource arrays.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        boolean requestTrackInfo = false;
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio233204_activity_title);
        ViewStub controls = (ViewStub)findViewById(R.id.music_controls);
        if (controls != null)
        {
            controls.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated view keeps the id from its own layout instead of taking the
            // stub's.
            controls.setInflatedId(View.NO_ID);
            View inflatedView = controls.inflate();
            if (inflatedView == null)
                controls.setVisibility(View.GONE);
        }

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton button = (ImageButton)findViewById(R.id.prev);
        if (button != null)
            button.setOnClickListener(this);
        button = (ImageButton)findViewById(R.id.next);
        if (button != null)
            button.setOnClickListener(this);
        button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null)
            button.setOnClickListener(this);
        button = (ImageButton)findViewById(R.id.indicator_repeat);
        if (button != null)
            button.setOnClickListener(this);

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // The layout must provide R.id.recycler: there is no null check here, and later code such
        // as playTrackAt and onClick also uses recyclerView directly.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Only the first call fills the resource, while the field is still -1.
        if (fallbackNameRes == -1)
            fallbackNameRes = AppUtils.getAppNameRes(this);

        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // Keys must match those written in onSaveInstanceState, spelling included.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            // A lookup that was running when the activity was destroyed is resumed:
            // requestTrackInfo later forces the saved playlist to be loaded with a max age of 0.
            if (pendingItem != null)
                requestTrackInfo = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // Restores the title text right away, before the service connects.
            if (statusText != null)
                setTrackTitle(statusText);

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }


        // Reset on every create, so a restored activity does not auto-start track 0.
        pendingSync = false;
        // If the manager is already loading or expanding, no new request is sent; its broadcast
        // will deliver the playlist to the receiver registered in onStart.
        if (!Audio233204_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio233204_track_types,
                    R.array.Audio233204_track_files);

            if (playlistExpandable)
            {
                needRefreshAction = true;
                // Passes 0 when track info is showing or pending, otherwise 86,400,000 ms (one
                // day).
                loadPlaylist(((showingTrackInfo || requestTrackInfo) ? 0 : 24L * 60 * 60 * 1000));
            }
            else
            {
                // Non-expandable tracks are built synchronously from the four resource arrays and
                // shown at once, with no manager round trip.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Audio233204/playlist_715593_634419_233204";
                builder = builder.addTracks(this,
                        R.array.Audio233204_track_files,
                        R.array.Audio233204_track_titles,
                        R.array.Audio233204_track_descriptions,
                        R.array.Audio233204_track_types);

                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.order = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerName = getClass().getName();
                playlist = builder.build();
                refreshList();
            }
        }
        else
        {
            // On a fresh start the flags are recomputed; on recreation the saved values are kept.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio233204_track_types,
                        R.array.Audio233204_track_files);
                needRefreshAction = playlistExpandable;
            }

            // Shows the refresh progress again if an expansion is still running.
            if (Audio233204_PlaylistManager.isExpanding(this))
                showRefreshButton();
        }

        // Ensure the user can adjust the volume of the music stream via the phone’s volume keys
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Add the ad layout
        AdManager.attach(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Records the display rotation at creation time.
        WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();

        // Gives the controls theme-based tints until onToolbarSwatchReady supplies the toolbar
        // colors.
        applyThemeColors(-1);
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * A primaryColor of -1 leaves the controls background unchanged, but the tints are still
     * recomputed from toolbarTextColor, or from the theme when that value is also -1.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int toolbarTextColor)
    {
        if (primaryColor != -1)
        {
            LinearLayout layout;

            toolbarColor = primaryColor;
            layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null)
                layout.setBackgroundColor(toolbarColor);
        }
        applyThemeColors(toolbarTextColor);
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();

        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share item is forced onto the action bar with its icon when shareMenuVisible is set,
        // and removed otherwise.
        if (shareMenuVisible)
        {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null)
            {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null)
                {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
            menu.removeItem(R.id.share);

        // The refresh item is kept only when needRefreshAction is set, that is for expandable
        // playlists; progressWhenReady replays a refresh animation that was requested before the
        // menu existed.
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady)
                showRefreshButton();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        switch (item.getItemId())
        {
            case R.id.share:
            {
                Intent intent;
                String shareText = "";

                // Share text is built in priority order: the service's now-playing text unless it
                // is empty or the no_track string, plus the uri for web links; otherwise the local
                // current item through describeItem; otherwise "listening to" with the app name.
                if ((audioService != null) && audioService.hasTrack())
                {
                    String trackTitle = audioService.getNowPlayingText();

                    if ((trackTitle != null) && (trackTitle.length() > 0) &&
                            !trackTitle.equals(getString(R.string.no_track)))
                        shareText = getString(R.string.listening_to, trackTitle);
                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && currentItem.isWebLink())
                    {
                        if (shareText.length() > 0)
                            shareText += " ";
                        shareText += currentItem.uri;
                    }
                }
                else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
                    shareText = describeItem(playlist.getCurrentItem());
                if (shareText.length() == 0)
                    shareText = getString(R.string.listening_to, AppUtils.getAppName(this, fallbackNameRes));

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = true;
                break;
            }
            // Stop is sent only while a service reference exists.
            case R.id.stop:
            {
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                handled = true;
                break;
            }
            // The scroll position is saved first, then the playlist is expanded again from its
            // sources.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                Audio233204.analyticsEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.PlaylistOrder.SHUFFLE, null);
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.PlaylistOrder.SEQUENTIAL, null);
                handled = true;
                break;
            // Repeat choices need a playlist; without one handled stays false and the item goes to
            // the superclass.
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            // With no current track, the list does not move and a toast says so.
            case R.id.goto_current_track:
                if ((playlist != null) && (playlist.getCurrentIndex() != -1))
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                else
                    Toast.makeText(Audio233204.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
        }

        // Items not handled here go to the superclass.
        return handled ? handled : super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Only for expandable playlists: an EXPANDED status expands again, a SAVED status reloads the
     * file if it is under a day old, and any other status does nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdManager.refreshAds();
            PlaylistStatus status = Audio233204_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
                loadPlaylist(24L * 60 * 60 * 1000);
        }
    }

    /**
     * Binds to AudioService unless bound or binding already, registers the three receivers if they
     * are not registered, and refreshes the seek bar.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerMode = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            // The START action intent with PLAYER_TYPE 0 is used only to bind here; playback is
            // requested later through separate startService calls.
            Intent intent = new Intent("com.garrotro.megamix.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.garrotro.megamix.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null)
        {
            // Service broadcasts handled by AudioServiceReceiver; CATEGORY_DEFAULT is added to the
            // filter as well.
            IntentFilter filter = new IntentFilter("com.garrotro.megamix.broadcast.STATE_CHANGED");
            filter.addAction("com.garrotro.megamix.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.garrotro.megamix.broadcast.POSITION_CHANGED");
            filter.addAction("com.garrotro.megamix.broadcast.TRACK_CHANGED");
            filter.addAction("com.garrotro.megamix.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new Audio233204.AudioServiceReceiver();
            if (audioServiceReceiver != null)
                registerReceiver(audioServiceReceiver, filter);
        }

        if (setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.garrotro.megamix.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.garrotro.megamix.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new Audio233204.SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                registerReceiver(setRingtoneReceiver, filter);
        }

        if (playlistManagerReceiver == null)
        {
            // All five playlist manager outcomes go to PlaylistManagerReceiver, including SAVED,
            // which it ignores.
            IntentFilter filter = new IntentFilter("com.garrotro.megamix.Audio233204.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.garrotro.megamix.Audio233204.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.garrotro.megamix.Audio233204.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.garrotro.megamix.Audio233204.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.garrotro.megamix.Audio233204.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new Audio233204.PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                registerReceiver(playlistManagerReceiver, filter);
        }

        // audioService may still hold the reference kept from before onStop, so the seek bar can
        // be refreshed before the new binding completes.
        updateSeekBar();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * Each time the screen leaves the foreground, the scroll position, playback state and current
     * track are saved.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaybackState();

        retainingInstance = false;
    }

    /**
     * Marks that the activity is being kept for a configuration change; onPause sets the flag back
     * to false.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache sync task, unbinds, unregisters all receivers, and clears view references.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        // The save is skipped while the manager is busy so two writes to the same JSON file do not
        // overlap.
        if (playlistExpandable && !Audio233204_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        if (syncTask != null)
        {
            syncTask.cancel(true);
            syncTask = null;
        }

        // A bind still on its way is undone too; onStart binds again.
        if (serviceBound || serviceBindRequested)
        {
            // unbindService runs only while a bind is recorded, and both flags are cleared so the
            // next onStart binds again.
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (audioServiceReceiver != null)
        {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null)
        {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null)
        {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Drop view references held across the stop
        titleView = null;
        seekBar = null;
        // The refresh progress is collapsed here; onCreate or a later broadcast shows it again if
        // an expansion is still running.
        hideRefreshButton();
        // The service connection starts it again when the screen comes back to a paused track.
        if (blinkTimer != null)
            blinkTimer.stop();
    }

    /**
     * Cancels any track info task and clears pendingItem, so a late listener callback fails
     * isPending and does nothing.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (pendingTask != null)
        {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
    }

    /**
     * Back from the write-settings page: if access is now granted and a request is pending, it
     * continues to the storage permission step with the saved type and track; otherwise the
     * request is forgotten.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode) {
            case MANAGE_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    if ((pendingSoundType != -1) &&
                            (pendingTrackIndex != -1))
                        requestStoragePermission(pendingSoundType, pendingTrackIndex);
                }
                else {
                    pendingSoundType = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The track comes from pendingTrackIndex; a denial, or an empty result array when the request
     * was interrupted, applies nothing, and the pending state is cleared in every case, unknown
     * codes included.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults)
    {
        switch (requestCode) {
            case PERMISSION_WRITE_RINGTONE:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    setAsRingtoneType(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case PERMISSION_WRITE_NOTIFICATION:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    setAsRingtoneType(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case PERMISSION_WRITE_ALARM:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    setAsRingtoneType(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        pendingSoundType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Checks the submenu entries that match the shuffle and repeat modes stored in preferences,
     * each time the menu is about to be shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Reflect the current shuffle and repeat state in the menu

        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu submenu = shuffleItem.getSubMenu();
            if (submenu != null) {
                // Any order other than SEQUENTIAL checks the shuffle-on entry.
                int checkId = (getShuffleMode() == Playlist.PlaylistOrder.SEQUENTIAL) ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem active = submenu.findItem(checkId);
                if (active != null)
                    active.setChecked(true);
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu submenu = repeatItem.getSubMenu();
            if (submenu != null) {
                int checkId;
                switch (getRepeatMode()) {
                    case OFF:
                        checkId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        checkId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkId = R.id.repeat_mode_all;
                        break;
                    default:
                        checkId = R.id.repeat_mode_off;
                        break;
                }

                MenuItem active = submenu.findItem(checkId);
                if (active != null)
                    active.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles taps on the transport buttons and the two indicators; other view ids do nothing.
     */
    @Override
    public void onClick(View v)
    {
        if (v != null)
        {
            Intent intent;
            switch (v.getId())
            {
                case R.id.play:
                    if (audioService != null)
                    {
                        // Hands this screen's playlist to the service before play, so the service
                        // switches to this list; the index is the local current index, or 0 when
                        // there is no playlist.
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                        intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        intent.putExtra("com.garrotro.megamix.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                        intent.putExtra("com.garrotro.megamix.extra.PLAYER_TYPE", 0);
                        startService(intent);

                        Audio233204.analyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                case R.id.pause:
                    if (audioService != null)
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    break;
                case R.id.stop:
                    if (audioService != null)
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    break;
                // When the service plays this list it is asked to move; otherwise only the local
                // cursor moves and the list redraws, with nothing played.
                case R.id.prev:
                    if (isPlayingPlaylist())
                        startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                    else if (playlist != null)
                    {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    break;
                // Same pattern as prev, with a MANUAL advance on the local list when the service
                // plays something else.
                case R.id.next:
                    if (isPlayingPlaylist())
                        startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                    else if (playlist != null)
                    {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    break;
                case R.id.indicator_shuffle:
                    // Toggles between the two orders, reading the current one from preferences.
                    if (getShuffleMode() == Playlist.PlaylistOrder.SEQUENTIAL)
                        setShuffleMode(Playlist.PlaylistOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    else
                        setShuffleMode(Playlist.PlaylistOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    break;
                case R.id.indicator_repeat:
                    // The indicator cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a
                    // toast at each step.
                    Playlist.RepeatMode mode = getRepeatMode();
                    switch (mode)
                    {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                    }
                    break;
            }
        }
    }

    //------------------------------------------------------
    // Handle various events
    //------------------------------------------------------
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id carries the playlist position given by onItemContextMenu; an id of -1 goes
        // to the superclass untouched.
        int trackNumber = item.getItemId();
        boolean handled = trackNumber != -1;
        if (handled)
        {
            switch (item.getGroupId())
            {
                // Without write-settings access the request goes first through the settings page
                // (requestSettingsPermission); otherwise it goes straight to the storage
                // permission step.
                case CONTEXT_MENU_RINGTONE:
                    if (ringtoneEnabled)
                    {
                        if (canWriteSettings())
                            requestStoragePermission(PERMISSION_WRITE_RINGTONE, trackNumber);
                        else
                            requestSettingsPermission(PERMISSION_WRITE_RINGTONE, trackNumber);
                    }
                    break;
                case CONTEXT_MENU_NOTIFICATION:
                    if (notificationEnabled)
                    {
                        if (canWriteSettings())
                            requestStoragePermission(PERMISSION_WRITE_NOTIFICATION, trackNumber);
                        else
                            requestSettingsPermission(PERMISSION_WRITE_NOTIFICATION, trackNumber);
                    }
                    break;
                case CONTEXT_MENU_ALARM:
                    if (alarmEnabled)
                    {
                        if (canWriteSettings())
                            requestStoragePermission(PERMISSION_WRITE_ALARM, trackNumber);
                        else
                            requestSettingsPermission(PERMISSION_WRITE_ALARM, trackNumber);
                    }
                    break;
                // Shares the row's describeItem text, or "listening to" with the app name when
                // that text is empty; a missing playlist or item shows an error toast and nothing
                // is shared.
                case CONTEXT_MENU_SHARE:
                    if (shareEnabled)
                    {
                        String name;
                        Intent intent = null;

                        if (playlist != null)
                        {
                            AudioItem audioItem = playlist.get(trackNumber);
                            if (audioItem != null)
                            {
                                name = describeItem(audioItem);
                                if (name.length() == 0)
                                    name = getString(R.string.listening_to, AppUtils.getAppName(this, fallbackNameRes));
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, name);
                            }
                            else
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                        else
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        if (intent != null)
                            startActivity(intent);
                    }
                    break;
                case CONTEXT_MENU_START:
                    playTrackAt(trackNumber);
                    Audio233204.analyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Group 15 is handled exactly like CONTEXT_MENU_START.
                case 15:
                    playTrackAt(trackNumber);
                    Audio233204.analyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Only records the item and opens the progress dialog; onPrepareDialog picks the
                // lookup task from pendingItem.
                case CONTEXT_MENU_TRACK_INFO:
                    if (playlist != null)
                    {
                        AudioItem item1 = playlist.get(trackNumber);
                        if (item1 != null)
                        {
                            item1.stream.isLive();
                            pendingItem = item1;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                // Download and cache differ only in the flag: DOWNLOAD passes true where CACHE
                // passes false, in the direct call's last argument and in the AUTOPLAY extra
                // alike; live streams and items that are not cacheable are skipped.
                case CONTEXT_MENU_DOWNLOAD:
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.get(trackNumber);
                        if ((audioItem != null) && audioItem.isCacheable() && !audioItem.stream.isLive())
                        {
                            if (audioCacheService != null)
                                audioCacheService.download(audioItem.uri, false, true);
                            else
                            {
                                Intent intent = new Intent("com.garrotro.megamix.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.garrotro.megamix.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.garrotro.megamix.extra.AUTOPLAY", true);
                                startService(intent);
                            }

                            Audio233204.analyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case CONTEXT_MENU_CACHE:
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.get(trackNumber);
                        if ((audioItem != null) && audioItem.isCacheable() && !audioItem.stream.isLive())
                        {
                            if (audioCacheService != null)
                                audioCacheService.download(audioItem.uri, false, false);
                            else
                            {
                                Intent intent = new Intent("com.garrotro.megamix.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.garrotro.megamix.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.garrotro.megamix.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                // Cancelling needs the bound cache service; without it nothing is sent.
                case CONTEXT_MENU_DECACHE:
                    if ((playlist != null) && (audioCacheService != null))
                    {
                        AudioItem audioItem = playlist.get(trackNumber);
                        if (audioItem != null)
                            audioCacheService.cancelDownload(audioItem.uri);
                    }
                    break;
                // Deletes the cached file for the row's uri, directly or through the DELETE
                // intent.
                case CONTEXT_MENU_DELETE:
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.get(trackNumber);
                        if (audioItem != null)
                        {
                            if (audioCacheService != null)
                                audioCacheService.deleteFile(audioItem.uri);
                            else
                            {
                                Intent intent = new Intent("com.garrotro.megamix.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.garrotro.megamix.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                // Pause goes to the service only when this row is the current track of the
                // playlist the service is playing.
                case CONTEXT_MENU_PLAYPAUSE:
                    if ((audioService != null) && (playlist != null))
                    {
                        boolean workingActiveTrackRow = playlist.isSameAs(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(trackNumber);
                        if (workingActiveTrackRow)
                        {
                            audioService.retryCount = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        }
                    }
                    break;
                case CONTEXT_MENU_STOP:
                    if ((audioService != null) && (playlist != null))
                    {
                        boolean workingActiveTrackRow = playlist.isSameAs(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(trackNumber);
                        if (workingActiveTrackRow)
                        {
                            audioService.retryCount = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        }
                    }
                    break;
                // For the active row the service seeks to 0 and the cached progress resets; for
                // any other row only the cached progress resets, which needs a bound cache
                // service. The list redraws only if one of these happened.
                case CONTEXT_MENU_SEEKTO_ZERO:
                    if ((audioService != null) && (playlist != null))
                    {
                        boolean changed = false;
                        boolean workingActiveTrackRow = playlist.isSameAs(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(trackNumber);
                        if (workingActiveTrackRow)
                        {
                            audioService.retryCount = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null)
                                audioCacheService.setProgress(playlist.uriAt(trackNumber), 0);
                            changed = true;
                        }
                        else if (audioCacheService != null)
                        {
                            audioCacheService.setProgress(playlist.uriAt(trackNumber), 0);
                            changed = true;
                        }

                        if (changed)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                // Unknown groups return the superclass result straight away.
                default:
                    return super.onContextItemSelected(item);

            }
        }
        else
            handled = super.onContextItemSelected(item);
        return handled;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        // DIALOG_TRACK_INFO is refilled from the trackInfo* fields; DIALOG_GETTING_TRACK_INFO
        // starts the lookup for pendingItem.
        if (id == DIALOG_TRACK_INFO)
        {
            // If the info is not marked as showing or the view is missing, the dialog keeps its
            // earlier content.
            if (showingTrackInfo && (trackInfoView != null))
            {
                TextView titleTextView;
                View cellHeadingView;
                View thinLineView;
                TextView cellTextView;

                titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null)
                {
                    // An empty title shows the track_has_no_title string instead.
                    if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
                        titleTextView.setText(trackInfoTitle);
                    else
                        titleTextView.setText(getString(R.string.track_has_no_title));
                }

                cellHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                thinLineView = trackInfoView.findViewById(R.id.artist_line);
                cellTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                // Each row's heading, divider and text are shown or hidden together, depending on
                // whether its value is non-empty.
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
                {
                    if (cellHeadingView != null)
                        cellHeadingView.setVisibility(View.VISIBLE);
                    if (thinLineView != null)
                        thinLineView.setVisibility(View.VISIBLE);
                    if (cellTextView != null)
                    {
                        cellTextView.setText(trackInfoArtist);
                        cellTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (cellHeadingView != null)
                        cellHeadingView.setVisibility(View.GONE);
                    if (thinLineView != null)
                        thinLineView.setVisibility(View.GONE);
                    if (cellTextView != null)
                        cellTextView.setVisibility(View.GONE);
                }

                // Album
                cellHeadingView = trackInfoView.findViewById(R.id.album_heading);
                thinLineView = trackInfoView.findViewById(R.id.album_line);
                cellTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
                {
                    if (cellHeadingView != null)
                        cellHeadingView.setVisibility(View.VISIBLE);
                    if (thinLineView != null)
                        thinLineView.setVisibility(View.VISIBLE);
                    if (cellTextView != null)
                    {
                        cellTextView.setText(trackInfoAlbum);
                        cellTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (cellHeadingView != null)
                        cellHeadingView.setVisibility(View.GONE);
                    if (thinLineView != null)
                        thinLineView.setVisibility(View.GONE);
                    if (cellTextView != null)
                        cellTextView.setVisibility(View.GONE);
                }

                // Year
                cellHeadingView = trackInfoView.findViewById(R.id.year_heading);
                thinLineView = trackInfoView.findViewById(R.id.year_line);
                cellTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
                {
                    if (cellHeadingView != null)
                        cellHeadingView.setVisibility(View.VISIBLE);
                    if (thinLineView != null)
                        thinLineView.setVisibility(View.VISIBLE);
                    if (cellTextView != null)
                    {
                        cellTextView.setText(trackInfoYear);
                        cellTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (cellHeadingView != null)
                        cellHeadingView.setVisibility(View.GONE);
                    if (thinLineView != null)
                        thinLineView.setVisibility(View.GONE);
                    if (cellTextView != null)
                        cellTextView.setVisibility(View.GONE);
                }

                // Shoutcast
                cellHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                thinLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                cellTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
                {
                    if (cellHeadingView != null)
                        cellHeadingView.setVisibility(View.VISIBLE);
                    if (thinLineView != null)
                        thinLineView.setVisibility(View.VISIBLE);
                    if (cellTextView != null)
                    {
                        cellTextView.setText(trackInfoShoutcast);
                        cellTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (cellHeadingView != null)
                        cellHeadingView.setVisibility(View.GONE);
                    if (thinLineView != null)
                        thinLineView.setVisibility(View.GONE);
                    if (cellTextView != null)
                        cellTextView.setVisibility(View.GONE);
                }

                // Description
                cellHeadingView = trackInfoView.findViewById(R.id.description_heading);
                thinLineView = trackInfoView.findViewById(R.id.description_line);
                cellTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
                {
                    if (cellHeadingView != null)
                        cellHeadingView.setVisibility(View.VISIBLE);
                    if (thinLineView != null)
                        thinLineView.setVisibility(View.VISIBLE);
                    if (cellTextView != null)
                    {
                        cellTextView.setText(trackInfoDescription);
                        cellTextView.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after layout, putting back the position
                        // saved in trackInfoScrollY.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (cellHeadingView != null)
                        cellHeadingView.setVisibility(View.GONE);
                    if (thinLineView != null)
                        thinLineView.setVisibility(View.GONE);
                    if (cellTextView != null)
                        cellTextView.setVisibility(View.GONE);
                }
            }
        }
        else if (id == DIALOG_GETTING_TRACK_INFO)
        {
            // Each time the progress dialog is prepared, a new lookup starts for the item recorded
            // in pendingItem.
            final AudioItem item = pendingItem;
            if (item != null)
            {
                // Live streams are queried for Shoutcast metadata
                if (item.stream.isLive())
                {
                    // Live streams get a remote query only when hasNewHtml accepts the uri;
                    // otherwise empty Shoutcast info is shown right away.
                    if (hasNewHtml(item.uri))
                    {
                        pendingItem = item;
                        RemoteTrackInfoTask task = new RemoteTrackInfoTask(new TrackInfoTask.TrackInfoTaskListener()
                        {
                            public final void onTrackInfoReady(String uri, ShoutcastInfo info, String description)
                            {
                                // Results for an item that is no longer pending, for example after
                                // the dialog was cancelled, are dropped.
                                if (isPending(item))
                                    showTrackInfo(item, info);
                            }

                            public final void onTrackInfoFailed(String uri, String html, Throwable e)
                            {
                                // The failure's HTML is stored and later checked by hasNewHtml.
                                lastBadHtml = html;
                                if (isPending(item))
                                    showTrackInfo(item, ShoutcastInfo.empty());
                            }

                            public final boolean isPending(AudioItem aItem)
                            {
                                if (pendingItem == null)
                                    return false;
                                else
                                    return aItem.matches(pendingItem);
                            }
                        });
                        pendingTask = task;
                        task.execute(new String[] { item.uri });
                    }
                    else
                        showTrackInfo(item, ShoutcastInfo.empty());
                }
                else
                {
                    pendingItem = item;
                    TrackInfoTask.TrackInfoTaskListener listener = new TrackInfoTask.TrackInfoTaskListener()
                    {
                        public final void onTrackInfoReady(String uri, ShoutcastInfo info, String description)
                        {
                            if (isPending(item))
                                showTrackInfo(item, info);
                        }

                        public final void onTrackInfoFailed(String uri, String html, Throwable e)
                        {
                            lastBadHtml = html;
                            if (isPending(item))
                                showTrackInfo(item, ShoutcastInfo.empty());
                        }

                        public final boolean isPending(AudioItem aItem)
                        {
                            if (pendingItem == null)
                                return false;
                            else
                                return aItem.matches(pendingItem);
                        }
                    };
                    // Assets are opened through AssetManager; files and other uris go to
                    // FileInfoTask with the uri as given.
                    if (item.isAsset())
                    {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        pendingTask = task;
                        try
                        {
                            AssetManager amgr = getAssets();
                            String filename = item.uri;
                            // Null while a recreated screen's list still loads, which opens the uri as is.
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null)
                            {
                                // A non-empty folder is prefixed, so folder "audio" and uri
                                // "a.mp3" open "audio/a.mp3".
                                if (!"".equals(folder))
                                    filename = folder + "/" + filename;
                            }
                            AssetFileDescriptor afd = amgr.openFd(filename);
                            task.execute(afd);
                        }
                        catch (IOException ex)
                        {
                            // On IOException the pending state is cleared and the progress dialog
                            // removal is posted, so it runs after the current showDialog call has
                            // returned.
                            ex.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;
                            if (handler != null)
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public final void run()
                                    {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                    }
                                });
                        }
                    }
                    else
                    {
                        FileInfoTask task = new FileInfoTask(listener);
                        pendingTask = task;
                        task.execute(new String[] { item.uri });
                    }
                }
            }
            else
            {
                // With no pending item, for example when nothing was recorded, the progress dialog
                // is removed at once through the handler.
                if (handler != null)
                    handler.post(new Runnable()
                    {
                        @Override
                        public final void run()
                        {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
            }
        }
    }

    /**
     * Null gives false, which makes onPrepareDialog skip the remote query; otherwise true unless
     * the uri equals the stored lastBadHtml.
     */
    private boolean hasNewHtml(String streamUrl)
    {
        return (streamUrl != null) && !streamUrl.equals(lastBadHtml);
    }

    /**
     * Clears the pending task and item at once, then posts to the handler a runnable that removes
     * the progress dialog, fills the trackInfo* fields and shows DIALOG_TRACK_INFO.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo result)
    {
        pendingTask = null;
        pendingItem = null;
        if (handler != null)
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    String CR = System.getProperty("line.separator");

                    // The result is compared by reference with ShoutcastInfo.empty(); both failure
                    // paths pass that value, which leads to the plain-title branch.
                    if ((result != null) && (result != ShoutcastInfo.empty()))
                    {
                        // With title "Radio" and stream title "Now", the dialog title is "Radio",
                        // two line separators, then "Now".
                        if (result.getStreamTitle().length() > 0)
                            trackInfoTitle = item.title + CR + CR + result.getStreamTitle();
                        else
                            trackInfoTitle = item.title;

                        StringBuilder buffer = new StringBuilder();

                        // A status of 0 reads as offline and any other value as online, followed
                        // by listener counts, peak, maximum and bitrate lines.
                        buffer.append(result.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline));
                        buffer.append(CR);
                        buffer.append(getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners));
                        buffer.append(CR);
                        buffer.append(getString(R.string.metadata_peak_listeners, result.peakListeners));
                        buffer.append(CR);
                        buffer.append(getString(R.string.metadata_max_listeners, result.maxListeners));
                        buffer.append(CR);
                        buffer.append(getString(R.string.metadata_bitrate, result.bitrate));

                        trackInfoShoutcast = buffer.toString();
                    }

                    else
                    {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are cleared on every result, so onPrepareDialog hides
                    // those rows; the description comes from the item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    // The flag is set before showDialog, so onPrepareDialog fills the view.
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    hasNewHtml(item.uri);
                }
            });
    }
    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Saves the pending lookup, dialog contents, refresh state and title under the keys onCreate
     * reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if (pendingItem != null)
            outState.putParcelable("GettingTrackInfo", pendingItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null))
        {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null)
            {
                // The scroll offset is read live from the dialog view, so a recreated dialog
                // reopens at the same place.
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Restoring is done in onCreate; this override only calls the superclass.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Builds the row's context menu: the header uses the track title, track info is offered for
     * any existing item, and the ringtone entry also needs telephony; an invalid position gets no
     * entries.
     */
    @Override
    public final void onItemContextMenu(ContextMenu menu, int targetPosition)
    {
        AudioItem audioItem;
        if ((playlist != null) && playlist.isValidIndex(targetPosition))
        {
            audioItem = playlist.get(targetPosition);
            if (audioItem != null)
            {
                menu.setHeaderTitle(audioItem.title);
                menu.add(CONTEXT_MENU_TRACK_INFO, targetPosition, 0, R.string.audio_context_menu_track_info);
            }
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            if (ringtoneEnabled && isTelephonyAvailable())
                menu.add(CONTEXT_MENU_RINGTONE, targetPosition, 0, R.string.audio_context_menu_ringtone);
            if (notificationEnabled)
                menu.add(CONTEXT_MENU_NOTIFICATION, targetPosition, 0, R.string.audio_context_menu_notification_sound);
            if (alarmEnabled)
                menu.add(CONTEXT_MENU_ALARM, targetPosition, 0, R.string.audio_context_menu_alarm_sound);
            if (shareEnabled)
                menu.add(CONTEXT_MENU_SHARE, targetPosition, 0, R.string.audio_context_menu_share);

        }
    }

    //------------------------------------------------------
    // Utility methods
    //------------------------------------------------------
    private void showRefreshButton()
    {
        // Before the menu exists only the request is remembered; onCreateOptionsMenu replays it
        // once the refresh item is found.
        if (refreshMenuItem != null)
        {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        }
        else
            progressWhenReady = true;
    }

    /**
     * Collapses the refresh action view if there is one and clears any request still waiting.
     */
    void hideRefreshButton()
    {
        if (refreshMenuItem != null)
            MenuItemCompat.collapseActionView(refreshMenuItem);
        progressWhenReady = false;
    }

    /**
     * Reads the stored order name, with SEQUENTIAL's name as default; valueOf throws
     * IllegalArgumentException for a stored name not in the enum. The playlist, service and
     * SEQUENTIAL fallbacks apply only if getSharedPreferences returns null.
     */
    private Playlist.PlaylistOrder getShuffleMode()  {
        Playlist.PlaylistOrder order = null;
        SharedPreferences sp = getSharedPreferences("com.garrotro.megamix.AudioActivity", MODE_PRIVATE);
        if (sp != null)
            order = Playlist.PlaylistOrder.valueOf(sp.getString(PREF_PLAYLIST_ORDER,
                    Playlist.PlaylistOrder.SEQUENTIAL.name()));
        if (order == null) {
            if (playlist != null)
                order = playlist.order;
            else if (audioService != null)
                order = audioService.getPlaylistOrder();
            else
                order = Playlist.PlaylistOrder.SEQUENTIAL;
        }
        return order;
    }

    /**
     * Same lookup as getShuffleMode for the repeat mode, with OFF as the stored default and as the
     * last fallback.
     */
    private Playlist.RepeatMode getRepeatMode()  {
        Playlist.RepeatMode mode = null;
        SharedPreferences sp = getSharedPreferences("com.garrotro.megamix.AudioActivity", MODE_PRIVATE);
        if (sp != null)
            mode = Playlist.RepeatMode.valueOf(sp.getString(PREF_REPEAT_MODE,
                    Playlist.RepeatMode.OFF.name()));
        if (mode == null) {
            if (playlist != null)
                mode = playlist.repeatMode;
            else if (audioService != null)
                mode = audioService.getRepeatMode();
            else
                mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    /**
     * Stores the first fully visible row, or 0 when none is, as listIndex for refreshList, plus
     * the playback state name and current index when a playlist exists.
     */
    private void savePlaybackState()
    {
        int position;
        if (layoutManager != null)
        {
            position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION)
                position = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null)
                {
                    prefsEditor.putInt("listIndex", position);
                    if (playlist != null)
                    {
                        prefsEditor.putString("playerState", playlist.playbackState.name());
                        prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    prefsEditor.commit();
                }
            }
        }
    }


    //------------------------------------------------------
    // Audio service connection
    //------------------------------------------------------
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        // Takes the service from the binder, refreshes the seek bar, resumes blinking if paused,
        // and reconciles playlists: an empty service list receives this one, and a matching one
        // replaces the local object so both sides share the same current index.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder)
        {
            Audio233204.this.audioService = ((AudioService)((ServiceBinder)binder).service.get());
            Audio233204.this.serviceBound = true;
            updateSeekBar();
            // A service paused on any playlist restarts the time blink here, since onStop stopped
            // it.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                if (blinkTimer != null)
                    blinkTimer.start();

            // In case the service was killed and restored
            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0))
                {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSameAs(servicePlaylist))
                {
                    // From here on the local field and the service hold the same object, and the
                    // adapter is switched to it as well.
                    playlist = servicePlaylist;
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);

                    // Refresh playlist
                    PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (playlistAdapter != null)
                        playlistAdapter.setPlaylist(servicePlaylist);
                }
                // A pending start runs once the service exists, and is then cleared.
                if (pendingSync)
                {
                    playTrackAt(0);
                    pendingSync = false;
                }
            }
            // The indicators are repainted from preferences, not from the service.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            // Only the flag is cleared: audioService keeps its reference and serviceBindRequested
            // stays true, so onStart does not bind again until onStop resets both.
            Audio233204.this.serviceBound = false;
        }
    };

    //------------------------------------------------------
    // Audio cache service connection
    //------------------------------------------------------
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder b)
        {
            // Takes the service from the binder and loads this screen's own cache file.
            audioCacheService = ((AudioCacheService)((ServiceBinder)b).service.get());
            cacheServiceBound = true;
            audioCacheService.loadCache("Audio233204_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheServiceBound = false;
            cacheRequest = null;
        }
    };

    // Blinks the current time while paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        @Override
        public final void run()
        {
            // Nothing happens until currentTimeView has been found; each tick shows or hides it,
            // then flips blinkVisible for the next one.
            if (currentTimeView != null)
            {
                if (blinkVisible)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    //------------------------------------------------------
    // Seek bar
    //------------------------------------------------------
    private void updateSeekBar()
    {
        // Looked up again on each call, which replaces the reference onStop cleared.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            // The bar is disabled whenever the service is absent or plays another playlist, so
            // dragging cannot seek someone else's track.
            if ((audioService == null) || !isPlayingPlaylist())
                seekBar.setEnabled(false);
            else
            {
                seekBar.setEnabled(true);

                if (audioService.hasTrack())
                {
                    seekBar.setMax(audioService.getDuration());
                    if (titleView == null)
                        setTrackTitle(audioService.getNowPlayingText());
                    int position = audioService.getPosition();
                    // A position of -1 shows as 0:00 with the bar at the start; a duration of -1
                    // likewise shows 0:00 as the total.
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1)
                        setTotalTimeText(TimeFormat.format(duration));
                    else
                        setTotalTimeText("0:00");
                    // While playing, seekUpdater is posted one second later and keeps rescheduling
                    // itself.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(seekUpdater, 1000L);
                }
                else
                    seekBar.setProgress(0);

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    //------------------------------------------------------
                    // Track position change handler
                    //------------------------------------------------------
                    @Override
                    public final void onProgressChanged(SeekBar s, int progress, boolean fromUser)
                    {
                        // Only user drags seek; when the service is on another playlist, the label
                        // still follows the thumb but no seek is sent.
                        if (fromUser)
                        {
                            if (audioService != null)
                            {
                                if (isPlayingPlaylist())
                                    audioService.seekTo(progress);
                                setCurrentTimeText(TimeFormat.format(progress));
                            }
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar s) {

                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar s) {

                    }
                });
                updateTransportButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Refreshes position and time once per second, and reposts itself only while the service is
     * playing; a null seekBar, as after onStop, ends the cycle.
     */
    private Runnable seekUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getPosition();
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                        seekBar.postDelayed(seekUpdater, 1000L);
                }
            }
        }
    };

    //------------------------------------------------------
    // Broadcast receivers
    //------------------------------------------------------
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    // True when the service is idle or already on the given playlist
    private boolean isServiceOnPlaylist(Playlist localPlaylist)
    {
        // A missing service gives false, a service with no playlist gives true, and otherwise
        // isSameAs against the given playlist decides.
        if ((audioService == null) ||
                (audioService.getPlaylist() != null) && !audioService.getPlaylist().isSameAs(localPlaylist))
        {
            return false;

        }
        else
        {
            return true;
        }
    }

    /**
     * Installs playlists the manager has loaded or expanded, falls back to expanding when loading
     * fails, and hides the refresh progress when expansion ends or fails.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            Playlist.RepeatMode repeatMode;
            Playlist.PlaylistOrder shuffleOrder;
            Playlist loadedPlaylist;

            if ("com.garrotro.megamix.Audio233204.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Worked out before the playlist is replaced, so it compares the service with the
                // previous local list.
                boolean syncWithService = isServiceOnPlaylist(playlist);
                repeatMode = getRepeatMode();
                shuffleOrder = getShuffleMode();
                loadedPlaylist = Audio233204_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    // The stored shuffle and repeat preferences override the modes carried by the
                    // loaded playlist.
                    playlist.repeatMode = repeatMode;
                    playlist.order = shuffleOrder;
                    syncPlaylistWithService();
                    // Refresh view
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded list goes straight back through savePlaylist.
                    savePlaylist();

                    // If the service was idle or on the previous local list, it is handed the new
                    // one.
                    if (syncWithService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    updateSeekBar();
                    // Blinking resumes if the service is paused on this list.
                    if ((audioService != null) && isPlayingPlaylist())
                    {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                            if (blinkTimer != null)
                                blinkTimer.start();
                    }
                }
            }
            else if ("com.garrotro.megamix.Audio233204.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
                expandPlaylist();
            else if ("com.garrotro.megamix.Audio233204.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same install steps as LOADED, without the save, since the EXPAND request already
                // asked the manager to save.
                boolean syncWithService = isServiceOnPlaylist(playlist);
                repeatMode = getRepeatMode();
                shuffleOrder = getShuffleMode();
                loadedPlaylist = Audio233204_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.order = shuffleOrder;
                    syncPlaylistWithService();
                    // Refresh view
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (syncWithService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                hideRefreshButton();
            }
            else if ("com.garrotro.megamix.Audio233204.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                // Nothing to do
            }
            else if ("com.garrotro.megamix.Audio233204.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String result = intent.getStringExtra("com.garrotro.megamix.PlaylistManager.extra.STATUS");
                if (result != null)
                {
                    // Only ERROR_EXPANDING has an effect: it ends the refresh progress.
                    PlaylistStatus status = PlaylistStatus.valueOf(result);
                    switch (status)
                    {
                        case ERROR_EXPANDING:
                            hideRefreshButton();
                            break;
                    }
                }
            }
        }

        /**
         * If the service holds a playlist that isSameAs this one but does not match it, the
         * service's current item is looked up in the new list, first by item and then by uri, to
         * carry the current index over; the playback state is copied, and the new list is then
         * handed to the service.
         */
        private void syncPlaylistWithService() {
            if ((audioService != null) && (playlist != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null) {
                    Playlist.checkConsistency();
                    if (!servicePlaylist.matches(playlist)) {
                        // A different playlist leaves the service untouched.
                        if (!servicePlaylist.isSameAs(playlist))
                            return;
                        int currentIndex = servicePlaylist.getCurrentIndex();
                        AudioItem playingItem;
                        // The service list's own index is trusted only if its item is the one the
                        // service is actually playing; otherwise that item is searched for. For
                        // example, an item at index 3 before and index 5 in the new list makes
                        // index 5 current.
                        if ((currentIndex == -1) ||
                                !AudioItem.same(servicePlaylist.get(currentIndex), audioService.getCurrentItem())) {
                            playingItem = audioService.getCurrentItem();
                            if (playingItem != null) {
                                currentIndex = playlist.indexOf(playingItem);
                                if (currentIndex == -1)
                                    currentIndex = playlist.indexOfUri(playingItem.uri);
                            }
                            else
                                currentIndex = -1;
                        }
                        // A search that finds nothing returns -1, which fails isValidIndex and
                        // keeps the loaded list's own index.
                        if (playlist.isValidIndex(currentIndex))
                            playlist.setCurrentIndex(currentIndex);
                    }
                    playlist.playbackState = audioService.getPlaybackState();
                }
                // Runs whenever both the service and the playlist exist, including when the
                // service had no playlist.
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.garrotro.megamix.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                // Take any action you want here
            }
            else if ("com.garrotro.megamix.SetRingtoneService.ERROR".equals(action))
            {
                // Take any action you want here
            }
        }
    }

    /**
     * Mirrors service broadcasts into the seek bar, transport buttons, time blink, title and list
     * rows, and only while the service plays this screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // Broadcasts about another playlist's playback are ignored here.
            if (!isPlayingPlaylist())
                return;

            if ("com.garrotro.megamix.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.garrotro.megamix.extra.STATE");
                intent.getIntExtra("com.garrotro.megamix.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(stateString)) {
                    // Stopped: the bar goes to zero, play is shown, blinking stops with the time
                    // left visible, and the title is cleared unless it already shows no_track.
                    case Stopped:
                        if (seekBar == null)
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updateTransportButtons(false);
                        if (blinkTimer != null) {
                            if (currentTimeView != null)
                            {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        if ((statusText != null) &&
                                !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    // Preparing: the service's now-playing text becomes the title and pause is
                    // shown.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updateTransportButtons(true);
                        if (blinkTimer != null) {
                            if (currentTimeView != null)
                            {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    // Playing: updateSeekBar restarts the one-second polling.
                    case Playing:
                        updateSeekBar();
                        updateTransportButtons(true);
                        if (blinkTimer != null) {
                            if (currentTimeView != null)
                            {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;
                    // Paused: play is shown and the current time starts to blink.
                    case Paused:
                        updateTransportButtons(false);
                        if (blinkTimer != null)
                            blinkTimer.start();
                        break;
                }
                // Rows are redrawn after every state change so they reflect the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.garrotro.megamix.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null)
                {
                    int seekPosition = intent.getIntExtra("com.garrotro.megamix.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormat.format(seekPosition));
                }
            }
            else if ("com.garrotro.megamix.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("com.garrotro.megamix.extra.NOW_PLAYING_TEXT");
                // An empty title becomes no_track; while the service is stopped, a real title is
                // replaced by "" unless the screen already shows no_track.
                if ((title == null) || (title.length() == 0))
                    title = getString(R.string.no_track);
                else if ((audioService != null) &&
                        (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) &&
                        (statusText != null) &&
                        !statusText.equals(getString(R.string.no_track)))
                    title = "";
                setTrackTitle(title);

            }
            else if (!"com.garrotro.megamix.broadcast.TRACK_CHANGED".equals(action)) {
                // TRACK_CHANGED is ignored; ERROR shows its message in the title line.
                if ("com.garrotro.megamix.broadcast.ERROR".equals(action)) {
                    String error = intent.getStringExtra("com.garrotro.megamix.extra.ERROR_MESSAGE");
                    if (error != null)
                        setTrackTitle(error);
                }
            }
        }
    }


    //------------------------------------------------------
    // Cache sync tasks
    //------------------------------------------------------
    private CacheSyncTask syncTask;
    /**
     * Background pass that reconciles cache entries with the playlist and service: downloaded
     * entries whose file is gone, or with caching off, become not downloaded; queued items are
     * auto-downloaded; PLAYING or STREAMING marks move to STOPPED unless the row is the current
     * track; the current track gets STREAMING, PLAYING or PAUSED. onPostExecute redraws the list
     * if anything changed.
     */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Must be set before execute; doInBackground reads the activity's fields from the worker
         * thread.
         */
        Audio233204 activity;

        @Override
        protected final Object doInBackground(Object... params)
        {
            boolean changed = false;
            Playlist playlist = activity.playlist;
            AudioCacheService service = activity.audioCacheService;

            if ((playlist != null) && (service != null))
            {
                boolean cachingEnabled = CachePrefs.isCachingEnabled();
                boolean autoDownloadEnabled = CachePrefs.isAutoDownloadEnabled();
                if (activity.audioService != null)
                {
                    boolean samePlaylist = playlist.isSameAs(activity.audioService.getPlaylist());
                    // For another playlist a placeholder item is used; isCurrent only counts
                    // together with samePlaylist below.
                    AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    // isCancelled is checked on each item, so cancelling in onStop ends the pass
                    // early.
                    for (int i = 0; (i < count) && !isCancelled(); i++)
                    {
                        AudioItem item = playlist.get(i);
                        if (item != null)
                        {
                            String url = item.uri;
                            boolean isCurrent = item.matches(currentItem);
                            if (service.contains(url))
                            {
                                CacheItem cacheItem = service.getItem(url);
                                if (cacheItem.downloaded)
                                {
                                    // With caching disabled, fileExists is false, so every
                                    // downloaded flag is cleared.
                                    boolean fileExists = cachingEnabled &&
                                            (activity.audioCacheService != null) &&
                                            (url != null) && (url.length() > 0) &&
                                            (new File(activity.audioCacheService.getFilePath(url)).exists());
                                    if (fileExists == false)
                                    {
                                        service.setDownloaded(url, false);
                                        changed = true;
                                    }
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                // Only QUEUED entries are downloaded, and only if cacheable and
                                // not live.
                                if (autoDownloadEnabled && (status == CacheItem.CacheState.QUEUED))
                                {
                                    if (item.isCacheable() && !item.stream.isLive())
                                        service.download(item.uri, false, false);
                                }
                                else if ((status == CacheItem.CacheState.PLAYING) || (status == CacheItem.CacheState.STREAMING))
                                {
                                    if (!samePlaylist || !isCurrent)
                                    {
                                        service.setStatus(url, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // Marking the current track happens whether or not it already had a
                            // cache entry.
                            if (samePlaylist && isCurrent)
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        service.setStatus(url, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    }
                                    else
                                    {
                                        service.setStatus(url, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    service.setStatus(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                        }
                    }
                }
                else
                {
                    // Without the audio service only the file check runs; playback marks are left
                    // as they are.
                    int count = playlist.size();
                    for (int i = 0; (i < count) && !isCancelled(); i++)
                    {
                        AudioItem item = playlist.get(i);
                        if (item != null)
                        {
                            String url = item.uri;
                            if (service.contains(url))
                            {
                                CacheItem cacheItem = service.getItem(url);
                                if (cacheItem.downloaded)
                                {
                                    boolean fileExists = cachingEnabled &&
                                            (activity.audioCacheService != null) &&
                                            (url != null) && (url.length() > 0) &&
                                            (new File(activity.audioCacheService.getFilePath(url)).exists());
                                    if (fileExists == false)
                                    {
                                        service.setDownloaded(url, false);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return new Boolean(changed);
        }


        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            boolean changed = ((Boolean) result);
            // A cancelled task does not touch the list.
            if (!isCancelled())
            {
                if (changed && (activity.recyclerView != null))
                {
                    RecyclerView.Adapter adapter;
                    adapter = activity.recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
