/*
 * Relays a TrackInfoRequest's outcome for one item to its owner: the info goes to the owner's
 * update together with the item, and a failure sets the owner's error only for the two codes
 * TrackInfoRequest produces.
 */
package com.obvavik.jokertingtones;

final class Audioplayer_1591968302_cb3952435f_TrackInfoListener implements TrackInfoRequest.TrackInfoCallback {
    final Audioplayer_1604044023_16507fe8c2 owner;
    final AudioItem item;

    Audioplayer_1591968302_cb3952435f_TrackInfoListener(final Audioplayer_1604044023_16507fe8c2 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        Audioplayer_1604044023_16507fe8c2.updateTrackInfo(this.owner, this.item, trackInfo);
    }
    
    @Override
    public final void onFailure(final String message, final int code) {
        // Only codes -3 and -1 keep the message in trackInfoError; other codes are ignored.
        if (code == -3 || code == -1) {
            // A later failure with either code overwrites the stored message.
            this.owner.trackInfoError = message;
        }
    }
}
