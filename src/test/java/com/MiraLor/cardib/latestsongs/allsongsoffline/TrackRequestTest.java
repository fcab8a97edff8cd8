/*
 * Tests TrackRequest together with TrackInfo.decode on track bytes from TrackServer, read once
 * from a local file and once over HTTP. read() runs a request on its listener and blocks until
 * onResult, keeping the error id that onError reports.
 */
package com.MiraLor.cardib.latestsongs.allsongsoffline;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class TrackRequestTest {
    private TrackResult result;
    private int errorId;

    /** Runs a request to its end, keeping its result and the id of its error, if any. */
    private TrackResult read(String url) throws InterruptedException {
        // Only onResult counts the latch down, so each request must end in onResult even after an
        // error, or the 10 s await fails.
        CountDownLatch done = new CountDownLatch(1);
        // Reset per call, so 0 after a read means that read reported no error.
        errorId = 0;
        new TrackRequest(url, new TrackRequest.Listener() {
            @Override
            public void onResult(TrackResult r) {
                result = r;
                done.countDown();
            }

            @Override
            public void onError(String errMsg, int errID) {
                errorId = errID;
            }
        }).start();
        assertTrue(done.await(10, TimeUnit.SECONDS));
        return result;
    }

    @Test
    public void decodesTagOfLocalFile() throws Exception {
        byte[] track = TrackServer.track(true);
        // Padded with spaces; cut at a NUL before leftovers; a genre past 79 has no name
        TrackServer.put(track, 872 + 33, "  Artist                      ");
        TrackServer.put(track, 872 + 63, "Album\0Leftover");
        // 200 goes into the tag's genre byte, a value past 79, which decodes to an empty genre.
        track[999] = (byte) 200;
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "track.mp3");
        Files.write(file.toPath(), track);
        TrackInfo info = TrackInfo.decode(read(file.getPath()));
        assertEquals("Artist", info.artist);
        assertEquals("Album", info.album);
        assertEquals("1999", info.year);
        assertEquals("", info.genre);
        // A 100-byte file of zeros is expected to decode to null.
        Files.write(file.toPath(), new byte[100]);
        assertNull(TrackInfo.decode(read(file.getPath())));
    }

    @Test
    public void httpWholeFileAndErrorStatus() throws Exception {
        TrackServer server = new TrackServer(false, Collections.singletonMap("/t.mp3", TrackServer.track(true)));
        try {
            // A server that ignores the range sends the whole file: the tag is its end
            TrackInfo info = TrackInfo.decode(read(server.url("/t.mp3")));
            assertEquals(0, errorId);
            assertEquals("Artist", info.artist);
            assertEquals("Rock", info.genre);
            // A missing path yields a null result, and its error id is the -2 checked next.
            assertNull(read(server.url("/missing.mp3")));
            assertEquals(-2, errorId);
        } finally {
            server.stop();
        }
    }
}
