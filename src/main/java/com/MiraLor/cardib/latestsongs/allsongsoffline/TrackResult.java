/*
 * Holds the raw tail bytes that TrackRequest hands its listener and TrackInfo.decode checks.
 */
package com.MiraLor.cardib.latestsongs.allsongsoffline;

/**
 * What a TrackRequest read: the last bytes of the track's file, at most 128 (an ID3v1 block).
 */
final class TrackResult {
    final byte[] bytes;

    TrackResult(byte[] bytes) {
        this.bytes = bytes;
    }
}
