package com.obvavik.jokertingtones;

/**
 * Listener bound to the item selected when the track info load started.
 */
final class Audioplayer_1591968302_cb3952435f$16 implements TrackInfoLoader.Listener {
    final Audioplayer_1591968302_cb3952435f this$0;
    final AudioItem val$selectedItem;

    Audioplayer_1591968302_cb3952435f$16(final Audioplayer_1591968302_cb3952435f this$0, final AudioItem val$selectedItem) {
        this.this$0 = this$0;
        this.val$selectedItem = val$selectedItem;
    }
    
    @Override
    public final void onInfoLoaded(final TrackInfo trackInfo) {
        Audioplayer_1591968302_cb3952435f.access$3300(this.this$0, this.val$selectedItem, trackInfo);
    }
    
    @Override
    public final void onLoadError(final String message, final int n) {
        // Only codes -3 and -1 keep the message in lastError; other codes are ignored.
        if (n == -3 || n == -1) {
            this.this$0.lastError = message;
        }
    }
}
