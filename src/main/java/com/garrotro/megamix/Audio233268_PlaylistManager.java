/*
 * Runs playlist work on the IntentService worker thread. EXPAND builds a full playlist from four
 * string-array resources around the shared static playlist's id and metadata, and can then save
 * it. LOAD reads a stored file subject to a maximum age, and SAVE writes the shared playlist to a
 * file. Each step records a PlaylistStatus both in the status field and under the key STATUS in a
 * private preferences file, so other components can query progress through the static helpers.
 * Results and errors go out as broadcasts with the default category. A CANCEL intent is caught in
 * onStartCommand on the main thread, which flags the service and cancels the active store or
 * builder while queued work is still running.
 */
package com.garrotro.megamix;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio233268_PlaylistManager extends IntentService {
    /**
     * Last status set by this instance; broadcastError, onDestroy and the EXPAND error branch read
     * it, while other components read the persisted copy instead.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set on the main thread by a CANCEL intent and read on the worker thread, hence volatile;
     * nothing in this instance resets it, so once set it affects every later EXPAND and LOAD
     * handled here.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it outlives any one service instance; EXPAND reads it as input and replaces it
     * with the result, LOAD replaces it, and SAVE writes it.
     */
    private static Playlist currentPlaylist;
    /**
     * Store of the most recent load or save, kept so onStartCommand and onDestroy can mark it
     * CANCELLED from the main thread.
     */
    private volatile Playlist.PlaylistStore store;
    /**
     * Builder of the most recent expand, kept so onStartCommand and onDestroy can cancel it.
     */
    private volatile Playlist.PlaylistBuilder expander;

    public Audio233268_PlaylistManager() {
        // The name is given to the IntentService worker thread.
        super("Audio233268_PlaylistManager");
    }

    static Playlist getPlaylist() {
    	return currentPlaylist;
    }

    static void setPlaylist(Playlist playlist) {
  		currentPlaylist = playlist;
    }

    /**
     * Reads the persisted status rather than the instance field, so it works whether or not the
     * service is running; a missing key yields UNKNOWN, and valueOf throws
     * IllegalArgumentException if the stored string is not a constant name.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	SharedPreferences prefs = context.getSharedPreferences("com.garrotro.megamix.Audio233268.PlaylistManager", MODE_PRIVATE);
    	if ( prefs != null && prefs.contains("STATUS") )
    		status = PlaylistStatus.valueOf( prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()) );
    	return status;
    }

    static boolean isExpanding(ContextWrapper context) {
    	return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING counts as both loading and saving, so callers see an expand as busy under either
     * check.
     */
    static boolean isLoading(ContextWrapper context) {
    	PlaylistStatus s = getStatus(context);
    	return (s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper context) {
    	PlaylistStatus s = getStatus(context);
    	return (s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING);
    }

    /**
     * Updates the field first, then writes synchronously with commit, so the stored value is on
     * disk before the next step runs.
     */
    private void setStatus(PlaylistStatus newStatus) {
    	status = newStatus;
    	SharedPreferences prefs = getSharedPreferences("com.garrotro.megamix.Audio233268.PlaylistManager", MODE_PRIVATE);
    	if (prefs != null) {
    		SharedPreferences.Editor ed = prefs.edit();
    		if (ed != null) {
    			ed.putString("STATUS", newStatus.name());
    			ed.commit();
    		}
    	}
    }

    /**
     * The STATUS extra carries whatever status was set just before the call, so callers set the
     * error status first.
     */
    private void broadcastError(String filename, String currentPlaylistId) {
    	Intent broadcastIntent = new Intent();
    	broadcastIntent.setAction("com.garrotro.megamix.Audio233268.PlaylistManager.broadcast.ERROR");
    	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	broadcastIntent.putExtra("com.garrotro.megamix.PlaylistManager.extra.STATUS", status.name());
    	if (filename != null) broadcastIntent.putExtra("com.garrotro.megamix.PlaylistManager.extra.FILENAME", filename);
    	if (currentPlaylistId != null) broadcastIntent.putExtra("com.garrotro.megamix.PlaylistManager.extra.PLAYLIST_ID", currentPlaylistId);
    	sendBroadcast(broadcastIntent);
    }

    private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or a null or empty filename fails at once with ERROR_SAVING and a
		// broadcast carrying no playlist id.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		store = new Playlist.PlaylistStore(playlist);
		if (store == null) return;

    	try {
			store.save(this, filename);

	    	// SAVED is set only after save returns without an IOException; the success broadcast
	    	// carries just the filename.
	    	setStatus(PlaylistStatus.SAVED);
	    	Intent broadcastIntent = new Intent();
	    	broadcastIntent.setAction("com.garrotro.megamix.Audio233268.PlaylistManager.broadcast.PLAYLIST_SAVED");
	    	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    	broadcastIntent.putExtra("com.garrotro.megamix.PlaylistManager.extra.FILENAME", filename);
	    	sendBroadcast(broadcastIntent);
		} catch (IOException e) {
			e.printStackTrace();
        	setStatus(PlaylistStatus.ERROR_SAVING);
        	broadcastError(filename, null);
		}
    }

    /**
     * Returns a playlist only when the file opens without cancel or error and its stored timestamp
     * is within maxAgeInMS of now. Otherwise it returns null and leaves the reason in status:
     * STALE, NOT_FOUND or ERROR_LOADING, or the caller's LOADING unchanged when the store was
     * cancelled or reports an error.
     */
    private Playlist loadPlaylist(String filename, long maxAgeInMS) {
    	Playlist playlist = null;
    	long currentTime = 0;
    	store = new Playlist.PlaylistStore();
    	if (store == null) return null;

    	try {
    		// The time is taken before open, so the time spent opening the file does not add to
    		// the age.
    		currentTime = System.currentTimeMillis();
    		store.open(this, filename);

    		if ( !store.isCancelled() && !store.hasError() ) {
    			long timeGap = currentTime - store.timestamp;
    			// maxAgeInMS <= 0 disables expiry; a negative gap (timestamp in the future) counts
    			// as stale. With 86,400,000 (24 h), a gap of exactly 86,400,000 is fresh, one ms
    			// more is stale.
    			if (maxAgeInMS <= 0 || (timeGap >= 0 && timeGap <= maxAgeInMS)) { // Playlist hasn't expired
    		       	playlist = store.readPlaylist(this);
    		       	setStatus(PlaylistStatus.FRESH);
    			} else { // Playlist is stale (MAXAGE reached)
    				setStatus(PlaylistStatus.STALE);
    			}
    		}
    	} catch (FileNotFoundException e) {
    		// FileNotFoundException is caught before its superclass IOException, so a missing file
    		// reports NOT_FOUND instead of ERROR_LOADING.
    		setStatus(PlaylistStatus.NOT_FOUND);
    	} catch (IOException e) {
    		e.printStackTrace();
        	setStatus(PlaylistStatus.ERROR_LOADING);
    	}

    	return playlist;
    }

    @Override
    public void onCreate() {
    	super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	// Runs on the main thread as soon as the intent arrives, so a cancel takes effect while
    	// onHandleIntent is still busy with an earlier intent; the CANCEL intent is still passed
    	// on to the queue.
    	if ( intent != null && ("com.garrotro.megamix.Audio233268.PlaylistManager.action.CANCEL".equals(intent.getAction()) ) ) {
        	cancelled = true;
        	if (store != null) store.state = Playlist.PlaylistStore.State.CANCELLED;
        	if (expander != null) expander.cancel();
        	stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
    	// A store that is still busy is cancelled on destroy, except while the status is SAVING,
    	// so a save in progress is left to run.
    	if ( status != PlaylistStatus.SAVING && store != null && (store.isLoading() || store.isSaving()) )
    		store.state = Playlist.PlaylistStore.State.CANCELLED;

    	if (expander != null && (expander.isAdding() || expander.isBuilding())) expander.cancel();
		super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.garrotro.megamix.Audio233268.PlaylistManager.action.EXPAND".equals(action)) { // Expand the current playlist from string array resources
            	// Needs the shared playlist to be set first; its id, title, description, source,
            	// category and version carry over, while the tracks come from the four resource
            	// ids.
            	setStatus(PlaylistStatus.EXPANDING);
            	Playlist playlist = null;
            	String playlistId = null;
            	Playlist collapsedPlaylist = getPlaylist();
            	if (collapsedPlaylist != null) {
    	        	playlistId = collapsedPlaylist.id;
    	        	// A missing resource id extra defaults to 0, and getStringArray throws
    	        	// Resources.NotFoundException for an id with no array.
    	        	int filesResId = intent.getIntExtra("com.garrotro.megamix.PlaylistManager.extra.FILES_RES_ID", 0);
    	        	int titlesResId = intent.getIntExtra("com.garrotro.megamix.PlaylistManager.extra.TITLES_RES_ID", 0);
    	        	int descriptionsResId = intent.getIntExtra("com.garrotro.megamix.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
    	        	int trackTypesResId = intent.getIntExtra("com.garrotro.megamix.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

    	        	boolean alsoSave = false;
    	        	String filename = intent.getStringExtra("com.garrotro.megamix.PlaylistManager.extra.FILENAME");
    	        	// A save after the expand happens only when a non-empty filename is given and
    	        	// SAVE_AFTER_EXPANDING is true.
    	        	if (filename != null && !"".equals(filename)) alsoSave = intent.getBooleanExtra("com.garrotro.megamix.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

    	            if (cancelled) { // control flag set by a CANCEL action in onStartCommand
    	            	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
    	            	broadcastError(null, playlistId);
    	        	} else if ( collapsedPlaylist != null ) {
    	        		Resources res = getResources();
    	        		if (res != null) {
    	    	        	expander = new Playlist.PlaylistBuilder(collapsedPlaylist.id, collapsedPlaylist.title);

    	    	        	if (expander != null) {
    	    		        	String[] filenames = res.getStringArray(filesResId);
    	    		        	String[] titles = res.getStringArray(titlesResId);
    	    		        	String[] descriptions = res.getStringArray(descriptionsResId);
    	        	        	String[] types = res.getStringArray(trackTypesResId);

    	        	        	expander.description = collapsedPlaylist.description;
    	        	        	expander.source = collapsedPlaylist.source;
    	        	        	expander.category = collapsedPlaylist.category;
    	        	        	expander.version = collapsedPlaylist.version;

    	    		        	playlist = expander.addTracks(filenames, titles, descriptions, types).build();
    	    	        	}
    	        		}
    	        	}

	            	// A builder cancelled midway is reported as cancelled even if build returned a
	            	// playlist, and the shared playlist is then not replaced.
	            	if (expander != null && expander.isCancelled()) { // expanding was stopped
	    	        	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	    	        	broadcastError(null, playlistId);
	            	} else if (playlist != null) {
	            		setStatus(PlaylistStatus.EXPANDED);

	    				if ( playlist != null ) {
	    			    	Intent broadcastIntent = new Intent();
	    			    	broadcastIntent.setAction("com.garrotro.megamix.Audio233268.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
	    			    	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    			    	setPlaylist(playlist); // keep the newly expanded playlist
	    				    broadcastIntent.putExtra("com.garrotro.megamix.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
	    				    sendBroadcast(broadcastIntent);
	    				}

	    				// The save runs in this same call, so its SAVING and SAVED or ERROR_SAVING
	    				// statuses replace EXPANDED after PLAYLIST_EXPANDED has already gone out.
	    				if (alsoSave) savePlaylist(playlist, filename);
	            	} else if (status != PlaylistStatus.CANCELLED_EXPANDING) { // a cancel before the build is reported already
	            		setStatus(PlaylistStatus.ERROR_EXPANDING);
	                	broadcastError(null, playlistId);
	            	}
            	} else {
            		// With no shared playlist to expand, the error broadcast carries no playlist
            		// id.
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
                	broadcastError(null, null);
            	}
            } else if ("com.garrotro.megamix.Audio233268.PlaylistManager.action.CANCEL".equals(action)) {
            	// stopSelf already called from onStartCommand
            } else if ("com.garrotro.megamix.Audio233268.PlaylistManager.action.LOAD".equals(action)) { // Open the playlist file and load it
            	setStatus(PlaylistStatus.LOADING);
    			Playlist playlist = null;
            	long maxAgeInMS = 0;
                String filename = intent.getStringExtra("com.garrotro.megamix.PlaylistManager.extra.FILENAME");
                // Defaults to one day, 86,400,000 ms; an explicit value of 0 or less turns off
                // expiry in loadPlaylist.
                maxAgeInMS = intent.getLongExtra("com.garrotro.megamix.PlaylistManager.extra.MAX_AGE_MILLISECS", 24*60*60*1000);
                if (filename == null || "".equals(filename)) {
            		setStatus(PlaylistStatus.ERROR_LOADING);
                	broadcastError(filename, null);
                    return;
                }
                playlist = loadPlaylist(filename, maxAgeInMS);

                // Cancellation is checked after loadPlaylist returns, so it wins over a loaded
                // playlist, which is then dropped without replacing the shared one.
                if (cancelled || (store != null && store.isCancelled()) || (expander != null && expander.isCancelled())) { // loading was cancelled
                	setStatus(PlaylistStatus.CANCELLED_LOADING);
                	broadcastError(filename, null);
                    return;
                }

                if ( playlist != null ) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.garrotro.megamix.Audio233268.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    setPlaylist(playlist); // keep the newly loaded playlist
                    broadcastIntent.putExtra("com.garrotro.megamix.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(broadcastIntent);
                } else {
                	Intent notLoadedIntent = new Intent();
                	notLoadedIntent.setAction("com.garrotro.megamix.Audio233268.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                	notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                	// The STATUS extra tells receivers why nothing loaded, such as STALE,
                	// NOT_FOUND or ERROR_LOADING.
                	notLoadedIntent.putExtra("com.garrotro.megamix.PlaylistManager.extra.STATUS", status.name());
                	notLoadedIntent.putExtra("com.garrotro.megamix.PlaylistManager.extra.FILENAME", filename);
                	sendBroadcast(notLoadedIntent);
                }
            } else if ("com.garrotro.megamix.Audio233268.PlaylistManager.action.SAVE".equals(action)) {
            	// SAVING is set here and again in savePlaylist; a null shared playlist or filename
            	// ends as ERROR_SAVING.
            	setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra("com.garrotro.megamix.PlaylistManager.extra.FILENAME");
                savePlaylist(currentPlaylist, filename);
            }
        }
    }
}
