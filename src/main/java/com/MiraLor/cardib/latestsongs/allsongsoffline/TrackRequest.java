/*
 * start runs run once on a new thread. run picks HTTP or a file by the URL's scheme, and both
 * paths feed readTail. It ends with one onResult call, preceded by onError when the read failed,
 * all on that thread.
 */
package com.MiraLor.cardib.latestsongs.allsongsoffline;

import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Arrays;

/**
 * Reads a track's ID3v1 tag, the last 128 bytes of its file, on a worker thread: over HTTP with
 * "Range: bytes=-128" (a server that sends the whole file is read to its end), or from a local
 * path. The listener gets onError (-1 the read failed, -2 an HTTP error status, -3 timed out) and
 * then onResult(null), or onResult with the bytes.
 */
final class TrackRequest implements Runnable {

    interface Listener {
        void onResult(TrackResult result);

        void onError(String errMsg, int errID);
    }

    private static final int TAG_SIZE = 128;
    private static final int TIMEOUT_MILLIS = 15000;

    private final String url;
    private final Listener listener;

    TrackRequest(String url, Listener listener) {
        this.url = url;
        this.listener = listener;
    }

    void start() {
        new Thread(this, "TrackRequest").start();
    }

    @Override
    public void run() {
        byte[] tail = null;
        try {
            if (url.startsWith("http://") || url.startsWith("https://")) {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setConnectTimeout(TIMEOUT_MILLIS);
                connection.setReadTimeout(TIMEOUT_MILLIS);
                connection.setRequestProperty("Range", "bytes=-" + TAG_SIZE);
                try {
                    int status = connection.getResponseCode();
                    // From 400 up the body is skipped. A 206 with 128 bytes and a 200 with the
                    // whole file both go to readTail, which keeps only the end.
                    if (status >= 400)
                        listener.onError("HTTP status " + status + " for " + url, -2);
                    else
                        tail = readTail(connection.getInputStream(), 0);
                } finally {
                    connection.disconnect();
                }
            } else {
                File file = new File(Uri.parse(url).getPath());
                // A 1000-byte file skips 872 bytes and reads the last 128. A file under 128 bytes
                // gives a negative count, so nothing is skipped and the whole file comes back.
                tail = readTail(new FileInputStream(file), file.length() - TAG_SIZE);
            }
        } catch (SocketTimeoutException e) {
            // Caught before IOException, its superclass, so a timeout reports -3 and not -1.
            listener.onError(e.toString(), -3);
        } catch (IOException e) {
            listener.onError(e.toString(), -1);
        }
        // Also reached after either error path. tail is set only on success, so a failure gives
        // onResult(null).
        listener.onResult(tail == null ? null : new TrackResult(tail));
    }

    /** Skips the given count, then reads to the end; returns the last TAG_SIZE bytes read, or fewer. */
    private static byte[] readTail(InputStream in, long skip) throws IOException {
        try {
            if (skip > 0)
                in.skip(skip);
            byte[] tail = new byte[0];
            byte[] buffer = new byte[8192];
            // Works as a sliding window: reading 8192 bytes and then 100 leaves the last 28 of the
            // first chunk plus the 100 new ones.
            for (int n; (n = in.read(buffer)) != -1; ) {
                byte[] joined = Arrays.copyOf(tail, tail.length + n);
                System.arraycopy(buffer, 0, joined, tail.length, n);
                tail = Arrays.copyOfRange(joined, Math.max(0, joined.length - TAG_SIZE), joined.length);
            }
            return tail;
        } finally {
            in.close();
        }
    }
}
