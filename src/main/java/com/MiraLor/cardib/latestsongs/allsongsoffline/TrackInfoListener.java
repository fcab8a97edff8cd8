/*
 * Single-method callback through which a decoded TrackInfo is delivered.
 */
package com.MiraLor.cardib.latestsongs.allsongsoffline;

/**
 * Receives the decoded tag of a track, on the main thread.
 */
interface TrackInfoListener {
    void onTrackInfo(TrackInfo info);
}
