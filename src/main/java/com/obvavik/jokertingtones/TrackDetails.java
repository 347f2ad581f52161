package com.obvavik.jokertingtones;

/**
 * A track's artist, album and genre as the track info dialog shows them ("" for a missing one).
 */
public class TrackDetails {
    public final String artist;
    public final String album;
    public final String genre;

    public TrackDetails(final String artist, final String album, final String genre) {
        this.artist = artist;
        this.album = album;
        this.genre = genre;
    }
}
