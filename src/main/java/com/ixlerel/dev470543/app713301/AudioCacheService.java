/*
 * Keeps an in-memory map of audio cache entries keyed by source URI, starts and tracks their
 * downloads, and loads or saves that map through helper services. Requests leave as intents to
 * FileDownloader, AudioCacheLoader, AudioCacheSaver and AudioCacheUpdater. Results come back
 * through four local receivers registered in onCreate, which update item state and re-broadcast
 * AudioCache events to the app. The active map, currentFilename, the saving, loading and pending
 * names, pendingUris and activeDownloads are shared by all of these paths. A static registry
 * passes map instances by filename, and two timestamps decide whether a save is needed.
 */
package com.ixlerel.dev470543.app713301;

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

public class AudioCacheService extends Service implements CacheLoader
{
	/**
	 * Assigned in onCreate. Every outgoing broadcast and every receiver registration goes through
	 * it, so those paths rely on onCreate having run first.
	 */
	LocalBroadcastManager broadcastManager;

	/**
	 * Attached to every map this service adopts. A successful delete of an evicted file is
	 * reported as DELETED with the key and filename; a failed one is reported as ERROR with a
	 * formatted message naming the file.
	 */
	private AudioCacheMap.EvictionListener evictionListener = new AudioCacheMap.EvictionListener()
	{
		@Override public final void onFileDeleted(String key, String filename, boolean success)
		{
			if (success) broadcastDeleted(key, filename);
			else broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, filename));
		}
	};

	/**
	 * Name of the cache file the active map belongs to. An empty value means no name has been
	 * chosen yet, and setCurrentFilename then merges the entries gathered so far into the first
	 * named map.
	 */
	private String currentFilename = "";
	/**
	 * Name of the file the saver is currently writing. Saver replies for any other name are
	 * ignored, and startSaver refuses to start this same name again until a reply clears it.
	 */
	private String savingFilename;
	/**
	 * Name of the file the loader is currently reading. loadFile skips a second request for this
	 * name, and loader replies are matched against it.
	 */
	private String loadingFilename;
	/**
	 * A file to load once the running save ends. The saver receiver starts that load and then
	 * clears this field; loadFile and the LOADED handler also clear it when they reach the same
	 * name.
	 */
	private String pendingFilename = "";

	/**
	 * hasUnsavedChanges compares these two times. For example, a change at 1000 and a save at 900
	 * counts as unsaved; a later save at 1200 makes it saved again.
	 */
	private long lastSavedMillis;
	private long lastChangeMillis;

	/**
	 * Created when the field is initialised, before onCreate runs. onCreate only replaces this map
	 * when it is null or EMPTY, but it always attaches the status listener.
	 */
	private AudioCacheMap cache = new AudioCacheMap(getDefaultCacheCapacity(), evictionListener);

	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	/**
	 * Counts the requests that hold the foreground notification. startForegroundNotification
	 * increments it, and each completion, cancel or error handler decrements it. It is clamped at
	 * zero, and reaching zero saves any changes and removes the notification.
	 */
	private int activeDownloads;

	/**
	 * Handles replies from the saver. Each action acts only when its FILENAME matches
	 * savingFilename. It then clears savingFilename so a later save can start, and begins loading
	 * pendingFilename if one is waiting.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{
		@Override public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.ixlerel.dev470543.app713301.AudioCacheSaver.broadcast.SAVED".equals(action))
			{
				String filename = intent.getStringExtra("com.ixlerel.dev470543.app713301.extra.FILENAME");
				if (filename != null && filename.equals(savingFilename))
				{
					// Recorded before any later change can happen, so hasUnsavedChanges turns
					// false until the next item change moves lastChangeMillis past it.
					lastSavedMillis = System.currentTimeMillis();

					Intent saved = new Intent();
					saved.setAction("com.ixlerel.dev470543.app713301.AudioCache.broadcast.SAVED");
					saved.addCategory(Intent.CATEGORY_DEFAULT);
					saved.putExtra("com.ixlerel.dev470543.app713301.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(saved);

					// Cleared so that startSaver will accept this name again on the next save.
					savingFilename = "";
					if (pendingFilename != null && pendingFilename.length() > 0)
					{
						loadFile(pendingFilename);
						pendingFilename = "";
					}
				}
			}
			else if ("com.ixlerel.dev470543.app713301.AudioCacheSaver.broadcast.CANCELLED".equals(action))
			{
				String filename = intent.getStringExtra("com.ixlerel.dev470543.app713301.extra.FILENAME");
				if (filename != null && filename.equals(savingFilename))
				{
					broadcastCancelled(filename);
					savingFilename = "";
					if (pendingFilename != null && pendingFilename.length() > 0)
					{
						loadFile(pendingFilename);
						pendingFilename = "";
					}
				}
			}
			else if ("com.ixlerel.dev470543.app713301.AudioCacheSaver.broadcast.ERROR".equals(action))
			{
				String filename = intent.getStringExtra("com.ixlerel.dev470543.app713301.extra.FILENAME");
				if (filename != null && filename.equals(savingFilename))
				{
					broadcastError();
					savingFilename = "";
					if (pendingFilename != null && pendingFilename.length() > 0)
					{
						loadFile(pendingFilename);
						pendingFilename = "";
					}
				}
			}
		}
	}

	private AudioCacheSaverReceiver saverReceiver;

	/**
	 * Handles replies from the loader, which come in two modes. With MERGE_AND_DELETE set, the
	 * reply answers mergeCacheFile. Without it, the reply answers loadFile.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{
		@Override public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.ixlerel.dev470543.app713301.AudioCacheLoader.broadcast.LOADED".equals(action))
			{
				String filename = intent.getStringExtra("com.ixlerel.dev470543.app713301.extra.FILENAME");
				if (filename != null && filename.length() > 0)
				{
					if (intent.getBooleanExtra("com.ixlerel.dev470543.app713301.extra.MERGE_AND_DELETE", false))
					{
						boolean changed = false;
						// Merge mode. The map loaded for the other file becomes the active map,
						// with the current entries merged into it, and is registered under
						// currentFilename. The source file is then deleted, marked not found and
						// dropped from the registry. A reply naming the current file is ignored.
						if (filename != null && filename.length() > 0 && !filename.equals(currentFilename))
						{
							AudioCacheMap mergeMap = getCacheMap(filename);
							if (mergeMap != null)
							{
								mergeMap.evictionListener = evictionListener;
								mergeMap.statusListener = statusListener;
								// The identity check keeps a map from being merged into itself.
								if (mergeMap != cache && cache != null) mergeMap.merge(cache);
								cache = mergeMap;
								// Registered under the current name, so a later save of
								// currentFilename writes the merged contents.
								registerCacheMap(currentFilename, cache);

								// delete file
								File cacheFile = getFileStreamPath(filename);
								final String path = cacheFile.getAbsolutePath();
								if (cacheFile.exists())
								{
									// The delete result is not used. The not-found mark set just
									// below already stops mergeCacheFile from loading this file
									// again.
									FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback()
									{
										@Override public final void onDeleted(boolean success)
										{
										}
									});
									task.execute(path);
								}
								markNotFound(AudioCacheService.this, filename);
								if (filename.length() > 0 && cacheMaps != null) cacheMaps.remove(filename);

								changed = true;
							}
						}
						if (changed)
						{
							lastChangeMillis = System.currentTimeMillis();
							broadcastLoaded(filename);
						}
					}
					else
					{
						// Normal mode acts only while the loaded file is still the current one. A
						// reply for a name the service has since switched away from changes
						// nothing.
						if (filename.equals(currentFilename))
						{
							// switchCache takes the map registered under this name. If that map
							// differs from the active one, the entries gathered while the load ran
							// are merged into it.
							switchCache(filename, true);
							if (filename.equals(pendingFilename)) pendingFilename = "";
							lastChangeMillis = System.currentTimeMillis();
							broadcastLoaded(filename);
							loadingFilename = "";
						}
					}
				}

			}
			else if ("com.ixlerel.dev470543.app713301.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
			{
				String filename = intent.getStringExtra("com.ixlerel.dev470543.app713301.extra.FILENAME");

				// In merge mode a missing file is only marked, so later mergeCacheFile calls skip
				// it. In normal mode an ERROR is broadcast, but only for the file being loaded.
				if (intent.getBooleanExtra("com.ixlerel.dev470543.app713301.extra.MERGE_AND_DELETE", false))
				{
					markNotFound(AudioCacheService.this, filename);
				}
				else
				{
					if (filename != null && filename.equals(loadingFilename))
					{
						broadcastError();
						loadingFilename = "";
					}
				}
			}
			else if ("com.ixlerel.dev470543.app713301.AudioCacheLoader.broadcast.CANCELLED".equals(action))
			{
				String filename = intent.getStringExtra("com.ixlerel.dev470543.app713301.extra.FILENAME");
				if (filename != null && filename.equals(loadingFilename))
				{
					broadcastCancelled(filename);
					loadingFilename = "";
				}
			}
			else if ("com.ixlerel.dev470543.app713301.AudioCacheLoader.broadcast.ERROR".equals(action))
			{
				// Errors from merge loads are dropped without telling the app.
				if (intent.getBooleanExtra("com.ixlerel.dev470543.app713301.extra.MERGE_AND_DELETE", false)) return;

				String filename = intent.getStringExtra("com.ixlerel.dev470543.app713301.extra.FILENAME");
				if (filename != null && filename.equals(loadingFilename))
				{
					broadcastError();
					loadingFilename = "";
				}
			}
		}
	}

	private AudioCacheLoaderReceiver loaderReceiver;

	/**
	 * Handles FileDownloader events. AUDIO_CACHE_FILENAME holds the cache file that was current
	 * when downloadAudio started the download. An event belonging to another file is applied to
	 * the active map only when that map already holds the key.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			String filename = intent.getStringExtra("com.ixlerel.dev470543.app713301.extra.AUDIO_CACHE_FILENAME");

			boolean isCurrentCache = filename != null && filename.equals(currentFilename);

			if ("com.ixlerel.dev470543.app713301.FileDownloader.broadcast.DOWNLOADING".equals(action))
			{
				String key = intent.getStringExtra("com.ixlerel.dev470543.app713301.extra.FROM_URI");
				if (key == null || key.length() == 0) return;

				if (!isCurrentCache && !cache.contains(key)) return;

				String path = intent.getStringExtra("com.ixlerel.dev470543.app713301.extra.TO_PATH");
				// Marking the key pending makes the later DOWNLOADED, CANCELLED or ERROR event
				// release the activeDownloads slot. Adding an existing key leaves the set
				// unchanged.
				cache.setState(key, CacheItem.AudioCacheState.DOWNLOADING);
				addPending(key);

				Intent download = new Intent();
				download.setAction("com.ixlerel.dev470543.app713301.AudioCache.broadcast.DOWNLOADING");
				download.addCategory(Intent.CATEGORY_DEFAULT);
				download.putExtra("com.ixlerel.dev470543.app713301.extra.FROM_URI", key);
				download.putExtra("com.ixlerel.dev470543.app713301.extra.TO_PATH", path);
				broadcastManager.sendBroadcast(download);
			}

			if ("com.ixlerel.dev470543.app713301.FileDownloader.broadcast.DOWNLOADED".equals(action))
			{
				String key = intent.getStringExtra("com.ixlerel.dev470543.app713301.extra.FROM_URI");
				if (key == null || key.length() == 0) return;

				if (isCurrentCache || cache.contains(key))
				{
					String path = intent.getStringExtra("com.ixlerel.dev470543.app713301.extra.TO_PATH");
					cache.setKeep(key, true);
					cache.setState(key, CacheItem.AudioCacheState.DOWNLOADED);

					if (intent.getBooleanExtra("com.ixlerel.dev470543.app713301.extra.AUTOPLAY", false))
					{
						// A cancelled PendingIntent is swallowed, so autoplay is simply skipped.
						PendingIntent autoPlayIntent = intent.getParcelableExtra("com.ixlerel.dev470543.app713301.extra.AUTOPLAY_INTENT");
						if (autoPlayIntent != null)
						{
							try { autoPlayIntent.send(); }
							catch (PendingIntent.CanceledException e) {}
						}
					}
					// Computed before the key is removed from pendingUris just below, because
					// isPending reads that set and would return false afterwards.
					boolean decrementService = isCurrentCache || isPending(key);

					// Broadcast Downloaded
					if (pendingUris != null)
					{
						pendingUris.remove(key);
						if (pendingUris.isEmpty())
						{
							pendingUris = null;
						}
					}
					broadcastDownloaded(key, path);

					// Stop service
					if (decrementService)
					{
						activeDownloads--;
						if (activeDownloads <= 0)
						{
							activeDownloads = 0;
							saveCacheIfChanged();
							stopForeground(true);
						}
					}
				}

				// A download that belongs to another cache file is handed to AudioCacheUpdater
				// with the original extras plus the filename, key and path, so that file can
				// record it. This also runs when the block above already updated the active map.
				// The updater's replies arrive at AudioCacheUpdaterReceiver.
				if (!isCurrentCache)
				{
					String path = intent.getStringExtra("com.ixlerel.dev470543.app713301.extra.TO_PATH");
					if (filename == null || filename.isEmpty() || key == null ||
							key.isEmpty() || path == null || path.isEmpty()) return;

					Intent ui = new Intent("com.ixlerel.dev470543.app713301.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
					if (intent != null) ui.putExtras(intent.getExtras());
					ui.putExtra("com.ixlerel.dev470543.app713301.extra.AUDIO_CACHE_FILENAME", filename);
					ui.putExtra("com.ixlerel.dev470543.app713301.extra.KEY", key);
					ui.putExtra("com.ixlerel.dev470543.app713301.extra.PATH", path);
					ContextCompat.startForegroundService(AudioCacheService.this, ui);
				}
				return;
			}

			// Updates the shared download notification with the last segment of the target path.
			// For example, "/files/audio/a1.mp3" shows "a1.mp3". A backslash is looked for only
			// when the path has no '/'. Missing byte counts default to 0.
			if ("com.ixlerel.dev470543.app713301.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				String key = intent.getStringExtra("com.ixlerel.dev470543.app713301.extra.FROM_URI");
				if (key == null || key.length() == 0) return;

				if (!isCurrentCache && !cache.contains(key)) return;
				final long progress = intent.getLongExtra("com.ixlerel.dev470543.app713301.extra.PROGRESS_BYTES", 0);
				final long total = intent.getLongExtra("com.ixlerel.dev470543.app713301.extra.TOTAL_BYTES", 0);
				final String path = intent.getStringExtra("com.ixlerel.dev470543.app713301.extra.TO_PATH");
				String displayName = "";
				if (path != null)
				{
					displayName = path;
					int index = displayName.lastIndexOf('/');
					if (index < 0) index = displayName.lastIndexOf('\\');
					if (index >= 0)
					{
						index += 1;
						displayName = displayName.substring(index);
					}
				}

				// The builder is shared, so the text set here stays in place until the next call
				// replaces it.
				final Notification notification = getNotificationBuilder()
						.setContentText(displayName)
						.setProgress((int)total, (int)progress, false)
						.build();
				notificationManager.notify(R.id.audio_download_notification, notification);
				return;
			}

			// Marks the item CANCELLED. A slot is released only for the current file or a key this
			// service marked pending. No AudioCache CANCELLED broadcast is sent here.
			if ("com.ixlerel.dev470543.app713301.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				String key = intent.getStringExtra("com.ixlerel.dev470543.app713301.extra.FROM_URI");
				if (key == null || key.length() == 0) return;

				if (!isCurrentCache && !cache.contains(key)) return;
				cache.setState(key, CacheItem.AudioCacheState.CANCELLED);

				boolean decrementService = isCurrentCache || isPending(key);
				if (decrementService)
				{
					if (pendingUris != null)
					{
						pendingUris.remove(key);
						if (pendingUris.isEmpty())
						{
							pendingUris = null;
						}
					}
					activeDownloads--;
					if (activeDownloads <= 0)
					{
						activeDownloads = 0;
						saveCacheIfChanged();
						stopForeground(true);
					}
				}
				return;
			}

			if ("com.ixlerel.dev470543.app713301.FileDownloader.broadcast.ERROR".equals(action))
			{
				String key = intent.getStringExtra("com.ixlerel.dev470543.app713301.extra.FROM_URI");
				if (key == null || key.length() == 0) return;

				if (!isCurrentCache && !cache.contains(key)) return;
				cache.setState(key, CacheItem.AudioCacheState.ERROR);

				// With a message present, ERROR carries the message and the URI as FILE. Without
				// one, the generic ERROR with an empty FILE is sent instead.
				String errorMessage = intent.getStringExtra("com.ixlerel.dev470543.app713301.extra.ERROR_MESSAGE");
				if (errorMessage != null && errorMessage.length() > 0)
				{
					Intent error = new Intent();
					error.setAction("com.ixlerel.dev470543.app713301.AudioCache.broadcast.ERROR");
					error.addCategory(Intent.CATEGORY_DEFAULT);
					error.putExtra("com.ixlerel.dev470543.app713301.extra.ERROR_MESSAGE", errorMessage);
					error.putExtra("com.ixlerel.dev470543.app713301.extra.FILE", key);
					broadcastManager.sendBroadcast(error);
				}
				else
				{
					broadcastError();
				}

				boolean decrementService = isCurrentCache || isPending(key);
				if (decrementService)
				{
					if (pendingUris != null)
					{
						pendingUris.remove(key);
						if (pendingUris.isEmpty())
						{
							pendingUris = null;
						}
					}
					activeDownloads--;
					if (activeDownloads <= 0)
					{
						activeDownloads = 0;
						saveCacheIfChanged();
						stopForeground(true);
					}
				}
				return;
			}
		}
	}

	private FileDownloaderReceiver downloaderReceiver;

	/**
	 * Handles AudioCacheUpdater replies for downloads written into a non-current cache file. SAVED
	 * runs autoplay and broadcasts DOWNLOADED in every case, but only a pending key releases an
	 * activeDownloads slot.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver
	{
		@Override public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.ixlerel.dev470543.app713301.AudioCacheUpdater.broadcast.SAVED".equals(action))
			{
				String key = intent.getStringExtra("com.ixlerel.dev470543.app713301.extra.KEY");
				if (key == null || key.length() == 0) return;

				String path = intent.getStringExtra("com.ixlerel.dev470543.app713301.extra.PATH");
				if (intent.getBooleanExtra("com.ixlerel.dev470543.app713301.extra.AUTOPLAY", false))
				{
					PendingIntent autoPlayIntent = intent.getParcelableExtra("com.ixlerel.dev470543.app713301.extra.AUTOPLAY_INTENT");
					if (autoPlayIntent != null)
					{
						try { autoPlayIntent.send(); }
						catch (PendingIntent.CanceledException e) {}
					}
				}

				if (isPending(key))
				{
					// Broadcast Downloaded
					if (pendingUris != null)
					{
						pendingUris.remove(key);
						if (pendingUris.isEmpty())
						{
							pendingUris = null;
						}
					}
					broadcastDownloaded(key, path);

					// Stop service
					activeDownloads--;
					if (activeDownloads <= 0)
					{
						activeDownloads = 0;
						saveCacheIfChanged();
						stopForeground(true);
					}
				}
				else
				{
					broadcastDownloaded(key, path);
				}
				return;
			}

			if ("com.ixlerel.dev470543.app713301.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
			{
				String key = intent.getStringExtra("com.ixlerel.dev470543.app713301.extra.KEY");
				if (key == null || key.length() == 0) return;

				// A key that is not pending holds no slot, so there is nothing to release.
				if (!isPending(key)) return;
				if (pendingUris != null)
				{
					pendingUris.remove(key);
					if (pendingUris.isEmpty())
					{
						pendingUris = null;
					}
				}
				activeDownloads--;
				if (activeDownloads <= 0)
				{
					activeDownloads = 0;
					saveCacheIfChanged();
					stopForeground(true);
				}
				return;
			}

			if ("com.ixlerel.dev470543.app713301.AudioCacheUpdater.broadcast.ERROR".equals(action))
			{
				String key = intent.getStringExtra("com.ixlerel.dev470543.app713301.extra.KEY");
				if (key == null || key.length() == 0) return;

				if (!isPending(key)) return;
				if (pendingUris != null)
				{
					pendingUris.remove(key);
					if (pendingUris.isEmpty())
					{
						pendingUris = null;
					}
				}
				activeDownloads--;
				if (activeDownloads <= 0)
				{
					activeDownloads = 0;
					saveCacheIfChanged();
					stopForeground(true);
				}
				return;
			}
		}
	}

	private AudioCacheUpdaterReceiver updaterReceiver;

	/**
	 * Called for every item state change in the active map. It moves lastChangeMillis forward so
	 * the next saveCacheIfChanged writes the map. It then broadcasts STATUS_CHANGE with the enum
	 * name and the item, and forwards the change to callback when one is set.
	 */
	private CacheLoader.Callback statusListener = new CacheLoader.Callback()
	{
		@Override public final void onCacheItemLoaded(String item, CacheItem.AudioCacheState status)
		{
			lastChangeMillis = System.currentTimeMillis();

			Intent broadcast = new Intent();
			broadcast.setAction("com.ixlerel.dev470543.app713301.AudioCache.broadcast.STATUS_CHANGE");
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			broadcast.putExtra("com.ixlerel.dev470543.app713301.extra.STATUS", status.name());
			broadcast.putExtra("com.ixlerel.dev470543.app713301.extra.FILE", item);
			broadcastManager.sendBroadcast(broadcast);

			if (callback != null) callback.onCacheItemLoaded(item, status);
		}
	};

	/**
	 * Capacity used for every map this service creates.
	 */
	static final int getDefaultCacheCapacity() { return 1024; }

	/**
	 * Static, so it outlives any one service instance. It is created on first registration, and
	 * startSaver and the loader receiver exchange map instances through it by filename.
	 */
	private static Map<String, AudioCacheMap> cacheMaps;

	/**
	 * Empty names are ignored. A null map removes the entry, which is needed because
	 * ConcurrentHashMap does not accept null values.
	 */
	public static final void registerCacheMap(String filename, AudioCacheMap map)
	{
		if (filename == null || filename.length() == 0) return;
		if (cacheMaps == null) cacheMaps = new ConcurrentHashMap<>();
		if (cacheMaps != null)
		{
			if (map != null)
			{
				cacheMaps.put(filename, map);
			}
			else
			{
				cacheMaps.remove(filename);
			}
		}
	}

	/**
	 * Returns null for an empty name, an unknown name, or before anything has been registered.
	 */
	public static final AudioCacheMap getCacheMap(String filename)
	{
		if (filename != null && filename.length() > 0 && cacheMaps != null)
		{
			return cacheMaps.get(filename);
		}
		return null;
	}

	private static final String NOTFOUND_PREFIX = "notfound_";

	/**
	 * Writes the boolean "notfound_" plus filename into preferences named after this class; for
	 * example, "c2" becomes "notfound_c2". mergeCacheFile reads the same key. apply writes to disk
	 * in the background.
	 */
	private static final void markNotFound(Context context, String filename)
	{
		if (filename == null || filename.length() == 0) return;
		SharedPreferences prefs = context.getSharedPreferences(AudioCacheService.class.getSimpleName(), Context.MODE_PRIVATE);
		if (prefs == null) return;
		SharedPreferences.Editor editor = prefs.edit();
		if (editor == null) return;
		String key = NOTFOUND_PREFIX + filename;
		editor.putBoolean(key, true);
		editor.apply();
	}

	/**
	 * Registers the map under the filename before starting the saver, so the saver can find it.
	 * savingFilename is set before the start, so a repeat request for the same name is dropped and
	 * the saver's reply can be matched.
	 */
	private void startSaver(String filename, AudioCacheMap currCache)
	{
		if (filename == null || filename.length() == 0) return;
		if (currCache == null) return;
		if (filename.equals(savingFilename)) return;

		Intent save = new Intent(this, AudioCacheSaver.class);
		registerCacheMap(filename, currCache);
		save.putExtra("com.ixlerel.dev470543.app713301.extra.FILENAME", filename);
		savingFilename = filename;
		ContextCompat.startForegroundService(this, save);
	}

	private void startSaving(String filename)
	{
		startSaver(filename, cache);
	}

	/**
	 * With no map registered for the name, a fresh empty map is registered and a load is started.
	 * The LOADED reply is accepted because currentFilename is set at the end of this method. With
	 * a map already registered, that map is adopted and the listeners are reattached, since
	 * onDestroy clears them. The old entries are merged in only when asked.
	 */
	private void switchCache(String filename, boolean mergeOldCache)
	{
		AudioCacheMap newCache = getCacheMap(filename);
		if (newCache == null)
		{
			int capacity = getDefaultCacheCapacity();
			cache = new AudioCacheMap(capacity, evictionListener);
			cache.statusListener = statusListener;
			registerCacheMap(filename, cache);
			loadFile(filename);
		}
		else
		{
			newCache.evictionListener = evictionListener;
			newCache.statusListener = statusListener;
			if (mergeOldCache && cache != null && newCache != cache) newCache.merge(cache);
			cache = newCache;
		}
		currentFilename = filename;
	}

	private boolean hasUnsavedChanges()
	{
		return lastChangeMillis > lastSavedMillis;
	}

	/**
	 * Always saves under currentFilename, whatever name was used before.
	 */
	private void saveCacheIfChanged()
	{
		if (hasUnsavedChanges())
		{
			startSaving(currentFilename);
		}
	}

	/**
	 * Keys whose completion will release an activeDownloads slot. The set is created lazily as an
	 * ArraySet and set back to null once its last key is removed.
	 */
	private Set<String> pendingUris;

	private void broadcastAlreadyInCache(String fromUri, String toPath)
	{
		Intent broadcast = new Intent();
		broadcast.setAction("com.ixlerel.dev470543.app713301.AudioCache.broadcast.ALREADY_IN_CACHE");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.ixlerel.dev470543.app713301.extra.FROM_URI", fromUri);
		broadcast.putExtra("com.ixlerel.dev470543.app713301.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(broadcast);
	}

	final void broadcastDownloaded(String fromUri, String toPath)
	{
		Intent broadcast = new Intent();
		broadcast.setAction("com.ixlerel.dev470543.app713301.AudioCache.broadcast.DOWNLOADED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.ixlerel.dev470543.app713301.extra.FROM_URI", fromUri);
		broadcast.putExtra("com.ixlerel.dev470543.app713301.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(broadcast);
	}

	final void broadcastDeleted(String fromUri, String toPath)
	{
		Intent broadcast = new Intent();
		broadcast.setAction("com.ixlerel.dev470543.app713301.AudioCache.broadcast.DELETED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.ixlerel.dev470543.app713301.extra.FROM_URI", fromUri);
		broadcast.putExtra("com.ixlerel.dev470543.app713301.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(broadcast);
	}

	final void broadcastLoaded(String filename)
	{
		Intent broadcast = new Intent();
		broadcast.setAction("com.ixlerel.dev470543.app713301.AudioCache.broadcast.LOADED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.ixlerel.dev470543.app713301.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(broadcast);
	}

	final void broadcastCancelled(String filename)
	{
		Intent broadcast = new Intent();
		broadcast.setAction("com.ixlerel.dev470543.app713301.AudioCache.broadcast.CANCELLED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.ixlerel.dev470543.app713301.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(broadcast);
	}

	final void broadcastErrorMessage(String filename, String errorMessage)
	{
		Intent broadcast = new Intent();
		broadcast.setAction("com.ixlerel.dev470543.app713301.AudioCache.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.ixlerel.dev470543.app713301.extra.ERROR_MESSAGE", errorMessage);
		broadcast.putExtra("com.ixlerel.dev470543.app713301.extra.FILE", filename);
		broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * Sends an ERROR with an empty FILE and no message.
	 */
	final void broadcastError()
	{
		Intent broadcast = new Intent();
		broadcast.setAction("com.ixlerel.dev470543.app713301.AudioCache.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.ixlerel.dev470543.app713301.extra.FILE", "");
		broadcastManager.sendBroadcast(broadcast);
	}

	private void addPending(String fromUri)
	{
		if (pendingUris == null) pendingUris = new ArraySet<>();
		pendingUris.add(fromUri);
	}

	final boolean isPending(String fromUri)
	{
		return pendingUris != null && fromUri != null && pendingUris.contains(fromUri);
	}

	/**
	 * Built once and then reused. It posts to the "audio_cache" channel, which onCreate creates on
	 * Android O and later.
	 */
	private NotificationCompat.Builder getNotificationBuilder()
	{
		if (notificationBuilder == null)
		{
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(NotificationCompat.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		}
		return notificationBuilder;
	}

	/**
	 * Each call takes one slot. Repeated startForeground calls reuse the same notification id, so
	 * only one notification is shown.
	 */
	private void startForegroundNotification(Notification notification)
	{
		activeDownloads++;
		startForeground(R.id.audio_download_notification, notification);
	}

	/** Takes back the count of a request that started no download. */
	private void stopForegroundNotification()
	{
		activeDownloads--;
		if (activeDownloads <= 0)
		{
			activeDownloads = 0;
			saveCacheIfChanged();
			stopForeground(true);
		}
	}

	/**
	 * Does nothing for an empty name or for the name already loading. loadingFilename is set
	 * before the start so the loader's replies can be matched, and pendingFilename is cleared when
	 * it names this file.
	 */
	final void loadFile(String filename)
	{
		if (filename == null || filename.length() == 0) return;
		if (filename.equals(loadingFilename)) return;

		Intent load = new Intent(this, AudioCacheLoader.class);
		load.putExtra("com.ixlerel.dev470543.app713301.extra.FILENAME", filename);
		loadingFilename = filename;
		startService(load);

		if (filename.equals(pendingFilename))
		{
			pendingFilename = "";
		}
	}

	/**
	 * These delegates do nothing, or return defaults, while cache is null, as it is after
	 * onDestroy.
	 */
	public final void setState(String key, CacheItem.AudioCacheState status) { if (cache != null) cache.setState(key, status); }

	public final void setKeep(String key, boolean keep) { if (cache != null) cache.setKeep(key, keep); }

	public final void setProgressState(String key, int progress, CacheItem.AudioCacheState status) { if (cache != null) cache.setProgressState(key, progress, status); }

	public final void setProgress(String key, int progress) { if (cache != null) cache.setProgress(key, progress); }

	public final String getCacheDirectory() { if (cache != null) return cache.getDirectory(); else return ""; }

	/**
	 * Asks the loader to load another cache file with MERGE_AND_DELETE set, unless that file is
	 * marked not found or is the current one. loadingFilename is left unchanged, so a merge does
	 * not block or match a normal load. The filename must be non-null.
	 */
	public final void mergeCacheFile(String filename)
	{
		if (filename.length() > 0)
		{
			boolean notFound = false;
			if (filename.length() > 0)
			{
				String key = NOTFOUND_PREFIX + filename;
				SharedPreferences prefs = getSharedPreferences(AudioCacheService.class.getSimpleName(), Context.MODE_PRIVATE);
				if (prefs != null) notFound = prefs.getBoolean(key, false);
			}
			if (!notFound && !filename.equals(currentFilename))
			{
				Intent load = new Intent(this, AudioCacheLoader.class);
				load.putExtra("com.ixlerel.dev470543.app713301.extra.FILENAME", filename);
				load.putExtra("com.ixlerel.dev470543.app713301.extra.MERGE_AND_DELETE", true);
				startService(load);
			}
		}
	}

	/**
	 * Handles three cases. The same name changes nothing. With a previous name, the old map is
	 * registered and saved under that name, then the new one is switched in without merging, so
	 * entries stay with their own file. With no previous name, the entries gathered so far are
	 * merged into the new map. A null cache switches without merging.
	 */
	public final void setCurrentFilename(String filename)
	{
		if (filename.length() > 0)
		{
			if (cache != null)
			{
				if (filename.equals(currentFilename)) return;
				if (currentFilename != null && currentFilename.length() > 0)
				{
					registerCacheMap(currentFilename, cache);
					startSaving(currentFilename);
				}
				else
				{
					switchCache(filename, true);
					return;
				}
			}
			switchCache(filename, false);
		}
	}

	public final boolean download(String fromUri)
	{
		return downloadAudio(fromUri, false, false, null);
	}

	/**
	 * Returns true when the download is already pending, is already on disk, or has been queued.
	 * Returns false when there is no cache, the URI is empty or caching is off. The foreground
	 * notification is started before any of these checks, and stopped again when no download
	 * starts and none other runs.
	 */
	public final boolean downloadAudio(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoPlayIntent)
	{
		// Returning early here leaves the counter untouched, so duplicate requests do not take
		// extra slots.
		if (isPending(fromUri)) return true;

		// A slot is taken before any check. Every path that starts no download gives it back
		// through stopForegroundNotification, while a queued download releases it in a receiver.
		startForegroundNotification(getNotificationBuilder().setContentText("").build());

		if (cache != null && fromUri != null && fromUri.length() > 0)
		{
			// Reports ALREADY_IN_CACHE only when the recorded file still exists. A missing file
			// falls through to a new download.
			if (!overwrite && cache.isCached(fromUri))
			{
				String path = cache.getPath(fromUri);
				if (new File(path).exists())
				{
					cache.setState(fromUri, CacheItem.AudioCacheState.READY);
					broadcastAlreadyInCache(fromUri, path);
					stopForegroundNotification();
					return true;
				}
			}
			if (CachePreferences.isCacheEnabled())
			{
				cache.setState(fromUri, CacheItem.AudioCacheState.QUEUED);

				// Download file
				new File(cache.getDirectory()).mkdirs();
				String path = cache.createPath(fromUri);
				cache.setPath(fromUri, path);
				Intent download = new Intent(this, FileDownloader.class);
				download.putExtra("com.ixlerel.dev470543.app713301.extra.FROM_URI", fromUri);
				download.putExtra("com.ixlerel.dev470543.app713301.extra.TO_PATH", cache.getPath(fromUri));
				download.putExtra("com.ixlerel.dev470543.app713301.extra.ACCEPT_HEADER", "audio/*");
				download.putExtra("com.ixlerel.dev470543.app713301.extra.AUTOPLAY", autoplay);
				download.putExtra("com.ixlerel.dev470543.app713301.extra.AUDIO_CACHE_FILENAME", currentFilename);
				download.putExtra("com.ixlerel.dev470543.app713301.extra.TIMESTAMP", System.currentTimeMillis());
				if (autoPlayIntent != null) download.putExtra("com.ixlerel.dev470543.app713301.extra.AUTOPLAY_INTENT", autoPlayIntent);
				download.putExtra("com.ixlerel.dev470543.app713301.extra.OVERWRITE", false);

				// Gives the downloader the MIME types to reject; only text/html is listed.
				ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
				unacceptableMimeTypes.add("text/html");
				download.putStringArrayListExtra("com.ixlerel.dev470543.app713301.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

				startService(download);
				// Marked pending so the downloader's final event releases the slot taken above.
				addPending(fromUri);

				return true;
			}
		}
		stopForegroundNotification();
		return false;
	}

	/**
	 * Only QUEUED or DOWNLOADING items are cancelled. The slot is released later, when the
	 * downloader's CANCELLED event arrives.
	 */
	public final void cancelDownload(String fromUri)
	{
		if (cache != null && fromUri != null && fromUri.length() > 0)
		{
			CacheItem.AudioCacheState status = cache.getState(fromUri);
			if (status == CacheItem.AudioCacheState.QUEUED || status == CacheItem.AudioCacheState.DOWNLOADING)
			{
				Intent cancel = new Intent("com.ixlerel.dev470543.app713301.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
				cancel.putExtra("com.ixlerel.dev470543.app713301.extra.FROM_URI", fromUri);
				cancel.putExtra("com.ixlerel.dev470543.app713301.extra.TIMESTAMP", System.currentTimeMillis());
				cancel.putExtra("com.ixlerel.dev470543.app713301.extra.AUDIO_CACHE_FILENAME", currentFilename);
				startService(cancel);
			}
		}
	}

	/**
	 * Returns true once the preconditions hold, even when the path is empty or the delete later
	 * fails. The delete runs in a FileDeleteTask. On success its callback clears keep, resets the
	 * state to READY and broadcasts DELETED; on failure it broadcasts an ERROR. A file already
	 * gone is reset at once.
	 */
	public final boolean deleteCachedAudio(String fromUri)
	{
		if (cache != null
				&& fromUri != null && fromUri.length() > 0
				&& CachePreferences.isCacheEnabled()
				&& cache.isCached(fromUri))
		{
			final String path = cache.getPath(fromUri);
			if (path != null && path.length() > 0)
			{
				if (new File(path).exists())
				{
					FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback()
					{
						@Override public final void onDeleted(boolean success)
						{
							if (success)
							{
								cache.setKeep(fromUri, false);
								cache.setState(fromUri, CacheItem.AudioCacheState.READY);
								broadcastDeleted(fromUri, path);
							}
							else
							{
								broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
							}
						}
					});
					task.execute(path);
				}
				else
				{
					cache.setKeep(fromUri, false);
					cache.setState(fromUri, CacheItem.AudioCacheState.READY);
				}
			}
			return true;
		}
		return false;
	}

	/**
	 * Returns CacheItem.empty() when there is no active map.
	 */
	public final CacheItem getItem(String fromUri)
	{
		if(cache != null) return cache.getItem(fromUri);
		return CacheItem.empty();
	}

	public final boolean hasItem(String fromUri)
	{
		if(cache != null) return cache.contains(fromUri);
		return false;
	}

	public final boolean isCached(String fromUri)
	{
		if(cache != null) return cache.isCached(fromUri);
		return false;
	}

	public final String getPath(String fromUri)
	{
		if(cache != null) return cache.getPath(fromUri);
		return "";
	}

	public final String getFileName(String fromUri)
	{
		if (cache != null) return cache.getFileName(fromUri);
		return "";
	}

	private CacheLoader.Callback callback;

	// Service

	@Override public IBinder onBind(Intent intent)
	{
		// Each bind gets a new ServiceBinder wrapping this service.
		return new ServiceBinder<>(this);
	}

	/**
	 * Sets up the broadcast manager, the shared cache directory and, on O and later, the
	 * notification channel, before anything can use them. Each receiver is registered only if not
	 * yet present. Registering the saver and loader receivers also resets their in-progress names.
	 */
	@Override public void onCreate()
	{
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		AudioCacheMap.setDirectory(new File(getFilesDir(), "audio"));

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			NotificationChannel ch = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			ch.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			ch.setShowBadge(false);
			ch.enableLights(false);
			ch.enableVibration(false);
			notificationManager.createNotificationChannel(ch);
		}

		// Keeps a map created by the field initialiser and replaces only a null or EMPTY one.
		if (cache == null || cache == AudioCacheMap.EMPTY)
		{
			int capacity = getDefaultCacheCapacity();
			cache = new AudioCacheMap(capacity, evictionListener);
		}
		cache.statusListener = statusListener;

		if (downloaderReceiver == null)
		{
			IntentFilter downloadFileFilter = new IntentFilter("com.ixlerel.dev470543.app713301.FileDownloader.broadcast.DOWNLOADED");
			downloadFileFilter.addAction("com.ixlerel.dev470543.app713301.FileDownloader.broadcast.DOWNLOADING");
			downloadFileFilter.addAction("com.ixlerel.dev470543.app713301.FileDownloader.broadcast.PROGRESS");
			downloadFileFilter.addAction("com.ixlerel.dev470543.app713301.FileDownloader.broadcast.CANCELLED");
			downloadFileFilter.addAction("com.ixlerel.dev470543.app713301.FileDownloader.broadcast.ERROR");
			downloadFileFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) broadcastManager.registerReceiver(downloaderReceiver, downloadFileFilter);
		}

		if (saverReceiver == null)
		{
			IntentFilter saverFilter = new IntentFilter("com.ixlerel.dev470543.app713301.AudioCacheSaver.broadcast.SAVED");
			saverFilter.addAction("com.ixlerel.dev470543.app713301.AudioCacheSaver.broadcast.CANCELLED");
			saverFilter.addAction("com.ixlerel.dev470543.app713301.AudioCacheSaver.broadcast.ERROR");
			saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null)
			{
				broadcastManager.registerReceiver(saverReceiver, saverFilter);
				savingFilename = "";
			}
		}

		if (loaderReceiver == null)
		{
			IntentFilter loaderFilter = new IntentFilter("com.ixlerel.dev470543.app713301.AudioCacheLoader.broadcast.LOADED");
			loaderFilter.addAction("com.ixlerel.dev470543.app713301.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			loaderFilter.addAction("com.ixlerel.dev470543.app713301.AudioCacheLoader.broadcast.CANCELLED");
			loaderFilter.addAction("com.ixlerel.dev470543.app713301.AudioCacheLoader.broadcast.ERROR");
			loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null)
			{
				broadcastManager.registerReceiver(loaderReceiver, loaderFilter);
				loadingFilename = "";
			}
		}

		if (updaterReceiver == null)
		{
			IntentFilter updaterFilter = new IntentFilter("com.ixlerel.dev470543.app713301.AudioCacheUpdater.broadcast.SAVED");
			updaterFilter.addAction("com.ixlerel.dev470543.app713301.AudioCacheUpdater.broadcast.CANCELLED");
			updaterFilter.addAction("com.ixlerel.dev470543.app713301.AudioCacheUpdater.broadcast.ERROR");
			updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null) broadcastManager.registerReceiver(updaterReceiver, updaterFilter);
		}
	}

	/**
	 * The receivers are unregistered first, so late replies cannot change state. The final
	 * saveCacheIfChanged runs while cache is still set, so startSaver can register the map for the
	 * saver before this reference is dropped.
	 */
	@Override public void onDestroy()
	{
		if(downloaderReceiver != null)
		{
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if(saverReceiver != null)
		{
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFilename = "";
		}
		if (loaderReceiver != null)
		{
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFilename = "";
		}
		if (updaterReceiver != null)
		{
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		saveCacheIfChanged();
		if (cache != null)
		{
			cache.statusListener = null;
			cache.evictionListener = null;
		}
		cache = null;
		super.onDestroy();
	}

	@Override public boolean onUnbind(Intent intent)
	{
		// Returning true makes Android call onRebind for later binds.
		return true;
	}

	@Override public void onLowMemory()
	{
		super.onLowMemory();
	}

	/**
	 * START and SET_ITEM only cause the service to be started. SAVE_CACHE and LOAD_CACHE fall back
	 * to currentFilename when no FILENAME is given. START_NOT_STICKY means the service is not
	 * recreated after the system kills it.
	 */
	@Override public int onStartCommand(Intent intent, int flags, int startId)
	{
		String action = intent.getAction();
		if ("com.ixlerel.dev470543.app713301.AudioCache.action.START".equals(action))
		{
		}
		else if ("com.ixlerel.dev470543.app713301.AudioCache.action.SAVE_CACHE".equals(action))
		{
			String filename = intent.getStringExtra("com.ixlerel.dev470543.app713301.extra.FILENAME");
			if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0)
			{
				filename = currentFilename;
			}
			// With ONLY_IF_CHANGED set, the save runs only when there are unsaved changes. For
			// example, a change at 500 and a save at 700 means no save is started.
			if (!intent.getBooleanExtra("com.ixlerel.dev470543.app713301.extra.ONLY_IF_CHANGED", false) || hasUnsavedChanges()) startSaving(filename);
		}
		else if ("com.ixlerel.dev470543.app713301.AudioCache.action.LOAD_CACHE".equals(action))
		{
			String filename = intent.getStringExtra("com.ixlerel.dev470543.app713301.extra.FILENAME");
			if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0)
			{
				filename = currentFilename;
			}
			loadFile(filename);
		}
		else if ("com.ixlerel.dev470543.app713301.AudioCache.action.SET_ITEM".equals(action))
		{
		}
		else if ("com.ixlerel.dev470543.app713301.AudioCache.action.DOWNLOAD".equals(action))
		{
			String fromUri = intent.getStringExtra("com.ixlerel.dev470543.app713301.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.ixlerel.dev470543.app713301.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("com.ixlerel.dev470543.app713301.extra.AUTOPLAY", false);
			PendingIntent autoPlayIntent = intent.getParcelableExtra("com.ixlerel.dev470543.app713301.extra.AUTOPLAY_INTENT");
			downloadAudio(fromUri, overwrite, autoplay, autoPlayIntent);
		}
		else if ("com.ixlerel.dev470543.app713301.AudioCache.action.DELETE".equals(action))
		{
			String fromUri = intent.getStringExtra("com.ixlerel.dev470543.app713301.extra.FROM_URI");
			deleteCachedAudio(fromUri);
		}
		return START_NOT_STICKY;
	}

	@Override public void onTaskRemoved(Intent rootIntent)
	{
		super.onTaskRemoved(rootIntent);
	}
}
