/*
 * Callers send intents carrying FROM_URI, TO_PATH and optional extras, and IntentService runs them
 * in turn on one worker thread. Cancellation is keyed by FROM_URI: onStartCommand records a
 * CANCEL's TIMESTAMP in cancelTimes, and isCancelled compares each request's own TIMESTAMP with
 * it, so a request stamped after the cancel still runs. Replies use the action BROADCAST plus
 * CANCELLED, DOWNLOADED, DOWNLOADING, PROGRESS or ERROR, and each reply carries all of the
 * request's extras.
 */
package com.MiraLor.cardib.latestsongs.allsongsoffline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI into TO_PATH with an HTTP GET, one request after another on the worker
 * thread, and reports each step as a local broadcast that carries the request's extras back. The
 * body is written to TO_PATH + ".part" and renamed when complete, so TO_PATH only holds whole
 * files; without OVERWRITE an existing TO_PATH is reported DOWNLOADED as it is.
 */
public class FileDownloader extends IntentService {

    private static final String PREFIX = "com.MiraLor.cardib.latestsongs.allsongsoffline.";
    private static final String ACTION_CANCEL = PREFIX + "FileDownloader.action.CANCEL";
    private static final String BROADCAST = PREFIX + "FileDownloader.broadcast.";
    private static final String EXTRA_FROM_URI = PREFIX + "extra.FROM_URI";
    private static final String EXTRA_TO_PATH = PREFIX + "extra.TO_PATH";
    private static final String EXTRA_ACCEPT_HEADER = PREFIX + "extra.ACCEPT_HEADER";
    private static final String EXTRA_TIMESTAMP = PREFIX + "extra.TIMESTAMP";
    private static final String EXTRA_OVERWRITE = PREFIX + "extra.OVERWRITE";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = PREFIX + "extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_PROGRESS_BYTES = PREFIX + "extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = PREFIX + "extra.TOTAL_BYTES";
    private static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";

    /**
     * Applied separately to connecting and to each read; a stalled read throws an IOException,
     * which ends as ERROR.
     */
    private static final int TIMEOUT_MILLISECS = 30000;
    /**
     * PROGRESS is sent at most once per 250 ms. The first report goes out after the first read,
     * because lastReport starts at 0.
     */
    private static final long PROGRESS_INTERVAL_MILLISECS = 250;

    /**
     * Per key, the TIMESTAMP of its latest CANCEL: the requests made up to then are cancelled.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();
    private LocalBroadcastManager broadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // CANCEL is taken here, on the main thread: the running download sees it after its next
        // read, a queued one when it comes up. The intent is still queued, so that the service
        // stops after it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String key = intent.getStringExtra(EXTRA_FROM_URI);
            // A CANCEL without TIMESTAMP stores Long.MAX_VALUE, which covers every request for
            // that key. Entries are never removed while this service instance lives.
            if (key != null)
                cancelTimes.put(key, intent.getLongExtra(EXTRA_TIMESTAMP, Long.MAX_VALUE));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // CANCEL intents reach the worker only because they were queued; all their work was done
        // in onStartCommand.
        if (intent == null || ACTION_CANCEL.equals(intent.getAction()))
            return;
        final String key = intent.getStringExtra(EXTRA_FROM_URI);
        final String path = intent.getStringExtra(EXTRA_TO_PATH);
        if (key == null || path == null)
            return;
        // A request cancelled while still queued is answered CANCELLED without connecting.
        if (isCancelled(intent)) {
            broadcastManager.sendBroadcast(reply(intent, "CANCELLED"));
            return;
        }
        File file = new File(path);
        // With OVERWRITE, an existing file stays untouched during the download, because the body
        // goes to the .part file.
        if (!intent.getBooleanExtra(EXTRA_OVERWRITE, false) && file.exists()) {
            broadcastManager.sendBroadcast(reply(intent, "DOWNLOADED"));
            return;
        }
        broadcastManager.sendBroadcast(reply(intent, "DOWNLOADING"));

        File part = new File(path + ".part");
        HttpURLConnection connection = null;
        String errorMessage;
        try {
            connection = (HttpURLConnection) new URL(key).openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLISECS);
            connection.setReadTimeout(TIMEOUT_MILLISECS);
            String accept = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
            if (accept != null)
                connection.setRequestProperty("Accept", accept);
            // getResponseCode performs the request. A non-2xx code becomes an ERROR with the code
            // and reason, for example "HTTP 404 Not Found".
            int code = connection.getResponseCode();
            String type = connection.getContentType();
            ArrayList<String> refused = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
            // The refused-type check ignores parameters and case, so "Audio/MPEG; charset=x" is
            // looked up as "audio/mpeg". A missing type or a missing list lets the body through.
            if (code < 200 || code >= 300) {
                errorMessage = "HTTP " + code + " " + connection.getResponseMessage();
            } else if (type != null && refused != null && refused.contains(
                    type.split(";")[0].trim().toLowerCase(Locale.US))) {
                errorMessage = "Unacceptable content type " + type;
            } else {
                // This is -1 when the server gives no length, and the completeness check below is
                // then skipped.
                long total = connection.getContentLength();
                long done = 0;
                long lastReport = 0;
                byte[] buffer = new byte[16384];
                try (InputStream in = connection.getInputStream();
                     OutputStream out = new FileOutputStream(part)) {
                    // Cancellation is checked after each read, so at most one more 16 KiB buffer
                    // is written after a cancel arrives.
                    for (int n; (n = in.read(buffer)) > 0 && !isCancelled(intent); ) {
                        out.write(buffer, 0, n);
                        done += n;
                        long now = System.currentTimeMillis();
                        // For example, with reads finishing at 0, 100, 300 and 400 ms after the
                        // first report, reports go out at 0 and 300 only.
                        if (now - lastReport >= PROGRESS_INTERVAL_MILLISECS) {
                            lastReport = now;
                            Intent progress = reply(intent, "PROGRESS");
                            progress.putExtra(EXTRA_PROGRESS_BYTES, done);
                            progress.putExtra(EXTRA_TOTAL_BYTES, total);
                            broadcastManager.sendBroadcast(progress);
                        }
                    }
                }
                // A cancel mid-body deletes the partial file and leaves TO_PATH as it was.
                if (isCancelled(intent)) {
                    part.delete();
                    broadcastManager.sendBroadcast(reply(intent, "CANCELLED"));
                    return;
                }
                // For example, a Content-Length of 1000 with a stream that ends at 800 throws
                // here, and the catch deletes the .part file.
                if (total >= 0 && done != total)
                    throw new IOException("Incomplete body: " + done + " of " + total + " bytes");
                // The rename happens only after a complete body, so TO_PATH never holds a partial
                // download.
                if (!part.renameTo(file))
                    throw new IOException("Unable to rename " + part);
                broadcastManager.sendBroadcast(reply(intent, "DOWNLOADED"));
                return;
            }
        } catch (IOException e) {
            part.delete();
            // The failure is reported as CANCELLED when a cancel is recorded by now, so a cancel
            // is not shown as ERROR.
            if (isCancelled(intent)) {
                broadcastManager.sendBroadcast(reply(intent, "CANCELLED"));
                return;
            }
            errorMessage = e.toString();
        } finally {
            // Runs on every path, including the returns inside the try.
            if (connection != null)
                connection.disconnect();
        }
        // Reached after a non-2xx code, a refused content type, or an uncancelled IOException.
        Intent error = reply(intent, "ERROR");
        error.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        broadcastManager.sendBroadcast(error);
    }

    private boolean isCancelled(Intent request) {
        Long cancelTime = cancelTimes.get(request.getStringExtra(EXTRA_FROM_URI));
        // A request without TIMESTAMP counts as 0, so any recorded cancel covers it. For example,
        // with a cancel at 500, a request stamped 400 is cancelled and one stamped 600 runs.
        return cancelTime != null && request.getLongExtra(EXTRA_TIMESTAMP, 0) <= cancelTime;
    }

    private static Intent reply(Intent request, String broadcast) {
        Intent intent = new Intent(BROADCAST + broadcast);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Copying every request extra lets receivers match the reply to its FROM_URI and TO_PATH.
        intent.putExtras(request);
        return intent;
    }
}
