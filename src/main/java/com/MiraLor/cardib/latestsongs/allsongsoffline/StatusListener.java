/*
 * Callback told the new cache status of the item stored under a key.
 */
package com.MiraLor.cardib.latestsongs.allsongsoffline;

public interface StatusListener {
    void onStatusChanged(String key, CacheItem.Status status);
}
