package com.obvavik.jokertingtones;

/**
 * Receives a track's details on the main thread.
 */
public interface DetailsCallback {
    void onDetailsLoaded(TrackDetails details);
}
