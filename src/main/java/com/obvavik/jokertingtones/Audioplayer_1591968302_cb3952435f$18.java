package com.obvavik.jokertingtones;

/**
 * Same result as the details listener, but with every detail field blank. Here prepareTrackDialog runs
 * before the fields are set.
 */
final class Audioplayer_1591968302_cb3952435f$18 implements Runnable {
    final Audioplayer_1604044023_16507fe8c2 this$0;
    final AudioItem val$selectedItem;

    Audioplayer_1591968302_cb3952435f$18(final Audioplayer_1604044023_16507fe8c2 this$0, final AudioItem val$selectedItem) {
        this.this$0 = this$0;
        this.val$selectedItem = val$selectedItem;
    }
    
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Audioplayer_1604044023_16507fe8c2.resetTrackDetails(this.this$0);
        Audioplayer_1604044023_16507fe8c2.prepareTrackDialog(this.this$0);
        this.this$0.trackTitle = this.val$selectedItem.title;
        this.this$0.trackArtist = "";
        this.this$0.trackAlbum = "";
        this.this$0.trackGenre = "";
        this.this$0.trackComment = "";
        this.this$0.trackSource = this.val$selectedItem.source;
        Audioplayer_1604044023_16507fe8c2.refreshDisplay(this.this$0);
        this.this$0.trackInfoShown = true;
        this.this$0.showDialog(2);
    }
}
