/*
 * Marks one track downloaded in a cache file on the worker thread. When a map is registered under
 * the file name, that map is updated, so the in-memory state and the file agree; otherwise a map
 * read from disk is updated but never registered. Either way the map is then saved, and the
 * outcome goes out through reply with all the request's extras.
 */
package com.MiraLor.cardib.latestsongs.allsongsoffline;

import android.content.Intent;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * SET_DOWNLOADED: records KEY as downloaded to the file named by PATH in the cache file
 * AUDIO_CACHE_FILENAME (the map registered under that name, else the app's private file, a new one
 * when missing) and writes the file: SAVED, or ERROR when the file cannot be read or written.
 * Each reply carries the request's extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT).
 */
public class AudioCacheUpdater extends AudioCacheFileService {

    private static final String ACTION_SET_DOWNLOADED = PREFIX + "AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String EXTRA_AUDIO_CACHE_FILENAME = PREFIX + "extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_KEY = PREFIX + "extra.KEY";
    private static final String EXTRA_PATH = PREFIX + "extra.PATH";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Called after super.onCreate so the broadcast manager is set before any reply.
        startForeground(2);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;
        String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        String path = intent.getStringExtra(EXTRA_PATH);
        String result = "ERROR";
        // A wrong action or a missing KEY or PATH is answered ERROR without touching any file.
        if (ACTION_SET_DOWNLOADED.equals(intent.getAction()) && key != null && path != null) {
            AudioCacheMap map = AudioCacheService.findCache(filename);
            try {
                if (map == null) {
                    // A map read from disk is not registered, so this change reaches only the
                    // file.
                    map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                    try {
                        map.load(this, filename);
                    } catch (FileNotFoundException e) {
                        // a new cache file
                    }
                }
                // Only the file name is kept, and directories come from getDirectory. Example: a
                // PATH ending in /song.mp3 stores "song.mp3".
                map.setFileName(key, new File(path).getName());
                map.setDownloaded(key, true);
                // This follows setDownloaded, so a status listener on a registered map already
                // sees the flag set.
                map.setStatus(key, CacheItem.Status.DOWNLOADED);
                // A registered map is saved with everything it holds, not only this key's change.
                map.save(this, filename);
                result = "SAVED";
            } catch (Exception e) {
                // unreadable or unwritable: answered ERROR
            }
        }
        reply(intent, result);
    }
}
