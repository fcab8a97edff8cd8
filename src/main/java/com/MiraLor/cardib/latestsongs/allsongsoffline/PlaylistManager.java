/*
 * Runs playlist load, save and expand requests one at a time on an IntentService worker thread and
 * reports each outcome through local broadcasts. Callers build intents with createLoadIntent,
 * createExpandIntent or a SAVE action, and onHandleIntent dispatches by action to loadPlaylist,
 * savePlaylist or the inline expand steps. Each step records a PlaylistStatus twice: in a volatile
 * field, which is copied into broadcasts, and in private shared preferences, which the static
 * isLoading, isExpanding, isSaving and getStatus read from other components. The static
 * currentPlaylist holds the last loaded or expanded playlist and is the source for saving and
 * expanding, so a load, an expand or setCurrentPlaylist must set it first. Cancel intents are
 * handled on the main thread in onStartCommand, which flags the worker's loader and expander.
 */
package com.MiraLor.cardib.latestsongs.allsongsoffline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class PlaylistManager extends IntentService {

    /**
     * PREFIX is also the shared-preferences file name, and every action and broadcast name is
     * built from it; the EXTRA_ keys use their own literal prefix.
     */
    private static final String PREFIX = "com.MiraLor.cardib.latestsongs.allsongsoffline.Audioplayer_1597392840_d48fdd80b0.PlaylistManager";

    private static final String ACTION_LOAD = PREFIX + ".action.LOAD";
    private static final String ACTION_SAVE = PREFIX + ".action.SAVE";
    private static final String ACTION_EXPAND = PREFIX + ".action.EXPAND";
    private static final String ACTION_CANCEL = PREFIX + ".action.CANCEL";

    /**
     * Every outcome broadcast is sent with CATEGORY_DEFAULT; error and not-loaded broadcasts also
     * carry the status name under EXTRA_STATUS.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = PREFIX + ".broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + ".broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + ".broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = PREFIX + ".broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = PREFIX + ".broadcast.ERROR";

    private static final String EXTRA_FILENAME = "com.MiraLor.cardib.latestsongs.allsongsoffline.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "com.MiraLor.cardib.latestsongs.allsongsoffline.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.MiraLor.cardib.latestsongs.allsongsoffline.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.MiraLor.cardib.latestsongs.allsongsoffline.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.MiraLor.cardib.latestsongs.allsongsoffline.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.MiraLor.cardib.latestsongs.allsongsoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.MiraLor.cardib.latestsongs.allsongsoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.MiraLor.cardib.latestsongs.allsongsoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.MiraLor.cardib.latestsongs.allsongsoffline.PlaylistManager.extra.STATUS";

    /**
     * Key under which setStatus stores the status name and getStatus reads it back.
     */
    private static final String PREF_STATUS = "STATUS";
    private static final String PREFS_NAME = PREFIX;

    /**
     * One day. This is used when a load intent carries no max-age extra.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = DateUtils.DAY_IN_MILLIS;

    /**
     * Written by setStatus on the worker thread and read in onDestroy on the main thread, hence
     * volatile.
     */
    private volatile PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;

    /**
     * Set to true by a cancel intent in onStartCommand and checked by the load and expand paths on
     * the worker thread.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;

    /**
     * Static so it outlives a single service instance, as an IntentService stops itself once its
     * queue is empty.
     */
    private static Playlist currentPlaylist;

    /**
     * The loader and expander the worker is using, kept in fields so the main thread can cancel
     * them; loader is also replaced by savePlaylist, so it may hold a writing loader.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    public PlaylistManager() {
        super("Audioplayer_1597392840_d48fdd80b0_PlaylistManager");
    }



    /**
     * Returns null until a load, an expand or setCurrentPlaylist has stored a playlist.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns PREFIX with a trailing dot.
     */
    public static String getPackagePrefix() {
        return PREFIX + '.';
    }





    /**
     * Reads the persisted status, so it works without a running service instance; EXPANDING counts
     * as loading here.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status.equals(PlaylistStatus.LOADING) || status.equals(PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context).equals(PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING counts as saving because an expand started by createExpandIntent ends by saving.
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status.equals(PlaylistStatus.SAVING) || status.equals(PlaylistStatus.EXPANDING);
    }

    /**
     * UNKNOWN is returned when the key was never written; Enum.valueOf throws
     * IllegalArgumentException if the stored string names no PlaylistStatus constant.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences playlistManagerPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (playlistManagerPrefs != null && playlistManagerPrefs.contains(PREF_STATUS)) {
            status = PlaylistStatus.valueOf(playlistManagerPrefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast helper uses this manager, and onCreate runs before any intent is
        // handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread, so a cancel takes effect while the worker is still inside an
        // earlier load or expand; the worker then sees the flags and reports CANCELLED_LOADING or
        // CANCELLED_EXPANDING.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            this.stopSelf();
        }
        // The cancel intent is still passed on and queued; onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader field holds the writer, so the write is left to finish; an
        // expander is cancelled whatever the status.
        if (playlistStatus != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent changes no status and sends no broadcast.
        if (intent == null) return;
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A missing extra gives one day; createLoadIntent passes 0, which turns the age check
            // off.
            long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
            if (filename != null && !"".equals(filename)) {
                Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                // Cancellation is checked before the result, so a playlist read just before a
                // cancel is reported as cancelled, not loaded.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist != null) {
                    broadcastPlaylistLoaded(playlist, filename);
                } else {
                    // The status set by loadPlaylist, such as STALE, NOT_FOUND or ERROR_LOADING,
                    // travels in the broadcast's EXTRA_STATUS.
                    broadcastPlaylistNotLoaded(filename);
                }
            } else {
                // Reached for a null or empty filename.
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            }
        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Saves whatever currentPlaylist holds; savePlaylist turns a null playlist or a
            // missing filename into ERROR_SAVING.
            savePlaylist(currentPlaylist, filename);
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Read once into a local so a later setCurrentPlaylist cannot swap the playlist
            // partway through the expand.
            Playlist current = currentPlaylist;
            Playlist playlist = null;
            String id = null;
            if (current != null) {
                id = current.id;
                // Resource ids default to 0 when absent; createExpandIntent supplies all four.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Example: a null filename with the flag true still gives true, and savePlaylist
                // then reports ERROR_SAVING; an empty filename gives false and skips the save.
                boolean saveAfterExpanded = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, current.id);
                    return;
                } else if (current != null) {
                    Resources res = getResources();
                    if (res != null) {
                        // Stored in the field before tracks are added so a cancel arriving
                        // meanwhile can reach it.
                        expander = new Playlist.PlaylistExpander(current.id, current.name);
                        if (expander != null) {
                            String[] fileUrls = res.getStringArray(filesResId);
                            String[] fileTitles = res.getStringArray(titlesResId);
                            String[] fileDescriptions = res.getStringArray(descriptionsResId);
                            String[] fileTrackTypes = res.getStringArray(trackTypesResId);

                            Playlist.PlaylistExpander currentExpander = expander;
                            // Metadata is copied from the current playlist so the expanded one
                            // keeps it; the tracks come from the four string arrays.
                            currentExpander.description = current.description;
                            currentExpander.category = current.category;
                            currentExpander.author = current.author;
                            currentExpander.imageUrl = current.imageUrl;

                            playlist = currentExpander.addTracks(fileUrls, fileTitles, fileDescriptions,
                                    fileTrackTypes).build();
                        }
                    }
                }
                // Checked after building because a cancel may land while tracks are being added.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, id);
                } else if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // Passes the expanded playlist, which becomes currentPlaylist inside
                    // broadcastPlaylistExpanded.
                    AudioService.onPlaylistExpanded(playlist);
                    broadcastPlaylistExpanded(playlist);
                    // Saving moves the status to SAVING and then to SAVED or ERROR_SAVING, so the
                    // persisted status after an expand-and-save no longer reads EXPANDED.
                    if (saveAfterExpanded) {
                        savePlaylist(playlist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, id);
                }
            } else {
                // With no current playlist the id stays null, so the error broadcast carries only
                // the status.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, id);
            }
        } else if (ACTION_CANCEL.equals(action)) {
            // Cancellation is handled in onStartCommand.
        }
    }

    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        // A new loader for each load replaces the field, so a cancel targets this one.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before the file is opened, so time spent opening does not add to the age.
                final long now = System.currentTimeMillis();
                loader.open(this, filename);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    // A negative age means a timestamp later than now and counts as stale.
                    // Example: with a one-day limit of 86,400,000, a file stamped two days ago
                    // gives an age of 172,800,000, so the status is STALE and the file is not
                    // read.
                    long age = now - loader.timestamp;
                    // A max age of 0 or less disables the staleness check.
                    if (maxAgeMillisecs > 0L && (age < 0L || age > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // Only a fresh read notifies AudioService; the playlist becomes
                        // currentPlaylist later, in broadcastPlaylistLoaded, and only if no cancel
                        // was seen.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is an IOException, so this catch must come first for a
                // missing file to give NOT_FOUND and not ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                // Also covers a failure inside readPlaylist, since FRESH is set only after a read
                // succeeds.
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The wrapping loader goes into the field while the status is SAVING, so onDestroy
            // leaves it running.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.write(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                    // Returning early means the error steps below run only on failure.
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Reached for a null playlist, a null or empty filename, or an IOException from write.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The field feeds this instance's broadcasts; the preferences feed the static getters used by
     * other components.
     */
    private void setStatus(PlaylistStatus status) {
        playlistStatus = status;
        saveStatusToPrefs(PREF_STATUS, status);
    }

    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
        if (playlist != null) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Set before sending so receivers that call getCurrentPlaylist get this playlist.
            currentPlaylist = playlist;
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(broadcastIntent);
        }
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(broadcastIntent);
        }
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name lets receivers tell STALE, NOT_FOUND and ERROR_LOADING apart.
        broadcastIntent.putExtra(EXTRA_STATUS, playlistStatus.name());
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * A max age of 0 makes loadPlaylist read the file whatever its timestamp, so these loads never
     * end as STALE.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    static Intent createExpandIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_EXPAND, null, context, PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // The packaged tracks are added, and the expanded playlist is saved under filename.
        intent.putExtra(EXTRA_FILES_RES_ID, R.array.playlist_files);
        intent.putExtra(EXTRA_TITLES_RES_ID, R.array.playlist_titles);
        intent.putExtra(EXTRA_DESCRIPTIONS_RES_ID, R.array.playlist_descriptions);
        intent.putExtra(EXTRA_TRACK_TYPES_RES_ID, R.array.playlist_track_types);
        intent.putExtra(EXTRA_SAVE_AFTER_EXPANDING, true);
        return intent;
    }

    /**
     * Null arguments leave their extras out: load and save errors carry the filename, and expand
     * errors carry the playlist id.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, playlistStatus.name());
        if (filename != null) broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void saveStatusToPrefs(String key, PlaylistStatus status) {
        SharedPreferences playlistManagerPrefs =
                getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (playlistManagerPrefs != null) {
            SharedPreferences.Editor prefsEd = playlistManagerPrefs.edit();
            if (prefsEd != null) {
                prefsEd.putString(key, status.name());
                // commit writes synchronously on the worker thread, so a getStatus call made after
                // it returns sees the new value.
                prefsEd.commit();
            }
        }
    }
}
