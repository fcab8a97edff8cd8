/*
 * Tests the four playlist manager services through the intents their callers send, with every job
 * delivered by ServiceRunner. Each parameter row gives a manager class, its action and broadcast
 * prefix, its extras prefix, the accessors for its static current playlist, and the fields its
 * expansion keeps. A test sets the current playlist, starts a job with run() and waits for the
 * named broadcast. It then checks the broadcast's extras, the STATUS stored in SharedPreferences,
 * the current playlist and the playlist handed to AudioService. cancelDuring() drives an
 * IntentService's worker by hand to queue a job and a CANCEL together.
 */
package com.MiraLor.cardib.latestsongs.allsongsoffline;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.Consumer;
import java.util.function.Supplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

/** The four playlist services, run as Android runs them, with the intents their callers send. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Key prefix of the intent extras; each row prepends a package part, and one manager reads its
     * extras under a different package part than the other three.
     */
    private static final String EXTRAS = ".cardib.latestsongs.allsongsoffline.PlaylistManager.extra.";

    @ParameterizedRobolectricTestRunner.Parameters(name = "{index}")
    public static List<Object[]> managers() {
        // Columns per row: service class, prefix, extras prefix, current-playlist setter and
        // getter, and the space-separated Playlist fields that expansion copies from the old
        // playlist.
        return Arrays.asList(
                new Object[] {PlaylistManager.class, PlaylistManager.getPackagePrefix(), "com.MiraLor" + EXTRAS,
                        (Consumer<Playlist>) PlaylistManager::setCurrentPlaylist, (Supplier<Playlist>) PlaylistManager::getCurrentPlaylist,
                        "description category author imageUrl"},
                new Object[] {Audioplayer_1597487654_ea6e4f40a5_PlaylistManager.class, Audioplayer_1597487654_ea6e4f40a5_PlaylistManager.getKeyPrefix(), "com.MiraLor" + EXTRAS,
                        (Consumer<Playlist>) Audioplayer_1597487654_ea6e4f40a5_PlaylistManager::setCurrentPlaylist, (Supplier<Playlist>) Audioplayer_1597487654_ea6e4f40a5_PlaylistManager::getCurrentPlaylist,
                        "location author description imageUrl"},
                new Object[] {Audioplayer_1597488183_6195c0ca11_PlaylistManager.class, Audioplayer_1597488183_6195c0ca11_PlaylistManager.getActionPrefix(), "com.example" + EXTRAS,
                        (Consumer<Playlist>) Audioplayer_1597488183_6195c0ca11_PlaylistManager::setCurrentPlaylist, (Supplier<Playlist>) Audioplayer_1597488183_6195c0ca11_PlaylistManager::getCurrentPlaylist,
                        "files titles descriptions trackTypes"},
                new Object[] {Audioplayer_1597533097_52f345472f_PlaylistManager.class, Audioplayer_1597533097_52f345472f_PlaylistManager.getActionPrefix(), "com.MiraLor" + EXTRAS,
                        (Consumer<Playlist>) Audioplayer_1597533097_52f345472f_PlaylistManager::setSharedPlaylist, (Supplier<Playlist>) Audioplayer_1597533097_52f345472f_PlaylistManager::getSharedPlaylist,
                        "title category description type"});
    }

    private final Class<? extends IntentService> cls;
    private final String prefix, extras, copied;
    private final Consumer<Playlist> setCurrent;
    private final Supplier<Playlist> current;
    private final Application app = RuntimeEnvironment.getApplication();
    private final ServiceRunner runner = new ServiceRunner();
    private final List<Intent> received = new ArrayList<>();
    /**
     * Collects every broadcast the filter admits; run() clears it per job so that find() sees only
     * that job's answers.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };

    public PlaylistManagerTest(Class<? extends IntentService> cls, String prefix, String extras,
                               Consumer<Playlist> setCurrent, Supplier<Playlist> current, String copied) {
        this.cls = cls;
        this.prefix = prefix;
        this.extras = extras;
        this.setCurrent = setCurrent;
        this.current = current;
        this.copied = copied;
    }

    @Before
    public void setUp() {
        // Both statics outlive a test in the same process, so a playlist left by an earlier test
        // would otherwise be loaded, saved or compared here.
        setCurrent.accept(null);
        ReflectionHelpers.setStaticField(AudioService.class, "playlist", null);
        IntentFilter filter = new IntentFilter();
        for (String name : "PLAYLIST_LOADED PLAYLIST_NOT_LOADED PLAYLIST_EXPANDED PLAYLIST_SAVED ERROR".split(" "))
            filter.addAction(prefix + "broadcast." + name);
        // An intent matches a filter only if the filter lists every category the intent carries,
        // so DEFAULT is added for broadcasts that carry it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        runner.destroyAll();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    @Test
    public void savesLoadsBackAndExpands() throws Exception {
        Playlist saved = playlist();
        setCurrent.accept(saved);
        // The save answers with the filename it wrote and leaves SAVED as the stored status.
        assertEquals("p.json", run(job("SAVE", "p.json"), "PLAYLIST_SAVED").getStringExtra(extras + "FILENAME"));
        assertEquals("SAVED", status());

        setCurrent.accept(null);
        // Each manager class declares its own createLoadIntent, so it is called reflectively; its
        // intent must load exactly as a hand-built job would.
        Intent loaded = run(ReflectionHelpers.callStaticMethod(cls, "createLoadIntent",
                ClassParameter.from(Context.class, app), ClassParameter.from(String.class, "p.json")), "PLAYLIST_LOADED");
        assertEquals("p.json", loaded.getStringExtra(extras + "FILENAME"));
        assertEquals("id", loaded.getStringExtra(extras + "PLAYLIST_ID"));
        assertEquals("FRESH", status());
        // The load sets an equal copy as the current playlist and hands that same object to
        // AudioService's static playlist.
        assertPlaylist(saved, current.get());
        assertSame(current.get(), told());

        Playlist before = current.get();
        // Expanding keeps the playlist id, appends the packaged tracks and again passes the result
        // to AudioService.
        assertEquals("id", run(expandJob(), "PLAYLIST_EXPANDED").getStringExtra(extras + "PLAYLIST_ID"));
        assertEquals("EXPANDED", status());
        assertPlaylist(expanded(before), current.get());
        assertSame(current.get(), told());
    }

    /** The screens' start: an empty playlist expanded with the packaged tracks and saved. */
    @Test
    public void expandsAndSavesForTheScreen() throws Exception {
        Playlist empty = new Playlist.PlaylistExpander("id", "name").build();
        setCurrent.accept(empty);
        // For this one class the test builds the expand-then-save intent itself from the two
        // extras; for the other classes createExpandIntent builds it.
        Intent expand = cls == Audioplayer_1597487654_ea6e4f40a5_PlaylistManager.class
                ? expandJob().putExtra(extras + "FILENAME", "e.json").putExtra(extras + "SAVE_AFTER_EXPANDING", true)
                : ReflectionHelpers.callStaticMethod(cls, "createExpandIntent",
                ClassParameter.from(Context.class, app), ClassParameter.from(String.class, "e.json"));
        run(expand, "PLAYLIST_SAVED");
        // PLAYLIST_EXPANDED must have come during the same run, before the save, because received
        // is cleared only when run() starts.
        assertNotNull(find("PLAYLIST_EXPANDED"));
        assertEquals("SAVED", status());
        Playlist expanded = current.get();
        assertPlaylist(expanded(empty), expanded);

        setCurrent.accept(null);
        // Loading the file again shows that the save wrote the expanded playlist and not the empty
        // one.
        run(job("LOAD", "e.json"), "PLAYLIST_LOADED");
        assertPlaylist(expanded, current.get());
    }

    @Test
    public void loadsNothingFromMissingStaleOrBadFiles() throws Exception {
        // A file that was never written answers NOT_FOUND in the STATUS extra.
        assertEquals("NOT_FOUND", run(job("LOAD", "none.json"), "PLAYLIST_NOT_LOADED").getStringExtra(extras + "STATUS"));

        new Playlist.PlaylistLoader(playlist()).write(app, "old.json");
        Thread.sleep(50);
        // After the 50 ms sleep the file is at least 50 ms old when loaded, beyond the 20 ms
        // maximum age, so it is refused as STALE.
        Intent load = job("LOAD", "old.json").putExtra(extras + "MAX_AGE_MILLISECS", 20L);
        assertEquals("STALE", run(load, "PLAYLIST_NOT_LOADED").getStringExtra(extras + "STATUS"));

        try (OutputStream out = app.openFileOutput("bad.json", Context.MODE_PRIVATE)) {
            // A JSON object cut off after its first key, which no parser can complete.
            out.write("{\"timestamp\":".getBytes("UTF-8"));
        }
        // A file that cannot be parsed leaves the loader failed, and the status as ERROR_LOADING.
        Intent notLoaded = run(job("LOAD", "bad.json"), "PLAYLIST_NOT_LOADED");
        assertEquals("ERROR_LOADING", notLoaded.getStringExtra(extras + "STATUS"));
        assertEquals("ERROR_LOADING", status());
        assertEquals("bad.json", notLoaded.getStringExtra(extras + "FILENAME"));
        assertNull(current.get());
        // Only NOT_LOADED is sent; a parse failure is not also broadcast as ERROR.
        assertNull(find("ERROR"));
    }

    @Test
    public void reportsErrors() {
        // Each job fails at once: the load because of an empty filename, and the expand and save
        // because setUp left no current playlist.
        assertEquals("ERROR_LOADING", run(job("LOAD", ""), "ERROR").getStringExtra(extras + "STATUS"));
        assertEquals("ERROR_EXPANDING", run(expandJob(), "ERROR").getStringExtra(extras + "STATUS"));
        assertEquals("ERROR_SAVING", run(job("SAVE", "p.json"), "ERROR").getStringExtra(extras + "STATUS"));
    }

    @Test
    public void cancelsQueuedLoadAndExpand() throws Exception {
        Playlist playlist = playlist();
        new Playlist.PlaylistLoader(playlist).write(app, "p.json");
        Intent error = cancelDuring(job("LOAD", "p.json"));
        assertEquals("CANCELLED_LOADING", error.getStringExtra(extras + "STATUS"));
        assertEquals("CANCELLED_LOADING", status());
        assertEquals("p.json", error.getStringExtra(extras + "FILENAME"));
        // A cancelled load leaves no playlist behind.
        assertNull(current.get());

        setCurrent.accept(playlist);
        error = cancelDuring(expandJob());
        assertEquals("CANCELLED_EXPANDING", error.getStringExtra(extras + "STATUS"));
        assertEquals("CANCELLED_EXPANDING", status());
        assertEquals("id", error.getStringExtra(extras + "PLAYLIST_ID"));
        // A cancelled expand leaves the very same playlist object as current.
        assertSame(playlist, current.get());
    }

    @Test
    public void statusReadsAnswerFromStoredStatus() {
        // PlaylistManager names its readers isLoading and isSaving, while the other three name
        // them isLoadingOrExpanding and isSavingOrExpanding.
        boolean plain = cls == PlaylistManager.class;
        for (PlaylistStatus status : new PlaylistStatus[] {PlaylistStatus.LOADING, PlaylistStatus.EXPANDING, PlaylistStatus.SAVING, PlaylistStatus.SAVED}) {
            // commit() writes synchronously, so the readers below see the new value.
            app.getSharedPreferences(prefsName(), 0).edit().putString("STATUS", status.name()).commit();
            boolean expanding = status == PlaylistStatus.EXPANDING;
            // EXPANDING counts for all three readers and SAVED for none; for example, SAVING makes
            // only the saving reader true.
            assertEquals(expanding, read("isExpanding"));
            assertEquals(expanding || status == PlaylistStatus.LOADING, read(plain ? "isLoading" : "isLoadingOrExpanding"));
            assertEquals(expanding || status == PlaylistStatus.SAVING, read(plain ? "isSaving" : "isSavingOrExpanding"));
        }
    }

    private boolean read(String method) {
        // The readers are looked up with a ContextWrapper parameter, so that exact type must be
        // named for the reflective call to find them.
        return ReflectionHelpers.<Boolean>callStaticMethod(cls, method, ClassParameter.from(ContextWrapper.class, app));
    }

    private String prefsName() {
        // The prefix less its final character names the SharedPreferences file in which the
        // managers keep STATUS.
        return prefix.substring(0, prefix.length() - 1);
    }

    private String status() {
        return app.getSharedPreferences(prefsName(), 0).getString("STATUS", null);
    }

    private static Playlist told() {
        return ReflectionHelpers.getStaticField(AudioService.class, "playlist");
    }

    private Intent job(String action, String filename) {
        // An explicit intent naming cls, so startService records it for that class and the runner
        // delivers it there; CANCEL is sent with a null filename.
        return new Intent(prefix + "action." + action, null, app, cls).putExtra(extras + "FILENAME", filename);
    }

    private Intent expandJob() {
        // The four packaged string arrays passed by resource id; expanded() appends the same
        // arrays when it builds the expected playlist.
        return new Intent(prefix + "action.EXPAND", null, app, cls)
                .putExtra(extras + "FILES_RES_ID", R.array.playlist_files)
                .putExtra(extras + "TITLES_RES_ID", R.array.playlist_titles)
                .putExtra(extras + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                .putExtra(extras + "TRACK_TYPES_RES_ID", R.array.playlist_track_types);
    }

    /** Starts the job and runs the services until the named broadcast arrives. */
    private Intent run(Intent job, String broadcast) {
        received.clear();
        app.startService(job);
        // The first broadcast with the wanted action ends the wait; any other broadcasts from the
        // job stay in received for later checks.
        runner.runUntil(() -> find(broadcast) != null, 10000);
        return find(broadcast);
    }

    private Intent find(String broadcast) {
        for (Intent intent : received)
            if (intent.getAction().equals(prefix + "broadcast." + broadcast))
                return intent;
        return null;
    }

    /** Holds the worker while the job and a CANCEL arrive, then lets it handle both; returns the only broadcast. */
    private Intent cancelDuring(Intent job) throws Exception {
        // Gets or creates the instance without a start, so the runner's start ids play no part
        // here.
        IntentService service = runner.service(cls);
        // IntentService's private worker looper; a blocking task posted to it first keeps both
        // intents queued until it is released.
        Looper worker = ReflectionHelpers.getField(service, "mServiceLooper");
        CountDownLatch busy = new CountDownLatch(1);
        new Handler(worker).post(() -> {
            try {
                busy.await();
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        });
        received.clear();
        // Called directly with start ids 1 and 2, so both messages sit behind the blocking task
        // when the worker resumes.
        service.onStartCommand(job, 0, 1);
        service.onStartCommand(job("CANCEL", null), 0, 2);
        worker.quitSafely(); // the worker thread ends once it has handled both intents
        busy.countDown();
        // Waits up to 10 s for the worker thread to finish both intents before the main looper is
        // idled to deliver their broadcasts.
        worker.getThread().join(10000);
        shadowOf(Looper.getMainLooper()).idle();
        runner.destroy(cls);
        // Exactly one broadcast, the cancelled job's ERROR; the CANCEL intent itself sends
        // nothing.
        assertEquals(1, received.size());
        return find("ERROR");
    }

    /** A playlist with every field set and two tracks. */
    private static Playlist playlist() throws Exception {
        Playlist playlist = new Playlist();
        // Sets every String field to its own name and gives any other field a two-element array;
        // for example, files becomes {"files0", "files1"}.
        for (Field field : Playlist.class.getFields())
            field.set(playlist, field.getType() == String.class ? field.getName()
                    : new String[] {field.getName() + "0", field.getName() + "1"});
        return playlist;
    }

    /** What the manager's expansion should give: id, name and the copied fields, then the packaged tracks. */
    private Playlist expanded(Playlist from) throws Exception {
        Playlist playlist = new Playlist();
        // The fields kept from `from` are the row's copied list plus id and name, and every other
        // field starts out null.
        List<String> keep = new ArrayList<>(Arrays.asList(copied.split(" ")));
        keep.addAll(Arrays.asList("id", "name"));
        int[] packaged = {R.array.playlist_files, R.array.playlist_titles, R.array.playlist_descriptions, R.array.playlist_track_types};
        List<String> arrays = Arrays.asList("files", "titles", "descriptions", "trackTypes");
        for (Field field : Playlist.class.getFields()) {
            Object value = keep.contains(field.getName()) ? field.get(from) : null;
            if (field.getType() == String[].class) {
                // Each array field is its kept value (or empty) followed by the packaged array;
                // the third manager's files are the old two files plus the packaged ones, while
                // for the others files holds only the packaged ones.
                List<String> tracks = new ArrayList<>(value == null ? new ArrayList<>() : Arrays.asList((String[]) value));
                // indexOf maps a String[] field to its packaged array, so every String[] field of
                // Playlist must be one of these four names.
                tracks.addAll(Arrays.asList(app.getResources().getStringArray(packaged[arrays.indexOf(field.getName())])));
                value = tracks.toArray(new String[0]);
            }
            field.set(playlist, value);
        }
        return playlist;
    }

    private static void assertPlaylist(Playlist expected, Playlist actual) throws Exception {
        for (Field field : Playlist.class.getFields())
            assertEquals(field.getName(), Arrays.deepToString(new Object[] {field.get(expected)}),
                    Arrays.deepToString(new Object[] {field.get(actual)}));
    }
}
