/*
 * Lists the states of three playlist jobs, loading, expanding and saving, each with its running
 * state and its outcomes, plus UNKNOWN.
 */
package com.MiraLor.cardib.latestsongs.allsongsoffline;

/**
 * What a playlist service is doing or last did. The names are stored in shared preferences and
 * read back with valueOf, so renaming a constant loses statuses already stored.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
