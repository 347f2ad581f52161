package com.obvavik.jokertingtones;

/**
 * Listener bound to the item selected when the track info load started.
 */
final class Audioplayer_1591968302_cb3952435f$16 implements TrackInfoRequest.TrackInfoCallback {
    final Audioplayer_1604044023_16507fe8c2 this$0;
    final AudioItem val$selectedItem;

    Audioplayer_1591968302_cb3952435f$16(final Audioplayer_1604044023_16507fe8c2 this$0, final AudioItem val$selectedItem) {
        this.this$0 = this$0;
        this.val$selectedItem = val$selectedItem;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        Audioplayer_1604044023_16507fe8c2.updateTrackInfo(this.this$0, this.val$selectedItem, trackInfo);
    }
    
    @Override
    public final void onFailure(final String message, final int n) {
        // Only codes -3 and -1 keep the message in trackInfoError; other codes are ignored.
        if (n == -3 || n == -1) {
            this.this$0.trackInfoError = message;
        }
    }
}
