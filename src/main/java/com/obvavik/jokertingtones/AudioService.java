package com.obvavik.jokertingtones;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps the playlists that may be played, by id. The playlist managers tell it of each playlist
 * they load and of each expanded playlist, which replaces the one of its id.
 */
public final class AudioService {

    static final Map<String, Playlist> playlists = new ConcurrentHashMap<>();

    private AudioService() {
    }

    static void onPlaylistLoaded(final Playlist playlist) {
        playlists.put(playlist.id, playlist);
    }

    static void onPlaylistExpanded(final Playlist playlist) {
        playlists.put(playlist.id, playlist);
    }
}
