/*
 * Two static reads of the default SharedPreferences give the grid's settings, each falling back to
 * a default when its key was never stored.
 */
package com.MiraLor.cardib.latestsongs.allsongsoffline;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Grid settings, read from the default SharedPreferences.
 */
final class DisplaySettings {

    private DisplaySettings() {
    }

    /** Whether ColumnGridLayoutManager fits the column count to the grid's width; on by default. */
    static boolean isColumnFittingEnabled(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("column_fitting", true);
    }

    /** The preferred grid width in pixels, which ColumnGridLayoutManager shares among the columns. */
    static int getPreferredGridWidth(Context context) {
        // A missing key gives 600; a value stored under this key with a non-int type makes getInt
        // throw ClassCastException.
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("preferred_grid_width", 600);
    }
}
