/*
 * Each intent carries a map file name, and the worker thread loads a fresh map from that file. The
 * map is registered with AudioCacheService only if the load was not cancelled. Every request ends
 * with exactly one broadcast. The running task sits in a volatile field so that onDestroy, on the
 * main thread, can cancel a load in progress.
 */
package com.ixlerel.dev470543.app713301;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that reads one audio cache map file, registers the map with AudioCacheService and
 * answers with a local broadcast carrying the request's extras: LOADED, FILE_NOT_FOUND, CANCELLED
 * or ERROR.
 */
public class AudioCacheLoader extends IntentService {

    private volatile CacheTask task;
    private LocalBroadcastManager broadcastManager;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    private void sendBroadcast(String result, Intent source) {
        // The action is the class prefix plus the result, for example ending in
        // ".broadcast.LOADED". The request's extras are copied so a receiver can tell which file
        // the answer is for.
        Intent intent = new Intent("com.ixlerel.dev470543.app713301.AudioCacheLoader.broadcast." + result);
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
    }

    @Override
    public void onDestroy() {
        CacheTask running = task;
        if (running != null) {
            running.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        String file = intent.getStringExtra("com.ixlerel.dev470543.app713301.extra.FILENAME");
        // A missing or empty name is reported as ERROR without touching any file.
        if (file == null || file.length() == 0) {
            sendBroadcast("ERROR", intent);
            return;
        }
        AudioCacheMap cacheMap = new AudioCacheMap();
        CacheTask loading = new CacheTaskImpl();
        task = loading;
        try {
            cacheMap.load(this, file, loading);
            if (loading.isCancelled()) {
                sendBroadcast("CANCELLED", intent);
            } else {
                AudioCacheService.registerCacheMap(file, cacheMap);
                sendBroadcast("LOADED", intent);
            }
        } catch (FileNotFoundException e) {
            // FileNotFoundException is an IOException, so it has to be caught first to be told
            // apart from other read and parse failures.
            sendBroadcast("FILE_NOT_FOUND", intent);
        } catch (IOException e) {
            e.printStackTrace();
            sendBroadcast("ERROR", intent);
        } finally {
            task = null;
        }
    }
}
