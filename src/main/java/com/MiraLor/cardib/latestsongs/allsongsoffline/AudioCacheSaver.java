/*
 * Saves one registered cache map per request on the worker thread and broadcasts the result
 * through reply. It runs in the foreground with notification id 1.
 */
package com.MiraLor.cardib.latestsongs.allsongsoffline;

import android.content.Intent;

import java.io.IOException;

/**
 * Writes the map registered as FILENAME (AudioCacheService.findCache) to the app's private file of
 * that name: SAVED, or ERROR when there is no such map or the write fails. Each reply carries the
 * request's extras.
 */
public class AudioCacheSaver extends AudioCacheFileService {

    private static final String EXTRA_FILENAME = PREFIX + "extra.FILENAME";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Called after super.onCreate, and in onCreate so it happens once before any request is
        // handled.
        startForeground(1);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Only a map already registered under this name is written. Nothing is read from disk
        // here, so an unregistered name is answered ERROR.
        AudioCacheMap map = AudioCacheService.findCache(filename);
        String result = "ERROR";
        if (map != null) {
            try {
                map.save(this, filename);
                result = "SAVED";
            } catch (IOException e) {
                // answered ERROR
            }
        }
        reply(intent, result);
    }
}
