/*
 * Updates the on-disk audio cache map on the IntentService worker thread. A SET_DOWNLOADED request
 * must carry three non-empty extras. The worker loads the map from the named file, marks the given
 * key as downloaded at the given path, and saves the map back. Each outcome is reported as a local
 * SAVED, CANCELLED or ERROR broadcast that carries the request's extras. On the main thread,
 * onStartCommand puts the service in the foreground on Android O and later, and handles CANCEL by
 * cancelling whichever CacheTask the worker has published in the volatile task field.
 */
package com.ixlerel.dev470543.app713301;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class AudioCacheUpdater extends IntentService {
    /**
     * The same id is passed to every startForeground call, so repeated starts replace one
     * notification instead of stacking new ones.
     */
    private final static int notificationId = R.id.audio_cache_save_notification;
    private final static String channelId = "audio_cache";

    /**
     * Volatile because the worker thread writes it in onHandleIntent while onStartCommand and
     * onDestroy read it on the main thread.
     */
    private volatile CacheTask task;
    /**
     * True only between startForeground and its matching stopForeground; below Android O it stays
     * false, so the cleanup calls are skipped.
     */
    private boolean foreground;
    private LocalBroadcastManager broadcastManager;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    /**
     * Copying the request's extras lets a receiver match the CANCELLED broadcast to the file and
     * key it asked about.
     */
    private void sendCancelledBroadcast(Intent source) {
        Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev470543.app713301.AudioCacheUpdater.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (source != null) {
            intent.putExtras(source.getExtras());
        }
        broadcastManager.sendBroadcast(intent);
    }

    private void sendErrorBroadcast(Intent source) {
        Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev470543.app713301.AudioCacheUpdater.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Extras are copied only when present, so a request without extras still yields a bare
        // ERROR broadcast.
        if (source != null && source.getExtras() != null) {
            intent.putExtras(source.getExtras());
        }
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);

        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Channels exist only from Android O on; creating it in onCreate means it exists before
        // onStartCommand builds a notification on it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(channelId, getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
    }

    @Override
    public void onDestroy() {
        // Reads the volatile field once so the null check and the cancel act on the same task even
        // if the worker clears the field meanwhile.
        CacheTask running = task;
        if (running != null) {
            running.cancel();
            task = null;
        }
        if (foreground) {
            stopForeground(true);
            foreground = false;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // every exit from this block still leaves the foreground state below
        handling:
        if (intent != null) {
            final String action = intent.getAction();
            // Any other action does no work here and goes straight to the foreground cleanup.
            if ("com.ixlerel.dev470543.app713301.AudioCacheUpdater.action.SET_DOWNLOADED".equals(action)) {
                String file = intent.getStringExtra("com.ixlerel.dev470543.app713301.extra.AUDIO_CACHE_FILENAME");
                // The first missing or empty extra of the three ends the request with an ERROR
                // broadcast, before anything is loaded or saved.
                if (file == null || file.length() <= 0) {
                    sendErrorBroadcast(intent);
                } else {
                    String key = intent.getStringExtra("com.ixlerel.dev470543.app713301.extra.KEY");
                    if (key == null || key.length() <= 0) {
                        sendErrorBroadcast(intent);
                    } else {
                        String path = intent.getStringExtra("com.ixlerel.dev470543.app713301.extra.PATH");
                        if (path == null || path.length() <= 0) {
                            sendErrorBroadcast(intent);
                        } else {
                            AudioCacheMap cacheMap = new AudioCacheMap();
                            // Kept in a field so a CANCEL handled on the main thread can reach the
                            // running load. onDestroy may clear the field, so the worker reads its
                            // own reference.
                            CacheTask loading = new CacheTaskImpl();
                            task = loading;
                            try {
                                cacheMap.load(this, file, loading);
                                // A cancelled load ends the request before the map is changed, so
                                // nothing partial is saved.
                                if (loading.isCancelled()) {
                                    sendCancelledBroadcast(intent);
                                    task = null;
                                    break handling;
                                }
                                task = null;
                            } catch (FileNotFoundException ignore) {
                            } catch (IOException e) {
                                e.printStackTrace();
                                sendErrorBroadcast(intent);
                                task = null;
                                break handling;
                            }
                            cacheMap.setPath(key, path);
                            cacheMap.setKeep(key, true);
                            cacheMap.setState(key, CacheItem.AudioCacheState.DOWNLOADED);
                            if (file != null && file.length() > 0) {
                                // The save gets its own task, so a CANCEL that arrives during the
                                // save stops the save and not a load that has already finished.
                                CacheTask saving = new CacheTaskImpl();
                                task = saving;
                                try {
                                    cacheMap.save(this, file, saving);
                                    if (saving.isCancelled()) {
                                        sendCancelledBroadcast(intent);
                                        break handling;
                                    }
                                    task = null;
                                    Intent saved = new Intent();
                                    saved.setAction("com.ixlerel.dev470543.app713301.AudioCacheUpdater.broadcast.SAVED");
                                    saved.addCategory(Intent.CATEGORY_DEFAULT);
                                    if (intent != null) {
                                        saved.putExtras(intent.getExtras());
                                    }
                                    // SAVED is the only success signal; the break below skips the
                                    // ERROR broadcast.
                                    broadcastManager.sendBroadcast(saved);
                                    break handling;
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                            // Reached after save throws an IOException, so the caller learns the
                            // entry was not written.
                            sendErrorBroadcast(intent);
                        }
                    }
                }
            }
        }
        // Cleared after every request; the next start promotes the service again.
        if (foreground) {
            stopForeground(true);
            foreground = false;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before super.onStartCommand queues the intent, so the
        // notification is shown before the worker handles the request.
        if (intent != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Notification notification = new NotificationCompat.Builder(getApplicationContext(), channelId)
                        .setContentTitle(getString(R.string.audio_notification_saving))
                        .setContentText("")
                        .setCategory(Notification.CATEGORY_SERVICE)
                        .setSmallIcon(R.drawable.ic_save_white_24dp)
                        .setShowWhen(false)
                        .build();

                foreground = true;
                startForeground(notificationId, notification);
            }
            final String action = intent.getAction();
            // CANCEL is handled here, not through the queue, because the worker is busy with the
            // current request; the worker sees isCancelled after load or save returns and sends
            // CANCELLED.
            if (action != null && action.equals("com.ixlerel.dev470543.app713301.AudioCacheUpdater.action.CANCEL")) {
                CacheTask running = task;
                if (running != null) {
                    running.cancel();
                }
                // stop service
                stopForeground(true);
                foreground = false;
                // Ends the service; onDestroy then cancels any task still set.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
