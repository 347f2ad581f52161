/*
 * Drives the player activity in Robolectric, running each service it starts through ServiceRunner
 * so that playlist work and its local broadcasts finish before the track grid is checked. In the
 * first test, the first launch expands the bundled playlist resources into the grid and writes a
 * playlist file. A second launch then queues exactly one service and shows the same titles. The
 * second test writes its own three-track playlist file and clicks each track in turn: one with
 * tags, one without, and one whose file does not exist. It checks the dialogs, fields, title and
 * toast that each click leaves.
 */
package com.obvavik.jokertingtones;

import static com.obvavik.jokertingtones.ServiceRunner.app;
import static com.obvavik.jokertingtones.ServiceRunner.await;
import static com.obvavik.jokertingtones.ServiceRunner.nextStarted;
import static com.obvavik.jokertingtones.ServiceRunner.run;
import static com.obvavik.jokertingtones.ServiceRunner.runStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class PlayerScreenTest {

    /**
     * Waits, idling the main looper on each turn, until the grid holds one child view per expected
     * track.
     */
    private static RecyclerView grid(final Audioplayer_1604044023_16507fe8c2 screen, final int tracks) {
        final RecyclerView grid = screen.findViewById(R.id.track_grid);
        await(() -> grid.getChildCount() == tracks);
        return grid;
    }

    /**
     * Expects the item at that position to be laid out and to be a TextView; otherwise the null
     * holder or the cast fails.
     */
    private static String text(final RecyclerView grid, final int position) {
        return ((TextView) grid.findViewHolderForAdapterPosition(position).itemView).getText().toString();
    }

    @Test
    public void theFirstStartExpandsTheBundledPlaylistAndTheNextLoadsIt() {
        final String[] titles = app().getResources().getStringArray(R.array.playlist_titles);
        final ActivityController<Audioplayer_1604044023_16507fe8c2> first = Robolectric.buildActivity(Audioplayer_1604044023_16507fe8c2.class).setup();
        // Runs the services the activity started, and any they start in turn, before the grid is
        // checked.
        runStarted();
        final RecyclerView firstGrid = grid(first.get(), titles.length);
        assertEquals(titles[0], text(firstGrid, 0));
        assertEquals(titles[2], text(firstGrid, 2));
        assertTrue(app().getFileStreamPath(Audioplayer_1604044023_16507fe8c2.PLAYLIST_FILENAME).exists());
        first.destroy();

        final ActivityController<Audioplayer_1604044023_16507fe8c2> second = Robolectric.buildActivity(Audioplayer_1604044023_16507fe8c2.class).setup();
        // Runs the one service the second launch queues; the next assertion shows that no other
        // was started.
        run(nextStarted());
        assertNull(nextStarted());
        assertEquals(titles[1], text(grid(second.get(), titles.length), 1));
        second.destroy();
    }

    @Test
    public void choosingATrackShowsItsInfo() throws Exception {
        final File tagged = File.createTempFile("tagged", ".mp3");
        final File untagged = File.createTempFile("untagged", ".mp3");
        // The shadow retriever only returns metadata registered for a path, so the untagged file
        // yields an empty artist and genre, and the tagged one an empty album.
        ShadowMediaMetadataRetriever.addMetadata(tagged.getPath(), MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Joker");
        ShadowMediaMetadataRetriever.addMetadata(tagged.getPath(), MediaMetadataRetriever.METADATA_KEY_GENRE, "Comedy");
        // Written before the activity starts so that its load reads these three tracks; mode 0 is
        // Context.MODE_PRIVATE.
        try (FileOutputStream out = app().openFileOutput(Audioplayer_1604044023_16507fe8c2.PLAYLIST_FILENAME, 0)) {
            out.write(("<playlist id=\"p\" name=\"P\">"
                    + "<track source=\"" + tagged.getPath() + "\" title=\"Tagged\"/>"
                    + "<track source=\"" + untagged.getPath() + "\" title=\"Untagged\"/>"
                    + "<track source=\"/no/such.mp3\" title=\"Missing\"/></playlist>").getBytes(StandardCharsets.UTF_8));
        }
        final ActivityController<Audioplayer_1604044023_16507fe8c2> controller = Robolectric.buildActivity(Audioplayer_1604044023_16507fe8c2.class).setup();
        final Audioplayer_1604044023_16507fe8c2 screen = controller.get();
        runStarted();
        final RecyclerView grid = grid(screen, 3);

        grid.findViewHolderForAdapterPosition(0).itemView.performClick();
        // Right after the click, dialog id 3 is a ProgressDialog; once the info is shown, that
        // dialog is removed and dialog id 2 holds the tags.
        assertTrue(shadowOf(screen).getDialogById(3) instanceof ProgressDialog);
        await(() -> screen.trackInfoShown);
        assertNull(shadowOf(screen).getDialogById(3));
        assertEquals(2, (int) shadowOf(screen).getLastShownDialogId());
        final AlertDialog tags = (AlertDialog) shadowOf(screen).getDialogById(2);
        assertTrue(shadowOf(tags).getMessage().toString().contains("Genre: Comedy"));
        assertEquals("The Joker", screen.trackArtist);
        assertEquals("", screen.trackAlbum);
        assertEquals("Comedy", screen.trackGenre);
        assertEquals("Tagged", screen.getTitle().toString());

        grid.findViewHolderForAdapterPosition(1).itemView.performClick();
        // trackInfoShown is still true from the first track, so the wait is on trackSource
        // changing to the second file.
        await(() -> untagged.getPath().equals(screen.trackSource));
        assertEquals("", screen.trackArtist);
        assertEquals("", screen.trackGenre);
        assertTrue(screen.trackInfoShown);
        // An empty artist still prints its label, followed straight by the line break.
        assertTrue(shadowOf((AlertDialog) shadowOf(screen).getDialogById(2)).getMessage().toString().contains("Artist: \n"));
        assertEquals("Untagged", screen.getTitle().toString());

        grid.findViewHolderForAdapterPosition(2).itemView.performClick();
        // The missing file still shows the progress dialog first; the failure then ends in a
        // toast, the dialog's removal and a recorded trackInfoError.
        assertTrue(shadowOf(screen).getDialogById(3).isShowing());
        await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(app().getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(screen).getDialogById(3));
        assertNotNull(screen.trackInfoError);
        controller.destroy();
    }
}
