/*
 * The activity registers for Audioplayer_1597488183_6195c0ca11_PlaylistManager's PLAYLIST_LOADED,
 * PLAYLIST_EXPANDED and PLAYLIST_NOT_LOADED broadcasts before asking it to load its own playlist
 * file. A not-loaded reply seeds a packaged playlist and asks for an expand, and the other replies
 * redraw the grid. A tap starts a TrackRequest whose result arrives on the request's thread.
 * handleTrackResult picks a presenter and posts it to the UI thread, which fills the
 * package-private fields, refreshes dialog 2 and the grid and shows the dialog. Dialog 2's last
 * text field is the track's url, held in path.
 */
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
import android.widget.Toast;

/**
 * Player screen: the tracks of its playlist manager's current playlist in a grid. A tap reads the
 * track's tag (dialog 3 meanwhile) and shows it in dialog 2.
 */
public class Audioplayer_1597488183_6195c0ca11 extends Activity {

    /**
     * Passed to both the load and the expand intents, so the expanded playlist is tied to the same
     * file the next start loads.
     */
    private static final String PLAYLIST_FILE = "Audioplayer_1597488183_6195c0ca11.playlist";

    // The track shown in dialog 2, set by TrackInfoPresenter and UntaggedTrackPresenter
    String title = "";
    String artist = "";
    String album = "";
    String year = "";
    String notes = "";
    /**
     * Set from the item's url by both presenters.
     */
    String path = "";
    /**
     * Set true once dialog 2 is filled, and never reset here.
     */
    boolean infoReady;
    /**
     * Written only by TrackResultListener.onError.
     */
    String errorMessage;

    private PlayerViews views;
    /**
     * Null until dialog 2 is first created, and updateTrackInfo checks for that.
     */
    private AlertDialog infoDialog;

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // No saved playlist: a new one gets the packaged tracks and is saved
            if (intent.getAction().endsWith("PLAYLIST_NOT_LOADED")) {
                // The current playlist is replaced before the expand intent is sent.
                Audioplayer_1597488183_6195c0ca11_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander("songs", "Songs").build());
                startService(Audioplayer_1597488183_6195c0ca11_PlaylistManager.createExpandIntent(context, PLAYLIST_FILE));
            } else {
                refreshViews(Audioplayer_1597488183_6195c0ca11.this);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // PlayerViews calls showTrackInfo with the tapped item.
        views = new PlayerViews(this, item -> showTrackInfo(item));
        String broadcast = Audioplayer_1597488183_6195c0ca11_PlaylistManager.getActionPrefix() + "broadcast.";
        IntentFilter filter = new IntentFilter(broadcast + "PLAYLIST_LOADED");
        filter.addAction(broadcast + "PLAYLIST_EXPANDED");
        filter.addAction(broadcast + "PLAYLIST_NOT_LOADED");
        // A broadcast carrying CATEGORY_DEFAULT matches only if the filter lists that category
        // too.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        // Sent after registering, so a fast reply cannot be missed.
        startService(Audioplayer_1597488183_6195c0ca11_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
    }

    @Override
    protected void onDestroy() {
        // Unregistered so the broadcast manager keeps no reference to this destroyed activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        super.onDestroy();
    }

    private void showTrackInfo(AudioItem item) {
        views.progressBar.setVisibility(View.VISIBLE);
        // Dialog 3 is the ProgressDialog built in onCreateDialog and stays up until a presenter or
        // FailureToast removes it.
        showDialog(3);
        // The listener carries this activity and the tapped item to the request's own thread.
        new TrackRequest(item.url, new TrackResultListener(this, item)).start();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 3)
            return new ProgressDialog(this);
        if (id != 2)
            return null;
        // Built once, then reused by later showDialog(2) calls, so presenters must call
        // updateTrackInfo before showing it again.
        infoDialog = new AlertDialog.Builder(this).create();
        // Fills a newly built dialog from the fields a presenter has just set.
        updateTrackInfo(this);
        return infoDialog;
    }

    /**
     * On the request's thread: the tag goes to TrackInfoPresenter, a file without one to
     * UntaggedTrackPresenter, a failure to FailureToast.
     */
    static void handleTrackResult(Audioplayer_1597488183_6195c0ca11 activity, AudioItem item, TrackResult result) {
        // decode runs off the UI thread. A null result means failure, and a null info means the
        // file has no tag.
        TrackInfo info = result == null ? null : TrackInfo.decode(result);
        if (result == null) {
            activity.runOnUiThread(new FailureToast(activity));
        } else if (info == null) {
            activity.runOnUiThread(new UntaggedTrackPresenter(activity, item));
        } else {
            TrackInfoListener listener = new TrackInfoPresenter(activity, item);
            // info is never reassigned, so the lambda can capture it, and onTrackInfo runs on the
            // UI thread.
            activity.runOnUiThread(() -> listener.onTrackInfo(info));
        }
    }

    static void hideProgress(Audioplayer_1597488183_6195c0ca11 activity) {
        // This changes a view, so it is only called from runnables on the UI thread.
        activity.views.progressBar.setVisibility(View.GONE);
    }

    /** Puts the track fields into dialog 2, if it exists yet. */
    static void updateTrackInfo(Audioplayer_1597488183_6195c0ca11 activity) {
        if (activity.infoDialog != null) {
            activity.infoDialog.setTitle(activity.title);
            // infoText gets artist, album, year, notes and the url, in that order.
            activity.infoDialog.setMessage(PlayerViews.infoText(activity.artist, activity.album,
                    activity.year, activity.notes, activity.path));
        }
    }

    static void refreshViews(Audioplayer_1597488183_6195c0ca11 activity) {
        // The manager's current playlist is read on each call, so the grid follows the latest load
        // or expand.
        activity.views.setPlaylist(Audioplayer_1597488183_6195c0ca11_PlaylistManager.getCurrentPlaylist());
    }

    /**
     * Tag-reader callback tied to one AudioItem.
     */
    static final class TrackResultListener implements TrackRequest.Listener {

        final Audioplayer_1597488183_6195c0ca11 activity;
        /**
         * Fixed at construction, so a slow result still belongs to the tapped item after later
         * taps.
         */
        final AudioItem item;

        TrackResultListener(Audioplayer_1597488183_6195c0ca11 activity, AudioItem item)
        {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void onResult(TrackResult result)
        {
            // Passes the tags to the outer class together with the item they belong to.
            Audioplayer_1597488183_6195c0ca11.handleTrackResult(activity, item, result);
        }

        @Override
        public final void onError(String errMsg, int errID)
        {
            // Only error codes -3 and -1 keep their message
            if (errID != -3 && errID != -1)
                return;
            // Any other code leaves the previous errorMessage as it was.
            activity.errorMessage = errMsg;
        }
    }

    /**
     * Handles the track info for one item. A null result still opens dialog 2, with the tag fields
     * left empty.
     */
    static final class TrackInfoPresenter
        implements TrackInfoListener
    {

        final Audioplayer_1597488183_6195c0ca11 activity;
        final AudioItem item;

        TrackInfoPresenter(Audioplayer_1597488183_6195c0ca11 activity, AudioItem item)
        {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackinfo)
        {
            // Dialog 3 is removed before dialog 2 is shown, so the two never overlap.
            activity.removeDialog(3);
            Audioplayer_1597488183_6195c0ca11.hideProgress(activity);
            // The title always comes from the item, never from the tag.
            activity.title = item.title;
            if(trackinfo != null)
            {
                activity.artist = trackinfo.artist;
                activity.album = trackinfo.album;
                activity.year = trackinfo.year;
            } else
            {
                // Cleared so that values from an earlier track are not shown.
                activity.artist = "";
                activity.album = "";
                activity.year = "";
            }
            // notes is always emptied here.
            activity.notes = "";
            // The url, not a description, fills the last text field of dialog 2.
            activity.path = item.url;
            // Refreshes an already created dialog 2. A dialog created by the showDialog below
            // fills itself in onCreateDialog.
            Audioplayer_1597488183_6195c0ca11.updateTrackInfo(activity);
            // Set before showDialog(2), which runs last.
            activity.infoReady = true;
            Audioplayer_1597488183_6195c0ca11.refreshViews(activity);
            activity.showDialog(2);
        }

    }

    /**
     * Fallback when no track info is available. It opens dialog 2 with only the title and path filled
     * in.
     */
    static final class UntaggedTrackPresenter
        implements Runnable
    {

        final Audioplayer_1597488183_6195c0ca11 activity;
        final AudioItem item;

        UntaggedTrackPresenter(Audioplayer_1597488183_6195c0ca11 activity, AudioItem item)
        {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void run()
        {
            // Runs on the UI thread; dialog 3 goes before dialog 2 opens.
            activity.removeDialog(3);
            Audioplayer_1597488183_6195c0ca11.hideProgress(activity);
            activity.title = item.title;
            // Cleared so the dialog does not keep the tags of an earlier track.
            activity.artist = "";
            activity.album = "";
            activity.year = "";
            activity.notes = "";
            // As in TrackInfoPresenter, the url fills the last text field.
            activity.path = item.url;
            Audioplayer_1597488183_6195c0ca11.updateTrackInfo(activity);
            activity.infoReady = true;
            Audioplayer_1597488183_6195c0ca11.refreshViews(activity);
            // Reuses the cached dialog 2 when it exists, which was refreshed just above.
            activity.showDialog(2);
        }

    }

    /**
     * Failure path: removes dialog 3 and opens no info dialog.
     */
    static final class FailureToast
        implements Runnable
    {

        final Audioplayer_1597488183_6195c0ca11 activity;

        FailureToast(Audioplayer_1597488183_6195c0ca11 activity)
        {
            this.activity = activity;
        }

        @Override
        public final void run()
        {
            activity.removeDialog(3);
            // The track fields and infoReady keep their earlier values.
            Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }

    }
}
