/*
 * Keeps a cache of downloaded audio items for the current cache file and drives helper services:
 * FileDownloader, AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater. It starts them with
 * intents and reacts to their local broadcasts. Start commands and the AudioCacheControl methods
 * feed downloads, deletes, saves and loads into the current AudioCacheMap. Results are re-sent to
 * the app as AudioCache broadcasts. Cache maps are registered by filename in a static map, so a
 * saved or loaded cache can be adopted again later. Each download request raises an active count
 * that keeps a foreground notification up; when the count drops to zero, a changed cache is saved
 * and the notification is removed.
 */
package com.ixlerel.dev739608.app942202;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheControl
{
	/**
	 * Static, so it outlives a single service instance. It is created lazily by putMap and stays
	 * null until the first registration, so getMap must treat null as "nothing registered".
	 */
	static private Map<String, AudioCacheMap> cacheMaps = null;
	
	/**
	 * Set by markChanged on every item status change and after loads or merges. isChanged compares
	 * it with lastSaveTime.
	 */
	private long	lastChangeTime = 0;
	/**
	 * Copied from saveStartTime when the SAVED broadcast for savingFile arrives. Example: a change
	 * at 1000, a save starting at 2000, another change at 2500, then SAVED gives lastSaveTime
	 * 2000, and 2500 > 2000 keeps the cache marked changed.
	 */
	private long	lastSaveTime = 0;
	/** When the save in flight started: changes made while it runs stay unsaved. */
	private long	saveStartTime = 0;
	
	/**
	 * URIs this service is waiting on, added in download and on DOWNLOADING broadcasts. It is
	 * created lazily and reset to null when emptied, so null means none pending. It suppresses
	 * duplicate download requests and decides whether a completion lowers activeDownloads.
	 */
	private Set<String>					pendingDownloads;
	/**
	 * Count of showForeground calls not yet matched by finishDownload. finishDownload clamps it at
	 * zero.
	 */
	private int							activeDownloads;
	/**
	 * Shared by the initial foreground notification and the progress updates, so each use sets its
	 * own content text.
	 */
	private NotificationCompat.Builder	notificationBuilder;
	private NotificationManager			notificationManager;

	/**
	 * Assigned in onCreate; every notify method and the status listener send through it, so none
	 * of them can run before onCreate.
	 */
	LocalBroadcastManager	broadcastManager;						// broadcast receivers
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	private StatusListener statusListener;

	/**
	 * Attached to every map this service creates or adopts. It turns each file delete result into
	 * a DELETED broadcast, or an ERROR broadcast whose message includes the path.
	 */
	private AudioCacheMap.FileDeleteListener fileDeleteListener = (key, path, success) -> {
		if (success) {
			notifyDeleted(key, path);
		} else {
			notifyError(key, getString(R.string.unable_to_delete_file, path));
		}
	};
	
	/**
	 * Installed as the current map's status listener. Every item state change marks the cache
	 * changed, so a later saveIfChanged writes it. It also broadcasts STATUS_CHANGE with the state
	 * name and the key, and forwards the change to statusListener when one is set.
	 */
	private StatusListener cacheStatusListener = (key, state) -> {
		markChanged();
		Intent intent = new Intent();
		intent.setAction("com.ixlerel.dev739608.app942202.AudioCache.broadcast.STATUS_CHANGE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.ixlerel.dev739608.app942202.extra.STATUS", state.name());
		intent.putExtra("com.ixlerel.dev739608.app942202.extra.FILE", key);
		broadcastManager.sendBroadcast(intent);
		if (statusListener != null) {
			statusListener.onStateChanged(key, state);
		}
	};
	
	/**
	 * Declared after fileDeleteListener so that listener is already assigned when this initializer
	 * runs. The status listener is only attached in onCreate.
	 */
	AudioCacheMap	cache = new AudioCacheMap(cacheSize(), fileDeleteListener);
	
	/**
	 * Filename of the active cache; empty means none. It is the fallback for SAVE_CACHE and
	 * LOAD_CACHE without a filename, and it is passed to the downloader so its broadcasts can be
	 * matched back.
	 */
	String	currentFile = "";
	/**
	 * Name of the save in flight, or empty when idle. startSave refuses a second save of the same
	 * name, and the saver receiver ignores broadcasts for any other name.
	 */
	private String	savingFile;
	/**
	 * Name of the load in flight, or empty when idle. It plays the same guard and matching role
	 * for loads as savingFile does for saves.
	 */
	private String	loadingFile;
	/**
	 * A load to run once the current save ends, whether saved, cancelled or failed. It is cleared
	 * when that file is loaded.
	 */
	private String	pendingLoad = "";


	@Override
	public IBinder onBind(Intent intent)
	{
		// Binding clients receive a ServiceBinder built around this instance.
		return new ServiceBinder<>(this);
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);	// we only communicate with receivers in the same app
		notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		
		// Notification channels exist only from API 26. This one is low importance, hidden on the
		// lock screen, and has no badge, lights or vibration. Its id "audio_cache" matches the one
		// used by getNotificationBuilder.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel downloadChannel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			downloadChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			downloadChannel.setShowBadge(false);
			downloadChannel.enableLights(false);
			downloadChannel.enableVibration(false);
			notificationManager.createNotificationChannel(downloadChannel);
		}
		
		// onDestroy nulls cache, so a null map or the shared EMPTY map is replaced by a fresh one
		// before the status listener is wired.
		if (cache == null || cache == AudioCacheMap.EMPTY) {
			cache = new AudioCacheMap(cacheSize(), fileDeleteListener);
		}
		cache.statusListener = cacheStatusListener;
		
		// set up FileDownloader receiver
		if (downloaderReceiver == null) {
			// Each receiver is registered once per instance, and its actions match the branches of
			// its onReceive. A category is added to each filter because every helper broadcast in
			// this class carries CATEGORY_DEFAULT.
			IntentFilter filter = new IntentFilter("com.ixlerel.dev739608.app942202.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.ixlerel.dev739608.app942202.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.ixlerel.dev739608.app942202.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.ixlerel.dev739608.app942202.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.ixlerel.dev739608.app942202.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				broadcastManager.registerReceiver(downloaderReceiver, filter);
			}
		}
		
		// set up saver receiver
		if (saverReceiver == null) {
			IntentFilter filter = new IntentFilter("com.ixlerel.dev739608.app942202.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.ixlerel.dev739608.app942202.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.ixlerel.dev739608.app942202.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				broadcastManager.registerReceiver(saverReceiver, filter);
				// Starts idle so the equals checks against savingFile see no save in flight.
				savingFile = "";
			}
		}

		// set up loader receiver
		if (loaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.ixlerel.dev739608.app942202.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.ixlerel.dev739608.app942202.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.ixlerel.dev739608.app942202.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.ixlerel.dev739608.app942202.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				broadcastManager.registerReceiver(loaderReceiver, filter);
				loadingFile = "";
			}
		}
		
		// set up updater receiver
		if (updaterReceiver == null) {
			IntentFilter filter = new IntentFilter("com.ixlerel.dev739608.app942202.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.ixlerel.dev739608.app942202.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.ixlerel.dev739608.app942202.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null) {
				broadcastManager.registerReceiver(updaterReceiver, filter);
			}
		}
	}
	
	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Each action reads its own extras; START and SET_ITEM do nothing beyond keeping the
		// service started.
		String	action = intent.getAction();
		if (action.equals("com.ixlerel.dev739608.app942202.AudioCache.action.START")) {
			// only starts the service
		} else if (action.equals("com.ixlerel.dev739608.app942202.AudioCache.action.SAVE_CACHE")) {
			// A missing or empty filename falls back to currentFile. If both are empty, startSave
			// ignores the request.
			String	filename = intent.getStringExtra("com.ixlerel.dev739608.app942202.extra.FILENAME");
			if (filename == null || filename.length() == 0) {
				if (currentFile != null && currentFile.length() > 0) {
					filename = currentFile;
				}
			}
			// With ONLY_IF_CHANGED true, the save runs only while isChanged holds. Without it, the
			// save runs unconditionally, subject to the guards in startSave.
			boolean	changed = intent.getBooleanExtra("com.ixlerel.dev739608.app942202.extra.ONLY_IF_CHANGED", false);
			if (!changed || isChanged()) {
				saveFile(filename);
			}
		} else if (action.equals("com.ixlerel.dev739608.app942202.AudioCache.action.LOAD_CACHE")) {
			String filename = intent.getStringExtra("com.ixlerel.dev739608.app942202.extra.FILENAME");
			if (filename == null || filename.length() == 0) {
				if (currentFile != null && currentFile.length() > 0) {
					filename = currentFile;
				}
			}
			// Same filename fallback as SAVE_CACHE; loadFile ignores empty names and a load
			// already in flight for the same name.
			loadFile(filename);
		} else if (action.equals("com.ixlerel.dev739608.app942202.AudioCache.action.SET_ITEM")) {
			// not handled by the service
		} else if (action.equals("com.ixlerel.dev739608.app942202.AudioCache.action.DOWNLOAD")) {
			// The extras are handed to download as they are; a null FROM_URI ends there with a
			// false result.
			String  uri = intent.getStringExtra("com.ixlerel.dev739608.app942202.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.ixlerel.dev739608.app942202.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("com.ixlerel.dev739608.app942202.extra.AUTOPLAY", false);
			PendingIntent playIntent = intent.getParcelableExtra("com.ixlerel.dev739608.app942202.extra.AUTOPLAY_INTENT");
			download(uri, overwrite, autoplay, playIntent);
		} else if (action.equals("com.ixlerel.dev739608.app942202.AudioCache.action.DELETE")) {
			String  uri = intent.getStringExtra("com.ixlerel.dev739608.app942202.extra.FROM_URI");
			delete(uri);
		}
		// START_NOT_STICKY: the system does not recreate the service after killing it unless new
		// start intents are pending.
		return START_NOT_STICKY;
	}
	
	@Override
	public void onTaskRemoved(Intent rootIntent)
	{
		super.onTaskRemoved(rootIntent);
	}
	
	@Override
	public void onDestroy()
	{
		// Every receiver is unregistered and savingFile reset before the final save. That reset
		// keeps the duplicate-save guard in startSave from blocking the save. The saver's result
		// broadcast then has no receiver in this instance.
		if (downloaderReceiver != null) {
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFile = "";
		}
		if (loaderReceiver != null) {
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFile = "";
		}
		if (updaterReceiver != null) {
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		saveIfChanged();
		// The map may stay registered in the static cacheMaps and be adopted by a later instance,
		// so its listeners, which refer to this service, are detached.
		if (cache != null) {
			cache.statusListener = null;
			cache.deleteListener = null;
		}
		cache = null;
		super.onDestroy();
	}
	
	@Override
	public boolean onUnbind(Intent intent)
	{
		// Returning true asks the system to call onRebind when clients bind again.
		return true;
	}
	
	
	//
	// cache management
	//
	
	/**
	 * Switches to the cache of the given filename, either by using an already known cache or creating an empty cache and loading the file.
	 * @param filename - the filename representing the cache
	 * @param merge - whether the current cache gets merged into an already known cache
	 */
	void switchCache(String filename, boolean merge)
	{
		// An unknown filename gets a fresh empty map that is registered at once and filled by an
		// asynchronous load. A known map has its listeners rewired; when merge is set and it
		// differs from the current map, the current map's items are merged into it. Either way
		// that map becomes current.
		AudioCacheMap map = getMap(filename);
		if (map==null)	{
			cache = new AudioCacheMap(cacheSize(), fileDeleteListener);
			cache.statusListener = cacheStatusListener;
			putMap(filename, cache);
			loadFile(filename);    // async
		} else {
			map.deleteListener = fileDeleteListener;
			map.statusListener = cacheStatusListener;
			if (merge && cache != null && map != cache) {
				map.mergeFrom(cache);
			}
			cache = map;
		}
		// Set last. The loader receiver applies a plain load only when its filename equals
		// currentFile.
		currentFile = filename;
	}
	
	static int cacheSize()
	{
		// The same capacity value is passed to every AudioCacheMap built here.
		return 1024;
	}
	
	private void markChanged()
	{
		lastChangeTime = System.currentTimeMillis();
	}
	
	private boolean isChanged()
	{
		// True only for a change after the start of the last completed save. Example:
		// lastChangeTime 2500 and lastSaveTime 2000 gives true.
		return lastChangeTime > lastSaveTime;
	}
	
	private void markSaved()
	{
		lastSaveTime = saveStartTime;
	}
	
	/**
	 * A null or empty filename is ignored. A null map removes the entry, and a non-null map
	 * replaces any earlier map under that name.
	 */
	public static void putMap(String filename, AudioCacheMap map)
	{
		if (filename != null) {
			if (filename.length() > 0) {
				if (cacheMaps == null) {
					cacheMaps = new ConcurrentHashMap<>();
				}
				if (cacheMaps != null) {
					if (map != null) {
						cacheMaps.put(filename, map);
					} else {
						cacheMaps.remove(filename);
					}
				}
			}
		}
	}
	
	/**
	 * Writes the boolean key "notfound_" plus the filename into the private "AudioCacheService"
	 * preferences. apply() stores it asynchronously. A null or empty filename is ignored.
	 */
	private static void markNotFound(Context context, String filename)
	{
		if (filename != null) {
			if (filename.length() > 0) {
				SharedPreferences prefs= context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
				if (prefs != null) {
					SharedPreferences.Editor	editor = prefs.edit();
					if (editor != null) {
						editor.putBoolean("notfound_" + filename, true);
						editor.apply();
					}
				}
			}
		}
	}
	
	/**
	 * Returns null for a null or empty name, before any putMap, or when no map is registered under
	 * that name.
	 */
	public static AudioCacheMap getMap(String filename)
	{
		if (filename != null) {
			if (filename.length() > 0) {
				if (cacheMaps != null) {
					return cacheMaps.get(filename);
				}
			}
		}
		return null;
	}
	
	/**
	 * Merges the current cache into the loaded cache of the given file, which then becomes the current cache; then
	 * deletes the file.
	 * @param filename - the filename of the file to merge
	 * @return true if the caches were merged, false otherwise
	 */
	private boolean mergeCache(String filename)
	{
		// Only a different, already registered file is merged. Its map absorbs the current map's
		// items and becomes current under the current filename. The file is then deleted in the
		// background, marked not found, and its name dropped from cacheMaps. Example: current "a"
		// merging "b" leaves b's map holding a's items, registered as "a", with no entry "b".
		if (filename != null && filename.length() > 0 && !filename.equals(currentFile)) {
			AudioCacheMap map = getMap(filename);
			if (map != null) {
				map.deleteListener = fileDeleteListener;
				map.statusListener = cacheStatusListener;
				if (map != cache && cache != null) {
					map.mergeFrom(cache);
				}
				cache = map;
				putMap(currentFile, cache);
				File   file = getFileStreamPath(filename);
				String path = file.getAbsolutePath();
				if (file.exists()) {
					// The outcome of deleting the merged file is not reported anywhere.
					FileDeleter deleter = new FileDeleter(new FileDeleter.DeleteResultListener()
					{
						@Override
						public void onResult(boolean success)
						{
							// do nothing
						}
					});
					deleter.execute(path);
				}
				markNotFound(this, filename);
				if (filename != null && filename.length() > 0 && cacheMaps != null) {
					cacheMaps.remove(filename);
				}
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Saves the current cache to the given file.
	 * @param filename - the filename, must be non-empty
	 */
	void saveFile(String filename)
	{
		// Saves whatever map is current at call time under the given name.
		startSave(filename, cache);
	}
	
	/**
	 * Starts an async saving process for the given filename and map.
	 * @param filename the filename, must be non-empty
	 * @param cache the cache map
	 */
	private void startSave(String filename, AudioCacheMap cache)
	{
		// The guard skips null or empty names, a null map, and a save already running for that
		// name. The map is registered under the filename so it can be found through getMap while
		// the save runs. Only one name is tracked: a save for another name replaces savingFile,
		// and broadcasts are matched against the newer name only.
		if (filename != null && filename.length() > 0 && cache != null && !filename.equals(savingFile)) {
			Intent	intent = new Intent(this, AudioCacheSaver.class);
			putMap(filename, cache);
			intent.putExtra("com.ixlerel.dev739608.app942202.extra.FILENAME", filename);
			savingFile = filename;
			// Recorded before the saver starts, so markSaved treats only changes up to this moment
			// as written.
			saveStartTime = System.currentTimeMillis();
			ContextCompat.startForegroundService(this, intent);
		}
	}
	
	
	/**
	 * Saves a cache that hasn't been saved since any changes. Does nothing if no changes have been made and thus no save
	 * is necessary.
	 */
	private void saveIfChanged()
	{
		// Saves under currentFile; when currentFile is empty, startSave does nothing.
		if (isChanged()) {
			startSave(currentFile, cache);
		}
	}
	
	/**
	 * Starts loading a saved cache from the given file.
	 * @param filename - the filename, must be non-empty
	 */
	void loadFile(String filename)
	{
		// Skips null or empty names and a load already in flight for the same name. loadingFile is
		// then set so the loader receiver can match the result.
		if (filename != null && filename.length() > 0 && !filename.equals(loadingFile)) {
			Intent	intent = new Intent(this, AudioCacheLoader.class);
			intent.putExtra("com.ixlerel.dev739608.app942202.extra.FILENAME", filename);
			loadingFile = filename;
			startService(intent);
			if (filename.equals(pendingLoad)) {
				pendingLoad = "";
			}
		}
	}
	
	//
	// cache access
	//
	
	public void setAvailable(String key, boolean available)
	{
		// These accessors delegate to the current map. After onDestroy, cache is null and they do
		// nothing or return defaults: CacheItem.empty(), false, or "".
		if (cache != null) {
			cache.setAvailable(key, available);
		}
	}
	
	public void setProgress(String key, int progress)
	{
		if (cache != null) {
			cache.setProgress(key, progress);
		}
	}
	
	public void setProgress(String key, int progress, CacheItem.State state)
	{
		if (cache != null) {
			cache.setProgress(key, progress, state);
		}
	}
	
	public void setState(String key, CacheItem.State state)
	{
		if (cache != null) {
			cache.setState(key, state);
		}
	}
	
	public CacheItem getItem(String key)
	{
		if (cache != null) {
			return cache.getItem(key);
		} else {
			return CacheItem.empty();
		}
	}
	
	public boolean isTracked(String key)
	{
		return cache != null && cache.isTracked(key);
	}
	
	public boolean isSaved(String key)
	{
		return cache != null && cache.isSaved(key);
	}
	
	public String getPath(String key)
	{
		if (cache != null) {
			return cache.getPath(key);
		} else {
			return "";
		}
	}
	
	public String getKey(String path)
	{
		if (cache != null) {
			return cache.getKey(path);
		} else {
			return "";
		}
	}
	
	public String getCacheDirectory()
	{
		if (cache != null) {
			return cache.getDirectory();
		} else {
			return "";
		}
	}
	
	public boolean download(String uri)
	{
		// Plain request: no overwrite, no autoplay and no play intent.
		return download(uri, false, false, null);
	}
	
	public boolean download(String uri, boolean overwrite, boolean autoplay, PendingIntent playIntent)
	{
		// A URI already pending returns true at once, without touching the active count or the
		// notification.
		if (isPending(uri)) {
			return true;
		}
		// The foreground notification is shown and the active count raised before any check below,
		// and lowered again where no download starts. The text is cleared because the builder is
		// shared.
		showForeground(getNotificationBuilder().setContentText("").build());
		
		// An empty URI, a null map, or no network ends at the finishDownload call below, which
		// balances the showForeground call above.
		if (cache != null && uri != null && uri.length() > 0) {
			// Unless overwrite is set, an item saved in the cache whose file still exists is
			// reported as already cached and marked READY. A saved item whose file is missing is
			// downloaded again.
			if (!overwrite && cache.isSaved(uri)) {
				String path = cache.getPath(uri);
				if (new File(path).exists()) {
					cache.setState(uri, CacheItem.State.READY);
					notifyAlreadyCached(uri, path);
					finishDownload();
					return true;
				}
			}
			if (NetworkUtils.isOnline()) {
				cache.setState(uri, CacheItem.State.QUEUED);
				
				// The cache directory is created when absent; the path is reserved and stored on
				// the item before the downloader receives it through TO_PATH.
				new File(cache.getDirectory()).mkdirs();    // if necessary
				String  filename = cache.reservePath(uri);
				cache.setPath(uri, filename);
				// The overwrite argument only decides whether the already-cached check above is
				// skipped; the downloader always receives OVERWRITE false.
				Intent  intent = new Intent(this, FileDownloader.class);
				intent.putExtra("com.ixlerel.dev739608.app942202.extra.FROM_URI", uri);
				intent.putExtra("com.ixlerel.dev739608.app942202.extra.TO_PATH", cache.getPath(uri));
				intent.putExtra("com.ixlerel.dev739608.app942202.extra.ACCEPT_HEADER", "audio/*");
				intent.putExtra("com.ixlerel.dev739608.app942202.extra.AUTOPLAY", autoplay);
				// The current filename travels with the download so the receiver can tell whether
				// the result belongs to the active cache or must go to AudioCacheUpdater.
				intent.putExtra("com.ixlerel.dev739608.app942202.extra.AUDIO_CACHE_FILENAME", currentFile);
				intent.putExtra("com.ixlerel.dev739608.app942202.extra.TIMESTAMP", System.currentTimeMillis());
				if (playIntent != null) {
					intent.putExtra("com.ixlerel.dev739608.app942202.extra.AUTOPLAY_INTENT", playIntent);
				}
				
				// HTML responses are not accepted
				intent.putExtra("com.ixlerel.dev739608.app942202.extra.OVERWRITE", false);
				ArrayList<String> unacceptableTypes = new ArrayList<>();
				unacceptableTypes.add("text/html");
				intent.putStringArrayListExtra("com.ixlerel.dev739608.app942202.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);

				startService(intent);

				// The active count stays raised until a completion, cancel or error broadcast for
				// this URI calls finishDownload.
				addPending(uri);
				return true;
			}
		}
		finishDownload();
		return false;
	}
	
	public boolean delete(String uri)
	{
		// Returns true only when the map exists, the URI is non-empty, the device is online and
		// the item is saved. For example, a saved item whose path is empty still returns true
		// without any change. An existing file is deleted in the background, and the item is
		// updated in the callback. A missing file marks the item unavailable and READY at once.
		boolean result = false;
		if (cache != null && uri != null && uri.length() > 0) {
			if (NetworkUtils.isOnline()) {
				if (cache.isSaved(uri)) {
					final String path = cache.getPath(uri);
					if (path != null && path.length() > 0) {
						if (new File(path).exists()) {
							FileDeleter deleter = new FileDeleter(success -> {
								if (success) {
									cache.setAvailable(uri, false);
									cache.setState(uri, CacheItem.State.READY);
									notifyDeleted(uri, path);
								} else {
									notifyError(uri, getString(R.string.unable_to_delete_file, path));
								}
							});
							deleter.execute(path);
						} else {
							cache.setAvailable(uri, false);
							cache.setState(uri, CacheItem.State.READY);
						}
					}
					result = true;
				}
			}
		}
		return result;
	}
	
	//
	// helpers
	//
	
	void notifyError()
	{
		// Generic error with an empty FILE extra and no ERROR_MESSAGE extra, used when no message
		// is available.
		Intent	intent = new Intent();
		intent.setAction("com.ixlerel.dev739608.app942202.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.ixlerel.dev739608.app942202.extra.FILE", ""); 
		broadcastManager.sendBroadcast(intent);
	}
	
	void notifyError(String filename, String message)
	{
		Intent	intent = new Intent();
		intent.setAction("com.ixlerel.dev739608.app942202.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.ixlerel.dev739608.app942202.extra.ERROR_MESSAGE", message);
		intent.putExtra("com.ixlerel.dev739608.app942202.extra.FILE", filename);
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * DOWNLOADED, ALREADY_IN_CACHE and DELETED share the FROM_URI and TO_PATH extras; listeners
	 * tell them apart only by action.
	 */
	void notifyDownloaded(String uri, String path)
	{
		Intent	intent = new Intent();
		intent.setAction("com.ixlerel.dev739608.app942202.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.ixlerel.dev739608.app942202.extra.FROM_URI", uri);
		intent.putExtra("com.ixlerel.dev739608.app942202.extra.TO_PATH", path);
		broadcastManager.sendBroadcast(intent);
	}
	
	private void notifyAlreadyCached(String uri, String path)
	{
		Intent	intent = new Intent();
		intent.setAction("com.ixlerel.dev739608.app942202.AudioCache.broadcast.ALREADY_IN_CACHE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.ixlerel.dev739608.app942202.extra.FROM_URI", uri);
		intent.putExtra("com.ixlerel.dev739608.app942202.extra.TO_PATH", path);
		broadcastManager.sendBroadcast(intent);
	}
	
	void notifyDeleted(String uri, String path)
	{
		Intent	intent = new Intent();
		intent.setAction("com.ixlerel.dev739608.app942202.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.ixlerel.dev739608.app942202.extra.FROM_URI", uri);
		intent.putExtra("com.ixlerel.dev739608.app942202.extra.TO_PATH", path);
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * CANCELLED and LOADED carry the cache filename under FILENAME rather than a URI.
	 */
	void notifyCancelled(String filename)
	{
		Intent	intent = new Intent();
		intent.setAction("com.ixlerel.dev739608.app942202.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.ixlerel.dev739608.app942202.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}
	
	void notifyLoaded(String filename)
	{
		Intent	intent = new Intent();
		intent.setAction("com.ixlerel.dev739608.app942202.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.ixlerel.dev739608.app942202.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}
	

	private NotificationCompat.Builder getNotificationBuilder()
	{
		if (notificationBuilder == null) {
			// Built once on the application context with the channel id created in onCreate. It is
			// ongoing and alerts only once, so progress updates replace it quietly.
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
				.setContentTitle(getString(R.string.status_downloading))
				.setCategory(Notification.CATEGORY_SERVICE)
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.setTicker("")
				.setOnlyAlertOnce(true)
				.setOngoing(true)
				.setShowWhen(false);
		}
		return notificationBuilder;
	}
	
	boolean isPending(String uri)
	{
		// A null set means nothing is pending, so any URI gives false.
		return pendingDownloads != null && uri != null && pendingDownloads.contains(uri);
	}
	
	private void addPending(String uri)
	{
		// ArraySet ignores duplicates, so a DOWNLOADING broadcast for a URI already added by
		// download leaves a single entry.
		if (pendingDownloads == null) {
			pendingDownloads = new ArraySet<>();
		}
		
		pendingDownloads.add(uri);
	}
	
	private void removePending(String uri)
	{
		// Setting the set back to null when it is empty keeps "null means none pending" true for
		// isPending.
		if (pendingDownloads != null) {
			pendingDownloads.remove(uri);
			if (pendingDownloads.isEmpty()) {
				pendingDownloads = null;
			}
		}
	}
	
	private void finishDownload()
	{
		// Example: two downloads raise the count to 2. The first completion leaves 1 and the
		// notification stays. The second reaches 0, saves a changed cache and removes the
		// notification. The clamp absorbs completions that had no matching showForeground.
		--activeDownloads;
		if (activeDownloads <= 0) {
			activeDownloads = 0;
			saveIfChanged();
			stopForeground(true);
		}
	}
	
	private void showForeground(Notification n)
	{
		// The same notification id is used every time, so each call replaces the shown
		// notification while the count rises by one.
		++activeDownloads;
		startForeground(R.id.audio_download_notification, n);
	}
	
	/**
	 * Example: "/data/audio/song.mp3" gives "song.mp3". A backslash is searched only when there is
	 * no slash, a path with neither is returned unchanged, and null gives "".
	 */
	private static String baseName(String path)
	{
		if (path == null) {
			return "";
		} else {
			int startIndex = path.lastIndexOf('/');
			if (startIndex < 0) {
				startIndex = path.lastIndexOf('\\');
			}
			if (startIndex >= 0) {
				++startIndex;
				path = path.substring(startIndex);
			}
			return path;
		}
	}
	
	private void sendSetDownloaded(String filename, String key, String path, Intent fileDownloaderIntent)
	{
		// All three values must be non-empty. The downloader's extras are copied first, so the
		// explicit filename, key and path put afterwards override any extras with the same names.
		if (filename != null && !filename.isEmpty() && key != null && !key.isEmpty() && path != null && !path.isEmpty()) {
			Intent intent = new Intent("com.ixlerel.dev739608.app942202.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
			if (fileDownloaderIntent != null) {
				intent.putExtras(fileDownloaderIntent.getExtras());
			}
			intent.putExtra("com.ixlerel.dev739608.app942202.extra.AUDIO_CACHE_FILENAME", filename);
			intent.putExtra("com.ixlerel.dev739608.app942202.extra.KEY", key);
			intent.putExtra("com.ixlerel.dev739608.app942202.extra.PATH", path);
			ContextCompat.startForegroundService(this, intent);
		}
	}
	
	//
	// event listeners
	//
	

	/**
	 * Broadcast receiver for FileDownloader broadcasts
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		/**
		 * Receives DOWNLOADING, DOWNLOADED, PROGRESS, CANCELLED, ERROR
		 * @param context - the receiving context
		 * @param intent - the FileDownloader broadcast intent
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// The cache filename is the one download attached. A broadcast is handled when it
			// names the current file, or when its URI is tracked by the current map.
			String      action = intent.getAction();
			String 		filename = intent.getStringExtra("com.ixlerel.dev739608.app942202.extra.AUDIO_CACHE_FILENAME");
			boolean		current = filename != null && filename.equals(currentFile);
			// Marks the item DOWNLOADING, records it as pending, and re-broadcasts it as an
			// AudioCache DOWNLOADING event with the target path.
			if ("com.ixlerel.dev739608.app942202.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String from = intent.getStringExtra("com.ixlerel.dev739608.app942202.extra.FROM_URI");
				if (from != null && from.length() > 0) {
					if (current || cache.isTracked(from)) {
						String path = intent.getStringExtra("com.ixlerel.dev739608.app942202.extra.TO_PATH");
						cache.setState(from, CacheItem.State.DOWNLOADING);
						addPending(from);
						Intent downloadingIntent = new Intent();
						downloadingIntent.setAction("com.ixlerel.dev739608.app942202.AudioCache.broadcast.DOWNLOADING");
						downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
						downloadingIntent.putExtra("com.ixlerel.dev739608.app942202.extra.FROM_URI", from);
						downloadingIntent.putExtra("com.ixlerel.dev739608.app942202.extra.TO_PATH", path);
						broadcastManager.sendBroadcast(downloadingIntent);
					}
				}
			}
			if ("com.ixlerel.dev739608.app942202.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String from = intent.getStringExtra("com.ixlerel.dev739608.app942202.extra.FROM_URI");
				if (from != null && from.length() > 0)
				{
					if (current || cache.isTracked(from)) {
						String path = intent.getStringExtra("com.ixlerel.dev739608.app942202.extra.TO_PATH");
						cache.setAvailable(from, true);
						cache.setState(from, CacheItem.State.DOWNLOADED);
						// The play intent is sent only when the download asked for autoplay; if it
						// has been cancelled, the exception is swallowed.
						if (intent.getBooleanExtra("com.ixlerel.dev739608.app942202.extra.AUTOPLAY", false)) {
							PendingIntent playIntent = intent.getParcelableExtra("com.ixlerel.dev739608.app942202.extra.AUTOPLAY_INTENT");
							if (playIntent != null) {
								try {
									playIntent.send();
								} catch (PendingIntent.CanceledException e) {
									// ignored
								}
							}
						}

						// Read before removePending, which would otherwise make isPending false
						// and skip lowering the active count.
						boolean wasPending = current || isPending(from);
						removePending(from);

						notifyDownloaded(from, path);
						if (wasPending) {
							finishDownload();
						}
					}
					// A download for another cache file is handed to AudioCacheUpdater to record
					// in that file, even when the current map also tracks the URI.
					if (!current) {    // if this is not the current cache, send an update to the appropriate cache instead
						String path = intent.getStringExtra("com.ixlerel.dev739608.app942202.extra.TO_PATH");
						sendSetDownloaded(filename, from, path, intent);
					}
				}
			} else if ("com.ixlerel.dev739608.app942202.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String from = intent.getStringExtra("com.ixlerel.dev739608.app942202.extra.FROM_URI");
				if (from != null && from.length() > 0) {
					if (current || cache.isTracked(from)) {
						// Byte counts are cast to int for the progress bar. Example: total 4000
						// and progress 1000 show a quarter-full bar with the file's base name as
						// text.
						long progress = intent.getLongExtra("com.ixlerel.dev739608.app942202.extra.PROGRESS_BYTES", 0);
						long total = intent.getLongExtra("com.ixlerel.dev739608.app942202.extra.TOTAL_BYTES", 0);
						String path = intent.getStringExtra("com.ixlerel.dev739608.app942202.extra.TO_PATH");
						String name = "";
						if (path != null) {
							name = baseName(path);
						}
						Notification n = getNotificationBuilder()
							.setContentText(name)
							.setProgress((int) total, (int) progress, false)
							.build();
						notificationManager.notify(R.id.audio_download_notification, n);
					}
				}
			} else if ("com.ixlerel.dev739608.app942202.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String from = intent.getStringExtra("com.ixlerel.dev739608.app942202.extra.FROM_URI");
				if (from != null && from.length() > 0) {
					if (current || cache.isTracked(from)) {
						// A cancelled download releases its share of the active count only if it
						// belongs to the current file or is pending.
						cache.setState(from, CacheItem.State.CANCELLED);
						if (current || isPending(from)) {
							removePending(from);
							finishDownload();
						}
					}
				}
			} else if ("com.ixlerel.dev739608.app942202.FileDownloader.broadcast.ERROR".equals(action)) {
				String from = intent.getStringExtra("com.ixlerel.dev739608.app942202.extra.FROM_URI");
				if (from != null && from.length() > 0) {
					if (current || cache.isTracked(from)) {
						// The downloader's message is forwarded when present; otherwise the
						// generic error without a message is sent.
						cache.setState(from, CacheItem.State.ERROR);
						String msg = intent.getStringExtra("com.ixlerel.dev739608.app942202.extra.ERROR_MESSAGE");
						if (msg != null && msg.length() > 0) {
							Intent errorIntent = new Intent();
							errorIntent.setAction("com.ixlerel.dev739608.app942202.AudioCache.broadcast.ERROR");
							errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
							errorIntent.putExtra("com.ixlerel.dev739608.app942202.extra.ERROR_MESSAGE", msg);
							errorIntent.putExtra("com.ixlerel.dev739608.app942202.extra.FILE", from);
							broadcastManager.sendBroadcast(errorIntent);
						} else {
							notifyError();
						}
						if (current || isPending(from)) {
							removePending(from);
							finishDownload();
						}
					}
				}
			}
		}
	}
	
	/**
	 * Broadcast receiver for AudioCacheSaver broadcasts
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// Only broadcasts for savingFile count. Each of the three outcomes clears savingFile
			// and then starts any pending load. Only SAVED calls markSaved, so after a cancel or
			// error the changes stay marked unsaved.
			if ("com.ixlerel.dev739608.app942202.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String name = intent.getStringExtra("com.ixlerel.dev739608.app942202.extra.FILENAME");
				if (name != null && name.equals(savingFile)) {
					markSaved();
					Intent savedIntent = new Intent();
					savedIntent.setAction("com.ixlerel.dev739608.app942202.AudioCache.broadcast.SAVED");
					savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					savedIntent.putExtra("com.ixlerel.dev739608.app942202.extra.FILENAME", name);
					broadcastManager.sendBroadcast(savedIntent);
					savingFile = "";
					if (pendingLoad != null && pendingLoad.length() > 0) {
						loadFile(pendingLoad);
						pendingLoad = "";
					}
				}
			} else if ("com.ixlerel.dev739608.app942202.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String name = intent.getStringExtra("com.ixlerel.dev739608.app942202.extra.FILENAME");
				if (name != null && name.equals(savingFile)) {
					notifyCancelled(name);
					savingFile = "";
					if (pendingLoad != null && pendingLoad.length() > 0) {
						loadFile(pendingLoad);
						pendingLoad = "";
					}
				}
			} else if ("com.ixlerel.dev739608.app942202.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String name = intent.getStringExtra("com.ixlerel.dev739608.app942202.extra.FILENAME");
				if (name != null && name.equals(savingFile)) {
					notifyError();
					savingFile = "";
					if (pendingLoad != null && pendingLoad.length() > 0) {
						loadFile(pendingLoad);
						pendingLoad = "";
					}
				}
			}
		}
	}
	
	/**
	 * Broadcast receiver for AudioCacheLoader broadcasts
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.ixlerel.dev739608.app942202.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.ixlerel.dev739608.app942202.extra.FILENAME");
				if (filename != null && filename.length() > 0) {
					// A merge-and-delete load folds that file into the current cache. A plain load
					// is applied only if the file is still the current one; otherwise its map
					// just stays registered for a later switch.
					if (intent.getBooleanExtra("com.ixlerel.dev739608.app942202.extra.MERGE_AND_DELETE", false)) {
						// A successful merge marks the cache changed so the merged items get
						// saved; a failed merge sends nothing.
						if (mergeCache(filename)) {
							markChanged();
							notifyLoaded(filename);
						}
					} else {
						if (filename.equals(currentFile)) {
							// The file is still current, so the map registered for it is adopted,
							// with the current map's items merged in when the two differ.
							switchCache(filename, true);
							if (filename.equals(pendingLoad)) {
								pendingLoad = "";
							}
							markChanged();
							notifyLoaded(filename);
							loadingFile = "";
						} else if (filename.equals(loadingFile)) {
							notifyLoaded(filename);
							loadingFile = "";
						}
					}
				}
			} else if ("com.ixlerel.dev739608.app942202.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String name = intent.getStringExtra("com.ixlerel.dev739608.app942202.extra.FILENAME");
				if (name != null && name.equals(loadingFile)) {
					notifyCancelled(name);
					loadingFile = "";
				}
			} else if ("com.ixlerel.dev739608.app942202.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String name = intent.getStringExtra("com.ixlerel.dev739608.app942202.extra.FILENAME");
				// A missing merge file is only recorded as not found. The loadingFile check and
				// the error broadcast apply to plain loads only.
				if (intent.getBooleanExtra("com.ixlerel.dev739608.app942202.extra.MERGE_AND_DELETE", false)) {
					markNotFound(AudioCacheService.this, name);
				} else if (name != null && name.equals(loadingFile)) {
					notifyError();
					loadingFile = "";
				}
			} else if ("com.ixlerel.dev739608.app942202.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String name = intent.getStringExtra("com.ixlerel.dev739608.app942202.extra.FILENAME");
				// Errors from merge-and-delete loads are not reported; plain load errors are
				// reported only for the file in flight.
				if (!intent.getBooleanExtra("com.ixlerel.dev739608.app942202.extra.MERGE_AND_DELETE", false)
						&& name != null && name.equals(loadingFile)) {
					notifyError();
					loadingFile = "";
				}
			}
		}
	}
	
	/**
	 * Broadcast receiver for AudioCacheUpdater broadcasts
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// The updater recorded a download for a non-current cache file. Autoplay is honoured,
			// DOWNLOADED is broadcast, and a pending key also releases its share of the active
			// count.
			if ("com.ixlerel.dev739608.app942202.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String key = intent.getStringExtra("com.ixlerel.dev739608.app942202.extra.KEY");
				if (key != null && key.length() > 0) {
					String path = intent.getStringExtra("com.ixlerel.dev739608.app942202.extra.PATH");
					if (intent.getBooleanExtra("com.ixlerel.dev739608.app942202.extra.AUTOPLAY", false)) {
						PendingIntent playIntent = intent.getParcelableExtra("com.ixlerel.dev739608.app942202.extra.AUTOPLAY_INTENT");
						if (playIntent != null) {
							try {
								playIntent.send();
							} catch (PendingIntent.CanceledException e) {
								// ignored
							}
						}
					}
					if (isPending(key)) {
						removePending(key);
						notifyDownloaded(key, path);
						finishDownload();
					} else {
						notifyDownloaded(key, path);
					}					
				}
			} else if ("com.ixlerel.dev739608.app942202.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				// Cancel and error results send no broadcast; they only release the active count
				// for a pending key.
				String key = intent.getStringExtra("com.ixlerel.dev739608.app942202.extra.KEY");
				if (key != null && key.length() > 0) {
					if (isPending(key)) {
						removePending(key);
						finishDownload();
					}
				}
			} else if ("com.ixlerel.dev739608.app942202.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String key = intent.getStringExtra("com.ixlerel.dev739608.app942202.extra.KEY");
				if (key != null && key.length() > 0) {
					if (isPending(key)) {
						removePending(key);
						finishDownload();
					}
				}
			}
		}
	}

}
