/*
 * Tests each player screen end to end under Robolectric. Each parameter row names one screen class
 * and the line its info dialog shows between album and description for a tagged track. start()
 * launches the screen and its playlist manager runs only through ServiceRunner. The grid is then
 * read back from the layout root, and the saved playlist file is read back with
 * Playlist.PlaylistLoader. tap() drives the dialog sequence a track tap goes through, and tearDown
 * destroys both the screen and every service so nothing carries into the next run.
 */
package com.MiraLor.cardib.latestsongs.allsongsoffline;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Looper;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Each player screen as a user meets it, its playlist manager run by ServiceRunner. */
@RunWith(ParameterizedRobolectricTestRunner.class)
@Config(qualifiers = "w1080dp-h1920dp")
public class PlayerScreensTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * One runner per test instance, so the only services tearDown destroys are the ones this test
     * started.
     */
    private final ServiceRunner runner = new ServiceRunner();
    private final Class<? extends Activity> screen;
    /**
     * The expected tag line for the tagged track: the first two screens show the year, and the
     * last shows the genre.
     */
    private final String yearOrGenre;
    private ActivityController<? extends Activity> controller;

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        // Each row is a screen class with its expected yearOrGenre, and the name pattern labels
        // each run by the class.
        return Arrays.asList(new Object[][]{{AudioplayerActivity.class, "1999"},
                {Audioplayer_1597488183_6195c0ca11.class, "1999"}, {Audioplayer_1597533097_52f345472f.class, "Rock"}});
    }

    public PlayerScreensTest(Class<? extends Activity> screen, String yearOrGenre) {
        this.screen = screen;
        this.yearOrGenre = yearOrGenre;
    }

    @After
    public void tearDown() {
        // A screen left running would still receive the next test's broadcasts
        controller.destroy();
        runner.destroyAll();
    }

    private Activity start() {
        // setup() takes the screen through create to visible, so it is laid out on return; any
        // service it starts is only recorded until the runner delivers it.
        controller = Robolectric.buildActivity(screen).setup();
        return controller.get();
    }

    /** The screen's playlist file (the screens name it after themselves). */
    private String file() {
        return screen.getSimpleName() + ".playlist";
    }

    /**
     * Children of the screen's layout root: index 0 is the progress view that tap() expects
     * visible while loading, and index 1 is the track grid.
     */
    private static View view(Activity activity, int index) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        return ((ViewGroup) content.getChildAt(0)).getChildAt(index);
    }

    private static RecyclerView grid(Activity activity) {
        return (RecyclerView) view(activity, 1);
    }

    private int savedTracks() {
        // Reads the screen's saved playlist file, returning -1 on any failure so that a file not
        // yet written keeps runUntil polling instead of ending the test.
        try {
            Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
            loader.open(app, file());
            return loader.readPlaylist(app).files.length;
        } catch (IOException | RuntimeException e) {
            return -1;
        }
    }

    @Test
    public void firstStartShowsPackagedTracksInFittedColumns() {
        Activity activity = start();
        // Both conditions are needed, because the grid showing the four packaged tracks does not
        // by itself prove that the save has finished.
        runner.runUntil(() -> grid(activity).getChildCount() == 4 && savedTracks() == 4, 10000);
        assertEquals("Track 1", ((TextView) grid(activity).getChildAt(0)).getText().toString());
        // 1080 px, preferred grid width 600 from 2 columns: 4 columns of 270 px
        assertEquals(4, ((GridLayoutManager) grid(activity).getLayoutManager()).getSpanCount());
        // Attached again, as after navigating back: the count is fitted from 2 columns again
        RecyclerView grid = grid(activity);
        ViewGroup parent = (ViewGroup) grid.getParent();
        parent.removeView(grid);
        parent.addView(grid);
        // Idling lets the layout pass after re-attaching run before the span count is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
    }

    @Test
    public void tapShowsTrackInfoOrToast() throws Exception {
        Map<String, byte[]> files = new HashMap<>();
        files.put("/tagged.mp3", TrackServer.track(true));
        files.put("/plain.mp3", TrackServer.track(false));
        // Serves one tagged and one untagged track; because the URLs double as the descriptions,
        // each dialog ends with its track's URL.
        TrackServer server = new TrackServer(true, files);
        String[] urls = {server.url("/tagged.mp3"), server.url("/plain.mp3")};
        // A playlist saved earlier, which this start loads
        new Playlist.PlaylistLoader(new Playlist.PlaylistExpander("test", "Test")
                .addTracks(urls, new String[]{"Tagged", "Plain"}, urls, new String[]{"audio/mpeg", "audio/mpeg"})
                .build()).write(app, file());
        Activity activity = start();
        // The grid shows the two tracks of the playlist written above.
        runner.runUntil(() -> grid(activity).getChildCount() == 2, 10000);

        AlertDialog info = tap(activity, 0);
        assertEquals("Tagged", shadowOf(info).getTitle().toString());
        assertEquals("Artist\nAlbum\n" + yearOrGenre + "\n" + urls[0], shadowOf(info).getMessage().toString());
        info.dismiss();
        // The screen reuses one dialog object for dialog 2, so the second tap returns the same
        // instance with new text; an untagged track shows only its description.
        assertSame(info, tap(activity, 1));
        assertEquals("Plain", shadowOf(info).getTitle().toString());
        assertEquals(urls[1], shadowOf(info).getMessage().toString());
        info.dismiss();

        // With the server stopped the request fails: a toast replaces dialog 2, dialog 3 is gone
        // and the earlier info dialog stays dismissed.
        server.stop();
        grid(activity).getChildAt(0).performClick();
        runner.runUntil(() -> ShadowToast.getTextOfLatestToast() != null, 10000);
        assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getDialogById(3));
        assertFalse(info.isShowing());
    }

    /** Taps a track: the progress bar and dialog 3 show until dialog 2, which is returned. Robolectric's
     * removeDialog drops a dialog without dismissing it (Android dismisses it), so it is asked for dialog 3. */
    private AlertDialog tap(Activity activity, int position) {
        grid(activity).getChildAt(position).performClick();
        // performClick shows the progress dialog at once, before any service round has run.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        assertEquals(View.VISIBLE, view(activity, 0).getVisibility());
        // The wait ends when a newer dialog becomes the latest one, which is the info dialog once
        // the track request answers.
        runner.runUntil(() -> ShadowDialog.getLatestDialog() != progress, 10000);
        assertNull(shadowOf(activity).getDialogById(3));
        assertEquals(View.GONE, view(activity, 0).getVisibility());
        AlertDialog info = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        return info;
    }
}
