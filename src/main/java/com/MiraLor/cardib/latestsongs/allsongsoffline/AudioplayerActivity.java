/*
 * On create, the activity registers for the playlist manager's local broadcasts and then asks it
 * to load PLAYLIST_FILE. A not-loaded reply seeds a packaged playlist and asks for it to be
 * expanded; any other reply redraws the grid. A tap shows the progress bar and dialog 3 and starts
 * a TrackRequest whose listener keeps the activity and item. handleTrackResult, on the request's
 * thread, picks a presenter and posts it to the UI thread, where the track fields, dialog 2 and
 * the grid are updated. The fields are package-private so those nested classes can write them.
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
 * Player screen: the tracks of PlaylistManager's current playlist in a grid. A tap reads the
 * track's tag (dialog 3 meanwhile) and shows it in dialog 2.
 */
public class AudioplayerActivity extends Activity {

    /**
     * Both the load and the expand intents get this name, so an expanded playlist goes to the file
     * the next start loads.
     */
    private static final String PLAYLIST_FILE = "AudioplayerActivity.playlist";

    // The track shown in dialog 2, set by TrackInfoPresenter and UntaggedTrackPresenter
    String trackTitle = "";
    String trackArtist = "";
    String trackAlbum = "";
    String trackYear = "";
    String trackComment = "";
    String trackDescription = "";
    /**
     * Set true after dialog 2 has been filled, and never reset to false in this class.
     */
    boolean trackInfoReady;
    /**
     * Written only by TrackResultListener.onError.
     */
    String trackErrorMessage;

    private PlayerViews views;
    /**
     * Stays null until dialog 2 is first created, so updateTrackInfo does nothing before then.
     */
    private AlertDialog infoDialog;

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // No saved playlist: a new one gets the packaged tracks and is saved
            if (intent.getAction().endsWith("PLAYLIST_NOT_LOADED")) {
                // The current playlist is replaced before the expand intent is sent.
                PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander("songs", "Songs").build());
                startService(PlaylistManager.createExpandIntent(context, PLAYLIST_FILE));
            } else {
                refreshViews(AudioplayerActivity.this);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The grid's tap callback: PlayerViews passes the tapped item to showTrackInfo.
        views = new PlayerViews(this, item -> showTrackInfo(item));
        String broadcast = PlaylistManager.getPackagePrefix() + "broadcast.";
        IntentFilter filter = new IntentFilter(broadcast + "PLAYLIST_LOADED");
        filter.addAction(broadcast + "PLAYLIST_EXPANDED");
        filter.addAction(broadcast + "PLAYLIST_NOT_LOADED");
        // A broadcast carrying CATEGORY_DEFAULT matches only if the filter lists that category
        // too.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        // Started after registering, so even a fast reply is not missed.
        startService(PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
    }

    @Override
    protected void onDestroy() {
        // Unregistered so the broadcast manager keeps no reference to a destroyed activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        super.onDestroy();
    }

    private void showTrackInfo(AudioItem item) {
        views.progressBar.setVisibility(View.VISIBLE);
        // Dialog 3 is the ProgressDialog from onCreateDialog. A presenter or FailureToast removes
        // it.
        showDialog(3);
        // The request reports on its own thread, and the listener carries the activity and the
        // tapped item to that report.
        new TrackRequest(item.url, new TrackResultListener(this, item)).start();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Removing dialog 3 discards it, so the next tap builds a fresh progress dialog.
        if (id == 3)
            return new ProgressDialog(this);
        if (id != 2)
            return null;
        // Dialog 2 is created once and reused by later showDialog(2) calls, which is why
        // presenters refresh it with updateTrackInfo before showing it.
        infoDialog = new AlertDialog.Builder(this).create();
        updateTrackInfo(this);
        return infoDialog;
    }

    /**
     * On the request's thread: the tag goes to TrackInfoPresenter, a file without one to
     * UntaggedTrackPresenter, a failure to FailureToast.
     */
    static void handleTrackResult(AudioplayerActivity activity, AudioItem item, TrackResult result) {
        // decode runs here, off the UI thread. A null result means failure, and a null info means
        // the file has no tag.
        TrackInfo info = result == null ? null : TrackInfo.decode(result);
        if (result == null) {
            activity.runOnUiThread(new FailureToast(activity));
        } else if (info == null) {
            activity.runOnUiThread(new UntaggedTrackPresenter(activity, item));
        } else {
            TrackInfoListener listener = new TrackInfoPresenter(activity, item);
            // info is never reassigned, so the lambda can capture it. onTrackInfo then runs on the
            // UI thread.
            activity.runOnUiThread(() -> listener.onTrackInfo(info));
        }
    }

    static void hideProgress(AudioplayerActivity activity) {
        // This touches a view, so callers run it on the UI thread.
        activity.views.progressBar.setVisibility(View.GONE);
    }

    /** Puts the track fields into dialog 2, if it exists yet. */
    static void updateTrackInfo(AudioplayerActivity activity) {
        if (activity.infoDialog != null) {
            activity.infoDialog.setTitle(activity.trackTitle);
            // infoText receives the five text fields in this order.
            activity.infoDialog.setMessage(PlayerViews.infoText(activity.trackArtist, activity.trackAlbum,
                    activity.trackYear, activity.trackComment, activity.trackDescription));
        }
    }

    static void refreshViews(AudioplayerActivity activity) {
        // The manager's current playlist is read on each call, so the grid shows whatever the last
        // load or expand set.
        activity.views.setPlaylist(PlaylistManager.getCurrentPlaylist());
    }

    /**
     * Passes a track result on to the activity for the item it was created with.
     */
    static final class TrackResultListener implements TrackRequest.Listener
    {

        @Override
        public final void onResult(TrackResult result)
        {
            // Null results are passed on as well, and handleTrackResult turns them into
            // FailureToast.
            AudioplayerActivity.handleTrackResult(activity, item, result);
        }

        @Override
        public final void onError(String errMsg, int errID)
        {
            // Only error ids -3 and -1 store the message. Any other error leaves the activity
            // unchanged.
            if(errID == -3 || errID == -1)
                activity.trackErrorMessage = errMsg;
        }

        final AudioplayerActivity activity;
        /**
         * Fixed at construction, so a late result is shown for the item that was tapped, even
         * after another tap.
         */
        final AudioItem item;

        TrackResultListener(AudioplayerActivity activity, AudioItem item)
        {
            this.activity = activity;
            this.item = item;
        }
    }

    /**
     * handleTrackResult creates this only with a non-null info.
     */
    static final class TrackInfoPresenter
        implements TrackInfoListener
    {

        @Override
        public final void onTrackInfo(TrackInfo info)
        {
            // Shows track details from the lookup. Missing info clears artist, album and year, so
            // values from an earlier track do not remain.
            activity.removeDialog(3);
            AudioplayerActivity.hideProgress(activity);
            // The title always comes from the item, never from the tag.
            activity.trackTitle = item.title;
            if(info != null)
            {
                activity.trackArtist = info.artist;
                activity.trackAlbum = info.album;
                activity.trackYear = info.year;
            } else
            {
                activity.trackArtist = "";
                activity.trackAlbum = "";
                activity.trackYear = "";
            }
            // The comment field is always emptied here.
            activity.trackComment = "";
            activity.trackDescription = item.description;
            // Fields are filled and trackInfoReady set before the views refresh and dialog 2 opens.
            AudioplayerActivity.updateTrackInfo(activity);
            activity.trackInfoReady = true;
            AudioplayerActivity.refreshViews(activity);
            // This reuses the cached dialog 2 when it exists, and that dialog was refreshed just
            // above.
            activity.showDialog(2);
        }

        final AudioplayerActivity activity;
        final AudioItem item;

        TrackInfoPresenter(AudioplayerActivity activity, AudioItem item)
        {
            this.activity = activity;
            this.item = item;
        }
    }

    /**
     * Posted to the UI thread when decode returned null for a non-null result.
     */
    static final class UntaggedTrackPresenter
            implements Runnable
    {

        @Override
        public final void run()
        {
            // Fallback with no track info. As in TrackInfoPresenter, the views are refreshed after
            // the fields are filled.
            activity.removeDialog(3);
            AudioplayerActivity.hideProgress(activity);
            activity.trackTitle = item.title;
            activity.trackArtist = "";
            activity.trackAlbum = "";
            activity.trackYear = "";
            activity.trackComment = "";
            // The description comes from the item, as in TrackInfoPresenter.
            activity.trackDescription = item.description;
            AudioplayerActivity.updateTrackInfo(activity);
            // trackInfoReady is still set, so dialog 2 opens with only the title and description.
            activity.trackInfoReady = true;
            AudioplayerActivity.refreshViews(activity);
            activity.showDialog(2);
        }

        final AudioplayerActivity activity;
        final AudioItem item;

        UntaggedTrackPresenter(AudioplayerActivity activity, AudioItem item)
        {
            this.activity = activity;
            this.item = item;
        }
    }

    /**
     * Posted to the UI thread when the request gave a null result.
     */
    static final class FailureToast
            implements Runnable
    {

        @Override
        public final void run()
        {
            // Closes dialog 3 and shows a long toast. The track fields and trackInfoReady are left
            // unchanged.
            activity.removeDialog(3);
            // Dialog 2 is not shown, so any earlier track's text stays in it.
            Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }

        final AudioplayerActivity activity;

        FailureToast(AudioplayerActivity activity)
        {
            this.activity = activity;
        }
    }
}
