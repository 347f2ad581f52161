/*
 * Playlist is plain data; PlaylistIo and PlaylistExpander are jobs that produce or store one and
 * share Job's state. read parses the XML into a new Playlist that replaces the job's field only at
 * the end, and write serializes the job's playlist. The expander appends tracks from parallel
 * arrays before build copies the four properties. Each job moves through LoaderState by advance,
 * which has no effect once the state is CANCELLED, and the loops check isCancelled between tracks.
 */
package com.obvavik.jokertingtones;

import android.content.Context;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its id, name, four free-form properties and its tracks. It is stored in one of the
 * app's files as XML:
 * <pre>
 * &lt;playlist id="..." name="..." metadata="..." settings="..." attributes="..." extras="..."&gt;
 *     &lt;track source="..." title="..." description="..." type="..."/&gt;
 * &lt;/playlist&gt;
 * </pre>
 */
public class Playlist {
    /**
     * Read back as null when the file has no such attribute.
     */
    public final String id;
    public final String name;
    /**
     * Null properties are left out of the file and read back as null; an empty string is written
     * and read back empty.
     */
    public String metadata;
    public String settings;
    public String attributes;
    public String extras;
    /**
     * Kept in file order; the list is final but its contents change.
     */
    public final List<AudioItem> tracks = new ArrayList<>();

    public Playlist(final String id, final String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * A read or a write goes from STARTING to RUNNING to DONE, or ends FAILED or CANCELLED. A cancel
     * is set from another thread and is never overwritten.
     */
    abstract static class Job {
        /**
         * Volatile so that a cancel set on another thread is seen by the loops in read and
         * addTracks.
         */
        volatile PlaylistIo.LoaderState state = PlaylistIo.LoaderState.STARTING;

        final synchronized void advance(final PlaylistIo.LoaderState next) {
            // Once CANCELLED the state stays; for example, a cancel during read still leaves
            // CANCELLED after advance(DONE).
            if (state != PlaylistIo.LoaderState.CANCELLED) {
                state = next;
            }
        }

        boolean isStarting() {
            return state == PlaylistIo.LoaderState.STARTING;
        }

        boolean isRunning() {
            return state == PlaylistIo.LoaderState.RUNNING;
        }

        boolean isCancelled() {
            return state == PlaylistIo.LoaderState.CANCELLED;
        }
    }

    /**
     * Reads a playlist from, or writes one to, the app's file of the given name.
     */
    public static class PlaylistIo extends Job {

        /**
         * Nested here but used by Job for both jobs.
         */
        enum LoaderState {
            STARTING, RUNNING, DONE, FAILED, CANCELLED
        }

        /**
         * The last-modified time of the file read.
         */
        long fileTimestamp;
        /**
         * For a write, the playlist given; for a read, null until a read reaches its end.
         */
        private Playlist playlist;

        /**
         * To read a playlist.
         */
        PlaylistIo() {
        }

        /**
         * To write this playlist.
         */
        PlaylistIo(final Playlist playlist) {
            this.playlist = playlist;
        }

        boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        Playlist getPlaylist(final Context context) {
            return playlist;
        }

        /**
         * A cancel is seen between tracks; XML that can't be parsed ends with hasFailed().
         *
         * @throws java.io.FileNotFoundException when there is no such file
         */
        void read(final Context context, final String filename) throws IOException {
            // openFileInput throws before advance, so a missing file leaves the state STARTING.
            try (FileInputStream in = context.openFileInput(filename)) {
                advance(LoaderState.RUNNING);
                fileTimestamp = context.getFileStreamPath(filename).lastModified();
                final XmlPullParser parser = Xml.newPullParser();
                parser.setInput(in, "UTF-8");
                // Skips the declaration and whitespace; a root other than playlist throws
                // XmlPullParserException and ends FAILED.
                parser.nextTag();
                parser.require(XmlPullParser.START_TAG, null, "playlist");
                final Playlist read = new Playlist(parser.getAttributeValue(null, "id"), parser.getAttributeValue(null, "name"));
                read.metadata = parser.getAttributeValue(null, "metadata");
                read.settings = parser.getAttributeValue(null, "settings");
                read.attributes = parser.getAttributeValue(null, "attributes");
                read.extras = parser.getAttributeValue(null, "extras");
                // nextTag gives END_TAG at the closing playlist tag, which ends the loop; the
                // nextTag at the end of the body steps over each track's end tag.
                while ((parser.nextTag() == XmlPullParser.START_TAG) && !isCancelled()) {
                    parser.require(XmlPullParser.START_TAG, null, "track");
                    read.tracks.add(new AudioItem(parser.getAttributeValue(null, "source"), parser.getAttributeValue(null, "title"),
                            parser.getAttributeValue(null, "description"), parser.getAttributeValue(null, "type")));
                    parser.nextTag();
                }
                // Also runs after a cancel, so getPlaylist then returns the tracks read so far
                // while the state stays CANCELLED.
                playlist = read;
                advance(LoaderState.DONE);
            } catch (XmlPullParserException e) {
                advance(LoaderState.FAILED);
            }
        }

        void write(final Context context, final String filename) throws IOException {
            // RUNNING is set before the file is opened; an IOException leaves it RUNNING.
            advance(LoaderState.RUNNING);
            // MODE_PRIVATE replaces any earlier content of the file.
            try (FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                final XmlSerializer serializer = Xml.newSerializer();
                serializer.setOutput(out, "UTF-8");
                serializer.startDocument("UTF-8", true);
                serializer.startTag(null, "playlist");
                attribute(serializer, "id", playlist.id);
                attribute(serializer, "name", playlist.name);
                attribute(serializer, "metadata", playlist.metadata);
                attribute(serializer, "settings", playlist.settings);
                attribute(serializer, "attributes", playlist.attributes);
                attribute(serializer, "extras", playlist.extras);
                for (final AudioItem track : playlist.tracks) {
                    serializer.startTag(null, "track");
                    attribute(serializer, "source", track.source);
                    attribute(serializer, "title", track.title);
                    attribute(serializer, "description", track.description);
                    attribute(serializer, "type", track.type);
                    serializer.endTag(null, "track");
                }
                serializer.endTag(null, "playlist");
                serializer.endDocument();
            }
            // DONE only once the stream is closed.
            advance(LoaderState.DONE);
        }

        private static void attribute(final XmlSerializer serializer, final String name, final String value) throws IOException {
            if (value != null) {
                serializer.attribute(null, name, value);
            }
        }
    }

    /**
     * Builds a playlist from string arrays, one track per file. A cancel is seen between tracks.
     */
    public static class PlaylistExpander extends Job {
        String metadata;
        String settings;
        String attributes;
        String extras;
        private final Playlist playlist;

        PlaylistExpander(final String id, final String name) {
            playlist = new Playlist(id, name);
        }

        /**
         * Each call appends. titles, descriptions and types must be at least as long as files.
         * With three files and a cancel after the first add, one track is added.
         */
        PlaylistExpander addTracks(final String[] files, final String[] titles, final String[] descriptions, final String[] types) {
            advance(PlaylistIo.LoaderState.RUNNING);
            for (int i = 0; (i < files.length) && !isCancelled(); i++) {
                playlist.tracks.add(new AudioItem(files[i], titles[i], descriptions[i], types[i]));
            }
            return this;
        }

        /**
         * After a cancel the playlist is still returned with its tracks so far, and the state
         * stays CANCELLED.
         */
        Playlist build() {
            playlist.metadata = metadata;
            playlist.settings = settings;
            playlist.attributes = attributes;
            playlist.extras = extras;
            advance(PlaylistIo.LoaderState.DONE);
            return playlist;
        }

        void cancel() {
            // Set directly, not by advance, so it overrides any state.
            state = PlaylistIo.LoaderState.CANCELLED;
        }
    }
}
