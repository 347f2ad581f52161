package com.obvavik.jokertingtones;

/**
 * Fills the info fields for the selected item, then swaps dialog 3 for dialog 2.
 */
final class Audioplayer_1591968302_cb3952435f$17 implements DetailsCallback {
    final Audioplayer_1604044023_16507fe8c2 this$0;
    final AudioItem val$selectedItem;

    Audioplayer_1591968302_cb3952435f$17(final Audioplayer_1604044023_16507fe8c2 this$0, final AudioItem val$selectedItem) {
        this.this$0 = this$0;
        this.val$selectedItem = val$selectedItem;
    }
    
    @Override
    public final void onDetailsLoaded(final TrackDetails details) {
        this.this$0.removeDialog(3);
        Audioplayer_1604044023_16507fe8c2.resetTrackDetails(this.this$0);
        this.this$0.trackTitle = this.val$selectedItem.title;
        // When there are no details, the fields are blanked so values from an earlier item are not
        // shown.
        if (details != null) {
            this.this$0.trackArtist = details.artist;
            this.this$0.trackAlbum = details.album;
            this.this$0.trackGenre = details.genre;
        }
        else {
            this.this$0.trackArtist = "";
            this.this$0.trackAlbum = "";
            this.this$0.trackGenre = "";
        }
        // The comment is always cleared, even when details exist.
        this.this$0.trackComment = "";
        this.this$0.trackSource = this.val$selectedItem.source;
        Audioplayer_1604044023_16507fe8c2.refreshDisplay(this.this$0);
        this.this$0.trackInfoShown = true;
        Audioplayer_1604044023_16507fe8c2.prepareTrackDialog(this.this$0);
        this.this$0.showDialog(2);
    }
}
