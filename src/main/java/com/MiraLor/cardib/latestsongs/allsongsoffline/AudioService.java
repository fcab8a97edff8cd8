/*
 * A single volatile reference, so each load or expand on any thread replaces the previous playlist
 * and other threads see the latest.
 */
package com.MiraLor.cardib.latestsongs.allsongsoffline;

/**
 * Told by the playlist services of each playlist they load or expand; it keeps the last one.
 */
final class AudioService {
    private static volatile Playlist playlist;

    private AudioService() {
    }

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }
}
