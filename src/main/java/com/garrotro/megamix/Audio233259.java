/*
 * Runs a playlist screen that builds or loads a Playlist, shows it through PlaylistAdapter and
 * sends play, pause, stop, next and previous requests to a bound AudioService as intents. The
 * service answers with broadcasts that AudioServiceReceiver turns into title, seek bar, time and
 * button updates, while progressUpdater polls the position each second during play. onStart binds
 * the service and registers the three receivers, and onStop undoes both.
 * Audio233259_PlaylistManager loads, expands and saves the list and reports to
 * PlaylistManagerReceiver, and shuffle and repeat choices persist in shared preferences. Context
 * menu actions cover sharing, track info, cache requests and setting a track as a system sound.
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
import android.graphics.Color;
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
 * Implements the button click listener for the control bar and the adapter's row click and row
 * context menu listeners, so every user action on this screen enters through onClick, onItemClick
 * or onItemContextMenu.
 */
public class Audio233259 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	private static boolean enabled                            = true;
	/**
	 * Keys in the "com.garrotro.megamix.AudioActivity" preferences file; the stored values are
	 * enum names, so getSavedShuffleMode and getSavedRepeatMode read them back with valueOf, which
	 * throws if a stored name matches no constant.
	 */
	private static final String SHUFFLE_MODE_KEY              = "PLAYLIST_MODE";
	private static final String REPEAT_MODE_KEY               = "REPEAT_MODE";
	/**
	 * Last text given to setTrackTitle, kept even when the title view is missing; the receiver
	 * compares it with the no_track string before blanking the title, and it is saved as
	 * "StatusText".
	 */
	private String statusText;
	/**
	 * The list shown on screen. onCreate builds it from resource arrays, the manager's load and
	 * expand broadcasts replace it, and on connect it is swapped for the service's own instance
	 * when both describe the same list; it stays null until one of these happens.
	 */
	private Playlist playlist;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Set by audioConnection when the bind completes and cleared only in onDestroy;
	 * onServiceDisconnected leaves it set.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Set by cacheConnection on connect; the cache menu actions call it directly when present and
	 * otherwise send the same request to AudioCacheService as an intent.
	 */
	private AudioCacheService cacheService;
	private boolean cacheBound;
	/**
	 * Background pass that reconciles cache records with files and playback; onStop cancels it.
	 */
	private CacheStateTask cacheStateTask;
	private AudioCacheApi cacheSession;
	/**
	 * Running fetch for the track info dialog; cancelled with the progress dialog or in onDestroy,
	 * and cleared by showTrackInfo once a result is shown.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Vertical scroll of the track info description, read from the scroll view in
	 * onSaveInstanceState and reapplied by onPrepareDialog; showTrackInfo resets it to 0 for newly
	 * fetched info.
	 */
	int trackInfoScrollY;
    /**
     * Content view of the track info dialog, inflated by trackInfoDialog; onPrepareDialog and
     * onSaveInstanceState look its children up and both skip that work while it is null.
     */
    private View trackInfoView;
    /**
     * HTML of the last track info status page that could not be read; saved across restarts
     * under "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * Refresh action found in onCreateOptionsMenu when needRefreshAction is set, else null;
     * showRefreshAction and hideRefreshAction expand or collapse its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * needRefreshAction keeps the refresh item in the menu. startProgressWhenReady records a
     * showRefreshAction call made before the menu existed, so onCreateOptionsMenu can replay it;
     * both survive restarts through the saved state.
     */
    private boolean needRefreshAction, startProgressWhenReady;
    /**
     * True from showTrackInfo until the dialog is closed by OK or cancel; saved across restarts so
     * onCreate knows info was on screen.
     */
    boolean showingTrackInfo;
    /**
     * Whether the track arrays describe a list that the playlist manager must expand; when false,
     * onCreate builds the list directly from the arrays, and onStop and onRestart skip the
     * manager.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next service connection or refreshList call starts track 0; each clears the
     * flag after checking it, and onCreate sets it false.
     */
    private boolean refreshPending;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;
    /**
     * Item whose info is being fetched; non-null means a fetch is pending, which
     * onSaveInstanceState records under "GettingTrackInfo" so onCreate can carry it over.
     */
    AudioItem trackInfoItem;
    /**
     * Shared by all instances; isParentReachable asks it whether the parent screen can be reached.
     */
    private static AndromoActivity.NavigationHelper themeHelper = new AndromoActivity.NavigationHelper();
    /**
     * Registered in onStart and unregistered in onStop like the other two receivers; null means
     * not registered.
     */
    private SetRingtoneReceiver setRingtoneReceiver;

    /**
     * Dialog ids for showDialog; onCreateDialog builds each dialog once and onPrepareDialog
     * refreshes it every time it is shown.
     */
    static final int TRACK_INFO_DIALOG = 2;
	static final int GETTING_TRACK_INFO_DIALOG = 3;

    /**
     * Context menu group ids: the group picks the action in onContextItemSelected, while the item
     * id carries the playlist position of the row.
     */
    private static final int RINGTONE_GROUP = 1;
    private static final int NOTIFICATION_GROUP = 2;
    private static final int ALARM_GROUP = 3;
    private static final int SHARE_GROUP = 4;
	private static final int TRACK_INFO_GROUP = 6;
	private static final int CACHE_DOWNLOAD_GROUP = 11;
	private static final int CACHE_DOWNLOAD_NO_AUTOPLAY_GROUP = 12;
	private static final int CACHE_CANCEL_DOWNLOAD_GROUP = 13;
	private static final int PLAY_GROUP = 14;
	private static final int PLAY_NO_AUTOPLAY_GROUP = 15;
	private static final int PAUSE_GROUP = 16;
	private static final int STOP_GROUP = 17;
	private static final int START_AT_BEGINNING_GROUP = 18;
	private static final int CACHE_DELETE_GROUP = 19;

	/**
	 * Codes 1 to 3 name the sound type and double as permission request codes, so
	 * onRequestPermissionsResult can map a result back to a type; 50 marks the return from the
	 * write settings screen in onActivityResult.
	 */
	private static final int REQUEST_WRITE_SETTINGS_RINGTONE = 1;
	private static final int REQUEST_WRITE_SETTINGS_NOTIFICATION = 2;
	private static final int REQUEST_WRITE_SETTINGS_ALARM = 3;
	private static final int REQUEST_WRITE_SETTINGS = 50;

	// track info
	String trackInfoTitle;
	/**
	 * Track info fields filled by showTrackInfo, drawn by onPrepareDialog and saved in the
	 * instance state; an empty or null field hides its heading, line and text.
	 */
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	// end track info

    private int toolbarColor;
	/**
	 * Resource id of the app name, looked up once in onCreate; the share actions use it for the
	 * fallback text, and -1 means not yet resolved.
	 */
	int defaultStringId = -1;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	// co-opt all request codes for file permission
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;

	/**
	 * Refreshed from PodcastPreferences in each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
    /**
     * One toast reused by showToast, so a new message replaces the text of the one already shown.
     */
    private Toast toast = null;
    /**
     * Colors for the control bar; applyThemeColors in onCreate replaces these starting values.
     * accentColor draws active icons and text, tintColor the inactive shuffle and repeat
     * indicators.
     */
    private int accentColor = -536870913;
    private int tintColor = -536870913;
    /**
     * serviceBound is set once the bind completes; serviceBindPending marks a bindService call
     * still waiting, so onStart does not bind twice and onStop unbinds in either case.
     */
    private boolean serviceBound = false;
    private boolean serviceBindPending = false;
	/**
	 * Feature switches for menu entries; none is assigned elsewhere in this class, so with these
	 * values the row menu offers at most track info and share.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;

    /**
     * Views found lazily with findViewById and cached; onStop clears titleView and seekBar so they
     * are looked up again on the next start.
     */
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Created with the activity on the main thread; the track info paths post dialog work through
     * it so it runs after the current callback returns.
     */
    private final Handler handler = new Handler();
    /**
     * Screen rotation read in onCreate.
     */
    private int displayRotation = -1;

    /**
     * Builds "audio_event" by lowercasing the fixed prefix.
     */
    private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Maps a RingtoneManager type to its label for toasts; any other value throws, so callers pass
	 * only the three types used here.
	 */
	private String getSoundTypeName(int soundType) {
		String typeName;

		switch(soundType) {
			case RingtoneManager.TYPE_RINGTONE:
				typeName = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				typeName = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				typeName = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + soundType);
		}

		return typeName;
	}

    /**
     * Looks the view up on first use and does nothing when the layout has no such view.
     */
    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * Same lazy lookup as setCurrentTimeText, for the total duration label.
     */
    private void setTotalTimeText(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// Delegates to the shared helper with the "material" style name.
		return themeHelper.isReachable(this, "material");
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio233259_activity_title);
	}

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
	public String[] getParentClassNamesArray() {
		// Parent screen classes come from a string array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * builds the share text. Example: title "Song", artist "A", no album, year "1999", no uri
     * gives "Song (A, 1999)". With no title the uri is used. The name goes through the
     * listening_to format; an empty one, as for a null item, gives "" for the callers' fallback.
     */
    private String describeTrack(AudioItem item) {
        String name = "";

        if (item != null) {
            String title = item.title;

            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean bArtist = artist != null && artist.length() > 0;
                boolean bAlbum = album != null && album.length() > 0;
                boolean bYear = year != null && year.length() > 0;

                // The parenthesis only opens when at least one detail exists, and details join
                // with ", " in artist, album, year order: artist "A" and album "B" give "Song (A,
                // B)".
                if (bArtist || bAlbum || bYear) {
                    name = item.title + " (";
                    
                    if (bArtist) {
                        name += artist;
                        
                        if (bAlbum) {
                            name += ", " + album;
                        }
                        
                        if (bYear) {
                            name += ", " + year;
                        }
                    } else if (bAlbum) {
                        name += album;
                        
                        if (bYear) {
                            name += ", " + year;
                        }
                    } else if (bYear) {
                        name += year;
                    }

                    name += ")";
                } else {
                    name = item.title;
                }
                
                // Web links also carry their uri after the name, separated by a space.
                if (item.isWebLink()) {
                    if (name.length() > 0) {
                        name += " ";
                    }

                    name += item.uri;
                }
            } else {
                // Without a title the uri stands alone, and an empty uri leaves the name empty.
                if (item.uri != null && item.uri.length() > 0) {
                    name = item.uri;
                }
            }
        }
        
        return name.length() > 0 ? getString(R.string.listening_to, name) : "";
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Only the write settings return is handled here: with the grant now held, the pending
        // pair set by requestWriteSettingsPermission chains into the storage permission step, and
        // a refused grant drops it. Every result still goes on to super.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                // see if there is an action that might have been requested prior to granting permission
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestStoragePermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    private void requestStoragePermission(final int requestCode, final int position) {
        // the pair is stored before any dialog, because the dialog callbacks and the permission
        // result read it back later. position holds the playlist index of the chosen item; -1 in
        // either field means nothing is pending.
        pendingRequestCode = requestCode;
        pendingTrackIndex = position;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // show an explanation to the user *asynchronously* -- don't block this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.
                showChoiceDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The same listener gets both buttons; which tells them apart, and any
                        // answer but OK drops the pending request.
                        switch(which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;

                            case DialogInterface.BUTTON_POSITIVE:
                                // Asks with the stored code, so the result lands in
                                // onRequestPermissionsResult under the matching sound type.
                                ActivityCompat.requestPermissions(Audio233259.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;

                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                // no explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // permission has been granted, continue as usual
            
            switch(requestCode) {
                case REQUEST_WRITE_SETTINGS_RINGTONE:
                    setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                    
                case REQUEST_WRITE_SETTINGS_NOTIFICATION:
                    setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                    
                case REQUEST_WRITE_SETTINGS_ALARM:
                    setAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;
                    
                default:
                    break;
            }

            // Cleared here because this path finished the request; the dialog and request paths
            // leave the pair for their callbacks.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // codes 1 to 3 pick the sound type; the position comes from pendingTrackIndex, not from
        // the result.
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS_RINGTONE: {
                // A denied or cancelled request arrives with an empty or non-granted result and
                // sets nothing.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }

                break;
            }

            case REQUEST_WRITE_SETTINGS_NOTIFICATION: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            }

            case REQUEST_WRITE_SETTINGS_ALARM: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }

                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pair is cleared after every result, including codes passed on to super.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

	/**
	 * Checks, in order, that external storage is mounted, that a playlist exists, that position is
	 * a valid index, that the item is not a live stream and that a ringtone is only set on a
	 * phone; the first failing check shows its toast. Otherwise SetRingtoneService gets the item,
	 * the playlist folder and the type as extras.
	 */
	private void setAsSound(int position, int audioType) {
	    AudioItem selectedItem;
        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                if (playlist.isValidIndex(position)) {
                    selectedItem = playlist.get(position);
                } else {
                    selectedItem = null;
                }

                if (selectedItem != null) {
                    if (selectedItem.stream.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(audioType)), Toast.LENGTH_LONG).show();
                    } else if (!isPhone() && audioType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);

                        intent.putExtra("com.garrotro.megamix.SetRingtoneService.AUDIO_ITEM", selectedItem);
                        intent.putExtra("com.garrotro.megamix.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.garrotro.megamix.SetRingtoneService.RINGTONE_TYPE", audioType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(audioType)), Toast.LENGTH_LONG).show();
        }
	}

    private boolean canWriteSettings() {
        // Below Android 6.0 (API 23) the write settings grant does not exist, so it counts as
        // held.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }

    private boolean isPhone() {
        TelephonyManager telephony = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

        // A device with no telephony manager counts as a phone; only PHONE_TYPE_NONE marks a
        // non-phone.
        return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Stores the pending pair, then offers the system screen that grants write settings for this
     * app's package; its return reaches onActivityResult with REQUEST_WRITE_SETTINGS.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int position) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = position;
        showChoiceDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent settings;

                switch(which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;

                    case DialogInterface.BUTTON_POSITIVE:
                        settings = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        settings.setData(Uri.parse("package:com.garrotro.megamix"));
                        startActivityForResult(settings, REQUEST_WRITE_SETTINGS);
                        break;

                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    @Override
	public final void onItemContextMenu(ContextMenu menu, int position) {
		// Each entry uses the row position as its item id, which onContextItemSelected reads back;
		// an invalid position builds no entries at all, and the ringtone entry also needs a phone.
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.get(position);

			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(TRACK_INFO_GROUP, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneEnabled && isPhone()) {
				menu.add(RINGTONE_GROUP, position, 0, R.string.audio_context_menu_ringtone);
			}

			if (notificationEnabled) {
				menu.add(NOTIFICATION_GROUP, position, 0, R.string.audio_context_menu_notification_sound);
			}

			if (alarmEnabled) {
				menu.add(ALARM_GROUP, position, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (shareEnabled) {
				menu.add(SHARE_GROUP, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		boolean handled;
		// The item id is the playlist position set in onItemContextMenu, so -1 marks an item from
		// elsewhere and goes to super, as do group ids not handled here.
		int position = menuItem.getItemId();
		
		if (position != -1) {
			handled = true;
			
			switch(menuItem.getGroupId()) {
				case RINGTONE_GROUP:
					if (ringtoneEnabled) {
						// Without the write settings grant the chain starts at the system screen,
						// which later resumes the storage step; with it the storage step runs
						// directly.
						if (canWriteSettings()) {
							requestStoragePermission(REQUEST_WRITE_SETTINGS_RINGTONE, position);
						} else {
							requestWriteSettingsPermission(REQUEST_WRITE_SETTINGS_RINGTONE, position);
						}
					}

					break;
					
				case NOTIFICATION_GROUP:
					if (notificationEnabled) {
						if (canWriteSettings()) {
							requestStoragePermission(REQUEST_WRITE_SETTINGS_NOTIFICATION, position);
						} else {
							requestWriteSettingsPermission(REQUEST_WRITE_SETTINGS_NOTIFICATION, position);
						}
					}

					break;
					
				case ALARM_GROUP:
					if (alarmEnabled) {
						if (canWriteSettings()) {
							requestStoragePermission(REQUEST_WRITE_SETTINGS_ALARM, position);
						} else {
							requestWriteSettingsPermission(REQUEST_WRITE_SETTINGS_ALARM, position);
						}
					}

					break;
					
				case SHARE_GROUP:
					if (shareEnabled) {
						String text;
						Intent intent = null;
						
						if (playlist != null) {
							AudioItem item = playlist.get(position);

							if (item != null) {
								text = describeTrack(item);

								// describeTrack returns "" for an item with neither title nor uri,
								// and then the app name fills the listening_to text.
								if (text.length() == 0) {
									text = getString(R.string.listening_to, AppUtils.getAppName(this, defaultStringId));
								}

								intent = new Intent(Intent.ACTION_SEND);
							    intent.setType("text/plain");
							    intent.putExtra(Intent.EXTRA_TEXT, text);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						
						if (intent != null) {
							startActivity(intent);	
						}
					}
					
					break;
					
				case START_AT_BEGINNING_GROUP:
					if (audioService != null && playlist != null) {
						// Only the track the service is on gets seeked to zero; other rows just
						// get their cached progress reset, which needs the cache service.
						boolean isCurrentTrack = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
						boolean updated = false;

						if (isCurrentTrack) {
							// Resets the retry count and turns autoplay off before seeking.
							audioService.retryCount = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);

							if (cacheService != null) {
								cacheService.setProgress(playlist.uriAt(position), 0);
							}
							
							updated = true;
						} else {
							if (cacheService != null) {
								cacheService.setProgress(playlist.uriAt(position), 0);
								updated = true;
							}
						}
						
						// Redraws every row so the reset shows.
						if (updated) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();

							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					
					break;
					
				case PLAY_GROUP:
					// Both play groups take the same path through playTrackAt.
					playTrackAt(position);
					getEventName();
					getActivityTitleForAnalytics();

					break;
					
				case PLAY_NO_AUTOPLAY_GROUP:
					playTrackAt(position);
					getEventName();
					getActivityTitleForAnalytics();

					break;

				case PAUSE_GROUP:
					if (audioService != null && playlist != null) {
						// Pause and stop only reach the service when this row is the service's
						// current track in this playlist; other rows are ignored.
						boolean isCurrentTrack = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);

						if (isCurrentTrack) {
							audioService.retryCount = 0;
							audioService.setAutoPlay(false);
							startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
						}
					}

					break;

				case STOP_GROUP:
					if (audioService != null && playlist != null) {
						boolean isCurrentTrack = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);

						if (isCurrentTrack) {
							audioService.retryCount = 0;
							audioService.setAutoPlay(false);
							startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
						}
					}

					break;

				case CACHE_DELETE_GROUP:
					if (playlist != null) {
						AudioItem item = playlist.get(position);
							
						if (item != null) {
							// With no bound cache service the delete goes to AudioCacheService as
							// an intent carrying the uri.
							if (cacheService != null) {
								cacheService.deleteFile(item.uri);
							} else {
								Intent delete = new Intent("com.garrotro.megamix.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);

								delete.putExtra("com.garrotro.megamix.extra.FROM_URI", item.uri);
								startService(delete);
							}
						}
					}

					break;
					
				case CACHE_DOWNLOAD_GROUP:
					if (playlist != null) {
						AudioItem item = playlist.get(position);
						
						// Live streams and items that are not cacheable are skipped. The two
						// download groups differ only in the autoplay flag: true here, false
						// below.
						if (item != null && item.isCacheable() && !item.stream.isLive()) {
							if (cacheService != null) {
								cacheService.download(item.uri, false, true);
							} else {
								Intent download = new Intent("com.garrotro.megamix.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

								download.putExtra("com.garrotro.megamix.extra.FROM_URI", item.uri);
								download.putExtra("com.garrotro.megamix.extra.AUTOPLAY", true);
								startService(download);
							}
							
							getEventName();
							getActivityTitleForAnalytics();
						}
					}
					
					break;
					
				case CACHE_DOWNLOAD_NO_AUTOPLAY_GROUP:
					if (playlist != null) {
						AudioItem item = playlist.get(position);
						
						if (item != null && item.isCacheable() && !item.stream.isLive()) {
							if (cacheService != null) {
								cacheService.download(item.uri, false, false);
							} else {
								Intent download = new Intent("com.garrotro.megamix.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

								download.putExtra("com.garrotro.megamix.extra.FROM_URI", item.uri);
								download.putExtra("com.garrotro.megamix.extra.AUTOPLAY", false);
								startService(download);
							}
						}
					}

					break;
					
				case CACHE_CANCEL_DOWNLOAD_GROUP:
					// Cancelling needs the bound cache service; without it nothing happens.
					if (playlist != null && cacheService != null) {
						AudioItem item = playlist.get(position);

						if (item != null) {
							cacheService.cancelDownload(item.uri);
						}
					}

					break;
					
				case TRACK_INFO_GROUP:
					if (playlist != null) {
						AudioItem item = playlist.get(position);

						if (item != null) {
							// Stores the item before showing the progress dialog, because
							// onPrepareDialog reads trackInfoItem to start the fetch.
							trackInfoItem = item;
							showDialog(GETTING_TRACK_INFO_DIALOG);
						}
					}

					break;

				default:
					return super.onContextItemSelected(menuItem);
			}
		} else {
			handled = super.onContextItemSelected(menuItem);
		}

		return handled;
	}

	@Override
	public final void onItemClick(int index) {
		// Negative indexes, such as RecyclerView.NO_POSITION, are ignored.
		if (index >= 0) {
			playTrackAt(index);
			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	private void updatePlayPauseButtons(boolean isTrackActive) {
		// Shows exactly one of play and pause. Pause only shows when the track is active and the
		// service holds this playlist, so a service playing another list leaves play visible here.
		boolean isPlaying = isTrackActive && isPlaylistActive();

		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}

		if (playButton != null) {
			if (isPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			if (isPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			// Every broadcast is ignored unless the service holds this playlist, so another
			// screen's playback never changes these controls.
			if (isPlaylistActive()) {
				if ("com.garrotro.megamix.broadcast.STATE_CHANGED".equals(action)) {
					String state = intent.getStringExtra("com.garrotro.megamix.extra.STATE");
					// The state travels as an enum name; a missing or unknown name makes valueOf
					// throw.
					AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);

					switch(playbackState) {
						// Preparing shows the service's now playing text, stops the blinking and
						// resets the seek bar and time to zero.
						case Preparing:
							if (audioService != null) {
								setTrackTitle(audioService.getNowPlayingText());
							}

							updatePlayPauseButtons(true);
							
							if (blinkTimer != null && currentTimeView != null) {
								blinkTimer.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}

							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							
							setCurrentTimeText("0:00");
							break;
							
						// Stopped blanks the title unless it already shows the no_track text, and
						// looks the seek bar up again if onStop cleared it.
						case Stopped:
							if (seekBar == null) {
								seekBar = (SeekBar)findViewById(R.id.seekbar);
							}
							
							if (seekBar != null) {
								seekBar.setProgress(0);
							}

							setCurrentTimeText("0:00");

							updatePlayPauseButtons(false);
							
							if (blinkTimer != null && currentTimeView != null) {
								blinkTimer.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}

							if (statusText != null) {
								if (!statusText.equals(getString(R.string.no_track))) {
									setTrackTitle("");
								}
							}

							break;
							
						case Playing:
							// Playing resyncs the seek bar maximum, position and progress loop
							// through syncWithService.
							syncWithService();

							updatePlayPauseButtons(true);
							
							if (blinkTimer != null && currentTimeView != null) {
								blinkTimer.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}

							break;
							
						case Paused:
							// Paused starts the time label blinking; Preparing, Stopped and
							// Playing stop it and make the label visible again.
							updatePlayPauseButtons(false);
							
							if (blinkTimer != null) {
								blinkTimer.start();
							}

							break;
							
						default:
							break;
					}

					// Redraws every row after any state change so rows reflect the new state.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.garrotro.megamix.broadcast.POSITION_CHANGED".equals(action)) {
					// Position updates need the seek bar; until syncWithService or the Stopped
					// case finds it, they are dropped.
					if (seekBar != null) {
						int position = intent.getIntExtra("com.garrotro.megamix.extra.SEEK_POSITION", 0);

						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormat.format(position));
					}
				} else if ("com.garrotro.megamix.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String nowPlayingText = intent.getStringExtra("com.garrotro.megamix.extra.NOW_PLAYING_TEXT");
					
					// An empty text shows no_track; a real text while stopped is blanked unless
					// no_track is already shown, matching the Stopped case above.
					if (nowPlayingText == null || nowPlayingText.length() == 0) {
						nowPlayingText = getString(R.string.no_track);
					} else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
						if (statusText != null) {
							if (!statusText.equals(getString(R.string.no_track))) {
								nowPlayingText = "";
							}
						}
					}

					setTrackTitle(nowPlayingText);
				} else if ("com.garrotro.megamix.broadcast.TRACK_CHANGED".equals(action)) {
					
				} else if ("com.garrotro.megamix.broadcast.ERROR".equals(action)) {
					String message = intent.getStringExtra("com.garrotro.megamix.extra.ERROR_MESSAGE");
					
					// Errors replace the title; a broadcast without a message changes nothing.
					if (message != null) {
						setTrackTitle(message);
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
	
	private boolean isNewHtml(String uri) {
		// True for a non-null uri that differs from lastBadHtml; while lastBadHtml is null every
		// non-null uri counts as new and gets a remote fetch.
		return uri != null && !uri.equals(lastBadHtml);
	}

	private boolean cachedFileExists(String uri) {
		// True only when the cache service is bound, the uri is non-empty and a file exists at the
		// path the service gives for it.
		return cacheService != null && uri != null && uri.length() > 0 && new File(cacheService.getFilePath(uri)).exists();
	}

	void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcast) {
		// Clears the task and item at once, so a save before the posted work runs no longer
		// reports a pending fetch; the dialog work itself waits for the handler.
		trackInfoTask = null;
		trackInfoItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(GETTING_TRACK_INFO_DIALOG);

                    // With stream data the stream title follows the track title after two line
                    // breaks, giving "Radio", a blank line, then "Song"; a status of 0 reads
                    // offline and any other value online.
                    if (shoutcast != null && shoutcast != ShoutcastInfo.empty()) {
                        String nl = System.getProperty("line.separator");

                        if (shoutcast.getStreamTitle().length() > 0) {
                            trackInfoTitle = item.title + nl + nl + shoutcast.getStreamTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        trackInfoShoutcast =
                                (shoutcast.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + nl +
                                        getString(R.string.metadata_current_listeners, shoutcast.currentListeners, shoutcast.uniqueListeners) + nl +
                                        getString(R.string.metadata_peak_listeners, shoutcast.peakListeners) + nl +
                                        getString(R.string.metadata_max_listeners, shoutcast.maxListeners) + nl +
                                        getString(R.string.metadata_bitrate, shoutcast.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are blanked here every time, so their sections stay
                    // hidden in the dialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(TRACK_INFO_DIALOG);
					isNewHtml(item.uri);
				}
			});
		}
	}

	private void setTrackTitle(String title) {
		// Records statusText even when the view is missing, so saved state and later comparisons
		// see the latest text.
		statusText = title;

		if (titleView == null) {
			titleView = (TextView)findViewById(R.id.track_title);
		}
		
		if (titleView != null) {
			titleView.setText(title);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The controls stub is inflated before the buttons are looked up, and the recycler and
		// layout manager exist before refreshList or any restored state can use them.
		super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio233259_activity_title);

		// The control bar layout is set at run time; a failed inflate hides the stub.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);

		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);

			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton button = (ImageButton)findViewById(R.id.prev);

		if (button != null) {
			button.setOnClickListener(this);
		}
		
		button = (ImageButton)findViewById(R.id.next);

		if (button != null) {
			button.setOnClickListener(this);
		}

		button = (ImageButton)findViewById(R.id.indicator_shuffle);

		if (button != null) {
			button.setOnClickListener(this);
		}

		button = (ImageButton)findViewById(R.id.indicator_repeat);

		if (button != null) {
			button.setOnClickListener(this);
		}

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (defaultStringId == -1) {
			defaultStringId = AppUtils.getAppNameRes(this);
		}

		// true while a track info dialog was showing or being fetched before the restart
		boolean trackInfoPending;

		// Restores the dialog, title and refresh state written by onSaveInstanceState; the keys
		// must match that method.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			trackInfoPending = trackInfoItem != null || showingTrackInfo;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");

			if (statusText != null) {
				setTrackTitle(statusText);
			}
			
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			trackInfoPending = false;
		}
		
		refreshPending = false;
		
		// With the manager idle the list is prepared here. An expandable list is loaded from its
		// saved file with a maximum age of 86400000 ms (24 hours), or with 0 when track info was
		// on screen or being fetched before the restart; otherwise the list is built straight from
		// the resource arrays.
		if (!Audio233259_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio233259_track_types, R.array.Audio233259_track_files);

			if (playlistExpandable) {
				needRefreshAction = true;
				loadPlaylist((!showingTrackInfo && !trackInfoPending) ? 86400000L : 0L);
			} else {
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

				builder.id = "Audio233259/playlist_715593_634419_233259";

				// Builds the fixed list with the saved shuffle and repeat modes, then shows it.
				builder = builder.addTracks(this, R.array.Audio233259_track_files, R.array.Audio233259_track_titles, R.array.Audio233259_track_descriptions, R.array.Audio233259_track_types);

				builder.source = Playlist.PlaylistSource.AUTOMATIC;
				builder.order = getSavedShuffleMode();
				builder.repeatMode = getSavedRepeatMode();
				builder.ownerName = getClass().getName();
				playlist = builder.build();

				refreshList();
			}
		} else {
			// While the manager is busy its broadcast will deliver the list; on a fresh start the
			// flags are derived here, and an expansion in progress shows the refresh action.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio233259_track_types, R.array.Audio233259_track_files);
				needRefreshAction = playlistExpandable;
			}
			
			if (Audio233259_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}

		// Volume keys control the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.attach(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes applyThemeColors read the accent from the toolbar theme.
        applyThemeColors(-1);
	}

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs each time a dialog is shown, also after a restart, so it refreshes the info
        // dialog's text and starts the fetch behind the progress dialog.
        super.onPrepareDialog(id, dialog);

        switch(id) {
            case TRACK_INFO_DIALOG: {
                // Each section follows the same rule: its heading, line and text show only for a
                // non-empty string and are hidden otherwise.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView trackInfoTitleView = (TextView)trackInfoView.findViewById(R.id.title_text);

                    if (trackInfoTitleView != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            trackInfoTitleView.setText(trackInfoTitle);
                        } else {
                            trackInfoTitleView.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    
                    View trackInfoArtistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                    View trackInfoArtistLineView = trackInfoView.findViewById(R.id.artist_line);
                    TextView trackInfoArtistView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (trackInfoArtistHeadingView != null) {
                            trackInfoArtistHeadingView.setVisibility(View.VISIBLE);
                        }
                        
                        if (trackInfoArtistLineView != null) {
                            trackInfoArtistLineView.setVisibility(View.VISIBLE);
                        }

                        if (trackInfoArtistView != null) {
                            trackInfoArtistView.setText(trackInfoArtist);
                            trackInfoArtistView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (trackInfoArtistHeadingView != null) {
                            trackInfoArtistHeadingView.setVisibility(View.GONE);
                        }

                        if (trackInfoArtistLineView != null) {
                            trackInfoArtistLineView.setVisibility(View.GONE);
                        }

                        if (trackInfoArtistView != null) {
                            trackInfoArtistView.setVisibility(View.GONE);
                        }
                    }

                    View trackInfoAlbumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                    View trackInfoAlbumLineView = trackInfoView.findViewById(R.id.album_line);
                    TextView trackInfoAlbumView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (trackInfoAlbumHeadingView != null) {
                            trackInfoAlbumHeadingView.setVisibility(View.VISIBLE);
                        }

                        if (trackInfoAlbumLineView != null) {
                            trackInfoAlbumLineView.setVisibility(View.VISIBLE);
                        }

                        if (trackInfoAlbumView != null) {
                            trackInfoAlbumView.setText(trackInfoAlbum);
                            trackInfoAlbumView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (trackInfoAlbumHeadingView != null) {
                            trackInfoAlbumHeadingView.setVisibility(View.GONE);
                        }

                        if (trackInfoAlbumLineView != null) {
                            trackInfoAlbumLineView.setVisibility(View.GONE);
                        }
                        
                        if (trackInfoAlbumView != null) {
                            trackInfoAlbumView.setVisibility(View.GONE);
                        }
                    }
                    
                    View trackInfoYearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                    View trackInfoYearLineView = trackInfoView.findViewById(R.id.year_line);
                    TextView trackInfoYearView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (trackInfoYearHeadingView != null) {
                            trackInfoYearHeadingView.setVisibility(View.VISIBLE);
                        }

                        if (trackInfoYearLineView != null) {
                            trackInfoYearLineView.setVisibility(View.VISIBLE);
                        }

                        if (trackInfoYearView != null) {
                            trackInfoYearView.setText(trackInfoYear);
                            trackInfoYearView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (trackInfoYearHeadingView != null) {
                            trackInfoYearHeadingView.setVisibility(View.GONE);
                        }

                        if (trackInfoYearLineView != null) {
                            trackInfoYearLineView.setVisibility(View.GONE);
                        }

                        if (trackInfoYearView != null) {
                            trackInfoYearView.setVisibility(View.GONE);
                        }
                    }

                    View trackInfoShoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View trackInfoShoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView trackInfoShoutcastView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (trackInfoShoutcastHeadingView != null) {
                            trackInfoShoutcastHeadingView.setVisibility(View.VISIBLE);
                        }

                        if (trackInfoShoutcastLineView != null) {
                            trackInfoShoutcastLineView.setVisibility(View.VISIBLE);
                        }

                        if (trackInfoShoutcastView != null) {
                            trackInfoShoutcastView.setText(trackInfoShoutcast);
                            trackInfoShoutcastView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (trackInfoShoutcastHeadingView != null) {
                            trackInfoShoutcastHeadingView.setVisibility(View.GONE);
                        }

                        if (trackInfoShoutcastLineView != null) {
                            trackInfoShoutcastLineView.setVisibility(View.GONE);
                        }

                        if (trackInfoShoutcastView != null) {
                            trackInfoShoutcastView.setVisibility(View.GONE);
                        }
                    }
                    
                    View trackInfoDescriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                    View trackInfoDescriptionLineView = trackInfoView.findViewById(R.id.description_line);
                    TextView trackInfoDescriptionView = (TextView)trackInfoView.findViewById(R.id.description_text);

                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (trackInfoDescriptionHeadingView != null) {
                            trackInfoDescriptionHeadingView.setVisibility(View.VISIBLE);
                        }

                        if (trackInfoDescriptionLineView != null) {
                            trackInfoDescriptionLineView.setVisibility(View.VISIBLE);
                        }

                        if (trackInfoDescriptionView != null) {
                            trackInfoDescriptionView.setText(trackInfoDescription);
                            trackInfoDescriptionView.setVisibility(View.VISIBLE);

                            // The scroll is posted so it runs after the new text is laid out and
                            // the restored offset can take effect.
                            final ScrollView trackInfoScrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

                            if (trackInfoScrollView != null) {
                                trackInfoScrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        trackInfoScrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (trackInfoDescriptionHeadingView != null) {
                            trackInfoDescriptionHeadingView.setVisibility(View.GONE);
                        }

                        if (trackInfoDescriptionLineView != null) {
                            trackInfoDescriptionLineView.setVisibility(View.GONE);
                        }

                        if (trackInfoDescriptionView != null) {
                            trackInfoDescriptionView.setVisibility(View.GONE);
                        }
                    }
                }

                break;
            }

            case GETTING_TRACK_INFO_DIALOG: {
                // Starts the fetch that ends in showTrackInfo. Live streams use
                // RemoteTrackInfoTask unless isNewHtml rejects their uri, assets are read through
                // an AssetFileDescriptor, and other tracks go through FileInfoTask.
                final AudioItem item = trackInfoItem;

                if (item != null) {
                    if (item.stream.isLive()) {
                        if (isNewHtml(item.uri)) {
                            TrackInfoTask.TrackInfoTaskListener listener = new TrackInfoTask.TrackInfoTaskListener() {
                                public void onTrackInfoReady(String uri, ShoutcastInfo shoutcast, String description) {
                                    showTrackInfo(item, shoutcast);
                                }

                                public void onTrackInfoFailed(String uri, String html, Throwable e) {
                                    // A failed read keeps its html for isNewHtml to compare
                                    // against, then shows the dialog without stream data.
                                    lastBadHtml = html;
                                    showTrackInfo(item, ShoutcastInfo.empty());
                                }
                            };
                            
                            RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(listener);

                            trackInfoTask = remoteTask;
                            remoteTask.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, ShoutcastInfo.empty());
                        }
                    } else {
                        TrackInfoTask.TrackInfoTaskListener listener = new TrackInfoTask.TrackInfoTaskListener() {
                            public void onTrackInfoReady(String uri, ShoutcastInfo shoutcast, String description) {
                                showTrackInfo(item, shoutcast);
                            }

                            public void onTrackInfoFailed(String uri, String html, Throwable e) {
                                lastBadHtml = html;
                                showTrackInfo(item, ShoutcastInfo.empty());
                            }
                        };
                        
                        if (item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(listener);

                            trackInfoTask = assetTask;

                            try {
                                // null while a recreated screen's list still loads, which uses the uri alone.
                                String relativeFolder = playlist != null ? playlist.folder : null;
                                String assetPath;

                                // Assets sit under the playlist folder when it is set: folder
                                // "music" and uri "a.mp3" open "music/a.mp3".
                                if (relativeFolder != null && !"".equals(relativeFolder)) {
                                    assetPath = relativeFolder + "/" + item.uri;
                                } else {
                                    assetPath = item.uri;
                                }

                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                            } catch (IOException exception) {
                                // If the asset cannot be opened the fetch is dropped and the
                                // dialog shows the item's own fields.
                                exception.printStackTrace();

                                trackInfoTask = null;
                                trackInfoItem = null;

                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showTrackInfo(item, ShoutcastInfo.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            FileInfoTask fileTask = new FileInfoTask(listener);

                            trackInfoTask = fileTask;
                            fileTask.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // With no item there is nothing to fetch, so the progress dialog is removed on
                    // the next handler turn.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                Audio233259.this.removeDialog(GETTING_TRACK_INFO_DIALOG);
                            }
                        });
                    }
                }

                break;
            }

            default:
                break;
        }
    }

    @Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch(id) {
			case TRACK_INFO_DIALOG:
				dialog = trackInfoDialog();
				break;
				
			case GETTING_TRACK_INFO_DIALOG:
				dialog = gettingTrackInfoDialog();
				break;
		
			default:
				dialog = super.onCreateDialog(id);
				break;
		}

		return dialog;
	}

    /**
     * Inflates a fresh view each time the dialog is created and keeps it in trackInfoView for
     * onPrepareDialog. OK and cancel both clear showingTrackInfo so a restart does not reopen it.
     */
    private Dialog trackInfoDialog() {
        DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                showingTrackInfo = false;
            }
        };
        DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                showingTrackInfo = false;
            }
        };

        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

        return new android.support.v7.app.AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, onClick).setOnCancelListener(onCancel).create();
    }

	/**
	 * The cancel listener only acts while a task runs: it cancels it, forgets the item and removes
	 * the dialog so the next showDialog builds it anew.
	 */
	private Dialog gettingTrackInfoDialog() {
		ProgressDialog dialog;

		dialog = new ProgressDialog(this);
		dialog.setMessage(getString(R.string.getting_track_info));
		dialog.setIndeterminate(true);
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialogI) {
				if (trackInfoTask != null) {
					trackInfoTask.cancel(true);
					trackInfoTask = null;
					trackInfoItem = null;
					removeDialog(GETTING_TRACK_INFO_DIALOG);
				}
			}
		});

		return dialog;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			// Play hands this playlist to the service; prev and next go to the service only when
			// it holds this playlist, and otherwise move the local cursor and redraw.
			int id = view.getId();

			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;

					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

					// Play resumes the list's current index; with no playlist the service is asked
					// for index 0.
					intent.putExtra("com.garrotro.megamix.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
					intent.putExtra("com.garrotro.megamix.extra.PLAYER_TYPE", 0);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

					startService(intent);
				}
			} else if (id == R.id.prev) {
				if (isPlaylistActive()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());

					startService(intent);
				} else {
					if (playlist != null) {
						playlist.previous();
						
						RecyclerView.Adapter adapter = recyclerView.getAdapter();

						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				if (isPlaylistActive()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());

					startService(intent);
				} else {
					if (playlist != null) {
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						
						RecyclerView.Adapter adapter = recyclerView.getAdapter();

						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle) {
				// Shuffle toggles between SEQUENTIAL and SHUFFLE based on the saved value, not the
				// playlist field.
				if (getSavedShuffleMode() == Playlist.PlaylistOrder.SEQUENTIAL) {
					setShuffleMode(Playlist.PlaylistOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.PlaylistOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				Playlist.RepeatMode mode = getSavedRepeatMode();

				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
				switch(mode) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;

					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;

					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;

					default:
						break;
				}
			}
		}
	}

	/**
	 * Connection for AudioService. On connect it syncs the controls, resumes blinking for a paused
	 * track and settles which playlist instance both sides use.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			audioService = (AudioService)((ServiceBinder)binder).service.get();
			serviceBound = true;

			syncWithService();
			
			if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				if (blinkTimer != null) {
					blinkTimer.start();
				}
			}

			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();

				// An empty service takes this list; a service already holding the same list keeps
				// its instance, and this screen and the adapter switch to it. A different list in
				// the service is left untouched.
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					audioService.setAutoPlay(false);
				} else if (playlist.isSameAs(servicePlaylist)) {
					// Adopting the service's instance means later cursor moves here change the
					// object the service plays from.
					playlist = servicePlaylist;
					audioService.retryCount = 0;
					audioService.setAutoPlay(false);

					PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}

				// A refresh that waited for the service starts the first track now.
				if (refreshPending) {
					playTrackAt(0);
					refreshPending = false;
				}
			}

			updateShuffleIndicator(getSavedShuffleMode());
			updateRepeatIndicator(getSavedRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};

	/**
	 * Connection for AudioCacheService; on connect it asks the service for the cache stored under
	 * this screen's file name, and on disconnect it drops the session.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			cacheService = (AudioCacheService)((ServiceBinder)binder).service.get();
			cacheBound = true;
			cacheService.requestCache("Audio233259_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			cacheSession = null;
		}
	};
	
	@Override
	protected void onDestroy() {
		// Cancels any info fetch and drops the item and service reference; unbinding is done in
		// onStop.
		super.onDestroy();

		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		
		trackInfoItem = null;
		audioService = null;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    MenuInflater inflater;
	    
	    inflater = getMenuInflater();
	    inflater.inflate(R.menu.audio_list_options_menu, menu);

		// Share is pinned to the toolbar with its icon when enabled and removed otherwise.
		if (shareMenuEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);

			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept only when needRefreshAction is set; a showRefreshAction call
		// that ran before the menu existed is replayed now.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);

			if (startProgressWhenReady) {
				showRefreshAction();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		
		switch (item.getItemId()) {
			case R.id.goto_current_track:
				if (playlist != null && playlist.getCurrentIndex() != -1) {
					layoutManager.scrollToPosition(playlist.getCurrentIndex());
				} else {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
				break;
				
			case R.id.share:
				// Prefers the service's now playing text, ignoring the no_track placeholder, and
				// appends a web link's uri after a space; without a service track it describes the
				// playlist's current item, and an empty result falls back to the app name.
				String text = "";

				if (audioService != null && audioService.hasTrack()) {
					String nowPlayingText = audioService.getNowPlayingText();

					if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track))) {
						text = getString(R.string.listening_to, nowPlayingText);
					}

					AudioItem currentItem = audioService.getCurrentItem();
					
					if (currentItem != null && currentItem.isWebLink()) {
						if (text.length() > 0) {
							text += " ";
						}

						text += currentItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					text = describeTrack(playlist.getCurrentItem());
				}

				if (text.length() == 0) {
					text = getString(R.string.listening_to, AppUtils.getAppName(this, defaultStringId));
				}

				Intent intent = new Intent(Intent.ACTION_SEND);
			    intent.setType("text/plain");
			    intent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(intent);
				break;

			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}

				break;
				
	    	case R.id.refresh:
				// Saves the list scroll first so refreshList can restore it when the expanded list
				// arrives.
				savePlaybackPosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				break;
				
	    	// a repeat choice with no playlist is left to the superclass.
	    	case R.id.shuffle_mode_on:
	    		setShuffleMode(Playlist.PlaylistOrder.SHUFFLE, null);
	    		handled = true;
	    		
	    		break;
	    		
	    	case R.id.shuffle_mode_off:
	    		setShuffleMode(Playlist.PlaylistOrder.SEQUENTIAL, null);
	    		handled = true;
	    		
	    		break;
	    		
	    	case R.id.repeat_mode_off:
	    		if (playlist != null) {
	    			setRepeatMode(Playlist.RepeatMode.OFF, null);
	    		} else {
	    			handled = false;
	    		}

	    		break;
	    		
	    	case R.id.repeat_mode_single:
	    		if (playlist != null) {
	    			setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
	    		} else {
	    			handled = false;
	    		}
	    		
	    		break;
	    		
	    	case R.id.repeat_mode_all:
	    		if (playlist != null) {
	    			setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
	    		} else {
	    			handled = false;
	    		}
	    		
	    		break;
	    		
	    	default:
	    		handled = false;
	            break;
	    }

		// handled short-circuits, so super only sees items left unhandled here.
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();
		
		// Stores the list scroll and playback cursor each time the screen leaves the front.
		savePlaybackPosition();
		retainingInstance = false;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Checks the shuffle and repeat submenu entries that match the saved preferences; an
		// unmatched repeat mode checks OFF.
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		
		if (shuffleItem != null) {
			SubMenu submenu = shuffleItem.getSubMenu();
			
			if (submenu != null) {
				Playlist.PlaylistOrder order = getSavedShuffleMode();
				MenuItem checkedItem = submenu.findItem((order == Playlist.PlaylistOrder.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}
		
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		
		if (repeatItem != null) {
			SubMenu submenu = repeatItem.getSubMenu();
			
			if (submenu != null) {
				MenuItem checkedItem;
				Playlist.RepeatMode mode = getSavedRepeatMode();
				
				switch(mode) {
					case OFF:
						checkedItem = submenu.findItem(R.id.repeat_mode_off);
						break;
						
					case ONE_TRACK:
						checkedItem = submenu.findItem(R.id.repeat_mode_single);
						break;
						
					case ALL_TRACKS:
						checkedItem = submenu.findItem(R.id.repeat_mode_all);
						break;
						
					default:
						checkedItem = submenu.findItem(R.id.repeat_mode_off);
						break;
				}

				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// For expandable lists coming back from the background it refreshes ads and reloads: an
		// EXPANDED status expands again, a SAVED one loads the file with the 24 hour limit, and
		// other statuses change nothing.
		if (playlistExpandable) {
			AdManager.refreshAds();
			
			PlaylistStatus status = Audio233259_PlaylistManager.getStatus(this);

			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the instance is being retained for a configuration change; onPause clears it.
		retainingInstance = true;
		
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		// Writes every key onCreate reads back. The scroll offset is read live from the dialog's
		// scroll view, and only while the info dialog shows; otherwise no offset is stored and
		// onCreate uses 0.
		if (trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}

		outState.putString("LastBad7Html", lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		if (showingTrackInfo && trackInfoView != null) {
			View view = trackInfoView.findViewById(R.id.scrollview);

			if (view != null) {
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
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();
		
		playerType = PodcastPreferences.getPlayerType(this);
		
		// Binds AudioService once; serviceBindPending blocks a second bind before the first
		// completes, and BIND_AUTO_CREATE starts the service if needed.
		if (!serviceBound) {
			if (!serviceBindPending) {
				serviceBindPending = true;

				Intent intent = new Intent("com.garrotro.megamix.audio.action.START", null, this, AudioService.class);

				// The START action and player type 0 travel with the bind intent.
				intent.putExtra("com.garrotro.megamix.extra.PLAYER_TYPE", 0);
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			}
		}
		
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.garrotro.megamix.broadcast.STATE_CHANGED");

			filter.addAction("com.garrotro.megamix.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.garrotro.megamix.broadcast.POSITION_CHANGED");
			filter.addAction("com.garrotro.megamix.broadcast.TRACK_CHANGED");
			filter.addAction("com.garrotro.megamix.broadcast.ERROR");

			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();

			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, filter);
			}
		}
		
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.garrotro.megamix.SetRingtoneService.RINGTONE_SET");

			filter.addAction("com.garrotro.megamix.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();

			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, filter);
			}
		}
		
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.garrotro.megamix.Audio233259.PlaylistManager.broadcast.PLAYLIST_LOADED");

			filter.addAction("com.garrotro.megamix.Audio233259.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.garrotro.megamix.Audio233259.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.garrotro.megamix.Audio233259.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.garrotro.megamix.Audio233259.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();

			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// Syncs at once, so a service bound earlier shows its state before the next broadcast
		// arrives.
		syncWithService();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Saves an expandable list unless the manager is already saving or expanding, then cancels
		// the cache task, unbinds and unregisters what onStart set up.
		if (playlistExpandable && !Audio233259_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		
		if (cacheStateTask != null) {
			cacheStateTask.cancel(true);
			cacheStateTask = null;
		}
		
		// a bind still on its way is undone too; onStart binds again.
		if (serviceBound || serviceBindPending) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceBindPending = false;
		}
		
		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		
		if (setRingtoneReceiver != null) {
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		titleView = null;
		seekBar = null;
		
		hideRefreshAction();
		// the service connection starts it again when the screen comes back to a paused track.
		if (blinkTimer != null) {
			blinkTimer.stop();
		}
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

    @Override
    protected void onToolbarSwatchReady(int color, int themeAccent) {
        // A white swatch leaves the control bar background alone; any other color paints it.
        if (color != Color.WHITE) {
            toolbarColor = color;

            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);

            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(themeAccent);
    }

    private void applyThemeColors(int themeAccent) {
        // -1 reads the accent from the toolbar theme's text color; any other value is used as
        // given. tintColor becomes the theme's secondary text color derived from the accent and
        // stays the accent without a theme. Buttons, title and time labels take the accent;
        // shuffle and repeat start in the tint.
        if (themeAccent == -1) {
            int resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

            if (resId != 0) {
                accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, resId));
            }
        } else {
            accentColor = themeAccent;
        }

        tintColor = accentColor;

        int resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

        if (resId != 0) {
            tintColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, resId), accentColor);
        }

        ImageView view = (ImageView)findViewById(R.id.play);

        if (view != null) {
            view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView)findViewById(R.id.pause);

        if (view != null) {
            view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView)findViewById(R.id.track_title);

        if (textView != null) {
            textView.setTextColor(accentColor);
        }

        textView = (TextView)findViewById(R.id.time_current);

        if (textView != null) {
            textView.setTextColor(accentColor);
        }

        view = (ImageView)findViewById(R.id.prev);

        if (view != null) {
            view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView)findViewById(R.id.next);

        if (view != null) {
            view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView)findViewById(R.id.indicator_shuffle);

        if (view != null) {
            view.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView)findViewById(R.id.indicator_repeat);

        if (view != null) {
            view.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView)findViewById(R.id.time_total);

        if (textView != null) {
            textView.setTextColor(accentColor);
        }
    }

    /**
     * Copies the service position to the seek bar and time label, then reposts itself on the seek
     * bar every 1000 ms while playing; once playback stops the loop ends until syncWithService
     * starts it again. A position of -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int currentPosition = audioService.getPosition();

					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						setCurrentTimeText(TimeFormat.format(currentPosition));
					} else {
						seekBar.setProgress(currentPosition);
						setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	// text blinking effect
	private boolean blinkVisible = false;
	
	/**
	 * Each tick flips the time label between visible and invisible; the Paused state starts it and
	 * Preparing, Stopped and Playing stop it.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(
		new Runnable() {
			@Override
			public void run() {
				if (currentTimeView != null) {
					if (blinkVisible) {
						currentTimeView.setVisibility(View.VISIBLE);
					} else {
						currentTimeView.setVisibility(View.INVISIBLE);
					}
					
					blinkVisible = !blinkVisible;
				}
			}
		}
	);
	
	private boolean isPlaylistActive() {
		// True only when the service is bound and holds a list that isSameAs this one; seek, prev,
		// next and the receiver only drive the service in that case.
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Applies the order to this list and then to the service's list, reshuffling the service's
	 * list only when its order differs from this one, so two instances of one list end up in the
	 * same order. The choice is then saved with commit, which writes synchronously, and announced
	 * when a message is given.
	 */
	private void setShuffleMode(Playlist.PlaylistOrder order, String message) {
		Playlist servicePlaylist;

		if (playlist != null) {
			playlist.order = order;

			if (order == Playlist.PlaylistOrder.SHUFFLE) {
				playlist.shuffle();
			}
		}

		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}

		if (servicePlaylist != null) {
			servicePlaylist.order = order;

			if (order == Playlist.PlaylistOrder.SHUFFLE) {
				boolean shuffle;

				if (playlist != null) {
					shuffle = !servicePlaylist.hasSameOrder(playlist);
				} else {
					shuffle = true;
				}

				if (shuffle) {
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIndicator(order);

		SharedPreferences prefs = getSharedPreferences("com.garrotro.megamix.AudioActivity", Context.MODE_PRIVATE);

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				editor.putString(SHUFFLE_MODE_KEY, order.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private Playlist.PlaylistOrder getSavedShuffleMode() {
		Playlist.PlaylistOrder order = null;
		SharedPreferences prefs = getSharedPreferences("com.garrotro.megamix.AudioActivity", Context.MODE_PRIVATE);

		if (prefs != null) {
			// Reads the saved order with SEQUENTIAL as default; the playlist and service fallbacks
			// below only run when no preferences object is returned.
			order = Playlist.PlaylistOrder.valueOf(prefs.getString(SHUFFLE_MODE_KEY, Playlist.PlaylistOrder.SEQUENTIAL.name()));
		}

		if (order == null) {
			if (playlist != null) {
				order = playlist.order;
			} else if (audioService != null) {
				order = audioService.getPlaylistOrder();
			} else {
				order = Playlist.PlaylistOrder.SEQUENTIAL;
			}
		}

		return order;
	}
	
	private void expandPlaylist() {
		// Seeds the manager with a list built without adding tracks but carrying the id, saved
		// modes and owner, then asks it to expand the resource arrays into tracks and save the
		// result to the JSON file; the result comes back as a broadcast to
		// PlaylistManagerReceiver.
		Intent intent = new Intent("com.garrotro.megamix.Audio233259.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio233259_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

		builder.id = "Audio233259/playlist_715593_634419_233259";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.order = getSavedShuffleMode();
		builder.repeatMode = getSavedRepeatMode();
		builder.ownerName = getClass().getName();
		Audio233259_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.garrotro.megamix.PlaylistManager.extra.FILES_RES_ID", R.array.Audio233259_track_files);
		intent.putExtra("com.garrotro.megamix.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio233259_track_titles);
		intent.putExtra("com.garrotro.megamix.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio233259_track_descriptions);
		intent.putExtra("com.garrotro.megamix.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio233259_track_types);
		intent.putExtra("com.garrotro.megamix.PlaylistManager.extra.FILENAME", "Audio233259_playlist.json");
		intent.putExtra("com.garrotro.megamix.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		// The refresh action stays expanded until hideRefreshAction runs on the expanded or error
		// broadcast.
		showRefreshAction();
	}

	private Playlist.RepeatMode getSavedRepeatMode() {
		Playlist.RepeatMode mode = null;
		SharedPreferences prefs = getSharedPreferences("com.garrotro.megamix.AudioActivity", Context.MODE_PRIVATE);

		if (prefs != null) {
			// Same lookup as getSavedShuffleMode, with OFF as the default.
			mode = Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name()));
		}
		
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = Playlist.RepeatMode.OFF;
			}
		}

		return mode;
	}

	/**
	 * Sets the mode on the service and on this list, updates the indicator, saves it with commit
	 * and announces it when a message is given; unlike shuffle, the service receives the mode
	 * through its own setter.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}

		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		updateRepeatIndicator(mode);
		
		SharedPreferences prefs = getSharedPreferences("com.garrotro.megamix.AudioActivity", Context.MODE_PRIVATE);

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				editor.putString(REPEAT_MODE_KEY, mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private void updateShuffleIndicator(Playlist.PlaylistOrder order) {
		// SEQUENTIAL and any other order draw the shuffle icon in the tint; SHUFFLE keeps the
		// current drawable and only switches to the accent color.
		ImageButton imageView = (ImageButton)findViewById(R.id.indicator_shuffle);

		if (imageView != null) {
			if (order == Playlist.PlaylistOrder.SEQUENTIAL) {
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
			} else if (order == Playlist.PlaylistOrder.SHUFFLE) {
				imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
			} else {
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
			}
		}
	}

	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		// OFF uses the plain repeat icon in the tint, ONE_TRACK the repeat one icon in the accent,
		// ALL_TRACKS the plain icon in the accent.
		ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);

		if (imageView != null) {
			switch(mode) {
				case OFF:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;

				case ONE_TRACK:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;

				case ALL_TRACKS:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void showToast(String message) {
		// Ignores empty text; the toast is created once and reused.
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
	 * The same click listener serves OK and cancel, so callers switch on which; back or an outside
	 * touch goes to onCancel.
	 */
	private void showChoiceDialog(String message, DialogInterface.OnClickListener onClick, DialogInterface.OnCancelListener onCancel) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClick).setNegativeButton(android.R.string.cancel, onClick).setOnCancelListener(onCancel).create().show();
	}

	private void syncWithService() {
		// Looks the seek bar up afresh and enables it only when the service holds this playlist.
		// With a track it copies maximum, position and duration, sets the title only when
		// titleView is null, and starts progressUpdater when playing.
		seekBar = (SeekBar)findViewById(R.id.seekbar);

		if (seekBar != null) {
			if (audioService != null && isPlaylistActive()) {
				seekBar.setEnabled(true);

				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());

					if (titleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					int position = audioService.getPosition();

					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormat.format(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}

					int duration = audioService.getDuration();

					if (duration != -1) {
						setTotalTimeText(TimeFormat.format(duration));
					} else {
						setTotalTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						// Starts the one second loop; while paused it is not started and the
						// position stays fixed.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(
					new SeekBar.OnSeekBarChangeListener() {

						@Override
						public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
							// Only user drags seek, and only for this playlist; progress set by
							// code arrives with fromUser false.
							if (fromUser && audioService != null) {
								if (isPlaylistActive()) {
									audioService.seekTo(progress);
								}

								setCurrentTimeText(TimeFormat.format(progress));
							}
						}

						@Override
						public void onStartTrackingTouch(SeekBar bar) {
						}

						@Override
						public void onStopTrackingTouch(SeekBar bar) {
						}

					}
				);

				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}

    /**
     * Compares each playlist entry's cache record with the file system and with playback, off the
     * main thread, and returns whether any record changed so onPostExecute can redraw the list.
     * The activity field must be set before execute, since doInBackground reads it directly.
     */
    final class CacheStateTask extends AsyncTask {
        Audio233259 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed;

            if (activity.playlist != null && activity.cacheService != null) {
                boolean cachingEnabled = CachePrefs.isCachingEnabled();
                boolean autoDownloadEnabled = CachePrefs.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean samePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();

                    changed = false;

                    // The loop stops early once the task is cancelled.
                    for (int index = 0; index < count && !isCancelled(); ++index) {
                        AudioItem item = activity.playlist.get(index);

                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.matches(currentItem);

                            if (activity.cacheService.contains(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);

                                // a download only counts while its file is still on the device
                                if (cacheItem.downloaded && !(cachingEnabled && activity.cachedFileExists(uri))) {
                                    activity.cacheService.setDownloaded(uri, false);
                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;

                                // With auto download on, queued entries start downloading;
                                // otherwise entries marked PLAYING or STREAMING that are not the
                                // service's current item in this list revert to STOPPED.
                                if (autoDownloadEnabled && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.stream.isLive()) {
                                        activity.cacheService.download(item.uri, false, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!samePlaylist || !isCurrent)) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current item's state is copied from the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused; a stopped service leaves
                            // it as it was.
                            if (samePlaylist && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only download flags whose files are gone get cleared.
                    int count = activity.playlist.size();

                    changed = false;

                    for (int index = 0; index < count && !isCancelled(); ++index) {
                        AudioItem item = activity.playlist.get(index);

                        if (item != null) {
                            String uri = item.uri;

                            if (activity.cacheService.contains(uri) && activity.cacheService.getItem(uri).downloaded && !(cachingEnabled && activity.cachedFileExists(uri))) {
                                activity.cacheService.setDownloaded(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                changed = false;
            }

            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Object rv) {
            Boolean changed = (Boolean)rv;

            // Redraws only when not cancelled and something changed.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

	// hands the new playlist to the service, keeping its current track where the service already plays this list
	private void updateServicePlaylist(Playlist newPlaylist) {
		// If the service's list matches the current one, only the playback state carries over. If
		// it is not the same list as the new one, the service keeps its list and nothing changes.
		// Otherwise the service's index is kept while it still points at its current item, else
		// that item is searched in the new list by item and then by uri: a track moved from index
		// 2 to 5 ends at 5.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();

			if (servicePlaylist != null) {
				Playlist.checkConsistency();

				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}

					int currentIndex = servicePlaylist.getCurrentIndex();

					if (currentIndex == -1 || !AudioItem.same(servicePlaylist.get(currentIndex), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();

						if (currentItem != null) {
							currentIndex = newPlaylist.indexOf(currentItem);

							if (currentIndex == -1) {
								currentIndex = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							currentIndex = -1;
						}
					}

					if (newPlaylist.isValidIndex(currentIndex)) {
						newPlaylist.setCurrentIndex(currentIndex);
					}
				}

				// The new list takes the service's playback state.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.retryCount = 0;
		}
	}

	/**
	 * Applies the manager's results. Loaded and expanded lists both take the saved repeat and
	 * shuffle modes, go to the service through updateServicePlaylist and replace the adapter's
	 * list; a loaded list is also saved again and resynced, and an expanded one ends the refresh
	 * action. NOT_LOADED falls back to expanding.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Playlist newPlaylist;
			
			if ("com.garrotro.megamix.Audio233259.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				boolean samePlaylist = true;
				
				// samePlaylist is decided before the playlist field is replaced, so it compares the
				// service's list with the old one. By operator precedence it stays true when the
				// service has no playlist, and it is false whenever audioService is null, so the
				// setPlaylist call below never runs on a null service.
				if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
					samePlaylist = false;
				}
				
				// The saved modes override whatever the manager's list carries.
				Playlist.RepeatMode mode = getSavedRepeatMode();
				Playlist.PlaylistOrder order = getSavedShuffleMode();

				newPlaylist = Audio233259_PlaylistManager.getCurrentPlaylist();

				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = mode;
					playlist.order = order;

					updateServicePlaylist(playlist);

					refreshList();

					updateShuffleIndicator(getSavedShuffleMode());
					updateRepeatIndicator(getSavedRepeatMode());

					savePlaylist();

					// When the service held the old list or none, it also gets the new instance
					// directly.
					if (samePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}

					syncWithService();
					
					if (audioService != null && isPlaylistActive()) {
						if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
							if (blinkTimer != null) {
								blinkTimer.start();
							}
						}
					}
				}
			} else if ("com.garrotro.megamix.Audio233259.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.garrotro.megamix.Audio233259.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean samePlaylist = true;
				
				if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
					samePlaylist = false;
				}
				
				Playlist.RepeatMode mode = getSavedRepeatMode();
				Playlist.PlaylistOrder order = getSavedShuffleMode();

				newPlaylist = Audio233259_PlaylistManager.getCurrentPlaylist();

				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = mode;
					playlist.order = order;

					updateServicePlaylist(playlist);

					refreshList();

					updateShuffleIndicator(getSavedShuffleMode());
					updateRepeatIndicator(getSavedRepeatMode());

					if (samePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
				}
				
				hideRefreshAction();
			} else if ("com.garrotro.megamix.Audio233259.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				
			} else if ("com.garrotro.megamix.Audio233259.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Only ERROR_EXPANDING needs action, ending the refresh action; other statuses are
				// ignored, and an unknown status name makes valueOf throw.
				String stringStatus = intent.getStringExtra("com.garrotro.megamix.PlaylistManager.extra.STATUS");

				if (stringStatus != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(stringStatus);
					
					switch(status) {
						case ERROR_EXPANDING:
							hideRefreshAction();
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
			String action = intent.getAction();
			
			if ("com.garrotro.megamix.SetRingtoneService.ERROR".equals(action)) {
				
			} else if ("com.garrotro.megamix.SetRingtoneService.RINGTONE_SET".equals(action)) {
				
			}
		}
	
	}
	
	private void loadPlaylist(long shelfLifeMillisecs) {
		// Asks the manager to read the JSON file, passing the age limit in milliseconds; its
		// broadcasts arrive at PlaylistManagerReceiver.
		Intent intent = new Intent("com.garrotro.megamix.Audio233259.PlaylistManager.action.LOAD", null, this, Audio233259_PlaylistManager.class);

		intent.putExtra("com.garrotro.megamix.PlaylistManager.extra.FILENAME", "Audio233259_playlist.json");
		intent.putExtra("com.garrotro.megamix.PlaylistManager.extra.MAX_AGE_MILLISECS", shelfLifeMillisecs);
		startService(intent);
	}
	
	private void savePlaylist() {
		Intent intent = new Intent("com.garrotro.megamix.Audio233259.PlaylistManager.action.SAVE", null, this, Audio233259_PlaylistManager.class);

		intent.putExtra("com.garrotro.megamix.PlaylistManager.extra.FILENAME", "Audio233259_playlist.json");

		// The list goes through the manager's static holder before the service starts, so the SAVE
		// request writes this screen's current list.
		Audio233259_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void savePlaybackPosition() {
		// Stores the first fully visible row, or 0 when none is fully visible, as "listIndex" for
		// refreshList, plus the list's playback state and current index.
		if (layoutManager != null) {
			int firstPosition = layoutManager.findFirstCompletelyVisibleItemPosition();

			if (firstPosition == -1) {
				firstPosition = 0;
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);

			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();

				if (editor != null) {
					editor.putInt("listIndex", firstPosition);

					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}
	
	private void refreshList() {
		// Creates the adapter on first call and later swaps its list, then scrolls back to the
		// saved "listIndex". A pending refresh starts track 0 when the service is stopped, or
		// paused on another list; && binds tighter than ||, so a stopped service plays whatever
		// list it holds.
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio233259));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			
			if (prefs != null) {
				int listIndex = prefs.getInt("listIndex", 0);
				
				if (layoutManager != null) {
					layoutManager.scrollToPosition(listIndex);
				}				
			}
			
			if (refreshPending && playlist != null && audioService != null) {
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());

				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
					playTrackAt(0);
				}
				
				refreshPending = false;
			}
		}
	}

	private void showRefreshAction() {
		// Expands the refresh item's action view when the menu exists; otherwise remembers the
		// request in startProgressWhenReady for onCreateOptionsMenu.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	void hideRefreshAction() {
		// Collapses the action view and clears any remembered request.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}

		startProgressWhenReady = false;
	}
	
	private void playTrackAt(int index) {
		// Moves the cursor to index and checks the adapter has an item there, then hands this list
		// to the service and starts play at that index with autoplay off. titleView is cleared so
		// syncWithService sets the title from the service, and an unbound service is bound with
		// the play intent so onServiceConnected syncs later.
		AudioItem selectedItem;

		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		
		if (adapter != null) {
			selectedItem = adapter.getItem(index);
		} else {
			selectedItem = null;
		}
		
		if (selectedItem != null) {
			if (audioService != null) {
				Intent playIntent;
				
				audioService.setPlaylist(playlist);
				audioService.retryCount = 0;
				audioService.setAutoPlay(false);
				playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				playIntent.putExtra("com.garrotro.megamix.extra.TRACK_INDEX", index);
				startService(playIntent);
				titleView = null;
							
				if (!serviceBound) {
					serviceBindPending = true;
					bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
				} else {
					syncWithService();
				}
			}
		}
	}
}
