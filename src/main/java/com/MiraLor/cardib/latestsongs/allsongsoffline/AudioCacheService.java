/*
 * Keeps a map of audio items keyed by source URI, starts their downloads through FileDownloader,
 * and saves and reloads that map through the AudioCacheSaver and AudioCacheLoader services. Those
 * helper services answer with local broadcasts to four inner receivers, which update item status,
 * a set of pending keys and an active-download counter, and re-broadcast AudioCache.* events for
 * clients. The state shared across all of them is currentCache with its currentFileName, a static
 * registry of maps by file name, and two timestamps whose comparison decides whether a save is
 * needed. While downloads run, the service stays in the foreground with one progress notification,
 * and when the last one settles it saves if anything changed before leaving the foreground.
 * onCreate must register the receivers before any command or API call expects an answer.
 */
package com.MiraLor.cardib.latestsongs.allsongsoffline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements AudioCacheApi by forwarding item queries and updates to currentCache; once
 * currentCache has been nulled in onDestroy, queries return false, "" or an empty item and updates
 * do nothing.
 */
public class AudioCacheService extends Service implements AudioCacheApi {

    /**
     * Size passed to every AudioCacheMap this service builds: at field initialisation, in onCreate
     * and in selectCache.
     */
    static int defaultCacheSize() { return 1024; }

    /**
     * Attached to each map the service adopts and detached in onDestroy; a successful delete is
     * re-broadcast as AudioCache DELETED with key and path, a failed one as AudioCache ERROR with
     * a localized message that names the path.
     */
    private AudioCacheMap.DeleteListener deleteListener =
            new AudioCacheMap.DeleteListener() {
                @Override
                public void onFileDeleted(String key, String path, boolean result) {
                    if (result)
                        broadcastDeleted(key, path);
                    else {
                        String errorMessage = getString(
                                R.string.unable_to_delete_file, path);
                        broadcastErrorMessage(key, errorMessage);
                    }
                }
            };

    /**
     * Built at field initialisation so the API has a map even before onCreate; later replaced by
     * selectCache or by a merge-and-delete LOADED, and set to null only in onDestroy.
     */
    private AudioCacheMap currentCache = new AudioCacheMap(
            defaultCacheSize(), deleteListener);
    /**
     * Name under which currentCache is saved and loaded; empty until the first switchTo, and used
     * as the fallback name by the SAVE_CACHE and LOAD_CACHE commands.
     */
    private String currentFileName = "";

    // keys of the downloads in progress
    private Set<String> pendingUrls;
    /**
     * Incremented once per started download in showForegroundNotification and decremented once
     * when a pending key settles; it is clamped at zero, and reaching zero triggers saveIfChanged
     * and stopForeground.
     */
    private int activeDownloads = 0;
    /**
     * Wall-clock time of the last status change or load; hasChanged compares it with lastSaveTime.
     */
    private long lastChangeTime;
    /**
     * Set only when a SAVED answer matches saveFileName, to the time that save was started.
     */
    private long lastSaveTime;

    /**
     * The four receivers are registered in onCreate and unregistered and nulled in onDestroy; the
     * null checks in onCreate keep each from being registered twice.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Name of the save in progress, or "" when none; startSave refuses a second save under the
     * same name, and the saver's SAVED, CANCELLED and ERROR answers are accepted only for this
     * name.
     */
    private String saveFileName;
    /**
     * Name of the normal load in progress, or "" when none; startLoad refuses a second load under
     * the same name, and loader answers for normal loads are matched against it.
     */
    private String loadFileName;
    private String queuedFileName = "";
    private LocalBroadcastManager localBroadcastManager;
    private NotificationManager notificationManager;

    /**
     * Created once and reused, so every progress update rewrites the same builder; download()
     * resets its text to "" before each new request.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Static, so registered maps outlive a single service instance; startSave registers a map
     * under its file name before starting the saver, whose intent carries only the name and a
     * timestamp, and the merge path looks maps up by name here.
     */
    private static Map<String, AudioCacheMap> cacheRegistry;

    public AudioCacheService() {
    }

    /**
     * A null or empty name is ignored, a null cache removes the entry, and any other cache
     * replaces whatever was stored under that name; the registry is created as a ConcurrentHashMap
     * on first use.
     */
    public static void registerCache(String filename, AudioCacheMap cache) {
        if (filename == null || filename.length() <= 0)
            return;
        if (null == cacheRegistry)
            cacheRegistry = new ConcurrentHashMap<>();
        if (null == cacheRegistry)
            return;
        if (null != cache)
            cacheRegistry.put(filename, cache);
        else
            cacheRegistry.remove(filename);
    }

    /**
     * Returns null for a null or empty name, before any map has been registered, or when nothing
     * is stored under the name.
     */
    public static AudioCacheMap findCache(String filename) {
        AudioCacheMap cache = null;
        if (filename != null && filename.length() > 0 && cacheRegistry != null)
            cache = cacheRegistry.get(filename);
        return cache;
    }

    /**
     * Writes notfound_<filename> = true into the "AudioCacheService" preferences with apply, which
     * commits asynchronously; startMergeAndDelete reads this flag and then skips that name, and
     * nothing in this class clears it again.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename == null || filename.length() <= 0)
            return;
        SharedPreferences prefs = context.getSharedPreferences(
                "AudioCacheService", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putBoolean("notfound_" + filename, true);
                editor.apply();
            }
        }
    }

    /**
     * Each bind gets a fresh ServiceBinder wrapping this service, through which clients reach the
     * AudioCacheApi methods.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * On API 26 and above the "audio_cache" channel is created with low importance, no badge,
     * lights or vibration and hidden on the lock screen; getNotificationBuilder posts to that
     * channel id, so the two must match.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)
                getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(
                    Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        // The field initializer has usually built the map already; it is rebuilt here only if it
        // is null or the shared EMPTY map.
        if (null == currentCache || currentCache == AudioCacheMap.EMPTY)
            currentCache = new AudioCacheMap(defaultCacheSize(), deleteListener);
        // Attached here rather than at construction because field initializers run in textual
        // order and cacheListener, declared further down, is still null when currentCache is first
        // built.
        currentCache.statusListener = cacheListener;
        if (null == downloaderReceiver) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.MiraLor.cardib.latestsongs.allsongsoffline.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.MiraLor.cardib.latestsongs.allsongsoffline.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.MiraLor.cardib.latestsongs.allsongsoffline.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.MiraLor.cardib.latestsongs.allsongsoffline.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.MiraLor.cardib.latestsongs.allsongsoffline.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver,
                        intentFilter);
            }
        }

        // configure AudioCacheSaver receiver
        if (null == saverReceiver) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.MiraLor.cardib.latestsongs.allsongsoffline.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.MiraLor.cardib.latestsongs.allsongsoffline.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.MiraLor.cardib.latestsongs.allsongsoffline.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver,
                        intentFilter);
                // Starts as "" rather than null, so comparisons in startSave and in the saver
                // receiver work on a real string.
                saveFileName = "";
            }
        }

        // configure AudioCacheLoader receiver
        if (null == loaderReceiver) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.MiraLor.cardib.latestsongs.allsongsoffline.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.MiraLor.cardib.latestsongs.allsongsoffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.MiraLor.cardib.latestsongs.allsongsoffline.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.MiraLor.cardib.latestsongs.allsongsoffline.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver,
                        intentFilter);
                loadFileName = "";
            }
        }

        // configure AudioCacheUpdater receiver
        if (null == updaterReceiver) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.MiraLor.cardib.latestsongs.allsongsoffline.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.MiraLor.cardib.latestsongs.allsongsoffline.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.MiraLor.cardib.latestsongs.allsongsoffline.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver,
                        intentFilter);
            }
        }
    }

    /**
     * Dispatches on the intent's action; with START_NOT_STICKY the system does not restart a
     * killed service with a null intent, and unknown actions fall through to the return.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent.getAction();
        // START does no work of its own; starting the service is what runs onCreate and registers
        // the receivers.
        if (action.equals("com.MiraLor.cardib.latestsongs.allsongsoffline.AudioCache.action.START")) {
            // start request
        } else if (action.equals("com.MiraLor.cardib.latestsongs.allsongsoffline.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.MiraLor.cardib.latestsongs.allsongsoffline.extra.FILENAME");
            // Without a FILENAME extra the current file name is used; when both are empty,
            // startSave ignores the call and nothing is saved.
            if ((filename == null || filename.length() == 0) && currentFileName != null && currentFileName.length() > 0)
                filename = currentFileName;
            boolean onlyIfChanged = intent.getBooleanExtra("com.MiraLor.cardib.latestsongs.allsongsoffline.extra.ONLY_IF_CHANGED",
                    false);
            // With ONLY_IF_CHANGED the save runs only when lastChangeTime > lastSaveTime; for
            // example, a change at 1500 after a save stamped 1000 is saved, while equal stamps are
            // skipped.
            if (!onlyIfChanged || hasChanged()) {
                saveCache(filename);
            }
        } else if (action.equals("com.MiraLor.cardib.latestsongs.allsongsoffline.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.MiraLor.cardib.latestsongs.allsongsoffline.extra.FILENAME");
            // Same fallback as SAVE_CACHE; startLoad ignores an empty name or one already loading.
            if ((filename == null || filename.length() == 0) && currentFileName != null && currentFileName.length() > 0)
                filename = currentFileName;
            startLoad(filename);
        } else if (action.equals("com.MiraLor.cardib.latestsongs.allsongsoffline.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.MiraLor.cardib.latestsongs.allsongsoffline.AudioCache.action.DOWNLOAD")) {
            // The key is the source URI in FROM_URI; the boolean returned by download is ignored
            // for commands.
            String key = intent.getStringExtra("com.MiraLor.cardib.latestsongs.allsongsoffline.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.MiraLor.cardib.latestsongs.allsongsoffline.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.MiraLor.cardib.latestsongs.allsongsoffline.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.MiraLor.cardib.latestsongs.allsongsoffline.extra.AUTOPLAY_INTENT");
            download(key, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.MiraLor.cardib.latestsongs.allsongsoffline.AudioCache.action.DELETE")) {
            String key = intent.getStringExtra("com.MiraLor.cardib.latestsongs.allsongsoffline.extra.FROM_URI");
            // Deletes the downloaded file for the key, if the map has one flagged.
            deleteItem(key);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // allow rebinding
        return true;
    }

    /**
     * Receivers are unregistered first, so answers that arrive later, including the SAVED for the
     * final save below, are no longer handled.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        // unregister AudioCacheSaver receiver
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Clearing saveFileName before saveIfChanged means an unanswered earlier save under
            // currentFileName cannot block the final save started below.
            saveFileName = "";

        }

        // unregister AudioCacheLoader receiver
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadFileName = "";

        }

        // unregister AudioCacheUpdater receiver
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;

        }

        // Starts a saver for currentFileName if anything changed; startSave registers currentCache
        // in the static registry, so that map stays reachable after the service ends.
        saveIfChanged();
        // Listeners are detached so the map no longer calls back into this destroyed service; from
        // here on every API query returns its default.
        if (null != currentCache) {
            currentCache.statusListener = null;
            currentCache.deleteListener = null;
        }
        currentCache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Ignored for a null or empty name, a null map, or a name already being saved; otherwise the
     * map is registered under the name first, because the saver only receives the name, and the
     * saver is started as a foreground service through ContextCompat.
     */
    private void startSave(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0 && map != null &&
                !filename.equals(saveFileName)) {
            Intent intent = new Intent(AudioCacheService.this,
                    AudioCacheSaver.class);
            registerCache(filename, map);
            intent.putExtra("com.MiraLor.cardib.latestsongs.allsongsoffline.extra.FILENAME", filename);
            // Comes back with SAVED, which stamps lastSaveTime with it.
            intent.putExtra("com.MiraLor.cardib.latestsongs.allsongsoffline.extra.TIMESTAMP", System.currentTimeMillis());
            saveFileName = filename;
            // start the Saver service
            ContextCompat.startForegroundService(AudioCacheService.this, intent);
        }
    }

    /**
     * Ignored for a null or empty name or for the name already loading; loadFileName is set before
     * the loader starts so its answers can be matched, and the loader is started as an ordinary
     * service.
     */
    final void startLoad(String filename) {
        if (filename != null && filename.length() > 0 &&
                !filename.equals(loadFileName)) {
            Intent intent = new Intent(AudioCacheService.this,
                    AudioCacheLoader.class);
            intent.putExtra("com.MiraLor.cardib.latestsongs.allsongsoffline.extra.FILENAME", filename);
            loadFileName = filename;
            // start the Loader service
            startService(intent);
            if (filename.equals(queuedFileName))
                queuedFileName = "";
        }
    }

    // from AudioCacheApi
    @Override
    public final boolean isCached(String key) {
        // currentCache is null only after onDestroy; until then each of these queries goes
        // straight to the map.
        if (currentCache != null)
            return currentCache.contains(key);
        return false;
    }

    // from AudioCacheApi
    @Override
    public final boolean isAvailable(String key) {
        if (currentCache != null)
            return currentCache.isDownloaded(key);
        return false;
    }

    // from AudioCacheApi
    @Override
    public final String getFilePath(String key) {
        if (currentCache != null)
            return currentCache.getPath(key);
        return "";
    }

    // from AudioCacheApi
    @Override
    public final String getDownloadPath(String key) {
        if (currentCache != null)
            return currentCache.getDownloadPath(key);
        return "";
    }

    // from AudioCacheApi
    @Override
    public final String getCacheDirectory() {
        if (currentCache != null)
            return currentCache.getDirectory();
        return "";
    }

    /**
     * Saves under currentFileName only when hasChanged; with an empty currentFileName, startSave
     * ignores the call.
     */
    private void saveIfChanged() {
        if (hasChanged()) {
            startSave(currentFileName, currentCache);
        }
    }

    /**
     * Unconditional save of the current map under the given name, subject only to startSave's own
     * checks.
     */
    private void saveCache(String filename) {
        startSave(filename, currentCache);
    }

    /**
     * Each call counts one more active download and re-posts the shared notification id as the
     * foreground notification; every call must be balanced by exactly one decrement from a
     * receiver.
     */
    private void showForegroundNotification(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Tells clients a key's file is at path; sent by both the downloader and the updater
     * receivers.
     */
    final void broadcastDownloaded(String key, String path) {
        Intent intent=new Intent();
        intent.setAction("com.MiraLor.cardib.latestsongs.allsongsoffline.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.MiraLor.cardib.latestsongs.allsongsoffline.extra.FROM_URI", key);
        intent.putExtra("com.MiraLor.cardib.latestsongs.allsongsoffline.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent instead of a download when the flagged file still exists on disk.
     */
    private void broadcastAlreadyCached(String key, String path) {
        Intent intent=new Intent();
        intent.setAction("com.MiraLor.cardib.latestsongs.allsongsoffline.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.MiraLor.cardib.latestsongs.allsongsoffline.extra.FROM_URI", key);
        intent.putExtra("com.MiraLor.cardib.latestsongs.allsongsoffline.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Error without a message; FILE is "", so listeners cannot tell which item or file failed.
     */
    final void broadcastError() {
        Intent intent=new Intent();
        intent.setAction("com.MiraLor.cardib.latestsongs.allsongsoffline.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.MiraLor.cardib.latestsongs.allsongsoffline.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Error with a message and the key in FILE; used for failed deletes.
     */
    final void broadcastErrorMessage(String key, String errorMessage) {
        Intent intent=new Intent();
        intent.setAction("com.MiraLor.cardib.latestsongs.allsongsoffline.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.MiraLor.cardib.latestsongs.allsongsoffline.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.MiraLor.cardib.latestsongs.allsongsoffline.extra.FILE", key);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Tells clients the local file for a key has been removed.
     */
    final void broadcastDeleted(String key, String path) {
        Intent intent=new Intent();
        intent.setAction("com.MiraLor.cardib.latestsongs.allsongsoffline.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.MiraLor.cardib.latestsongs.allsongsoffline.extra.FROM_URI", key);
        intent.putExtra("com.MiraLor.cardib.latestsongs.allsongsoffline.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent after a normal load of currentFileName and after a merge-and-delete, with the loaded
     * file's name.
     */
    final void broadcastLoaded(String filename) {
        Intent intent=new Intent();
        intent.setAction("com.MiraLor.cardib.latestsongs.allsongsoffline.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.MiraLor.cardib.latestsongs.allsongsoffline.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent when the saver or the loader reports a cancellation for the name they were started
     * with.
     */
    final void broadcastCancelled(String filename) {
        Intent intent=new Intent();
        intent.setAction("com.MiraLor.cardib.latestsongs.allsongsoffline.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.MiraLor.cardib.latestsongs.allsongsoffline.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Both stamps start at 0, so nothing counts as changed until a status change or load.
     * lastSaveTime is the time the save that SAVED answers was started.
     */
    private boolean hasChanged() {
        // The comparison is strict, so equal stamps, for example both 5000, count as unchanged.
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Built lazily on the application context for the "audio_cache" channel; it is ongoing, alerts
     * only once so repeated progress updates stay silent, and hides its time.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (null == notificationBuilder)
            notificationBuilder = new NotificationCompat.Builder(
                    getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        return notificationBuilder;
    }

    /**
     * The set is created on first use, and the receivers set it back to null once it empties, so
     * null simply means nothing is pending; adding a key that is already present leaves a single
     * entry.
     */
    private void addPendingUrl(String key) {
        if (pendingUrls == null) {
            pendingUrls = new ArraySet<>();
        }
        pendingUrls.add(key);
    }

    /**
     * Handles the downloader's five broadcasts. An answer is applied to currentCache when it was
     * sent for the current cache file or when the key is already in currentCache, and pending keys
     * decide whether the active-download count is adjusted.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();
            final String filename = intent.getStringExtra("com.MiraLor.cardib.latestsongs.allsongsoffline.extra.AUDIO_CACHE_FILENAME");
            // True only when the broadcast carries the file name that was current when the request
            // was made; for example, after requesting under "a" and switching to "b", answers for
            // that request give false.
            final boolean processCacheAction = filename != null && filename.equals(currentFileName);

            if ("com.MiraLor.cardib.latestsongs.allsongsoffline.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String key = intent.getStringExtra("com.MiraLor.cardib.latestsongs.allsongsoffline.extra.FROM_URI");
                // The map is updated only for keys that belong to it; the key is added to pending,
                // which does nothing if download() already added it, and clients get an AudioCache
                // DOWNLOADING broadcast carrying the target path.
                if (key != null && key.length() > 0 && (processCacheAction || currentCache.contains(key))) {
                    final String path = intent.getStringExtra("com.MiraLor.cardib.latestsongs.allsongsoffline.extra.TO_PATH");
                    currentCache.setStatus(key, CacheItem.Status.DOWNLOADING);
                    addPendingUrl(key);

                    Intent broadcastIntent=new Intent();
                    broadcastIntent.setAction("com.MiraLor.cardib.latestsongs.allsongsoffline.AudioCache.broadcast.DOWNLOADING");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.MiraLor.cardib.latestsongs.allsongsoffline.extra.FROM_URI", key);
                    broadcastIntent.putExtra("com.MiraLor.cardib.latestsongs.allsongsoffline.extra.TO_PATH", path);
                    localBroadcastManager.sendBroadcast(broadcastIntent);
                }
            }

            if ("com.MiraLor.cardib.latestsongs.allsongsoffline.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String key = intent.getStringExtra("com.MiraLor.cardib.latestsongs.allsongsoffline.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (processCacheAction || currentCache.contains(key)) {
                        final String path =
                                intent.getStringExtra("com.MiraLor.cardib.latestsongs.allsongsoffline.extra.TO_PATH");
                        // The downloaded flag and the DOWNLOADED status are set together, so
                        // isAvailable reports the item as soon as this broadcast is handled.
                        currentCache.setDownloaded(key, true);
                        currentCache.setStatus(key, CacheItem.Status.DOWNLOADED);

                        boolean autoplay = intent.getBooleanExtra(
                                "com.MiraLor.cardib.latestsongs.allsongsoffline.extra.AUTOPLAY", false);
                        // A cancelled PendingIntent is ignored, so a failed autoplay does not stop
                        // the rest of the handling.
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra(
                                    "com.MiraLor.cardib.latestsongs.allsongsoffline.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // autoplay failed
                                }
                            }
                        }

                        // Must be computed before the key is removed from pendingUrls below, or
                        // isPending would always be false here.
                        boolean adjustCount = processCacheAction || isPending(key);
                        if (pendingUrls != null) {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty())
                                pendingUrls = null;
                        }

                        broadcastDownloaded(key, path);

                        // When the count reaches zero, saveIfChanged runs before
                        // stopForeground(true), which also removes the progress notification.
                        if (adjustCount) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }


                    // For a download requested under another cache file, the entry in that file is
                    // updated by the AudioCacheUpdater service, which gets all the downloader's
                    // extras plus the file name, key and path; its answer reaches
                    // AudioCacheUpdaterReceiver. When the key is also in currentCache, the branch
                    // above has already removed it from pendingUrls, so that answer does not
                    // decrement the count a second time.
                    if (!processCacheAction) {
                        final String path =
                                intent.getStringExtra("com.MiraLor.cardib.latestsongs.allsongsoffline.extra.TO_PATH");
                        if (filename != null && filename.length() > 0 &&
                                key != null && key.length() > 0 &&
                                path != null && path.length() > 0) {
                            Intent serviceIntent = new Intent(
                                    "com.MiraLor.cardib.latestsongs.allsongsoffline.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                    getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null)
                                serviceIntent.putExtras(intent.getExtras());
                            serviceIntent.putExtra(
                                    "com.MiraLor.cardib.latestsongs.allsongsoffline.extra.AUDIO_CACHE_FILENAME", filename);
                            serviceIntent.putExtra("com.MiraLor.cardib.latestsongs.allsongsoffline.extra.KEY", key);
                            serviceIntent.putExtra("com.MiraLor.cardib.latestsongs.allsongsoffline.extra.PATH", path);
                            ContextCompat.startForegroundService(
                                    AudioCacheService.this, serviceIntent);
                        }
                    }
                }
            }

            // Only updates the notification; the display name is the last path segment after '/'
            // or, failing that, '\\', so "/data/x/song.mp3" shows "song.mp3", a path with neither
            // shows itself, and a null path shows "".
            if ("com.MiraLor.cardib.latestsongs.allsongsoffline.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String key = intent.getStringExtra("com.MiraLor.cardib.latestsongs.allsongsoffline.extra.FROM_URI");
                if (key != null && key.length() > 0 && (processCacheAction || currentCache.contains(key))) {
                    // process progress message
                    final long progressBytes = intent.getLongExtra(
                            "com.MiraLor.cardib.latestsongs.allsongsoffline.extra.PROGRESS_BYTES", 0);
                    final long totalBytes = intent.getLongExtra(
                            "com.MiraLor.cardib.latestsongs.allsongsoffline.extra.TOTAL_BYTES", 0);
                    String fileName = "";
                    final String path = intent.getStringExtra("com.MiraLor.cardib.latestsongs.allsongsoffline.extra.TO_PATH");
                    if (path != null) {
                        int pos = path.lastIndexOf('/');
                        if (pos < 0)
                            pos = path.lastIndexOf('\\');
                        if (pos >= 0) {
                            fileName = path.substring(pos + 1);
                        } else
                            fileName = path;
                    }
                    // setProgress takes ints, so the long byte counts are cast; a missing
                    // TOTAL_BYTES gives 0 as the maximum. The same id as the foreground
                    // notification is used, so this replaces its content.
                    final Notification notification = getNotificationBuilder()
                            .setContentText(fileName)
                            .setProgress((int) totalBytes, (int) progressBytes, false)
                            .build();
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }

            if ("com.MiraLor.cardib.latestsongs.allsongsoffline.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String key = intent.getStringExtra("com.MiraLor.cardib.latestsongs.allsongsoffline.extra.FROM_URI");
                // A download started before a switch to another cache file is not in this map, but
                // it is still pending and settles the count.
                if (key != null && key.length() > 0 && (processCacheAction || currentCache.contains(key) || isPending(key))) {
                    // The status is written only to a map that owns the key, while the count is
                    // adjusted only when this was the current file's request or the key is still
                    // pending.
                    if (processCacheAction || currentCache.contains(key))
                        currentCache.setStatus(key, CacheItem.Status.CANCELLED);
                    boolean adjustCount = processCacheAction || isPending(key);
                    if (adjustCount) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty())
                                pendingUrls = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }

            if ("com.MiraLor.cardib.latestsongs.allsongsoffline.FileDownloader.broadcast.ERROR".equals(action)) {
                final String key = intent.getStringExtra("com.MiraLor.cardib.latestsongs.allsongsoffline.extra.FROM_URI");
                // As for CANCELLED, a pending download from before a switch settles the count.
                if (key != null && key.length() > 0 && (processCacheAction || currentCache.contains(key) || isPending(key))) {
                    // Same split as for CANCELLED: status only where the key belongs, count only
                    // for pending or current-file requests.
                    if (processCacheAction || currentCache.contains(key))
                        currentCache.setStatus(key, CacheItem.Status.ERROR);
                    final String errorMessage = intent.getStringExtra("com.MiraLor.cardib.latestsongs.allsongsoffline.extra.ERROR_MESSAGE");
                    // A non-empty downloader message is sent in the ERROR_MESSAGE extra, with the
                    // key in FILE. Without one, broadcastError() sends FILE as "".
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.MiraLor.cardib.latestsongs.allsongsoffline.AudioCache.broadcast.ERROR");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra("com.MiraLor.cardib.latestsongs.allsongsoffline.extra.ERROR_MESSAGE", errorMessage);
                        broadcastIntent.putExtra("com.MiraLor.cardib.latestsongs.allsongsoffline.extra.FILE", key);
                        localBroadcastManager.sendBroadcast(broadcastIntent);
                    } else
                        broadcastError();
                    // Settles the count exactly as CANCELLED does, after the error has been
                    // reported to clients.
                    boolean adjustCount = processCacheAction || isPending(key);
                    if (adjustCount) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty())
                                pendingUrls = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Accepts saver answers only for the name in saveFileName, and each accepted outcome clears it
     * so the next save under that name can start.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.MiraLor.cardib.latestsongs.allsongsoffline.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String filename = intent.getStringExtra(
                        "com.MiraLor.cardib.latestsongs.allsongsoffline.extra.FILENAME");
                if (filename != null && filename.equals(saveFileName)) {
                    // The time the save started: a change made while it ran is still unsaved.
                    lastSaveTime = intent.getLongExtra(
                            "com.MiraLor.cardib.latestsongs.allsongsoffline.extra.TIMESTAMP", System.currentTimeMillis());
                    // notify listener
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(
                            "com.MiraLor.cardib.latestsongs.allsongsoffline.AudioCache.broadcast.SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(
                            "com.MiraLor.cardib.latestsongs.allsongsoffline.extra.FILENAME", filename);
                    localBroadcastManager.sendBroadcast(broadcastIntent);
                    saveFileName = "";

                    // if there's a pending load, send it now
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        startLoad(queuedFileName);
                        queuedFileName = "";
                    }
                }
            } else if ("com.MiraLor.cardib.latestsongs.allsongsoffline.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra(
                        "com.MiraLor.cardib.latestsongs.allsongsoffline.extra.FILENAME");
                if (filename != null && filename.equals(saveFileName)) {
                    broadcastCancelled(filename);
                    saveFileName = "";

                    // if there's a pending load, send it now
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        startLoad(queuedFileName);
                        queuedFileName = "";
                    }
                }
            } else if ("com.MiraLor.cardib.latestsongs.allsongsoffline.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra(
                        "com.MiraLor.cardib.latestsongs.allsongsoffline.extra.FILENAME");
                if (filename != null && filename.equals(saveFileName)) {
                    broadcastError();
                    saveFileName = "";

                    // if there's a pending load, send it now
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        startLoad(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles the loader's answers for two kinds of request: merge-and-delete loads flagged with
     * MERGE_AND_DELETE, and normal loads of the current file matched by name.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.MiraLor.cardib.latestsongs.allsongsoffline.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra(
                        "com.MiraLor.cardib.latestsongs.allsongsoffline.extra.FILENAME");
                final boolean mergeAndDelete = intent.getBooleanExtra(
                        "com.MiraLor.cardib.latestsongs.allsongsoffline.extra.MERGE_AND_DELETE",
                        false);
                if (mergeAndDelete) {
                    // A merge applies only to a file other than the current one; if no map is
                    // registered under that name, nothing is merged, deleted or marked.
                    final boolean processCacheAction =
                            filename != null && filename.length() > 0
                                    && !filename.equals(currentFileName);
                    if (processCacheAction) {
                        AudioCacheMap recalledCache = findCache(filename);
                        if (recalledCache != null) {
                            if (recalledCache != null) {
                                // The recalled map takes over both listeners and absorbs the items
                                // of currentCache before replacing it.
                                recalledCache.deleteListener = deleteListener;
                                recalledCache.statusListener = cacheListener;
                                if (recalledCache != currentCache &&
                                        currentCache != null) {
                                    // consolidate items from existing cache
                                    recalledCache.merge(currentCache);
                                }
                                currentCache = recalledCache;
                                // The merged map is registered under the current name, so later
                                // saves of currentFileName write the merged items.
                                registerCache(currentFileName, currentCache);
                            }
                            // delete the file and mark it not-found, to prevent
                            // future attempts to load it
                            File file = getFileStreamPath(filename);
                            final String sPath = file.getAbsolutePath();
                            if (file.exists()) {
                                FileDeleteTask deleteTask =
                                        new FileDeleteTask(
                                                new FileDeleteTask.DeleteCallback() {
                                                    public void onComplete(boolean result) {
                                                    }
                                                });
                                deleteTask.execute(sPath);
                            }
                            // Marking and unregistering the old name means startMergeAndDelete
                            // will not request this file again.
                            markNotFound(AudioCacheService.this, filename);
                            if (filename != null && filename.length() > 0 &&
                                    cacheRegistry != null) {
                                cacheRegistry.remove(filename);
                            }
                            // Stamping a change makes hasChanged true, so the next saveIfChanged
                            // writes the merged map.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    }
                } else if (filename != null && filename.length() > 0 && filename.equals(currentFileName)) {
                    // A load for a name that is no longer current is ignored; selectCache with
                    // keep=true reattaches the listeners to the map registered under this name and
                    // merges the current items into it only if it is a different map.
                    selectCache(filename, true);
                    if (filename.equals(queuedFileName))
                        queuedFileName = "";
                    // Marks the loaded state as unsaved, so a later saveIfChanged writes it back.
                    lastChangeTime = System.currentTimeMillis();
                    broadcastLoaded(filename);
                    loadFileName = "";
                }
            } else if ("com.MiraLor.cardib.latestsongs.allsongsoffline.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(
                        "com.MiraLor.cardib.latestsongs.allsongsoffline.extra.FILENAME");
                // A cancelled normal load is reported only if it is still the load in progress,
                // and the slot is freed.
                if (filename != null && filename.equals(loadFileName)) {
                    broadcastCancelled(filename);
                    loadFileName = "";
                }
            } else if ("com.MiraLor.cardib.latestsongs.allsongsoffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra(
                        "com.MiraLor.cardib.latestsongs.allsongsoffline.extra.FILENAME");
                final boolean mergeAndDelete = intent.getBooleanExtra(
                        "com.MiraLor.cardib.latestsongs.allsongsoffline.extra.MERGE_AND_DELETE",
                        false);
                // A merge source that does not exist is marked not found so it is never requested
                // again; a missing file for a normal load is reported as a generic error.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(loadFileName)) {
                    broadcastError();
                    loadFileName = "";
                }
            } else if ("com.MiraLor.cardib.latestsongs.allsongsoffline.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(
                        "com.MiraLor.cardib.latestsongs.allsongsoffline.extra.FILENAME");
                final boolean mergeAndDelete = intent.getBooleanExtra(
                        "com.MiraLor.cardib.latestsongs.allsongsoffline.extra.MERGE_AND_DELETE",
                        false);
                // Merge errors are dropped without marking the name, so a later
                // startMergeAndDelete can try the same file again.
                if (mergeAndDelete) {
                    // simply drop the request
                } else if (filename != null && filename.equals(loadFileName)) {
                    broadcastError();
                    loadFileName = "";
                }
            }
        }
    }

    /**
     * Handles answers from the AudioCacheUpdater started for downloads that finished under another
     * cache file; the key arrives in the KEY extra rather than FROM_URI.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();

            if ("com.MiraLor.cardib.latestsongs.allsongsoffline.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String key = intent.getStringExtra("com.MiraLor.cardib.latestsongs.allsongsoffline.extra.KEY");
                if (key != null && key.length() > 0) {
                    final String path =
                            intent.getStringExtra("com.MiraLor.cardib.latestsongs.allsongsoffline.extra.PATH");

                    // execute auto-play if requested by client
                    boolean autoplay = intent.getBooleanExtra(
                            "com.MiraLor.cardib.latestsongs.allsongsoffline.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra(
                                "com.MiraLor.cardib.latestsongs.allsongsoffline.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // autoplay failed
                            }
                        }
                    }

                    // DOWNLOADED is broadcast either way, but only a still-pending key settles the
                    // count, so a key already settled by the downloader receiver is not counted
                    // twice.
                    if (isPending(key)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty())
                                pendingUrls = null;
                        }
                        broadcastDownloaded(key, path);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.MiraLor.cardib.latestsongs.allsongsoffline.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String key = intent.getStringExtra("com.MiraLor.cardib.latestsongs.allsongsoffline.extra.KEY");
                if (key != null && key.length() > 0) {
                    // CANCELLED and ERROR from the updater are not broadcast to clients; they only
                    // settle the count for a pending key.
                    if (isPending(key)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty())
                                pendingUrls = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.MiraLor.cardib.latestsongs.allsongsoffline.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String key = intent.getStringExtra("com.MiraLor.cardib.latestsongs.allsongsoffline.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty())
                                pendingUrls = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Every status change stamps lastChangeTime, making hasChanged true, broadcasts STATUS_CHANGE
     * with the status name and the item in FILE, and is then passed to statusListener when one is
     * set.
     */
    private StatusListener cacheListener = new StatusListener() {
        @Override
        public void onStatusChanged(String filename, CacheItem.Status state) {
            lastChangeTime = System.currentTimeMillis();
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(
                    "com.MiraLor.cardib.latestsongs.allsongsoffline.AudioCache.broadcast.STATUS_CHANGE");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(
                    "com.MiraLor.cardib.latestsongs.allsongsoffline.extra.STATUS", state.name());
            broadcastIntent.putExtra(
                    "com.MiraLor.cardib.latestsongs.allsongsoffline.extra.FILE", filename);
            localBroadcastManager.sendBroadcast(broadcastIntent);

            // notify listener
            if (null != statusListener)
                statusListener.onStatusChanged(filename, state);
        }
    };

    // from AudioCacheApi
    @Override
    public final void setItemStatus(String key, CacheItem.Status status) {
        // These setters write to the map without checks of their own; once currentCache is null
        // after onDestroy they do nothing.
        if (currentCache != null)
            currentCache.setStatus(key, status);
    }

    // from AudioCacheApi
    @Override
    public final void setItemProgress(String key, int progress) {
        if (currentCache != null)
            currentCache.setProgress(key, progress);
    }

    // from AudioCacheApi
    @Override
    public final void setItemProgressStatus(String key, int progress,
                                      CacheItem.Status status) {
        if (currentCache != null)
            currentCache.setProgressAndStatus(key, progress, status);
    }

    // from AudioCacheApi
    @Override
    public final void setItemFlag(String key, boolean downloaded) {
        if (currentCache != null)
            currentCache.setDownloaded(key, downloaded);
    }

    /**
     * An empty name or the current name does nothing. With no previous name the new file is
     * adopted with keep=true, so items added before any file was chosen carry over. Otherwise the
     * current map is registered and saved under its old name and the new file is selected without
     * merging; for example, switching from "a" to "b" saves "a" and then recalls or loads "b".
     */
    public final void switchTo(String newFilename) {
        if (newFilename.length() <= 0)
            return;
        if (currentCache != null) {
            if (newFilename.equals(currentFileName))
                return;
            boolean gotPrevious = currentFileName != null && currentFileName.length() > 0;
            if (!gotPrevious) {
                selectCache(newFilename, true);
                return;
            }
            registerCache(currentFileName, currentCache);
            saveCache(currentFileName);
        }
        selectCache(newFilename, false);
    }

    /**
     * Without a registered map, a new one is built, optionally merged with the previous map,
     * registered and loaded; with one, it takes over the listeners and optionally absorbs the
     * current items. In both cases currentFileName is set last.
     */
    private void selectCache(String newFilename, boolean keep) {
        AudioCacheMap recalledCache = AudioCacheService.findCache(newFilename);
        if (recalledCache == null) {
            // The new map is registered first so that a later LOADED for this name finds it.
            AudioCacheMap previousCache = currentCache;
            currentCache = new AudioCacheMap(defaultCacheSize(), deleteListener);
            if (keep && previousCache != null)
                currentCache.merge(previousCache);
            currentCache.statusListener = cacheListener;
            registerCache(newFilename, currentCache);
            // startLoad skips the request when a load for this name is already running.
            startLoad(newFilename);
        } else {
            recalledCache.deleteListener = deleteListener;
            recalledCache.statusListener = cacheListener;
            if (keep && currentCache != null &&
                    recalledCache != currentCache) {
                // consolidate items from existing cache
                recalledCache.merge(currentCache);
            }
            currentCache = recalledCache;
        }
        currentFileName = newFilename;
    }

    // from AudioCacheApi
    public final boolean download(String key, boolean overwrite, boolean autoplay,
                            PendingIntent autoplayIntent) {

        // Checked before anything else, so a second request for the same key adds no notification
        // and no count.
        if (isPending(key))
            return true;    // ignore duplicate requests

        boolean result = false;
        boolean skipped = false;
        if (currentCache != null && key != null && key.length() > 0) {
            // overwrite disables this shortcut and is passed on to the downloader as OVERWRITE.
            // A stored downloaded flag is not enough: the file must still exist on disk.
            if (!overwrite && currentCache.isDownloaded(key)) {
                final String targetPath = currentCache.getPath(key);
                File targetFile = new File(targetPath);
                if (targetFile.exists()) {
                    result = true;      // already downloaded
                    skipped = true;
                }
            }
            if (!result) {
                // With no network nothing is queued, and the item's status and the count stay as
                // they were.
                if (NetworkUtil.isAvailable()) {
                    result = true;

                    // show a progress notification
                    NotificationCompat.Builder builder = getNotificationBuilder();
                    // The notification is posted and the count raised before the request is sent,
                    // and each success must later be balanced by one settled answer.
                    final Notification notification = builder.setContentText("").build();
                    showForegroundNotification(notification);

                    // ensure cache directory exists
                    currentCache.setStatus(key, CacheItem.Status.QUEUED);
                    // mkdirs returns false when the directory already exists; that result is not
                    // checked.
                    new File(currentCache.getDirectory()).mkdirs();

                    // queue the request

                    // create a filename for this item
                    final String chosenName = currentCache.createFileName(key);
                    // The chosen name is stored before getPath below, so the path sent as TO_PATH
                    // is read after the name has been set.
                    currentCache.setFileName(key, chosenName);

                    // get the full target path
                    final String path = currentCache.getPath(key);

                    // create and send a FileDownloader intent
                    Intent intent = new Intent(AudioCacheService.this, FileDownloader.class);
                    intent.putExtra("com.MiraLor.cardib.latestsongs.allsongsoffline.extra.FROM_URI", key);
                    intent.putExtra("com.MiraLor.cardib.latestsongs.allsongsoffline.extra.TO_PATH", path);
                    intent.putExtra("com.MiraLor.cardib.latestsongs.allsongsoffline.extra.ACCEPT_HEADER", "audio/*");
                    intent.putExtra("com.MiraLor.cardib.latestsongs.allsongsoffline.extra.AUTOPLAY", autoplay);
                    // The current file name travels with the request and is compared with
                    // currentFileName when the downloader answers, which decides
                    // processCacheAction.
                    intent.putExtra("com.MiraLor.cardib.latestsongs.allsongsoffline.extra.AUDIO_CACHE_FILENAME",
                            currentFileName);
                    intent.putExtra("com.MiraLor.cardib.latestsongs.allsongsoffline.extra.TIMESTAMP",
                            System.currentTimeMillis());
                    if (autoplayIntent != null) {
                        intent.putExtra("com.MiraLor.cardib.latestsongs.allsongsoffline.extra.AUTOPLAY_INTENT", autoplayIntent);
                    }
                    intent.putExtra("com.MiraLor.cardib.latestsongs.allsongsoffline.extra.OVERWRITE", overwrite);
                    ArrayList<String> unacceptableTypes = new ArrayList<>();
                    unacceptableTypes.add("text/html");
                    intent.putStringArrayListExtra("com.MiraLor.cardib.latestsongs.allsongsoffline.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);

                    startService(intent);
                    // The key is marked pending only after the request has been sent, so that
                    // answers can settle the count.
                    addPendingUrl(key);
                }
            } else {
                // Nothing is downloaded; the item is set READY and clients get ALREADY_IN_CACHE
                // with its path.
                if (skipped) {
                    // preload path and status
                    final String path = currentCache.getPath(key);
                    currentCache.setStatus(key, CacheItem.Status.READY);
                    broadcastAlreadyCached(key, path);
                }
            }
        }

        return result;
    }

    // from AudioCacheApi
    @Override
    public final boolean downloadItem(String key) {
        // A plain download: no overwrite, no autoplay and no autoplay intent.
        return download(key, false, false, null);
    }

    // from AudioCacheApi
    @Override
    public final void cancelDownload(String key) {
        // Only QUEUED or DOWNLOADING items get a CANCEL request; status and count are not changed
        // here but when the downloader's CANCELLED or ERROR broadcast arrives.
        if (currentCache != null && key != null && key.length() > 0) {
            final CacheItem.Status itemStatus = currentCache.getStatus(key);
            if (itemStatus == CacheItem.Status.QUEUED ||
                    itemStatus == CacheItem.Status.DOWNLOADING) {
                Intent intent = new Intent(
                        "com.MiraLor.cardib.latestsongs.allsongsoffline.FileDownloader.action.CANCEL", null, getApplicationContext(),
                        FileDownloader.class);
                intent.putExtra("com.MiraLor.cardib.latestsongs.allsongsoffline.extra.FROM_URI", key);
                intent.putExtra("com.MiraLor.cardib.latestsongs.allsongsoffline.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.MiraLor.cardib.latestsongs.allsongsoffline.extra.AUDIO_CACHE_FILENAME",
                        currentFileName);
                startService(intent);
            }
        }
    }

    // from AudioCacheApi
    public final boolean deleteItem(String key) {
        // Returns true whenever the item is flagged downloaded, even when its path is empty and
        // nothing is done, and false for any other item or input.
        if (currentCache != null && key != null && key.length() > 0) {
            // A local file is deleted with or without a network.
            boolean isCached = currentCache.isDownloaded(key);
            if (isCached) {
                // delete item in background
                final String path = currentCache.getPath(key);
                if (path != null && path.length() > 0) {
                    File file = new File(path);
                    // An existing file is deleted in the background, and the callback clears the
                    // flag, sets READY and broadcasts the outcome; a missing file only has its
                    // flag and status reset at once, with no DELETED broadcast.
                    if (file.exists()) {
                        FileDeleteTask deleteTask =
                                new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                    public void onComplete(boolean result) {
                                        if (result) {
                                            currentCache.setDownloaded(key, false);
                                            currentCache.setStatus(key, CacheItem.Status.READY);
                                            broadcastDeleted(key, path);
                                        } else {
                                            String errorMessage = getString(
                                                    R.string.unable_to_delete_file, path);
                                            broadcastErrorMessage(key, errorMessage);
                                        }
                                    }
                                });
                        deleteTask.execute(path);
                    } else {
                        currentCache.setDownloaded(key, false);
                        currentCache.setStatus(key, CacheItem.Status.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }

    final boolean isPending(String key) {
        // Null-safe for both the set and the key, because pendingUrls is null whenever nothing is
        // pending.
        return pendingUrls != null && key != null && pendingUrls.contains(key);
    }

    /**
     * Optional external listener to which cacheListener passes each status change after
     * broadcasting it.
     */
    private StatusListener statusListener;

    // from AudioCacheApi
    @Override
    public final CacheItem getItem(String path) {
        // After onDestroy an empty item is returned instead of a lookup.
        if (currentCache != null)
            return currentCache.getItem(path);
        else
            return CacheItem.empty();
    }

    // from AudioCacheApi
    @Override
    public final void startMergeAndDelete(String filename) {
        // Starts a loader request flagged MERGE_AND_DELETE; loadFileName is not set, so the loader
        // receiver recognises these answers by the flag rather than by name.
        if (filename.length() <= 0)
            return;

        // check first whether a previous request marked this file as not found
        boolean useNotFound = false;
        if (filename.length() > 0) {
            SharedPreferences prefs = getSharedPreferences(
                    "AudioCacheService", MODE_PRIVATE);
            if (prefs != null) {
                useNotFound = prefs.getBoolean("notfound_" + filename,
                        false);
            }
        }

        // don't start a new merge and delete if:
        //  * a previous request found-not-found for this file (skip it)
        //  * current active filename == filename (don't merge self)
        if (useNotFound || filename.equals(currentFileName))
            return;

        // The answer comes back as LOADED, FILE_NOT_FOUND or ERROR with the flag set, and
        // AudioCacheLoaderReceiver merges, marks or drops it accordingly.
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.MiraLor.cardib.latestsongs.allsongsoffline.extra.FILENAME", filename);
        intent.putExtra("com.MiraLor.cardib.latestsongs.allsongsoffline.extra.MERGE_AND_DELETE", true);

        // start the AudioCacheLoader service
        startService(intent);
    }
}
