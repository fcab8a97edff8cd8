/*
 * Shows the shared playlist as a grid and, on a tap, fetches one track's details and shows them in
 * a dialog. onCreate registers playlistReceiver and then asks the playlist manager service to load
 * PLAYLIST_FILE. Its broadcasts either redraw the grid or, when nothing was loaded, seed an empty
 * playlist and ask for it to be expanded. A tap runs showTrackInfo, whose TrackRequest reports to
 * TrackResultListener, and handleTrackResult posts one of three presenters to the main thread. The
 * presenters write the shared info fields, and updateTrackInfo copies them into dialog 2 before it
 * is shown.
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
 * Player screen: the tracks of its playlist manager's shared playlist in a grid. A tap reads the
 * track's tag (dialog 3 meanwhile) and shows it, with the genre, in dialog 2.
 */
public class Audioplayer_1597533097_52f345472f extends Activity {

    /**
     * The same file name goes into both the load request and the expand request.
     */
    private static final String PLAYLIST_FILE = "Audioplayer_1597533097_52f345472f.playlist";

    // The track shown in dialog 2, set by TrackInfoPresenter and UntaggedTrackPresenter
    String infoTitle = "";
    String infoArtist = "";
    String infoAlbum = "";
    String infoGenre = "";
    String infoComment = "";
    String infoUrl = "";
    boolean infoDialogShown;
    String errorMessage;

    /**
     * Built in onCreate and null before it; the nested classes reach the progress bar and grid
     * through it.
     */
    private PlayerViews views;
    /**
     * Null until onCreateDialog first builds dialog 2. The Activity then keeps and reuses that
     * dialog, so later taps update it through updateTrackInfo rather than rebuilding it.
     */
    private AlertDialog infoDialog;

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // No saved playlist: a new one gets the packaged tracks and is saved
            if (intent.getAction().endsWith("PLAYLIST_NOT_LOADED")) {
                // The action is matched by its suffix. The expander is built without any addTracks
                // call, so this playlist's track arrays are empty, not null, and the grid is not
                // redrawn here.
                Audioplayer_1597533097_52f345472f_PlaylistManager.setSharedPlaylist(new Playlist.PlaylistExpander("songs", "Songs").build());
                startService(Audioplayer_1597533097_52f345472f_PlaylistManager.createExpandIntent(context, PLAYLIST_FILE));
            } else {
                // Loaded or expanded: redraw the grid from whatever the manager now holds as the
                // shared playlist.
                refreshViews(Audioplayer_1597533097_52f345472f.this);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        views = new PlayerViews(this, item -> showTrackInfo(item));
        IntentFilter filter = new IntentFilter(Audioplayer_1597533097_52f345472f_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
        filter.addAction(Audioplayer_1597533097_52f345472f_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
        filter.addAction(Audioplayer_1597533097_52f345472f_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered before the load is started, because a local broadcast sent while no receiver
        // is registered is not delivered later.
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        startService(Audioplayer_1597533097_52f345472f_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
    }

    @Override
    protected void onDestroy() {
        // Matches the registration in onCreate, so no playlist broadcast reaches a destroyed
        // activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        super.onDestroy();
    }

    private void showTrackInfo(AudioItem item) {
        // The progress bar and the wait dialog stay up until a presenter takes them down, or
        // FailureToast removes the dialog.
        views.progressBar.setVisibility(View.VISIBLE);
        showDialog(3);
        // The request reports on its own thread to the listener, which forwards the result to
        // handleTrackResult.
        new TrackRequest(item.url, new TrackResultListener(this, item)).start();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 3 is the wait dialog. Every result path calls removeDialog(3), so each tap builds
        // a fresh one here.
        if (id == 3)
            return new ProgressDialog(this);
        if (id != 2)
            return null;
        // The first updateTrackInfo from a presenter does nothing while infoDialog is null. The
        // fields are therefore copied in here, when showDialog(2) first builds the dialog.
        infoDialog = new AlertDialog.Builder(this).create();
        updateTrackInfo(this);
        return infoDialog;
    }

    /**
     * On the request's thread: the tag goes to TrackInfoPresenter, a file without one to
     * UntaggedTrackPresenter, a failure to FailureToast.
     */
    static void handleTrackResult(Audioplayer_1597533097_52f345472f activity, AudioItem item, TrackResult result) {
        // decode runs on the request thread, so only the finished TrackInfo crosses to the main
        // thread.
        TrackInfo info = result == null ? null : TrackInfo.decode(result);
        if (result == null) {
            activity.runOnUiThread(new FailureToast(activity));
        } else if (info == null) {
            activity.runOnUiThread(new UntaggedTrackPresenter(activity, item));
        } else {
            TrackInfoListener listener = new TrackInfoPresenter(activity, item);
            // The lambda captures info, which is non-null on this branch.
            activity.runOnUiThread(() -> listener.onTrackInfo(info));
        }
    }

    static void hideProgress(Audioplayer_1597533097_52f345472f activity) {
        // Static, so the nested presenters can call it with their owner.
        activity.views.progressBar.setVisibility(View.GONE);
    }

    /** Puts the track fields into dialog 2, if it exists yet. */
    static void updateTrackInfo(Audioplayer_1597533097_52f345472f activity) {
        if (activity.infoDialog != null) {
            activity.infoDialog.setTitle(activity.infoTitle);
            // infoText drops empty fields. For example, artist "A", album "", genre "Rock",
            // comment "" and url "u" give "A\nRock\nu".
            activity.infoDialog.setMessage(PlayerViews.infoText(activity.infoArtist, activity.infoAlbum,
                    activity.infoGenre, activity.infoComment, activity.infoUrl));
        }
    }

    static void refreshViews(Audioplayer_1597533097_52f345472f activity) {
        // A null shared playlist empties the grid, since setPlaylist treats it as having no
        // tracks.
        activity.views.setPlaylist(Audioplayer_1597533097_52f345472f_PlaylistManager.getSharedPlaylist());
    }

    /**
     * Listener for one track request. It hands the result and its item to the owner.
     */
    static final class TrackResultListener implements TrackRequest.Listener
    {
        TrackResultListener(Audioplayer_1597533097_52f345472f activity, AudioItem audioitem)
        {
            owner = activity;
            item = audioitem;
        }

        @Override
        public final void onResult(TrackResult result)
        {
            // Called on the request's thread; all UI work is posted from handleTrackResult.
            Audioplayer_1597533097_52f345472f.handleTrackResult(owner, item, result);
        }

        @Override
        public final void onError(String errMsg, int errID)
        {
            // Only error codes -3 and -1 keep their message
            if(errID == -3 || errID == -1)
                owner.errorMessage = errMsg;
        }

        final Audioplayer_1597533097_52f345472f owner;
        final AudioItem item;
    }

    /**
     * Fills the owner's info fields from the track info, then shows dialog 2.
     */
    static final class TrackInfoPresenter
        implements TrackInfoListener
    {

        TrackInfoPresenter(Audioplayer_1597533097_52f345472f activity, AudioItem audioitem)
        {
            owner = activity;
            item = audioitem;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackinfo)
        {
            // removeDialog both dismisses the wait dialog and discards it, so the next
            // showDialog(3) creates a new one.
            owner.removeDialog(3);
            Audioplayer_1597533097_52f345472f.hideProgress(owner);
            // The title and URL always come from the item, and the comment is always cleared.
            owner.infoTitle = item.title;
            // Without track info the details are left empty
            if(trackinfo != null)
            {
                owner.infoArtist = trackinfo.artist;
                owner.infoAlbum = trackinfo.album;
                owner.infoGenre = trackinfo.genre;
            } else
            {
                owner.infoArtist = "";
                owner.infoAlbum = "";
                owner.infoGenre = "";
            }
            owner.infoComment = "";
            owner.infoUrl = item.url;
            // This updates dialog 2 if an earlier tap already built it. The first time,
            // onCreateDialog fills it when showDialog(2) builds it.
            Audioplayer_1597533097_52f345472f.updateTrackInfo(owner);
            owner.infoDialogShown = true;
            // The grid is redrawn from the shared playlist on every result that is shown.
            Audioplayer_1597533097_52f345472f.refreshViews(owner);
            // Shown last, after every info field has been set.
            owner.showDialog(2);
        }

        final Audioplayer_1597533097_52f345472f owner;
        final AudioItem item;
    }

    /**
     * Shows the info dialog when there is no track info: only the title and URL are filled, and the
     * rest are blank.
     */
    static final class UntaggedTrackPresenter
        implements Runnable
    {

        UntaggedTrackPresenter(Audioplayer_1597533097_52f345472f activity, AudioItem audioitem)
        {
            owner = activity;
            item = audioitem;
        }

        @Override
        public final void run()
        {
            owner.removeDialog(3);
            Audioplayer_1597533097_52f345472f.hideProgress(owner);
            // These are the same steps as TrackInfoPresenter with empty details, posted directly
            // as a Runnable because there is no TrackInfo to pass.
            owner.infoTitle = item.title;
            owner.infoArtist = "";
            owner.infoAlbum = "";
            owner.infoGenre = "";
            owner.infoComment = "";
            owner.infoUrl = item.url;
            Audioplayer_1597533097_52f345472f.updateTrackInfo(owner);
            owner.infoDialogShown = true;
            Audioplayer_1597533097_52f345472f.refreshViews(owner);
            owner.showDialog(2);
        }

        final Audioplayer_1597533097_52f345472f owner;
        final AudioItem item;
    }

    /**
     * Closes dialog 3 and shows a long toast.
     */
    static final class FailureToast
        implements Runnable
    {

        FailureToast(Audioplayer_1597533097_52f345472f activity)
        {
            owner = activity;
        }

        @Override
        public final void run()
        {
            owner.removeDialog(3);
            // Only the wait dialog is removed here; the info fields and dialog 2 keep the previous
            // track.
            Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }

        final Audioplayer_1597533097_52f345472f owner;
    }
}
