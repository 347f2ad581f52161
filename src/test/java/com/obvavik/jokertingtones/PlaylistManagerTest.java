/*
 * Exercises the playlist manager services by starting them with intents through ServiceRunner. It
 * then checks the local broadcasts a runner records, the playlist reached through the managers'
 * static accessors, files in app storage, and AudioService.playlists. It covers loading, expanding
 * the bundled resource arrays, saving, cancelling, stale and malformed files, and status queries
 * read from shared preferences. It also runs the same save, load and expand paths on two other
 * manager classes. JUnit builds a new instance per test, so each test gets a fresh runner, which
 * tearDown unregisters.
 */
package com.obvavik.jokertingtones;

import static com.obvavik.jokertingtones.ServiceRunner.app;
import static com.obvavik.jokertingtones.ServiceRunner.await;
import static com.obvavik.jokertingtones.ServiceRunner.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Extra keys share this prefix; the last two tests use it with the other manager classes too,
     * so all three read the same extra names.
     */
    private static final String X = "com.obvavik.jokertingtones.PlaylistManager.extra.";
    /**
     * Actions are built as PREFIX plus action. and a name, and broadcasts as PREFIX plus
     * broadcast. and a name. The status test also uses PREFIX without its last character as the
     * shared preferences name.
     */
    private static final String PREFIX = Audioplayer_1604044023_16507fe8c2_PlaylistManager.getPrefix();
    /**
     * Two tracks, with id p1 and metadata m, so a load can be checked field by field.
     */
    private static final String SAVED_XML = "<playlist id=\"p1\" name=\"Saved\" metadata=\"m\">"
            + "<track source=\"/a.mp3\" title=\"A\" description=\"first\" type=\"audio/mpeg\"/>"
            + "<track source=\"/b.mp3\" title=\"B\" description=\"second\" type=\"audio/mpeg\"/></playlist>";
    /**
     * A playlist element with a song child and no track elements or name, which the main manager
     * reports as ERROR_LOADING.
     */
    private static final String BAD_XML = "<playlist id=\"p\"><song/></playlist>";

    /**
     * Records the five broadcasts the main manager sends; the tests index into received in the
     * order they arrive.
     */
    private final ServiceRunner runner = new ServiceRunner(
            PREFIX + "broadcast.PLAYLIST_LOADED", PREFIX + "broadcast.PLAYLIST_NOT_LOADED",
            PREFIX + "broadcast.PLAYLIST_EXPANDED", PREFIX + "broadcast.PLAYLIST_SAVED", PREFIX + "broadcast.ERROR");

    @After
    public void tearDown() {
        runner.close();
    }

    /**
     * Mode 0 is Context.MODE_PRIVATE, which replaces any earlier contents of the file.
     */
    private static void writeFile(final String filename, final String text) throws Exception {
        try (FileOutputStream out = app().openFileOutput(filename, 0)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * Returns the last recorded broadcast once the service has stopped itself; if nothing was ever
     * recorded, the index is -1 and get throws.
     */
    private Intent load(final String filename) {
        run(Audioplayer_1604044023_16507fe8c2_PlaylistManager.createLoadIntent(app(), filename));
        return runner.received.get(runner.received.size() - 1);
    }

    /**
     * Gives the playlist a settings value and one track, so a save and load round trip can be
     * checked on both.
     */
    private static Playlist playlistWithTracks(final String id) {
        final Playlist playlist = new Playlist(id, "Mine");
        playlist.settings = "s";
        playlist.tracks.add(new AudioItem("/x.mp3", "X", "ex", "audio/mpeg"));
        return playlist;
    }

    @Test
    public void loadsASavedPlaylist() throws Exception {
        writeFile("saved.xml", SAVED_XML);
        final Intent loaded = load("saved.xml");

        assertEquals(PREFIX + "broadcast.PLAYLIST_LOADED", loaded.getAction());
        assertEquals("p1", loaded.getStringExtra(X + "PLAYLIST_ID"));
        final Playlist playlist = Audioplayer_1604044023_16507fe8c2_PlaylistManager.getLoadedPlaylist();
        assertEquals("m", playlist.metadata);
        assertEquals(2, playlist.tracks.size());
        assertEquals("B", playlist.tracks.get(1).title);
        assertEquals("/b.mp3", playlist.tracks.get(1).source);
        // Loading also registers the playlist in AudioService.playlists under its id.
        assertTrue(AudioService.playlists.containsKey("p1"));
    }

    @Test
    public void expandsTheLoadedPlaylistAndSavesIt() {
        // Expanding works on the loaded playlist. It fills it from four parallel resource arrays
        // and registers it under its id. It sends PLAYLIST_EXPANDED and then PLAYLIST_SAVED for
        // the named file, in that order.
        Audioplayer_1604044023_16507fe8c2_PlaylistManager.setLoadedPlaylist(new Playlist("bundled", "Bundled"));
        run(Audioplayer_1604044023_16507fe8c2_PlaylistManager.createExpandIntent(app(), R.array.playlist_files,
                R.array.playlist_titles, R.array.playlist_descriptions, R.array.playlist_types, "expanded.xml"));

        assertEquals(PREFIX + "broadcast.PLAYLIST_EXPANDED", runner.received.get(0).getAction());
        assertEquals("bundled", runner.received.get(0).getStringExtra(X + "PLAYLIST_ID"));
        assertEquals(PREFIX + "broadcast.PLAYLIST_SAVED", runner.received.get(1).getAction());
        final String[] titles = app().getResources().getStringArray(R.array.playlist_titles);
        assertEquals(titles.length, AudioService.playlists.get("bundled").tracks.size());

        // Clearing the loaded playlist first shows that the next values, including the name
        // Bundled, come from expanded.xml.
        Audioplayer_1604044023_16507fe8c2_PlaylistManager.setLoadedPlaylist(null);
        load("expanded.xml");
        final Playlist playlist = Audioplayer_1604044023_16507fe8c2_PlaylistManager.getLoadedPlaylist();
        assertEquals(titles.length, playlist.tracks.size());
        assertEquals(titles[0], playlist.tracks.get(0).title);
        assertEquals("Bundled", playlist.name);
    }

    @Test
    public void savesTheLoadedPlaylistOnlyWithAFilename() {
        Audioplayer_1604044023_16507fe8c2_PlaylistManager.setLoadedPlaylist(playlistWithTracks("mine"));
        // The save intent is built by hand from the action name and the FILENAME extra.
        run(new Intent(PREFIX + "action.SAVE", null, app(), Audioplayer_1604044023_16507fe8c2_PlaylistManager.class)
                .putExtra(X + "FILENAME", "mine.xml"));
        assertEquals(PREFIX + "broadcast.PLAYLIST_SAVED", runner.received.get(0).getAction());
        assertTrue(app().getFileStreamPath("mine.xml").exists());

        // Without FILENAME the save fails with an ERROR broadcast whose STATUS is ERROR_SAVING.
        run(new Intent(PREFIX + "action.SAVE", null, app(), Audioplayer_1604044023_16507fe8c2_PlaylistManager.class));
        assertEquals(PREFIX + "broadcast.ERROR", runner.received.get(1).getAction());
        assertEquals("ERROR_SAVING", runner.received.get(1).getStringExtra(X + "STATUS"));

        // Reloading mine.xml shows that the settings and the track source survived the save.
        Audioplayer_1604044023_16507fe8c2_PlaylistManager.setLoadedPlaylist(null);
        load("mine.xml");
        final Playlist playlist = Audioplayer_1604044023_16507fe8c2_PlaylistManager.getLoadedPlaylist();
        assertEquals("s", playlist.settings);
        assertEquals("/x.mp3", playlist.tracks.get(0).source);
    }

    @Test
    public void requestsAfterACancelReportCancelled() throws Exception {
        writeFile("saved.xml", SAVED_XML);
        Audioplayer_1604044023_16507fe8c2_PlaylistManager.setLoadedPlaylist(new Playlist("bundled", "Bundled"));
        // One service instance gets three start commands, with ids 1 to 3: CANCEL first, then a
        // load and an expand. After the cancel each request reports a CANCELLED status, and the
        // expand never writes expanded.xml.
        final ServiceController<Audioplayer_1604044023_16507fe8c2_PlaylistManager> manager = Robolectric.buildService(
                Audioplayer_1604044023_16507fe8c2_PlaylistManager.class,
                new Intent(PREFIX + "action.CANCEL", null, app(), Audioplayer_1604044023_16507fe8c2_PlaylistManager.class))
                .create().startCommand(0, 1);
        manager.withIntent(Audioplayer_1604044023_16507fe8c2_PlaylistManager.createLoadIntent(app(), "saved.xml")).startCommand(0, 2);
        manager.withIntent(Audioplayer_1604044023_16507fe8c2_PlaylistManager.createExpandIntent(app(), R.array.playlist_files,
                R.array.playlist_titles, R.array.playlist_descriptions, R.array.playlist_types, "expanded.xml")).startCommand(0, 3);
        // The broadcasts arrive later, so this waits until both are recorded, with await idling
        // the main looper to deliver them.
        await(() -> runner.received.size() >= 2);

        assertEquals("CANCELLED_LOADING", runner.received.get(0).getStringExtra(X + "STATUS"));
        assertEquals("CANCELLED_EXPANDING", runner.received.get(1).getStringExtra(X + "STATUS"));
        assertEquals(PREFIX + "broadcast.ERROR", runner.received.get(1).getAction());
        assertFalse(app().getFileStreamPath("expanded.xml").exists());
    }

    @Test
    public void missingStaleAndMalformedFilesAreNotLoaded() throws Exception {
        // A file that does not exist gives NOT_FOUND; this is received[0], so the stale checks
        // below read indexes 1 and 2.
        assertEquals("NOT_FOUND", load("missing.xml").getStringExtra(X + "STATUS"));

        writeFile("old.xml", SAVED_XML);
        // The file is made two days old: 2 × 24 × 3600 × 1000 = 172,800,000 ms, far past the
        // one-hour limit of 3,600,000 ms set next.
        assertTrue(app().getFileStreamPath("old.xml").setLastModified(System.currentTimeMillis() - 2 * 24 * 3600 * 1000L));
        run(Audioplayer_1604044023_16507fe8c2_PlaylistManager.createLoadIntent(app(), "old.xml").putExtra(X + "MAX_AGE_MILLISECS", 3600 * 1000L));
        assertEquals("STALE", runner.received.get(1).getStringExtra(X + "STATUS"));
        // createLoadIntent must put in its own MAX_AGE_MILLISECS extra. With the extra removed,
        // the two-day-old file is STALE, while the unchanged intent two steps on loads it.
        final Intent withoutMaxAge = Audioplayer_1604044023_16507fe8c2_PlaylistManager.createLoadIntent(app(), "old.xml");
        withoutMaxAge.removeExtra(X + "MAX_AGE_MILLISECS");
        run(withoutMaxAge);
        assertEquals("STALE", runner.received.get(2).getStringExtra(X + "STATUS"));
        assertTrue(load("old.xml").getAction().endsWith("PLAYLIST_LOADED"));

        writeFile("bad.xml", BAD_XML);
        final Intent bad = load("bad.xml");
        assertEquals(PREFIX + "broadcast.PLAYLIST_NOT_LOADED", bad.getAction());
        assertEquals("ERROR_LOADING", bad.getStringExtra(X + "STATUS"));
        // After a failed load the stored status no longer reports loading.
        assertFalse(Audioplayer_1604044023_16507fe8c2_PlaylistManager.isLoading(app()));
    }

    @Test
    public void expandingNothingFailsAndStatusChecksReadTheStoredStatus() {
        // With no loaded playlist there is nothing to expand, so the request ends in
        // ERROR_EXPANDING and isExpanding is false afterwards.
        Audioplayer_1604044023_16507fe8c2_PlaylistManager.setLoadedPlaylist(null);
        run(Audioplayer_1604044023_16507fe8c2_PlaylistManager.createExpandIntent(app(), R.array.playlist_files,
                R.array.playlist_titles, R.array.playlist_descriptions, R.array.playlist_types, "expanded.xml"));
        assertEquals("ERROR_EXPANDING", runner.received.get(0).getStringExtra(X + "STATUS"));
        assertFalse(Audioplayer_1604044023_16507fe8c2_PlaylistManager.isExpanding(app()));

        // Writing STATUS straight into the preferences file named by PREFIX minus its last
        // character shows what the checks read. EXPANDING makes all three report true, while
        // SAVING makes only isSaving true.
        app().getSharedPreferences(PREFIX.substring(0, PREFIX.length() - 1), 0).edit().putString("STATUS", "EXPANDING").commit();
        assertTrue(Audioplayer_1604044023_16507fe8c2_PlaylistManager.isExpanding(app()));
        assertTrue(Audioplayer_1604044023_16507fe8c2_PlaylistManager.isLoading(app()));
        assertTrue(Audioplayer_1604044023_16507fe8c2_PlaylistManager.isSaving(app()));
        app().getSharedPreferences(PREFIX.substring(0, PREFIX.length() - 1), 0).edit().putString("STATUS", "SAVING").commit();
        assertFalse(Audioplayer_1604044023_16507fe8c2_PlaylistManager.isLoading(app()));
        assertTrue(Audioplayer_1604044023_16507fe8c2_PlaylistManager.isSaving(app()));
    }

    @Test
    public void theOtherManagersSaveAndLoadAgain() {
        // A second runner records the PLAYLIST_LOADED broadcasts of both other managers; the first
        // names its action by a constant, the second by getKeyPrefix.
        final ServiceRunner others = new ServiceRunner(
                Audioplayer_1591968301_924a798d58_PlaylistManager.BROADCAST_PLAYLIST_LOADED,
                Audioplayer_1591968302_cb3952435f_PlaylistManager.getKeyPrefix() + "broadcast.PLAYLIST_LOADED");

        // A save and then a load with the first other manager, whose action prefix comes from
        // getActionPrefix; clearing the current playlist between them shows that the reload reads
        // one.xml.
        Audioplayer_1591968301_924a798d58_PlaylistManager.setCurrentPlaylist(playlistWithTracks("one"));
        run(new Intent(Audioplayer_1591968301_924a798d58_PlaylistManager.getActionPrefix() + "action.SAVE", null, app(),
                Audioplayer_1591968301_924a798d58_PlaylistManager.class).putExtra(X + "FILENAME", "one.xml"));
        Audioplayer_1591968301_924a798d58_PlaylistManager.setCurrentPlaylist(null);
        run(Audioplayer_1591968301_924a798d58_PlaylistManager.createLoadIntent(app(), "one.xml"));
        assertEquals("one", others.received.get(0).getStringExtra(X + "PLAYLIST_ID"));
        assertEquals("X", Audioplayer_1591968301_924a798d58_PlaylistManager.getCurrentPlaylist().tracks.get(0).title);

        // The same round trip on the second manager, this time checking that the settings survive.
        Audioplayer_1591968302_cb3952435f_PlaylistManager.setCurrentPlaylist(playlistWithTracks("two"));
        run(new Intent(Audioplayer_1591968302_cb3952435f_PlaylistManager.getKeyPrefix() + "action.SAVE", null, app(),
                Audioplayer_1591968302_cb3952435f_PlaylistManager.class).putExtra(X + "FILENAME", "two.xml"));
        Audioplayer_1591968302_cb3952435f_PlaylistManager.setCurrentPlaylist(null);
        run(Audioplayer_1591968302_cb3952435f_PlaylistManager.createLoadIntent(app(), "two.xml"));
        assertEquals("two", others.received.get(1).getStringExtra(X + "PLAYLIST_ID"));
        assertEquals("s", Audioplayer_1591968302_cb3952435f_PlaylistManager.getCurrentPlaylist().settings);
        others.close();
    }

    /**
     * Builds the main manager's expand intent for its extras, then retargets the action and class
     * to another manager, which reads the same extra names.
     */
    private static Intent expandIntent(final String prefix, final Class<?> manager) {
        return Audioplayer_1604044023_16507fe8c2_PlaylistManager.createExpandIntent(app(), R.array.playlist_files,
                R.array.playlist_titles, R.array.playlist_descriptions, R.array.playlist_types, "expanded.xml")
                .setAction(prefix + "action.EXPAND").setClass(app(), manager);
    }

    @Test
    public void theOtherManagersHandTheExpandedPlaylistOnAndEndAFailedLoad() throws Exception {
        // The number of tracks the bundled resource arrays expand to.
        final int tracks = app().getResources().getStringArray(R.array.playlist_titles).length;
        writeFile("bad.xml", BAD_XML);

        Audioplayer_1591968301_924a798d58_PlaylistManager.setCurrentPlaylist(new Playlist("one", "One"));
        run(expandIntent(Audioplayer_1591968301_924a798d58_PlaylistManager.getActionPrefix(), Audioplayer_1591968301_924a798d58_PlaylistManager.class));
        // The expanded tracks are registered in AudioService.playlists under the current
        // playlist's id.
        assertEquals(tracks, AudioService.playlists.get("one").tracks.size());
        run(Audioplayer_1591968301_924a798d58_PlaylistManager.createLoadIntent(app(), "bad.xml"));
        // Loading the malformed file must end with the loading status cleared.
        assertFalse(Audioplayer_1591968301_924a798d58_PlaylistManager.isLoading(app()));

        Audioplayer_1591968302_cb3952435f_PlaylistManager.setCurrentPlaylist(new Playlist("two", "Two"));
        run(expandIntent(Audioplayer_1591968302_cb3952435f_PlaylistManager.getKeyPrefix(), Audioplayer_1591968302_cb3952435f_PlaylistManager.class));
        assertEquals(tracks, AudioService.playlists.get("two").tracks.size());
        run(Audioplayer_1591968302_cb3952435f_PlaylistManager.createLoadIntent(app(), "bad.xml"));
        assertFalse(Audioplayer_1591968302_cb3952435f_PlaylistManager.isLoading(app()));
    }
}
