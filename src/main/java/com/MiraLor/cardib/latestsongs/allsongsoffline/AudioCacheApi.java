/*
 * Declares the cache operations a bound client can call. Every one except getCacheDirectory and
 * startMergeAndDelete names a track by its key.
 */
package com.MiraLor.cardib.latestsongs.allsongsoffline;

import android.app.PendingIntent;

/**
 * What a bound client of AudioCacheService may call. Keys are the tracks' urls.
 */
public interface AudioCacheApi {

    boolean isCached(String key);

    boolean isAvailable(String key);

    String getFilePath(String key);

    String getDownloadPath(String key);

    String getCacheDirectory();

    /**
     * The four item setters have the same parameter shapes as AudioCacheMap's setStatus,
     * setProgress, setProgressAndStatus and setDownloaded.
     */
    void setItemStatus(String key, CacheItem.Status status);

    void setItemProgress(String key, int progress);

    void setItemProgressStatus(String key, int progress, CacheItem.Status status);

    void setItemFlag(String key, boolean downloaded);

    boolean download(String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    boolean downloadItem(String key);

    void cancelDownload(String key);

    boolean deleteItem(String key);

    CacheItem getItem(String key);

    /**
     * Takes a cache file name, not a track key.
     */
    void startMergeAndDelete(String filename);
}
