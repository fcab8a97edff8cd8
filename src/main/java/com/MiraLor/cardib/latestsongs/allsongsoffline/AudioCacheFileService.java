/*
 * Base for the intent services that load, save and update cache files. onStartCommand records each
 * incoming intent as pending before IntentService queues it, the worker thread's onHandleIntent
 * answers it through reply, and onDestroy answers whatever is left. The main thread and the worker
 * share the pending list, so every access holds its lock. reply removes the request before
 * broadcasting, which allows at most one broadcast per request.
 */
package com.MiraLor.cardib.latestsongs.allsongsoffline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;

/**
 * What AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater share: each request is answered
 * once, with the broadcast "<name>.broadcast.<result>" carrying the request's extras, and the
 * requests still unanswered when the service is destroyed are answered CANCELLED.
 */
abstract class AudioCacheFileService extends IntentService {

    static final String PREFIX = "com.MiraLor.cardib.latestsongs.allsongsoffline.";

    // requests not answered yet
    private final List<Intent> pending = new ArrayList<>();
    private final String broadcastPrefix;
    private LocalBroadcastManager broadcastManager;

    AudioCacheFileService(String name) {
        super(name);
        // For name "AudioCacheLoader", results go out as PREFIX +
        // "AudioCacheLoader.broadcast.LOADED" and so on.
        broadcastPrefix = PREFIX + name + ".broadcast.";
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any onStartCommand, onHandleIntent or onDestroy, so reply always
        // finds this set.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /** For a service started with startForegroundService; the channel is made by AudioCacheService. */
    final void startForeground(int notificationId) {
        startForeground(notificationId, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.ic_menu_save)
                .setContentTitle(getString(R.string.app_name))
                .build());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        synchronized (pending) {
            pending.add(intent);
        }
        // The intent is recorded before the superclass queues it, so the worker can never reply to
        // a request that is not yet pending.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        synchronized (pending) {
            // reply removes the head each time, so the loop ends. The lock is reentrant, so
            // reply's own synchronized block does not stall here.
            while (!pending.isEmpty())
                reply(pending.get(0), "CANCELLED");
        }
        super.onDestroy();
    }

    final void reply(Intent request, String result) {
        synchronized (pending) {
            // a request no longer pending has had its CANCELLED
            if (!pending.remove(request))
                return;
            Intent intent = new Intent(broadcastPrefix + result);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // All the request's extras are copied, so a receiver can match the reply to what it
            // asked for.
            intent.putExtras(request);
            broadcastManager.sendBroadcast(intent);
        }
    }
}
