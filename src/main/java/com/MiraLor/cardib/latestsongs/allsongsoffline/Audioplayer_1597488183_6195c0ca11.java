package com.MiraLor.cardib.latestsongs.allsongsoffline;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;

/**
 * Player screen: the tracks of its playlist manager's current playlist in a grid. A tap reads the
 * track's tag (dialog 3 meanwhile) and shows it in dialog 2.
 */
public class Audioplayer_1597488183_6195c0ca11 extends Activity {

    private static final String PLAYLIST_FILE = "Audioplayer_1597488183_6195c0ca11.playlist";

    // The track shown in dialog 2, set by $17 and $18
    String title = "";
    String artist = "";
    String album = "";
    String year = "";
    String notes = "";
    String path = "";
    boolean infoReady;
    String errorMessage;

    private PlayerViews views;
    private AlertDialog infoDialog;

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // No saved playlist: a new one gets the packaged tracks and is saved
            if (intent.getAction().endsWith("PLAYLIST_NOT_LOADED")) {
                Audioplayer_1597488183_6195c0ca11_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander("songs", "Songs").build());
                startService(Audioplayer_1597488183_6195c0ca11_PlaylistManager.createExpandIntent(context, PLAYLIST_FILE));
            } else {
                access$5500(Audioplayer_1597488183_6195c0ca11.this);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        views = new PlayerViews(this, item -> showTrackInfo(item));
        String broadcast = Audioplayer_1597488183_6195c0ca11_PlaylistManager.getActionPrefix() + "broadcast.";
        IntentFilter filter = new IntentFilter(broadcast + "PLAYLIST_LOADED");
        filter.addAction(broadcast + "PLAYLIST_EXPANDED");
        filter.addAction(broadcast + "PLAYLIST_NOT_LOADED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        startService(Audioplayer_1597488183_6195c0ca11_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        super.onDestroy();
    }

    private void showTrackInfo(AudioItem item) {
        views.progressBar.setVisibility(View.VISIBLE);
        showDialog(3);
        new TrackRequest(item.url, new Audioplayer_1597488183_6195c0ca11$16(this, item)).start();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 3)
            return new ProgressDialog(this);
        if (id != 2)
            return null;
        infoDialog = new AlertDialog.Builder(this).create();
        access$5100(this);
        return infoDialog;
    }

    /** On the request's thread: the tag goes to $17, a file without one to $18, a failure to $19. */
    static void access$3300(Audioplayer_1597488183_6195c0ca11 activity, AudioItem item, TrackResult result) {
        TrackInfo info = result == null ? null : TrackInfo.decode(result);
        if (result == null) {
            activity.runOnUiThread(new Audioplayer_1597488183_6195c0ca11$19(activity));
        } else if (info == null) {
            activity.runOnUiThread(new Audioplayer_1597488183_6195c0ca11$18(activity, item));
        } else {
            TrackInfoListener listener = new Audioplayer_1597488183_6195c0ca11$17(activity, item);
            activity.runOnUiThread(() -> listener.onTrackInfo(info));
        }
    }

    static void access$5300(Audioplayer_1597488183_6195c0ca11 activity) {
        activity.views.progressBar.setVisibility(View.GONE);
    }

    /** Puts the track fields into dialog 2, if it exists yet. */
    static void access$5100(Audioplayer_1597488183_6195c0ca11 activity) {
        if (activity.infoDialog != null) {
            activity.infoDialog.setTitle(activity.title);
            activity.infoDialog.setMessage(PlayerViews.infoText(activity.artist, activity.album,
                    activity.year, activity.notes, activity.path));
        }
    }

    static void access$5500(Audioplayer_1597488183_6195c0ca11 activity) {
        activity.views.setPlaylist(Audioplayer_1597488183_6195c0ca11_PlaylistManager.getCurrentPlaylist());
    }
}
