/*
 * Runs playlist loading, expanding and saving as queued work on the IntentService worker thread,
 * and reports each outcome to the app by local broadcast. The static factory methods build load
 * and expand requests; onHandleIntent dispatches on the action, calls loadPlaylist or
 * savePlaylist, and ends with one of the send methods. The status field is only changed through
 * setStatus, which also writes it to private shared preferences, so the static readStatus helpers
 * can answer from other components with no service instance at hand. The last loaded or expanded
 * playlist sits in a static field that expanding and saving read, so a load or setCurrentPlaylist
 * must come first.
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

/**
 * Cancel requests are acted on in onStartCommand on the main thread, while the other actions run
 * later on the worker thread; the volatile fields below carry the cancel between the two threads.
 */
public class Audioplayer_1597488183_6195c0ca11_PlaylistManager extends IntentService {
    /**
     * Request and broadcast action names all start with this prefix, which getActionPrefix
     * exposes.
     */
    private static final String ACTION_PREFIX = "com.example.cardib.latestsongs.allsongsoffline.Audioplayer_1597488183_6195c0ca11.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    /**
     * Extra keys use their own prefix and are shared by request intents and outgoing broadcasts;
     * EXTRA_FILENAME, for example, appears in both.
     */
    private static final String EXTRA_PREFIX = "com.example.cardib.latestsongs.allsongsoffline.PlaylistManager.extra.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_FILENAMES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String ACTION_BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    private static final String ACTION_BROADCAST_PLAYLIST_LOADED = ACTION_BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = ACTION_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_SAVED = ACTION_BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String ACTION_BROADCAST_ERROR = ACTION_BROADCAST_PREFIX + "ERROR";
    private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = ACTION_BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    /**
     * Name of the shared-preferences file where the status is stored under PROPERTY_STATUS.
     */
    private static final String SHARED_PREF = "com.example.cardib.latestsongs.allsongsoffline.Audioplayer_1597488183_6195c0ca11.PlaylistManager";
    private static final String PROPERTY_STATUS = "STATUS";
    /**
     * Zero means no age limit, because loadPlaylist only tests staleness when the max age is
     * positive.
     */
    private static final long UNDEFINED_MAX_AGE_MILLISECS = 0L;
    /**
     * Static, so it outlives any single service instance and is reachable from the static
     * accessors.
     */
    private static Playlist currentPlaylist = null; // song list
    private LocalBroadcastManager broadcastManager;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * The same field holds the reader during a load and the writer during a save; onDestroy looks
     * at status to tell the two apart.
     */
    private volatile Playlist.PlaylistLoader playlistFile;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private volatile boolean cancelled;

    public Audioplayer_1597488183_6195c0ca11_PlaylistManager() {
        super("Audioplayer_1597488183_6195c0ca11_PlaylistManager");
    }

    /**
     * Passing 0 turns the staleness check off for loads made through this intent; the one-day
     * default in onHandleIntent applies only when the extra is absent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1597488183_6195c0ca11_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, UNDEFINED_MAX_AGE_MILLISECS);

        return intent;
    }

    /**
     * EXTRA_FILENAME here is the save target; an empty name turns the save off in onHandleIntent.
     */
    static Intent createExpandIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_EXPAND, null, context, Audioplayer_1597488183_6195c0ca11_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // The packaged tracks are added after the current ones, and the result is saved.
        intent.putExtra(EXTRA_FILENAMES_RES_ID, R.array.playlist_files);
        intent.putExtra(EXTRA_TITLES_RES_ID, R.array.playlist_titles);
        intent.putExtra(EXTRA_DESCRIPTIONS_RES_ID, R.array.playlist_descriptions);
        intent.putExtra(EXTRA_TRACK_TYPES_RES_ID, R.array.playlist_track_types);
        intent.putExtra(EXTRA_SAVE_AFTER_EXPANDING, true);

        return intent;
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet; stored values come from enum names written
     * by saveStatus, so valueOf maps them back.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREF, MODE_PRIVATE);
        if (prefs != null
                && prefs.contains(PROPERTY_STATUS))
            status = PlaylistStatus.valueOf(prefs.getString(PROPERTY_STATUS, PlaylistStatus.UNKNOWN.name()));

        return status;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These checks read the persisted status, so they report the last value written, not a live
     * service state.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);

        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING counts here as well, since an expand request can end in a save.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);

        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Runs on the main thread before the intent is queued, which lets a cancel reach work already
     * running on the worker thread.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                // Checked by onHandleIntent both before expanding and after loading.
                cancelled = true;

                // The loader is cancelled by setting its state directly, while the expander is
                // cancelled through its method.
                if (playlistFile != null)
                    playlistFile.state = Playlist.PlaylistLoader.State.CANCELLED;

                if (playlistExpander != null)
                    playlistExpander.cancel();

                // The cancel intent is still passed to super and queued, but its branch in
                // onHandleIntent does nothing.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running save is left to finish
        if (status != PlaylistStatus.SAVING
                && playlistFile != null
                && (playlistFile.isPending() || playlistFile.isRunning()))
            playlistFile.state = Playlist.PlaylistLoader.State.CANCELLED;

        // Unlike the loader, the expander is cancelled whatever the status is.
        if (playlistExpander != null
                && (playlistExpander.isPending() || playlistExpander.isRunning()))
            playlistExpander.cancel();

        super.onDestroy();
    }

    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;

        // saveStatus uses commit, which writes synchronously, so readStatus sees the new value as
        // soon as this returns.
        saveStatus(PROPERTY_STATUS, status);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the filename is checked, so even an immediate failure
                // passes through it.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillisec = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

                // A null name produces an error broadcast with no filename extra, since sendError
                // skips null values.
                if (filename == null
                        || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendError(filename, null);
                } else {
                    Playlist songList = loadPlaylist(filename, maxAgeMillisec);

                    // Any one of the three cancel signals turns the result into CANCELLED_LOADING,
                    // even when a playlist was read. For a list that did not load, the broadcast
                    // carries whatever status loadPlaylist left: STALE, NOT_FOUND, ERROR_LOADING,
                    // or still LOADING when the loader ended cancelled.
                    if (!cancelled
                            && (playlistFile == null || !playlistFile.isCancelled())
                            && (playlistExpander == null || !playlistExpander.isCancelled())) {
                        if (songList != null)
                            sendPlaylistLoaded(songList, filename);
                        else
                            sendPlaylistNotLoaded(filename);
                    }
                    else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendError(filename, null);
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                // Expansion works on the static current playlist, which a prior load or
                // setCurrentPlaylist must have filled.
                setStatus(PlaylistStatus.EXPANDING);

                Playlist srcSongList = getCurrentPlaylist();

                if (srcSongList != null) {
                    String srcPlaylistId = srcSongList.id;

                    // A missing extra leaves 0, which is not a valid resource id, so
                    // getStringArray would throw Resources.NotFoundException for it.
                    int filenamesResId = intent.getIntExtra(EXTRA_FILENAMES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String newFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // Example: an empty name gives false; a null name passes this test, but
                    // savePlaylist then rejects it and reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(newFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist destSongList = null;
                    // A cancel received before any work starts ends the request here without
                    // building an expander.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendError(null, srcPlaylistId);
                        return;
                    }
                    else if (srcSongList != null) {
                        Resources res = getResources();

                        if (res != null) {
                            // The expander takes the source playlist's id and name.
                            playlistExpander = new Playlist.PlaylistExpander(srcSongList.id,
                                    srcSongList.name);

                            if (playlistExpander != null) {
                                String[] filenames = res.getStringArray(filenamesResId);
                                String[] titles
                                        = res.getStringArray(titlesResId);
                                String[] descriptions
                                        = res.getStringArray(descriptionsResId);
                                String[] types
                                        = res.getStringArray(typesResId);

                                // Start from the tracks the current playlist already has
                                playlistExpander.files = srcSongList.files;
                                playlistExpander.descriptions = srcSongList.descriptions;
                                playlistExpander.titles = srcSongList.titles;
                                playlistExpander.trackTypes = srcSongList.trackTypes;

                                // The four resource arrays are passed side by side to addTracks,
                                // and build produces the new playlist.
                                destSongList = playlistExpander.addTracks(filenames,
                                        titles,
                                        descriptions,
                                        types).build();
                            }
                        }
                    }

                    // Cancellation is checked after building, so a cancel during expansion
                    // discards a list that was built.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendError(null, srcPlaylistId);
                    }
                    else if (destSongList != null) {
                        // Order: status, AudioService, then the broadcast, which also replaces the
                        // current playlist; only afterwards does the optional save move the status
                        // to SAVING and then SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService receives the expanded playlist.
                        AudioService.onPlaylistExpanded(destSongList);

                        sendPlaylistExpanded(destSongList);

                        if (saveAfterExpanding        )
                            savePlaylist(destSongList, newFilename);
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        sendError(null, srcPlaylistId);
                    }
                }
                else {
                    // Without a current playlist the error broadcast carries neither a filename
                    // nor a playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendError(null, null);
                }

            }
            else if (ACTION_SAVE.equals(action)) {
                // Saves whatever the current playlist is; a null playlist or a null or empty
                // filename ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                Playlist song_list = getCurrentPlaylist();
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(song_list, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Returns a playlist only on the FRESH path; every other path returns null and leaves the
     * reason in status. Example: with a max age of 86400000 ms and a file timestamp 90000000 ms
     * before now, age 90000000 exceeds the limit and the status becomes STALE.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisec) {
        Playlist song_list = null;

        playlistFile = new Playlist.PlaylistLoader();
        if (playlistFile != null) {
            try {
                // The time is taken before opening, so time spent opening the file does not add to
                // the measured age.
                final long now = System.currentTimeMillis();
                playlistFile.open(this, filename);

                if (!playlistFile.isCancelled() && !playlistFile.isFailed()) {
                    final long timestamp = playlistFile.timestamp;
                    final long age = now - timestamp;
                    // A positive max age rejects files that are too old or dated in the future
                    final boolean isStale = (maxAgeMillisec > 0)
                            && (age < 0 || age > maxAgeMillisec);

                    if (isStale)
                        setStatus(PlaylistStatus.STALE);
                    else {
                        // The playlist is read only after the staleness test passes, so a stale
                        // file is never parsed.
                        song_list = playlistFile.readPlaylist(this);

                        setStatus(PlaylistStatus.FRESH);

                        // AudioService is told before onHandleIntent decides whether to broadcast,
                        // so it receives a fresh list even when a cancel then turns the result
                        // into CANCELLED_LOADING.
                        AudioService.onPlaylistLoaded(song_list);
                    }
                }
                else if (playlistFile.isFailed())
                    setStatus(PlaylistStatus.ERROR_LOADING);
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();

                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return song_list;
    }

    /**
     * Replaces playlistFile with a writer built from the playlist; success sets SAVED, broadcasts
     * and returns, and every other path falls through to ERROR_SAVING with an error broadcast.
     */
    private void savePlaylist(Playlist song_list, String filename) {
        if (song_list != null
                && filename != null
                && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            playlistFile = new Playlist.PlaylistLoader(song_list);
            if (playlistFile == null)
                return;

            try {
                playlistFile.write(this, filename);

                setStatus(PlaylistStatus.SAVED);

                sendPlaylistSaved(filename);

                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        sendError(filename, null);
    }

    /**
     * Status is stored by enum name so readStatus can turn it back with valueOf.
     */
    private void saveStatus(String name, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(SHARED_PREF, MODE_PRIVATE);
        if (prefs != null) {
            // Persist the status so other components can read it
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(name, value.name());
                editor.commit();
            }
        }
    }

    /**
     * Loading updates the shared current playlist only here, so a failed or cancelled load leaves
     * the previous one in place.
     */
    private void sendPlaylistLoaded(Playlist playlist, String filename) {
        if (playlist != null) {
            Intent playlistLoadedIntent = new Intent();
            playlistLoadedIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
            playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

            currentPlaylist = playlist;

            playlistLoadedIntent.putExtra(EXTRA_FILENAME, filename);
            playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

            broadcastManager.sendBroadcast(playlistLoadedIntent);
        }
    }

    private void sendPlaylistNotLoaded(String filename) {
        Intent playlistNotLoadedIntent = new Intent();
        playlistNotLoadedIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
        playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

        // Carries the status name so receivers can tell STALE, NOT_FOUND and ERROR_LOADING apart.
        playlistNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
        playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(playlistNotLoadedIntent);
    }

    private void sendPlaylistSaved(String filename) {
        Intent playlistSavedIntent = new Intent();
        playlistSavedIntent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
        playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);

        playlistSavedIntent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(playlistSavedIntent);
    }

    /**
     * Reports the status field as it stands, so callers set the status before calling this;
     * filename and playlist id are added only when non-null.
     */
    private void sendError(String filename, String srcPlaylistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(ACTION_BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);

        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        if (srcPlaylistId != null)
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, srcPlaylistId);

        broadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * With a null playlist nothing is sent and the current playlist is kept.
     */
    private void sendPlaylistExpanded(Playlist destPlaylist) {
        Intent playlistExpandedIntent = new Intent();
        playlistExpandedIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
        playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);

        if (destPlaylist != null) {
            // Replaces the shared playlist before broadcasting, so receivers that call
            // getCurrentPlaylist get the expanded one.
            currentPlaylist = destPlaylist;

            playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, destPlaylist.id);

            broadcastManager.sendBroadcast(playlistExpandedIntent);
        }
    }
}
