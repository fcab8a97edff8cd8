/*
 * Loads one cache file per request on the worker thread and registers the result, answering every
 * handled request through reply.
 */
package com.MiraLor.cardib.latestsongs.allsongsoffline;

import android.content.Intent;

import java.io.FileNotFoundException;

/**
 * Reads the app's private file FILENAME into a new map and registers it under that name
 * (AudioCacheService.registerCache): LOADED, FILE_NOT_FOUND for a missing file, ERROR for one it
 * cannot read. Each reply carries the request's extras (FILENAME, MERGE_AND_DELETE).
 */
public class AudioCacheLoader extends AudioCacheFileService {

    private static final String EXTRA_FILENAME = PREFIX + "extra.FILENAME";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Without an intent there is no file name to read, so no reply is sent from here.
        if (intent == null)
            return;
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // The map is fresh, with no delete listener. registerCache runs only after load returns,
        // so a partly read file is never registered.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        String result = "LOADED";
        try {
            map.load(this, filename);
            AudioCacheService.registerCache(filename, map);
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (Exception e) {
            // unreadable: an I/O error, not a JSON array, or an unknown status
            result = "ERROR";
        }
        reply(intent, result);
    }
}
