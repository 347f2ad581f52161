/*
 * Robolectric tests of AudioCacheMap. One checks that a full map evicts its least recently used
 * key, deletes that key's file and reports the deletion to the listener. The other checks that a
 * merge lets the other map's items replace equal keys and that createFileName avoids names already
 * in use.
 */
package com.obvavik.jokertingtones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {

    @Test
    public void aNewKeyBeyondTheSizeEvictsTheLeastRecentlyUsedAndDeletesItsFile() throws Exception {
        final List<String> deleted = new ArrayList<>();
        // Capacity 2; each deletion is recorded as the name, path and delete result in one string.
        final AudioCacheMap map = new AudioCacheMap(2, (name, path, result) -> deleted.add(name + " " + path + " " + result));
        map.setFileName("a", "a.mp3");
        map.setFileName("b", "b.mp3");
        final File b = new File(map.getPath("b"));
        b.getParentFile().mkdirs();
        assertTrue(b.createNewFile());

        // Counts as a use of a, so b becomes the least recently used.
        map.isCached("a");
        // A third key beyond capacity 2 evicts b.
        map.setStatus("c", CacheItem.CacheStatus.QUEUED);

        assertFalse(map.contains("b"));
        assertTrue(map.contains("a"));
        assertFalse(b.exists());
        assertEquals(List.of("b " + b.getPath() + " true"), deleted);
    }

    @Test
    public void mergedItemsWinAndFileNamesStayUnique() {
        final AudioCacheMap map = new AudioCacheMap(10, null);
        map.setStatus("both", CacheItem.CacheStatus.ERROR);
        map.setStatus("mine", CacheItem.CacheStatus.READY);
        final AudioCacheMap other = new AudioCacheMap(10, null);
        other.setStatus("both", CacheItem.CacheStatus.DOWNLOADED);
        other.setFileName("theirs", "tone.mp3");

        map.merge(other);
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, map.getStatus("both"));
        assertEquals(CacheItem.CacheStatus.READY, map.getStatus("mine"));
        assertEquals("tone.mp3", map.getName("theirs"));

        // tone.mp3 is held by theirs after the merge, so another URL ending in tone.mp3 gets a
        // different name that keeps .mp3.
        final String name = map.createFileName("http://host/other/tone.mp3");
        assertNotEquals("tone.mp3", name);
        assertTrue(name.endsWith(".mp3"));
    }
}
