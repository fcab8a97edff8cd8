/*
 * A plain mutable record for one cached download; its public fields start as an empty file name,
 * not downloaded, progress 0 and READY.
 */
package com.MiraLor.cardib.latestsongs.allsongsoffline;

/**
 * One item of an AudioCacheMap: the name of its file in the cache directory, whether that file is
 * fully downloaded, the download progress and the status.
 */
public class CacheItem {

    /**
     * These values are only declared here; nothing in this file moves an item from one status to
     * another.
     */
    public enum Status {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    public String fileName = "";
    public boolean downloaded;
    public int progress;
    public Status status = Status.READY;

    /**
     * A new item with no file, not downloaded, READY.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
