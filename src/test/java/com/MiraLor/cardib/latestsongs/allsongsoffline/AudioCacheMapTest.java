/*
 * Checks AudioCacheMap on its own under Robolectric: eviction of the least recently used item with
 * its deletion callback, how file names are made unique, how merge settles clashing keys, and that
 * save then load keeps items, their fields and their order of use.
 */
package com.MiraLor.cardib.latestsongs.allsongsoffline;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {

    /**
     * Sets the name and the flag, then creates a real empty file in the map's directory so that an
     * eviction has a file to delete.
     */
    private static void addDownloaded(AudioCacheMap map, String key) throws Exception {
        map.setFileName(key, key + ".mp3");
        map.setDownloaded(key, true);
        File dir = new File(map.getDirectory());
        dir.mkdirs();
        new File(dir, key + ".mp3").createNewFile();
    }

    @Test
    public void evictionDropsLeastRecentlyUsedAndDeletesItsFile() throws Exception {
        List<String> deleted = new ArrayList<>();
        // Capacity 2. The callback records key, path and result as one string so the whole call
        // can be compared at once.
        AudioCacheMap map = new AudioCacheMap(2, (key, path, result) -> deleted.add(key + " " + path + " " + result));
        addDownloaded(map, "a");
        addDownloaded(map, "b");
        assertTrue(map.isDownloaded("a")); // a is now used after b
        // A third key overflows capacity 2 and evicts b, the key used least recently.
        map.setStatus("c", CacheItem.Status.QUEUED);
        // The deletion is reported later, so the runner is driven until the callback has fired,
        // with a limit of 5000.
        new ServiceRunner().runUntil(() -> !deleted.isEmpty(), 5000);
        File b = new File(map.getDirectory(), "b.mp3");
        assertEquals("[b " + b.getPath() + " true]", deleted.toString());
        assertFalse(b.exists());
        assertFalse(map.contains("b"));
        assertTrue(map.contains("a") && map.contains("c"));
        assertTrue(new File(map.getDirectory(), "a.mp3").exists());
    }

    @Test
    public void fileNamesComeFromLastSegmentAndAreUniqueInMap() {
        AudioCacheMap map = new AudioCacheMap(8, null);
        String first = "http://h/one/song.mp3", second = "http://h/two/song.mp3?x=1";
        // The name is the URL's last path segment with the query dropped, so both URLs here give
        // song.mp3.
        assertEquals("song.mp3", map.createFileName(first));
        map.setFileName(first, "song.mp3");
        assertEquals("song.mp3", map.createFileName(first)); // its own name is no clash
        assertEquals("song-1.mp3", map.createFileName(second));
        map.setFileName(second, "song-1.mp3");
        // song.mp3 and song-1.mp3 are both taken, so the next free suffix is 2, joined to the
        // map's directory.
        assertEquals(new File(map.getDirectory(), "song-2.mp3").getPath(), map.getDownloadPath("http://h/song.mp3"));
        // The segment is percent-decoded, and an empty one falls back to "audio".
        assertEquals("my song", map.createFileName("http://h/my%20song"));
        assertEquals("audio", map.createFileName("http://h/"));
    }

    @Test
    public void mergeAddsItemsAndKeepsOnlyThisMapsDownloadedOnConflict() throws Exception {
        AudioCacheMap map = new AudioCacheMap(8, null), other = new AudioCacheMap(8, null);
        addDownloaded(map, "kept");
        map.setStatus("replaced", CacheItem.Status.ERROR);
        other.setStatus("kept", CacheItem.Status.QUEUED);
        other.setStatus("replaced", CacheItem.Status.DOWNLOADING);
        other.setStatus("added", CacheItem.Status.QUEUED);
        // kept is downloaded in this map, so its own item wins. replaced is not downloaded, so the
        // other map's DOWNLOADING wins. added is new and is taken as it is.
        map.merge(other);
        assertTrue(map.isDownloaded("kept"));
        assertEquals(CacheItem.Status.READY, map.getStatus("kept"));
        assertEquals(CacheItem.Status.DOWNLOADING, map.getStatus("replaced"));
        assertEquals(CacheItem.Status.QUEUED, map.getStatus("added"));
    }

    @Test
    public void saveAndLoadKeepItemsAndTheirOrder() throws Exception {
        AudioCacheMap map = new AudioCacheMap(8, null);
        map.setProgressAndStatus("old", 10, CacheItem.Status.ERROR);
        addDownloaded(map, "new");
        map.setProgressAndStatus("new", 100, CacheItem.Status.DOWNLOADED);
        map.save(RuntimeEnvironment.getApplication(), "order");

        AudioCacheMap loaded = new AudioCacheMap(8, null);
        loaded.load(RuntimeEnvironment.getApplication(), "order");
        CacheItem item = loaded.getItem("new");
        assertEquals("new.mp3 true 100 DOWNLOADED", item.fileName + " " + item.downloaded + " " + item.progress + " " + item.status);
        item = loaded.getItem("old");
        assertEquals(" false 10 ERROR", item.fileName + " " + item.downloaded + " " + item.progress + " " + item.status);

        // old was added first, so loading into capacity 2 and adding a third key shows that the
        // load restored the order of use.
        AudioCacheMap small = new AudioCacheMap(2, null);
        small.load(RuntimeEnvironment.getApplication(), "order");
        small.setStatus("third", CacheItem.Status.QUEUED);
        assertFalse(small.contains("old")); // still the least recently used
        assertTrue(small.contains("new"));
    }
}
