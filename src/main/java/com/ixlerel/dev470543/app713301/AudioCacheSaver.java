/*
 * For each intent, onStartCommand on the main thread first raises the saving notification on
 * Android O and later. The worker thread then looks up the map that AudioCacheService holds under
 * the intent's file name and saves it to that file. Saving runs with a cancellable task kept in a
 * volatile field, and onDestroy cancels that task before taking the service out of the foreground.
 * Every request ends with one broadcast.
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

import java.io.IOException;

/**
 * IntentService that writes the audio cache map registered under a file name to that file and
 * answers with a local broadcast carrying the request's extras: SAVED, CANCELLED or ERROR. It is
 * started as a foreground service, so each start raises its notification first.
 */
public class AudioCacheSaver extends IntentService {
    private final static String channelId = "audio_cache";

    private volatile CacheTask task;
    private LocalBroadcastManager broadcastManager;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    private void sendBroadcast(String result, Intent source) {
        Intent intent = new Intent("com.ixlerel.dev470543.app713301.AudioCacheSaver.broadcast." + result);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (source.getExtras() != null) {
            intent.putExtras(source.getExtras());
        }
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel has to exist before onStartCommand builds a notification on it; onCreate
            // runs first, and creating an existing channel again is allowed.
            NotificationChannel channel = new NotificationChannel(channelId, getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public void onDestroy() {
        CacheTask running = task;
        if (running != null) {
            running.cancel();
        }
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Notification notification = new NotificationCompat.Builder(getApplicationContext(), channelId)
                    .setContentTitle(getString(R.string.audio_notification_saving))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(R.drawable.ic_save_white_24dp)
                    .setShowWhen(false)
                    .build();
            // Every start calls startForeground again with the same id, so the one notification is
            // replaced rather than stacked.
            startForeground(R.id.audio_cache_save_notification, notification);
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        String file = intent.getStringExtra("com.ixlerel.dev470543.app713301.extra.FILENAME");
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(file);
        // When no map is registered under the name, ERROR is sent and nothing is written.
        if (cacheMap == null) {
            sendBroadcast("ERROR", intent);
            return;
        }
        CacheTask saving = new CacheTaskImpl();
        task = saving;
        try {
            cacheMap.save(this, file, saving);
            // save returns quietly when cancelled, so the task's flag decides between CANCELLED
            // and SAVED. A cancel that comes after the file was written still reports CANCELLED.
            sendBroadcast(saving.isCancelled() ? "CANCELLED" : "SAVED", intent);
        } catch (IOException e) {
            e.printStackTrace();
            sendBroadcast("ERROR", intent);
        } finally {
            task = null;
        }
    }
}
