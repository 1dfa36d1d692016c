/*
 * Runs playlist load, expand and save requests as an IntentService: onHandleIntent takes one
 * action intent at a time on a worker thread, while onStartCommand catches CANCEL on the main
 * thread so it can stop the running job. The working playlist is the static currentPlaylist, which
 * LOAD fills by reading filename through a PlaylistStore, EXPAND rebuilds with tracks from
 * resource string arrays, and SAVE writes out. After construction, each status change passes
 * through setStatus into SharedPreferences, where the static getStatus helpers read it. Outcomes
 * leave as PLAYLIST_LOADED, PLAYLIST_NOT_LOADED, PLAYLIST_EXPANDED, PLAYLIST_SAVED or ERROR
 * broadcasts.
 */
package com.garrotro.megamix;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Uses the Audio233259 prefix for its actions, broadcasts and preferences file, but shares its
 * extra keys with the other manager.
 */
public class Audio233259_PlaylistManager extends IntentService {
	
	/**
	 * Written on the worker thread by setStatus and read by onDestroy on the main thread, hence
	 * volatile.
	 */
	private volatile PlaylistStatus status;
	/**
	 * Held in fields so onStartCommand and onDestroy can cancel the current load, save or
	 * expansion from the main thread.
	 */
	private volatile Playlist.PlaylistStore loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Set on the main thread by CANCEL; the worker checks it after a load and before an expansion.
	 */
	private volatile boolean cancelRequested;
	
	/**
	 * Static, so it outlives each service instance and other classes reach it through the
	 * accessors.
	 */
	private static Playlist currentPlaylist;

	public Audio233259_PlaylistManager() {
		super("Audio233259_PlaylistManager");
		
		status = PlaylistStatus.UNKNOWN;
	}
	
	static Playlist getCurrentPlaylist(){
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist){
		currentPlaylist = playlist;
	}
	
	/**
	 * Reads the persisted value, not the field, so it works without a running service; UNKNOWN if
	 * nothing is stored, and valueOf throws on a stored name matching no constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper context){
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.garrotro.megamix.Audio233259.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs == null) return status;
		if (prefs.contains("STATUS")){
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	static boolean isExpanding(ContextWrapper context){
		if (getStatus(context) == PlaylistStatus.EXPANDING){
			return true;
		} else {
			return false;
		}
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context){
		switch (getStatus(context)){
		case LOADING:
		case EXPANDING:
			return true;
		default:
			return false;
		}
	}	
	
	static boolean isSavingOrExpanding(ContextWrapper context){
		switch (getStatus(context)){
		case SAVING:
		case EXPANDING:
			return true;
		default:
			return false;
		}
	}	
	
	//Lifecycle
	
	@Override
	public void onCreate(){
		super.onCreate();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// IntentService queues intents for its single worker, so a CANCEL handled there would wait
		// behind the running job; here it reaches the active loader or expander at once.
		if ((intent != null) && "com.garrotro.megamix.Audio233259.PlaylistManager.action.CANCEL".equals(intent.getAction())){
			cancelRequested = true;
			if (loader != null) loader.state = Playlist.PlaylistStore.State.CANCELLED;
			if (expander != null) expander.cancel();
			stopSelf();
		}
		// The CANCEL intent is still queued; onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}	
	
	@Override
	public void onDestroy(){
		// While status is SAVING the store is left alone so the write can finish; an unfinished
		// expansion is cancelled regardless.
		if (status != PlaylistStatus.SAVING){
			if (loader != null){
				if (loader.isLoading() || loader.isSaving()) loader.state = Playlist.PlaylistStore.State.CANCELLED;
			}
		}
		if (expander != null){
			if (expander.isAdding() || expander.isBuilding()) expander.cancel();
		}
		super.onDestroy();
	}
	
	//Operations
	
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs){
		// Returns the playlist read from filename, or null. If open leaves the store cancelled or
		// in error, status keeps the caller's LOADING.
		Playlist playlist = null;
		loader = new Playlist.PlaylistStore();
		if (loader != null){
			try{
				// Taken before open, so age counts from the request.
				long now = System.currentTimeMillis();
				loader.open(this, filename);
				if (!loader.isCancelled() && !loader.hasError()){
					long ageMillisecs = now - loader.timestamp;
					// E.g. limit 86400000 ms, file stamped 25 hours ago: age 90000000 ms exceeds
					// it, so STALE. A negative age is stale too; a limit of 0 or less skips the
					// check.
					if (maxAgeMillisecs > 0){
						if ((ageMillisecs < 0) || (ageMillisecs > maxAgeMillisecs)){
							setStatus(PlaylistStatus.STALE);
							return null;
						}
					}
					playlist = loader.readPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
				}
			} catch (FileNotFoundException e){
				// Caught before its superclass IOException, so a missing file gets its own status.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e){
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}	
	
	/**
	 * A null playlist, a null or empty filename, or an IOException ends in ERROR_SAVING and an
	 * ERROR broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename){
		if ((playlist != null) && (filename != null) && !"".equals(filename)){
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistStore(playlist);
			if (loader != null){
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.garrotro.megamix.Audio233259.PlaylistManager.broadcast.PLAYLIST_SAVED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.garrotro.megamix.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(broadcastIntent);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			} else {
				return;
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * commit writes before returning, so a receiver of the broadcast that follows reads the new
	 * value via getStatus.
	 */
	private void setStatus(PlaylistStatus newStatus){
		status = newStatus;
		SharedPreferences prefs = this.getSharedPreferences("com.garrotro.megamix.Audio233259.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null){
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null){
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Extras for filename and playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String currentPlaylistId){
		Intent errorIntent = new Intent();
		errorIntent.setAction("com.garrotro.megamix.Audio233259.PlaylistManager.broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra("com.garrotro.megamix.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) errorIntent.putExtra("com.garrotro.megamix.PlaylistManager.extra.FILENAME", filename);
		if (currentPlaylistId != null) errorIntent.putExtra("com.garrotro.megamix.PlaylistManager.extra.PLAYLIST_ID", currentPlaylistId);
		sendBroadcast(errorIntent);		
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) return;
		final String action = intent.getAction();
		
		if ("com.garrotro.megamix.Audio233259.PlaylistManager.action.LOAD".equals(action)){
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra("com.garrotro.megamix.PlaylistManager.extra.FILENAME");
			// Default limit: 24 hours.
			long maxAgeMillisecs = intent.getLongExtra("com.garrotro.megamix.PlaylistManager.extra.MAX_AGE_MILLISECS", 
					86400000L);
			final Playlist loadedPlaylist;
			if ((filename != null) && !"".equals(filename)){
				loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);
				// A cancel overrides the result: even a playlist already read is dropped and
				// currentPlaylist stays unchanged.
				if (cancelRequested || 
						(loader != null && loader.isCancelled()) ||
						(expander != null && expander.isCancelled())){
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (loadedPlaylist != null){
					if (loadedPlaylist != null){
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.garrotro.megamix.Audio233259.PlaylistManager.broadcast.PLAYLIST_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = loadedPlaylist;
						broadcastIntent.putExtra("com.garrotro.megamix.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(broadcastIntent);
					}
				} else {
					// Carries the status loadPlaylist left, such as STALE or NOT_FOUND.
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.garrotro.megamix.Audio233259.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.garrotro.megamix.PlaylistManager.extra.STATUS", status.name());
					broadcastIntent.putExtra("com.garrotro.megamix.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(broadcastIntent);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			}	
		} else if ("com.garrotro.megamix.Audio233259.PlaylistManager.action.EXPAND".equals(action)){
			setStatus(PlaylistStatus.EXPANDING);
			// Expansion needs a playlist from LOAD, EXPAND or setCurrentPlaylist; with none it
			// fails at once.
			Playlist seedPlaylist = currentPlaylist;
			final Playlist expandedPlaylist;
			if (seedPlaylist != null){
				String currentPlaylistId = seedPlaylist.id;
				// All four array ids must be sent: the default 0 is not a valid resource id, so
				// getStringArray would throw.
				final int filesResourceId = intent.getIntExtra("com.garrotro.megamix.PlaylistManager.extra.FILES_RES_ID", 0);
				final int titlesResourceId = intent.getIntExtra("com.garrotro.megamix.PlaylistManager.extra.TITLES_RES_ID", 0);
				final int descriptionsResourceId = intent.getIntExtra("com.garrotro.megamix.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				final int trackTypesResourceId = intent.getIntExtra("com.garrotro.megamix.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				final String filename = intent.getStringExtra("com.garrotro.megamix.PlaylistManager.extra.FILENAME");
				// A null or empty filename turns saving off.
				final boolean saveAfterExpanding = (filename != null) && !"".equals(filename) &&
						intent.getBooleanExtra("com.garrotro.megamix.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
				if (cancelRequested){
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, seedPlaylist.id);
					expandedPlaylist = null;
				} else if (seedPlaylist != null){
					Resources resources = this.getResources();
					if (resources != null){
						// The builder keeps the seed's id, title and metadata and adds the
						// resource tracks.
						expander = new Playlist.PlaylistBuilder(seedPlaylist.id, seedPlaylist.title);
						if (expander != null){
							String[] files = resources.getStringArray(filesResourceId);
							String[] titles = resources.getStringArray(titlesResourceId);
							String[] descriptions = resources.getStringArray(descriptionsResourceId);
							String[] trackTypes = resources.getStringArray(trackTypesResourceId);
							expander.description = seedPlaylist.description;
							expander.genre = seedPlaylist.genre;
							expander.author = seedPlaylist.author;
							expander.artwork = seedPlaylist.artwork;
							expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
						} else {
							expandedPlaylist = null;
						}
					} else {
						expandedPlaylist = null;
					}
				} else {
					expandedPlaylist = null;
				}
				// Checked before the result, so a cancel during the build is reported as cancelled
				// whatever build returned.
				if ((expander != null) && expander.isCancelled()){
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, currentPlaylistId);
				} else if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					if (expandedPlaylist != null){
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.garrotro.megamix.Audio233259.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = expandedPlaylist;
						broadcastIntent.putExtra("com.garrotro.megamix.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
						sendBroadcast(broadcastIntent);
					}
					// Runs after the EXPANDED broadcast and moves status on to SAVED or
					// ERROR_SAVING.
					if (saveAfterExpanding) savePlaylist(expandedPlaylist, filename);
				} else if (status != PlaylistStatus.CANCELLED_EXPANDING) { // a cancel before the build is reported already
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, currentPlaylistId);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}	
		} else if ("com.garrotro.megamix.Audio233259.PlaylistManager.action.SAVE".equals(action)){
			// Saves whatever currentPlaylist holds; with none, savePlaylist reports ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);
			String filename = intent.getStringExtra("com.garrotro.megamix.PlaylistManager.extra.FILENAME");
			savePlaylist(currentPlaylist, filename);
		} else if ("com.garrotro.megamix.Audio233259.PlaylistManager.action.CANCEL".equals(action)){
			// cancelling is handled in onStartCommand
		}
	}	
}
