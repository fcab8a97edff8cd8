/*
 * Runs playlist work on an IntentService worker thread, one queued intent at a time, and reports
 * each outcome as a local broadcast. onHandleIntent dispatches on the action: load reads a file
 * through Playlist.PlaylistLoader and checks its age, expand builds a longer playlist from four
 * string-array resources with Playlist.PlaylistExpander, and save writes the current playlist.
 * Every status change goes through setStatus, which keeps it in a volatile field and commits it to
 * shared preferences, where the static is…() checks read it. The loaded or expanded playlist lives
 * in a static field shared across the process. A cancel intent is caught on the main thread in
 * onStartCommand, which sets flags that the worker checks between steps.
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

public class Audioplayer_1597487654_ea6e4f40a5_PlaylistManager extends IntentService
{
    /**
     * PREFS_NAME is both the preferences file name and, through KEY_PREFIX, the base of every
     * action and broadcast name, while extras use the separate EXTRA_PREFIX.
     */
    private static final String PREFS_NAME = "com.MiraLor.cardib.latestsongs.allsongsoffline.Audioplayer_1597487654_ea6e4f40a5.PlaylistManager";
    private static final String KEY_PREFIX = PREFS_NAME + '.';
    private static final String EXTRA_PREFIX = "com.MiraLor.cardib.latestsongs.allsongsoffline.PlaylistManager.";
    /**
     * The status is stored under this key as the enum constant's name, so readStatus can turn it
     * back with valueOf.
     */
    private static final String KEY_STATUS = "STATUS";
    /**
     * Each broadcast also carries CATEGORY_DEFAULT, and an IntentFilter only matches if it lists
     * every category of the intent, so receivers must add that category to their filters.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = KEY_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = KEY_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = KEY_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = KEY_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ERROR = KEY_PREFIX + "broadcast.ERROR";
    private static final String ACTION_LOAD = KEY_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = KEY_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = KEY_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = KEY_PREFIX + "action.CANCEL";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    /**
     * Static so that other components can read or replace it through getCurrentPlaylist and
     * setCurrentPlaylist; expand and save intents work on whatever it holds when they are handled.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;
    /**
     * These four fields are volatile because onStartCommand and onDestroy run on the main thread
     * while onHandleIntent runs on the worker thread.
     */
    private volatile Playlist.PlaylistLoader playlistStore;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Nothing in this class sets it back to false; a new service instance starts with it false.
     */
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audioplayer_1597487654_ea6e4f40a5_PlaylistManager()
    {
        // IntentService uses this name for its worker thread.
        super(Audioplayer_1597487654_ea6e4f40a5_PlaylistManager.class.getSimpleName());
    }

    static Intent createLoadIntent(final Context context, final String filename)
    {
        // Asks the service to load the given file; a max age of 0 accepts a playlist of any age
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1597487654_ea6e4f40a5_PlaylistManager.class);

        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    // Increase the max age if you want to allow older playlists to be considered fresh
    // (and thus, not flagged as stale).
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis)
    {
        Playlist loadedPlaylist = null;
        playlistStore = new Playlist.PlaylistLoader();

        if (playlistStore != null) 
		{
            try
            {
                // The time is taken before opening the file, so the time spent reading does not
                // count toward the playlist's age.
                final long now = System.currentTimeMillis();

                playlistStore.open(this, filename);

                // A failed read is ERROR_LOADING. A cancelled one returns with the status as the
                // caller set it (LOADING), and the caller reports CANCELLED_LOADING.
                if (playlistStore.isFailed())
                    setStatus(PlaylistStatus.ERROR_LOADING);
                if (playlistStore.isCancelled() || playlistStore.isFailed())
                    return loadedPlaylist;

                // Example: with a max age of one day (86,400,000 ms) and a timestamp 25 hours old,
                // age is 90,000,000, which is over the limit, so the result is STALE. A negative
                // age, meaning a timestamp later than the clock, is also STALE. A max age of 0
                // skips the check entirely.
                final long age = now - playlistStore.timestamp;
                if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis))
                {
                    setStatus(PlaylistStatus.STALE);
                    return loadedPlaylist;
                }

                // AudioService is told about the playlist here, before onHandleIntent checks for
                // cancellation and broadcasts PLAYLIST_LOADED.
                loadedPlaylist = playlistStore.readPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(loadedPlaylist);
            }
            catch (final FileNotFoundException ex)
            {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (final IOException ex)
            {    
				ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return loadedPlaylist;
    }

    /**
     * Returns UNKNOWN when no status has been stored yet. valueOf throws IllegalArgumentException
     * for a string that is no constant name, but this class only ever stores status.name().
     */
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if (prefs != null)
        {
            if (prefs.contains(KEY_STATUS))
                status = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * Lets outside code build the same action strings, for example getKeyPrefix() +
     * "broadcast.PLAYLIST_LOADED".
     */
    public static String getKeyPrefix()
    {
        return KEY_PREFIX;
    }

    /**
     * Chooses the playlist that later expand and save intents will work on.
     */
    static void setCurrentPlaylist(final Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename ends in ERROR_SAVING and an error broadcast.
     * Otherwise the status goes SAVING, then SAVED with a saved broadcast on success, or
     * ERROR_SAVING with an error broadcast if the write throws.
     */
    private void savePlaylist(final Playlist playlist, final String filename)
    {
        if (playlist == null || filename == null || "".equals(filename))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // SAVING is set before playlistStore is replaced, so onDestroy sees SAVING and leaves this
        // loader's state alone.
        setStatus(PlaylistStatus.SAVING);
        playlistStore = new Playlist.PlaylistLoader(playlist);

        if (playlistStore == null)
            return;

        try
        {
            playlistStore.write(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        }
        catch (final IOException ex)
        {    
			ex.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The field is set first for same-process reads such as broadcastError. The preferences commit
     * writes synchronously, so the stored status matches before any broadcast that follows.
     */
    private void setStatus(final PlaylistStatus status)
    {
        this.status = status;
        saveStatus(KEY_STATUS, status);
    }

    private void broadcastPlaylistSaved(final String filename)
    {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void saveStatus(final String key, final PlaylistStatus status)
    {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs == null)
            return;

        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null)
            return;

        // commit returns whether the write succeeded, and that result is not checked here.
        editor.putString(key, status.name());
        editor.commit();
    }

    /**
     * The status name is read from the field when the broadcast is sent, so callers must call
     * setStatus before this.
     */
    private void broadcastError(final String filename, final String playlistId)
    {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * These checks read shared preferences, so they need no reference to the service. They report
     * the last committed status, which stays as written until the next setStatus, even after the
     * service has stopped.
     */
    static boolean isExpanding(final ContextWrapper contextWrapper)
    {
        return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper)
    {
        final PlaylistStatus playlistStatus = readStatus(contextWrapper);
        return (playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper)
    {
        final PlaylistStatus playlistStatus = readStatus(contextWrapper);
        return (playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING);
    }

    // Service methods
    @Override
    public void onCreate()
    {
        super.onCreate();
        // onCreate runs before any onHandleIntent, so the broadcast helpers can rely on this being
        // set.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // Ask for a running playlist load to stop, unless the playlist is being saved
        if (status != PlaylistStatus.SAVING && playlistStore != null && (playlistStore.isRunning() || playlistStore.isPending()))
            playlistStore.state = Playlist.PlaylistLoader.State.CANCELLED;

        // The expander is cancelled whatever the status, even while a save is in progress.
        if (expander != null)
        {
            // Ask for the playlist expanding to stop
            if (expander.isRunning() || expander.isPending())
                expander.cancel();
        }

        // IntentService's onDestroy quits the worker looper, dropping queued intents that have not
        // started.
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent)
    {
        if (intent == null)
            return;

        final String action = intent.getAction();

        if (ACTION_LOAD.equals(action))
        {
            // LOADING is set before the filename is checked, so a missing filename moves the
            // status from LOADING to ERROR_LOADING.
            setStatus(PlaylistStatus.LOADING);

            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // The one-day default applies only when the extra is absent.
            // createLoadIntent always passes 0.
            final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

            if (filename == null || "".equals(filename))
            {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            final Playlist playlist = loadPlaylist(filename, maxAgeMillis);

            // Cancellation is checked only after the load returns, so a cancel that arrives
            // mid-load discards any playlist already read, although AudioService has already been
            // told about it.
            if (cancelled || ((playlistStore != null && playlistStore.isCancelled()) ||
                (expander != null && expander.isCancelled())))
            {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            if (playlist != null)
            {
                if (playlist != null)
                {
                    final Intent newIntent = new Intent();
                    newIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // currentPlaylist is assigned before the broadcast, so receivers that call
                    // getCurrentPlaylist see the new playlist.
                    currentPlaylist = playlist;
                    newIntent.putExtra(EXTRA_FILENAME, filename);
                    newIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(newIntent);
                }
            }
            else
            {
                final Intent newIntent = new Intent();
                newIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The status here is STALE, NOT_FOUND or ERROR_LOADING.
                newIntent.putExtra(EXTRA_STATUS, status.name());
                newIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(newIntent);
            }
        }
        else if (ACTION_EXPAND.equals(action))
        {
            setStatus(PlaylistStatus.EXPANDING);

            if (currentPlaylist == null)
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            // The starting id is captured so that error broadcasts name the playlist the expansion
            // began from, even after currentPlaylist is replaced.
            final String initialPlaylistId = currentPlaylist.id;
            final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // An empty filename turns saving off. A null filename with the extra set to true still
            // gives true, and savePlaylist then reports ERROR_SAVING.
            final boolean saveAfterExpanding = (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

            Playlist expandedPlaylist = null;

            if (cancelled)
            {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, initialPlaylistId);
                return;
            }
            else if (currentPlaylist != null)
            {
                final Resources resources = getResources();

                if (resources != null)
                {
                    // The expander is kept in a field so that onStartCommand and onDestroy can
                    // cancel it while addTracks runs.
                    expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
                    if (expander != null)
                    {
                        final String[] files = resources.getStringArray(filesResId);
                        final String[] titles = resources.getStringArray(titlesResId);
                        final String[] descriptions = resources.getStringArray(descriptionsResId);
                        final String[] trackTypes = resources.getStringArray(trackTypesResId);

                        // Get these fields from the current playlist
                        expander.location = currentPlaylist.location;
                        expander.author = currentPlaylist.author;
                        expander.description = currentPlaylist.description;
                        expander.imageUrl = currentPlaylist.imageUrl;

                        // The new playlist keeps the current playlist's id and name, and takes its
                        // location, author, description and image URL from it, with tracks added
                        // from the four resource arrays.
                        expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                    }
                }
            }

            if (expander != null && expander.isCancelled())
            {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, initialPlaylistId);
                return;
            }

            if (expandedPlaylist != null)
            {
                // The order is EXPANDED, then AudioService, then the broadcast, then an optional
                // save, so the stored status ends as SAVED or ERROR_SAVING when saving is
                // requested.
                setStatus(PlaylistStatus.EXPANDED);

                // Tell the AudioService its playlist has been changed
                AudioService.onPlaylistExpanded(expandedPlaylist);

                if (expandedPlaylist != null)
                {
                    final Intent newIntent = new Intent();
                    newIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Later save or expand intents work on the expanded playlist from here on.
                    currentPlaylist = expandedPlaylist;
                    newIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                    broadcastManager.sendBroadcast(newIntent);
                }

                if (saveAfterExpanding)
                    savePlaylist(expandedPlaylist, filename);
            }
            else
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, initialPlaylistId);
            }
        }
        else if (ACTION_SAVE.equals(action))
        {
            // If currentPlaylist is still null, savePlaylist changes this status to ERROR_SAVING
            // and broadcasts an error.
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
        }
        else if (ACTION_CANCEL.equals(action))
        {
            // Cancellation is already handled in onStartCommand()
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId)
    {
        // This runs on the main thread before the intent is queued, which is how a cancel can
        // reach work that the worker thread is already running.
        if (intent != null)
        {
            if (ACTION_CANCEL.equals(intent.getAction()))
            {
                // Flag the cancellation right away, before the queued intents get handled
                cancelled = true;

                // Marks the loader's state CANCELLED, the same change onDestroy makes;
                // onHandleIntent then sees isCancelled after loadPlaylist returns.
                if (playlistStore != null)
                    playlistStore.state = Playlist.PlaylistLoader.State.CANCELLED;

                if (expander != null)
                    expander.cancel();

                // stopSelf asks the system to stop the service, which leads to onDestroy
                // signalling the loader and expander again.
                stopSelf();                
            }
        }

        // The cancel intent is still handed on to IntentService and queued, where onHandleIntent
        // does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }
}
