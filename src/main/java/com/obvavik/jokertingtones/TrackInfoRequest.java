package com.obvavik.jokertingtones;

import android.media.MediaMetadataRetriever;

import java.io.File;

/**
 * Reads the tags of a track's file with the platform's MediaMetadataRetriever. It blocks, so it
 * runs off the main thread; the callback is called on that thread.
 */
public class TrackInfoRequest {

    public interface TrackInfoCallback {
        /**
         * @param code
         *          -1 when there is no such file, -3 when the retriever cannot read it
         */
        void onFailure(String message, int code);

        void onTrackInfo(TrackInfo info);
    }

    private final String source;
    private final TrackInfoCallback callback;

    public TrackInfoRequest(final String source, final TrackInfoCallback callback) {
        this.source = source;
        this.callback = callback;
    }

    /**
     * @return true when the callback got the track info, false after onFailure
     */
    public boolean execute() {
        if ((source == null) || !new File(source).isFile()) {
            callback.onFailure("No such file: " + source, -1);
            return false;
        }
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        final TrackInfo info;
        try {
            retriever.setDataSource(source);
            info = new TrackInfo(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE));
        } catch (RuntimeException e) {
            callback.onFailure(String.valueOf(e.getMessage()), -3);
            return false;
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
        callback.onTrackInfo(info);
        return true;
    }
}
