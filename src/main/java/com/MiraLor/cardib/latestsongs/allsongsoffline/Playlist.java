/*
 * Holds a playlist as public fields with tracks in parallel arrays, plus two helpers that produce
 * one. PlaylistLoader is a one-shot: an atomic step from PENDING to RUNNING lets only the first
 * open or write run, and another thread may set state to CANCELLED, which the track loops see at
 * their next element. A cancel stays in place, because the closing step to FINISHED or FAILED only
 * succeeds from RUNNING. PlaylistExpander gathers tracks with addTracks and copies everything into
 * a new Playlist in build; its own cancel stops an addTracks loop early.
 */
package com.MiraLor.cardib.latestsongs.allsongsoffline;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

/**
 * A playlist: its details and its tracks as parallel arrays (files[i] is the url of track i).
 */
public class Playlist {
    public String id, name, title, description, category, author, imageUrl, location, type;
    public String[] files, titles, descriptions, trackTypes;

    /**
     * Reads a playlist from, or writes one to, an app-private file as JSON. The state may be set to
     * CANCELLED from another thread; a read or write in progress then stops at its next track.
     */
    public static class PlaylistLoader {
        public enum State { PENDING, RUNNING, FINISHED, CANCELLED, FAILED }

        /**
         * This gives compare-and-set on the volatile state field without a separate
         * AtomicReference; the field must stay volatile and keep the name "state".
         */
        private static final AtomicReferenceFieldUpdater<PlaylistLoader, State> STATE =
                AtomicReferenceFieldUpdater.newUpdater(PlaylistLoader.class, State.class, "state");

        public volatile State state = State.PENDING;
        /** When the file was written, in milliseconds since the epoch. */
        public long timestamp;
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * A missing file throws FileNotFoundException; a file that cannot be parsed leaves the
         * loader FAILED; a cancel leaves it CANCELLED with nothing read.
         */
        public void open(Context context, String filename) throws IOException {
            // A second call, or one on a cancelled loader, returns silently without reading, and
            // the playlist is left as it was.
            if (!STATE.compareAndSet(this, State.PENDING, State.RUNNING)) return;
            // Any exit other than success ends FAILED, including the FileNotFoundException that
            // escapes. A cancel is the exception: the closing step fails and CANCELLED stays.
            State end = State.FAILED;
            try (InputStream in = context.openFileInput(filename)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) bytes.write(buffer, 0, n);
                JSONObject json = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
                Playlist read = new Playlist();
                // Null fields are dropped by put when written, so the null fallback makes them
                // come back null here.
                read.id = json.optString("id", null);
                read.name = json.optString("name", null);
                read.title = json.optString("title", null);
                read.description = json.optString("description", null);
                read.category = json.optString("category", null);
                read.author = json.optString("author", null);
                read.imageUrl = json.optString("imageUrl", null);
                read.location = json.optString("location", null);
                read.type = json.optString("type", null);
                // A missing array key gives null, which matches toJson writing nothing for a null
                // array.
                read.files = fromJson(json.optJSONArray("files"));
                read.titles = fromJson(json.optJSONArray("titles"));
                read.descriptions = fromJson(json.optJSONArray("descriptions"));
                read.trackTypes = fromJson(json.optJSONArray("trackTypes"));
                // A missing timestamp throws JSONException before the playlist is replaced, so
                // timestamp and playlist change together or not at all.
                timestamp = json.getLong("timestamp");
                playlist = read;
                end = State.FINISHED;
            } catch (JSONException | InterruptedIOException e) {
                // Unparsable (FAILED) or cancelled (CANCELLED stays)
            } finally {
                // If the cancel came after the last check, the state still ends CANCELLED even
                // though the playlist was read in full.
                STATE.compareAndSet(this, State.RUNNING, end);
            }
        }

        /** The playlist that open read, or the one given to be written. */
        public Playlist readPlaylist(Context context) {
            // Null until an open succeeds, unless the loader was made with a playlist.
            return playlist;
        }

        /** Writes the playlist and the time of writing; a cancelled write throws and writes nothing. */
        public void write(Context context, String filename) throws IOException {
            // One-shot like open, so a loader that has been opened or cancelled cannot write.
            if (!STATE.compareAndSet(this, State.PENDING, State.RUNNING))
                throw new InterruptedIOException("loader is " + state);
            State end = State.FAILED;
            try {
                long now = System.currentTimeMillis();
                Playlist p = playlist;
                JSONObject json = new JSONObject().put("timestamp", now).put("id", p.id)
                        .put("name", p.name).put("title", p.title).put("description", p.description)
                        .put("category", p.category).put("author", p.author).put("imageUrl", p.imageUrl)
                        .put("location", p.location).put("type", p.type)
                        .put("files", toJson(p.files)).put("titles", toJson(p.titles))
                        .put("descriptions", toJson(p.descriptions)).put("trackTypes", toJson(p.trackTypes));
                // The whole file is serialised before it is opened, so a cancel found at the check
                // below leaves any earlier file untouched. The InterruptedIOException thrown there
                // is not caught here.
                byte[] bytes = json.toString().getBytes(StandardCharsets.UTF_8);
                checkCancelled();
                // MODE_PRIVATE replaces any existing file of that name.
                try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                    out.write(bytes);
                }
                // Equal to the value stored in the file, so a later open of this file reads the
                // same timestamp.
                timestamp = now;
                end = State.FINISHED;
            } catch (JSONException e) {
                // Wrapped so that callers handle one exception type.
                throw new IOException(e);
            } finally {
                STATE.compareAndSet(this, State.RUNNING, end);
            }
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public boolean isFailed() {
            return state == State.FAILED;
        }

        private void checkCancelled() throws InterruptedIOException {
            if (state == State.CANCELLED) throw new InterruptedIOException("cancelled");
        }

        private JSONArray toJson(String[] values) throws InterruptedIOException {
            // Null stays null, so put drops the key and a read gives null back.
            if (values == null) return null;
            JSONArray array = new JSONArray();
            for (String value : values) {
                checkCancelled();
                array.put(value);
            }
            return array;
        }

        private String[] fromJson(JSONArray array) throws JSONException, InterruptedIOException {
            if (array == null) return null;
            String[] values = new String[array.length()];
            for (int i = 0; i < values.length; i++) {
                checkCancelled();
                // isNull keeps null elements as null across a write and read; getString turns a
                // non-string element into its text.
                values[i] = array.isNull(i) ? null : array.getString(i);
            }
            return values;
        }
    }

    /**
     * Builds a playlist from the fields set on it and the tracks added to it; cancel() stops
     * addTracks at its next track.
     */
    public static class PlaylistExpander {
        private final String id, name;
        public String title, description, category, author, imageUrl, location, type;
        public String[] files, titles, descriptions, trackTypes;
        /**
         * Borrows PlaylistLoader.State, but only PENDING, RUNNING, FINISHED and CANCELLED are ever
         * set here.
         */
        private volatile PlaylistLoader.State state = PlaylistLoader.State.PENDING;

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /** Appends the tracks (a null array counts as empty). */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // setState never leaves CANCELLED, so a cancelled expander stays cancelled through
            // later calls.
            setState(PlaylistLoader.State.RUNNING);
            // Each array is appended on its own, so arrays given with different lengths stay
            // different in length.
            this.files = append(this.files, files);
            this.titles = append(this.titles, titles);
            this.descriptions = append(this.descriptions, descriptions);
            this.trackTypes = append(this.trackTypes, trackTypes);
            return this;
        }

        public Playlist build() {
            setState(PlaylistLoader.State.FINISHED);
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.name = name;
            playlist.title = title;
            playlist.description = description;
            playlist.category = category;
            playlist.author = author;
            playlist.imageUrl = imageUrl;
            playlist.location = location;
            playlist.type = type;
            // append with null copies the array, so the Playlist shares no arrays with the
            // expander, and a null array becomes a length-0 array.
            playlist.files = append(files, null);
            playlist.titles = append(titles, null);
            playlist.descriptions = append(descriptions, null);
            playlist.trackTypes = append(trackTypes, null);
            return playlist;
        }

        /**
         * Synchronized with setState, so a concurrent setState cannot overwrite the cancel.
         */
        public synchronized void cancel() {
            state = PlaylistLoader.State.CANCELLED;
        }

        public boolean isPending() {
            return state == PlaylistLoader.State.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.State.RUNNING;
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.State.CANCELLED;
        }

        private synchronized void setState(PlaylistLoader.State next) {
            if (state != PlaylistLoader.State.CANCELLED) state = next;
        }

        private String[] append(String[] to, String[] more) {
            List<String> all = new ArrayList<>();
            if (to != null) all.addAll(Arrays.asList(to));
            // Cancellation is checked before each element. For example, appending ["b","c"] to
            // ["a"] gives ["a","b","c"], or just ["a"] if the expander is already cancelled; the
            // elements of to are always kept.
            for (int i = 0; more != null && i < more.length && !isCancelled(); i++) all.add(more[i]);
            return all.toArray(new String[0]);
        }
    }
}
