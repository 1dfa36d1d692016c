/*
 * Keeps an in-memory audio cache map for a bound or started Android service, forwards every
 * AudioCacheApi call to it, and drives separate loader, saver and downloader services through
 * intents. Three receivers registered in onCreate take those services' broadcasts, update the map
 * and re-broadcast the outcome under this class's own AudioCache actions. loadingFileName,
 * savingFileName, loadedFileName and pendingFileName together track which cache file is in memory
 * and which one is being read or written. requestCache switches files by saving the current one
 * first, and the saver receiver then loads the pending file. onDestroy unregisters the receivers,
 * starts a final save and drops the map.
 */
package com.garrotro.megamix;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.garrotro.megamix.CacheItem.CacheState;
import com.garrotro.megamix.FileDeleter.DeleteCallback;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements AudioCacheApi {

	private boolean loading, saving;
	/**
	 * Each holds the file name of the load or save in progress, or "" when idle. Loader and saver
	 * broadcasts for any other name are ignored.
	 */
	private String loadingFileName, savingFileName;
	/**
	 * Name of the file whose contents are currently in cache. It stays "" until the first LOADED
	 * broadcast, so requestCache loads directly and onDestroy's saveCache does nothing.
	 */
	private String loadedFileName = "";
	/**
	 * File to load once the current save finishes. It is set by requestCache and consumed by the
	 * saver receiver or loadCache.
	 */
	private String pendingFileName = "";

	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;

	/**
	 * External listener set through setListener. It gets each status change after the
	 * STATUS_CHANGE broadcast has been sent.
	 */
	private AudioCacheListener callback;

	/**
	 * Handles AudioCacheLoader results. Every branch ends by clearing the loading state so that a
	 * later loadCache of the same name is accepted again.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.garrotro.megamix.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// A result whose name no longer matches loadingFileName is dropped, so an earlier
				// load cannot replace the map after a newer loadCache call.
				if (fileName != null && fileName.equals(loadingFileName)) {
					loadedFileName = fileName;
					// The parceled map replaces the whole cache. The listener attached in onCreate
					// belongs to the old map, so a new one is attached below.
					cache = (AudioCacheMap) intent.getParcelableExtra("com.garrotro.megamix.extra.AUDIO_CACHE");
					if (fileName.equals(pendingFileName)) {
						pendingFileName = "";
					}
					cache.setListener(new AudioCacheListener() {
						@Override
						public final void onStatusChanged(String uri, CacheState status) {
							broadcastStatusChange(uri, status);

							final AudioCacheListener callback = AudioCacheService.this.callback;
							if (callback != null) {
								callback.onStatusChanged(uri, status);
							}
						}
					});
					final Intent loadedIntent = new Intent();
					loadedIntent.setAction(ACTION_LOADED);
					loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					loadedIntent.putExtra(EXTRA_FILENAME, fileName);
					AudioCacheService.this.sendBroadcast(loadedIntent);

					loading = false;
					loadingFileName = "";
				}
			} else if ("com.garrotro.megamix.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				if (fileName != null && fileName.equals(loadingFileName)) {
					broadcastCancelled(fileName);

					loading = false;
					loadingFileName = "";
				}
			} else if ("com.garrotro.megamix.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				if (fileName != null && fileName.equals(loadingFileName)) {
					broadcastError();

					loading = false;
					loadingFileName = "";
				}
			}
		}
	}

	/**
	 * Handles AudioCacheSaver results. SAVED, CANCELLED and ERROR all clear the saving state and
	 * then start any pending load, so a cache switch goes ahead even when the save did not
	 * complete.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.garrotro.megamix.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				if (fileName != null && fileName.equals(savingFileName)) {
					final Intent savedIntent = new Intent();
					savedIntent.setAction(ACTION_SAVED);
					savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					savedIntent.putExtra(EXTRA_FILENAME, fileName);
					AudioCacheService.this.sendBroadcast(savedIntent);

					saving = false;
					savingFileName = "";

					// Example: with "a.dat" loaded, requestCache("b.dat") sets pending to "b.dat"
					// and saves "a.dat". When SAVED for "a.dat" arrives here, loadCache("b.dat")
					// starts.
					if (pendingFileName != null && pendingFileName.length() > 0) {
						loadCache(pendingFileName);
						// Cleared here as well, because loadCache clears it only when it actually
						// starts a load. It skips the load when that name is already loading.
						pendingFileName = "";
					}
				}
			} else if ("com.garrotro.megamix.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				if (fileName != null && fileName.equals(savingFileName)) {
					broadcastCancelled(fileName);

					saving = false;
					savingFileName = "";

					if (pendingFileName != null && pendingFileName.length() > 0) {
						loadCache(pendingFileName);
						pendingFileName = "";
					}
				}
			} else if ("com.garrotro.megamix.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				if (fileName != null && fileName.equals(savingFileName)) {
					broadcastError();

					saving = false;
					savingFileName = "";

					if (pendingFileName != null && pendingFileName.length() > 0) {
						loadCache(pendingFileName);
						pendingFileName = "";
					}
				}
			}
		}
	}

	/**
	 * Mirrors FileDownloader progress into the cache. Only URIs already present in the map are
	 * handled; any other URI is ignored.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.garrotro.megamix.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				final String fromUri = intent
						.getStringExtra(EXTRA_FROM_URI);
				if (fromUri != null && fromUri.length() > 0) {
					if (cache.contains(fromUri)) {
						final String toPath = intent
								.getStringExtra(EXTRA_TO_PATH);
						// setStatus fires the map listener, so a STATUS_CHANGE broadcast goes out
						// in addition to the DOWNLOADING broadcast sent below.
						cache.setStatus(fromUri, CacheState.DOWNLOADING);
						final Intent downloadingIntent = new Intent();
						downloadingIntent.setAction(ACTION_DOWNLOADING);
						downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
						downloadingIntent.putExtra(EXTRA_FROM_URI, fromUri);
						downloadingIntent.putExtra(EXTRA_TO_PATH, toPath);
						AudioCacheService.this.sendBroadcast(downloadingIntent);
					}
				}
			}
			if ("com.garrotro.megamix.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				final String fromUri = intent
						.getStringExtra(EXTRA_FROM_URI);
				if (fromUri != null && fromUri.length() > 0) {
					if (cache.contains(fromUri)) {
						final String toPath = intent
								.getStringExtra(EXTRA_TO_PATH);
						cache.setDownloaded(fromUri, true);
						cache.setStatus(fromUri, CacheState.DOWNLOADED);

						// Autoplay is passed through from the download request so the receiver of
						// DOWNLOADED can decide whether to play the file.
						final boolean autoplay = intent.getBooleanExtra(
								EXTRA_AUTOPLAY, false);
						final Intent downloadedIntent = new Intent();
						downloadedIntent.setAction(ACTION_DOWNLOADED);
						downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						downloadedIntent.putExtra(EXTRA_FROM_URI, fromUri);
						downloadedIntent.putExtra(EXTRA_TO_PATH, toPath);
						downloadedIntent.putExtra(EXTRA_AUTOPLAY, autoplay);
						AudioCacheService.this.sendBroadcast(downloadedIntent);
					}
				}
			} else if ("com.garrotro.megamix.FileDownloader.broadcast.CANCELLED".equals(action)) {
				final String fromUri = intent
						.getStringExtra(EXTRA_FROM_URI);
				if (fromUri != null && fromUri.length() > 0) {
					if (cache.contains(fromUri)) {
						// Only the status changes here. The CANCELLED notice reaches listeners
						// through the map listener's STATUS_CHANGE broadcast.
						cache.setStatus(fromUri, CacheState.CANCELLED);
					}
				}
			} else if ("com.garrotro.megamix.FileDownloader.broadcast.ERROR".equals(action)) {
				final String fromUri = intent
						.getStringExtra(EXTRA_FROM_URI);
				if (fromUri != null && fromUri.length() > 0) {
					if (cache.contains(fromUri)) {
						cache.setStatus(fromUri, CacheState.ERROR);
						final String errorMsg = intent
								.getStringExtra(EXTRA_ERROR_MESSAGE);
						// A message from the downloader is re-broadcast with the URI in
						// EXTRA_FILE. Without one, the generic error carries an empty EXTRA_FILE.
						if (errorMsg != null && errorMsg.length() > 0) {
							final Intent errorIntent = new Intent();
							errorIntent.setAction(ACTION_ERROR);
							errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
							errorIntent.putExtra(EXTRA_ERROR_MESSAGE, errorMsg);
							errorIntent.putExtra(EXTRA_FILE, fromUri);
							AudioCacheService.this.sendBroadcast(errorIntent);
						} else {
							broadcastError();
						}
					}
				}
			}
		}
	}

	/**
	 * Intent actions accepted by onStartCommand. START and SET_ITEM are accepted but do nothing
	 * there.
	 */
	private static final String ACTION_BASE = "com.garrotro.megamix.AudioCache.action.";
	public static final String ACTION_START = ACTION_BASE + "START";
	public static final String ACTION_DOWNLOAD = ACTION_BASE + "DOWNLOAD";
	public static final String ACTION_DELETE = ACTION_BASE + "DELETE";
	public static final String ACTION_SET_ITEM = ACTION_BASE + "SET_ITEM";
	public static final String ACTION_SAVE_CACHE = ACTION_BASE + "SAVE_CACHE";
	public static final String ACTION_LOAD_CACHE = ACTION_BASE + "LOAD_CACHE";

	/**
	 * Actions this service broadcasts. All of them are sent with CATEGORY_DEFAULT.
	 */
	private static final String BROADCAST_BASE = "com.garrotro.megamix.AudioCache.broadcast.";
	public static final String ACTION_STATUS_CHANGE = BROADCAST_BASE
			+ "STATUS_CHANGE";
	public static final String ACTION_DOWNLOADING = BROADCAST_BASE
			+ "DOWNLOADING";
	public static final String ACTION_DOWNLOADED = BROADCAST_BASE
			+ "DOWNLOADED";
	public static final String ACTION_CANCELLED = BROADCAST_BASE + "CANCELLED";
	public static final String ACTION_DELETED = BROADCAST_BASE + "DELETED";
	public static final String ACTION_ERROR = BROADCAST_BASE + "ERROR";
	public static final String ACTION_LOADED = BROADCAST_BASE + "LOADED";
	public static final String ACTION_SAVED = BROADCAST_BASE + "SAVED";
	public static final String ACTION_ALREADY_IN_CACHE = BROADCAST_BASE
			+ "ALREADY_IN_CACHE";

	/**
	 * Extra keys shared with FileDownloader, the loader and saver services, and broadcast
	 * listeners.
	 */
	public static final String EXTRA_FROM_URI = "com.garrotro.megamix.extra.FROM_URI";
	public static final String EXTRA_TO_PATH = "com.garrotro.megamix.extra.TO_PATH";
	public static final String EXTRA_OVERWRITE = "com.garrotro.megamix.extra.OVERWRITE";
	public static final String EXTRA_AUTOPLAY = "com.garrotro.megamix.extra.AUTOPLAY";
	public static final String EXTRA_ACCEPT_HEADER = "com.garrotro.megamix.extra.ACCEPT_HEADER";
	public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.garrotro.megamix.extra.UNACCEPTABLE_MIME_TYPES";
	public static final String EXTRA_ERROR_MESSAGE = "com.garrotro.megamix.extra.ERROR_MESSAGE";
	public static final String EXTRA_STATUS = "com.garrotro.megamix.extra.STATUS";
	public static final String EXTRA_FILENAME = "com.garrotro.megamix.extra.FILENAME";
	public static final String EXTRA_FILE = "com.garrotro.megamix.extra.FILE";

	/**
	 * Used by the SAVE_CACHE and LOAD_CACHE actions when the intent has no file name or an empty
	 * one.
	 */
	public static final String DEFAULT_CACHE_FILENAME = "com.garrotro.megamix_cache.dat";

	/**
	 * onDestroy sets this to null, which is why every delegating method below checks for null
	 * first.
	 */
	private AudioCacheApi cache = new AudioCacheMap();
	final private Handler handler = new Handler();

	/**
	 * Starts AudioCacheLoader for fileName unless the name is empty, the cache is gone, or that
	 * same name is already loading. Setting loadingFileName replaces any earlier load, whose
	 * result the loader receiver will then ignore.
	 */
	final void loadCache(String fileName) {
		if (fileName != null && fileName.length() > 0 && cache != null
				&& !fileName.equals(loadingFileName)) {
			final Intent loadIntent = new Intent(this, AudioCacheLoader.class);
			loadIntent.putExtra(EXTRA_FILENAME, fileName);
			loading = true;
			loadingFileName = fileName;
			startService(loadIntent);

			if (fileName.equals(pendingFileName)) {
				pendingFileName = "";
			}
		}
	}

	/**
	 * Passes the whole map as a parcelable extra to AudioCacheSaver. The cast holds for the maps
	 * created here and in the loader receiver. A second request for the name already being saved
	 * is skipped.
	 */
	private void saveCache(String fileName) {
		if (fileName != null && fileName.length() > 0 && cache != null
				&& !fileName.equals(savingFileName)) {
			final Intent saveIntent = new Intent(this, AudioCacheSaver.class);
			saveIntent.putExtra("com.garrotro.megamix.extra.AUDIO_CACHE", (AudioCacheMap) cache);
			saveIntent.putExtra(EXTRA_FILENAME, fileName);
			saving = true;
			savingFileName = fileName;
			startService(saveIntent);
		}
	}

	/**
	 * Three cases. When nothing is loaded yet, it loads at once. When fileName equals the loaded
	 * file, it only cancels a pending switch. For any other file, it saves the current file and
	 * defers the load.
	 */
	final public void requestCache(String fileName) {
		if (fileName.length() > 0) {
			if (loadedFileName == null || loadedFileName.length() == 0) {
				loadCache(fileName);
			} else {
				if (fileName.equals(loadedFileName)) {
					pendingFileName = "";
				} else {
					// save the current cache first; the saver receiver then loads the pending one
					pendingFileName = fileName;
					saveCache(loadedFileName);
				}
			}
		}
	}

	/**
	 * Only an item in DOWNLOADING state makes FileDownloader cancel. Any other state, including
	 * QUEUED, leaves the request untouched. The CANCELLED status arrives later through the
	 * downloader receiver.
	 */
	final public void cancelDownload(String uri) {
		if (cache != null && uri != null && uri.length() > 0) {
			final CacheState status = cache.getStatus(uri);
			if (status == CacheState.QUEUED) {
				// queued items are not cancelled here
			} else if (status == CacheState.DOWNLOADING) {
				final Intent cancelIntent = new Intent(
						"com.garrotro.megamix.FileDownloader.action.CANCEL", null,
						getApplicationContext(), FileDownloader.class);
				cancelIntent.putExtra(EXTRA_FROM_URI, uri);
				startService(cancelIntent);
			}
		}
	}

	/**
	 * Returns false only when a precondition fails: no cache, empty uri, no storage, or the item
	 * is not cached. Otherwise it returns true before the deletion outcome is known. That outcome
	 * arrives in the callback as DELETED or ERROR.
	 */
	final public boolean deleteFile(final String uri) {
		if (cache != null && uri != null && uri.length() > 0
				&& CachePrefs.isStorageAvailable() && cache.isCached(uri)) {
			final String path = cache.getFilePath(uri);
			if (path != null && path.length() > 0) {
				final File file = new File(path);
				if (file.exists()) {
					final FileDeleter deleter = new FileDeleter(new DeleteCallback() {
						@Override
						public final void onResult(boolean deleted) {
							// On success the item is reset to READY with downloaded false, so a
							// later download call fetches it again rather than reporting
							// ALREADY_IN_CACHE.
							if (deleted) {
								cache.setDownloaded(uri, false);
								cache.setStatus(uri, CacheState.READY);
								final Intent deletedIntent = new Intent();
								deletedIntent.setAction(ACTION_DELETED);
								deletedIntent.addCategory(Intent.CATEGORY_DEFAULT);
								deletedIntent.putExtra(EXTRA_FROM_URI, uri);
								deletedIntent.putExtra(EXTRA_TO_PATH, path);
								AudioCacheService.this.sendBroadcast(deletedIntent);
							} else {
								final String errorMsg = getString(
										R.string.unable_to_delete_file, path);
								final Intent errorIntent = new Intent();
								errorIntent.setAction(ACTION_ERROR);
								errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
								errorIntent.putExtra(EXTRA_ERROR_MESSAGE, errorMsg);
								errorIntent.putExtra(EXTRA_FILE, uri);
								AudioCacheService.this.sendBroadcast(errorIntent);
							}
						}
					});
					deleter.execute(path);
				} else {
					// The file is already missing, so the entry is reset directly. No DELETED
					// broadcast is sent; only the map listener reports the status.
					cache.setDownloaded(uri, false);
					cache.setStatus(uri, CacheState.READY);
				}
			}
		} else {
			return false;
		}
		return true;
	}

	final void broadcastCancelled(String fileName) {
		final Intent cancelledIntent = new Intent();
		cancelledIntent.setAction(ACTION_CANCELLED);
		cancelledIntent.addCategory(Intent.CATEGORY_DEFAULT);
		cancelledIntent.putExtra(EXTRA_FILENAME, fileName);
		sendBroadcast(cancelledIntent);
	}

	/**
	 * An empty EXTRA_FILE marks an error that is not tied to one item, such as a failed load or
	 * save.
	 */
	final void broadcastError() {
		final Intent errorIntent = new Intent();
		errorIntent.setAction(ACTION_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_FILE, "");
		sendBroadcast(errorIntent);
	}

	/**
	 * Carries the status as its enum name string. Receivers rebuild the value with
	 * CacheState.valueOf.
	 */
	final void broadcastStatusChange(String uri,
			CacheState status) {
		final Intent statusIntent = new Intent();
		statusIntent.setAction(ACTION_STATUS_CHANGE);
		statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
		statusIntent.putExtra(EXTRA_STATUS, status.name());
		statusIntent.putExtra(EXTRA_FILE, uri);
		sendBroadcast(statusIntent);
	}

	/**
	 * Returns true when the file is already present or a download was started, false when uri
	 * is empty or storage is unavailable. With overwrite false, an existing cached file only
	 * triggers ACTION_ALREADY_IN_CACHE and no download.
	 */
	final public boolean download(String uri, boolean overwrite,
			boolean autoplay) {
		if (cache != null && uri != null && uri.length() > 0) {
			// A cached entry whose file has disappeared falls through to a fresh download instead
			// of being reported as present.
			if (!overwrite && cache.isCached(uri)) {
				final String cachedPath = cache.getFilePath(uri);
				final File targetFile = new File(cachedPath);
				if (targetFile.exists()) {
					cache.setStatus(uri, CacheState.READY);
					final Intent statusIntent = new Intent();
					statusIntent.setAction(ACTION_ALREADY_IN_CACHE);
					statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
					statusIntent.putExtra(EXTRA_FROM_URI, uri);
					statusIntent.putExtra(EXTRA_TO_PATH, cachedPath);
					statusIntent.putExtra(EXTRA_AUTOPLAY, autoplay);
					sendBroadcast(statusIntent);

					return true;
				}
			}
			if (CachePrefs.isStorageAvailable()) {
				// The item is queued and given a newly generated path before the download starts.
				// Any earlier path for this uri is replaced.
				cache.setStatus(uri, CacheState.QUEUED);
				final File dir = new File(cache.getCacheDirectory());
				dir.mkdirs();
				final String targetPath = cache.generateFileName(uri);
				cache.setFilePath(uri, targetPath);

				final Intent downloadIntent = new Intent(this,
						FileDownloader.class);
				downloadIntent.putExtra(EXTRA_FROM_URI, uri);
				downloadIntent
						.putExtra(EXTRA_TO_PATH, cache.getFilePath(uri));
				downloadIntent.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");
				downloadIntent.putExtra(EXTRA_AUTOPLAY, autoplay);
				// The downloader always gets overwrite false. The caller's overwrite flag only
				// decides whether the already-cached check above is skipped.
				downloadIntent.putExtra(EXTRA_OVERWRITE, false);
				final ArrayList<String> forbiddenMimeTypes = new ArrayList<String>();
				forbiddenMimeTypes.add("text/html");
				downloadIntent.putStringArrayListExtra(
						EXTRA_UNACCEPTABLE_MIME_TYPES, forbiddenMimeTypes);
				startService(downloadIntent);
				return true;
			}
		}
		return false;
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Binding hands out this service itself, so clients call the AudioCacheApi methods
		// directly.
		return new ServiceBinder<AudioCacheService>(this);
	}

	@Override
	public void onCreate() {
		// Replaces a missing map or the shared EMPTY instance with a fresh one before the listener
		// is attached.
		if (cache == null || cache == AudioCacheMap.EMPTY) {
			cache = new AudioCacheMap();
		}
		// Every status change in the map becomes a STATUS_CHANGE broadcast and then a call to the
		// external listener. The loader receiver installs the same pair on each newly loaded map.
		cache.setListener(new AudioCacheListener() {
			@Override
			public final void onStatusChanged(String uri, CacheState status) {
				broadcastStatusChange(uri, status);

				final AudioCacheListener callback = AudioCacheService.this.callback;
				if (callback != null) {
					callback.onStatusChanged(uri, status);
				}
			}
		});

		// The null checks keep a receiver from being registered twice for one instance.
		// Registration happens before any loadCache or download can start, so their result
		// broadcasts are caught.
		if (downloaderReceiver == null) {
			final IntentFilter filter = new IntentFilter(
					"com.garrotro.megamix.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.garrotro.megamix.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.garrotro.megamix.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.garrotro.megamix.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			downloaderReceiver = new FileDownloaderReceiver();

			if (downloaderReceiver != null) {
				registerAppReceiver(downloaderReceiver, filter);
			}
		}

		if (saverReceiver == null) {
			final IntentFilter filter = new IntentFilter(
					"com.garrotro.megamix.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.garrotro.megamix.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.garrotro.megamix.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			saverReceiver = new AudioCacheSaverReceiver();

			if (saverReceiver != null) {
				registerAppReceiver(saverReceiver, filter);
				// Resets the save state so that saveCache and the saver receiver start from idle.
				saving = false;
				savingFileName = "";
			}
		}

		if (loaderReceiver == null) {
			final IntentFilter filter = new IntentFilter(
					"com.garrotro.megamix.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.garrotro.megamix.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.garrotro.megamix.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			loaderReceiver = new AudioCacheLoaderReceiver();

			if (loaderReceiver != null) {
				registerAppReceiver(loaderReceiver, filter);
				loading = false;
				loadingFileName = "";
			}
		}

	}

	/**
	 * From Android 13 the export flag is passed. RECEIVER_NOT_EXPORTED limits delivery to
	 * broadcasts sent from inside this app.
	 */
	private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, filter);
		}
	}

	/**
	 * Receivers are unregistered before the final save, so the saver's reply for that save is not
	 * handled by this instance and no pending load follows it.
	 */
	@Override
	public void onDestroy() {
		if (downloaderReceiver != null) {
			unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}

		if (saverReceiver != null) {
			unregisterReceiver(saverReceiver);
			saverReceiver = null;
			saving = false;
			savingFileName = "";
		}

		if (loaderReceiver != null) {
			unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loading = false;
			loadingFileName = "";
		}

		// Runs while cache still refers to the map, because saveCache needs it non-null and puts
		// it into the intent.
		saveCache(loadedFileName);

		if (cache != null) {
			cache.setListener(null);
		}
		// From here on, the delegating methods return their empty defaults.
		cache = null;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		return true;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The action string selects one of the AudioCache actions. Unknown actions fall through
		// and do nothing.
		final String action = intent.getAction();
		if (action.equals(ACTION_START)) {
			// nothing to do for this action
		} else if (action.equals(ACTION_SAVE_CACHE)) {
			String fileName = intent.getStringExtra(EXTRA_FILENAME);
			if (fileName == null || fileName.length() == 0) {
				fileName = DEFAULT_CACHE_FILENAME;
			}
			saveCache(fileName);
		} else if (action.equals(ACTION_LOAD_CACHE)) {
			String fileName = intent.getStringExtra(EXTRA_FILENAME);
			if (fileName == null || fileName.length() == 0) {
				fileName = DEFAULT_CACHE_FILENAME;
			}
			loadCache(fileName);
		} else if (action.equals(ACTION_SET_ITEM)) {
			// nothing to do for this action
		} else if (action.equals(ACTION_DOWNLOAD)) {
			final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
			final boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE,
					false);
			final boolean autoplay = intent
					.getBooleanExtra(EXTRA_AUTOPLAY, false);
			download(fromUri, overwrite, autoplay);
		} else if (action.equals(ACTION_DELETE)) {
			final String uri = intent.getStringExtra(EXTRA_FROM_URI);
			deleteFile(uri);
		}
		// START_NOT_STICKY means the system does not restart the service with a null intent after
		// killing it.
		return START_NOT_STICKY;
	}

	@Override
	final public CacheItem getItem(String key) {
		// The delegating methods below forward to the map. After onDestroy they return empty
		// values ("", false, NONE or CacheItem.empty()), and their setters do nothing.
		return cache != null ? cache.getItem(key) : CacheItem.empty();
	}

	@Override
	final public String getCacheDirectory() {
		return cache != null ? cache.getCacheDirectory() : "";
	}

	@Override
	final public void setListener(AudioCacheListener listener) {
		// Only one external listener is kept; a later call replaces it, and null removes it.
		callback = listener;
	}

	@Override
	final public void setProgress(String key, int progress) {
		if (cache != null) {
			cache.setProgress(key, progress);
		}
	}

	@Override
	final public void setItemState(String key, int progress, CacheState status) {
		if (cache != null) {
			cache.setItemState(key, progress, status);
		}
	}

	@Override
	final public void setStatus(String key, CacheState status) {
		if (cache != null) {
			cache.setStatus(key, status);
		}
	}

	@Override
	final public void setFilePath(String key, String filePath) {
		if (cache != null) {
			cache.setFilePath(key, filePath);
		}
	}

	@Override
	final public void setDownloaded(String key, boolean downloaded) {
		if (cache != null) {
			cache.setDownloaded(key, downloaded);
		}
	}

	@Override
	final public boolean contains(String key) {
		return cache != null ? cache.contains(key) : false;
	}

	@Override
	final public boolean isCached(String key) {
		return cache != null ? cache.isCached(key) : false;
	}

	@Override
	final public CacheState getStatus(String key) {
		return cache != null ? cache.getStatus(key) : CacheState.NONE;
	}

	@Override
	final public String getFilePath(String key) {
		return cache != null ? cache.getFilePath(key) : "";
	}

	@Override
	final public String getFileName(String key) {
		return cache != null ? cache.getFileName(key) : "";
	}

	@Override
	final public String generateFileName(String key) {
		// Only builds a name; nothing is stored. download calls the map's version directly and
		// then stores the result with setFilePath.
		return cache != null ? cache.generateFileName(key) : "";
	}
}
