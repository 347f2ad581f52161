package com.obvavik.jokertingtones;

/**
 * Fills the info fields for the selected item, then swaps dialog 3 for dialog 2.
 */
final class Audioplayer_1591968302_cb3952435f$17 implements TrackDetailsListener {
    final Audioplayer_1591968302_cb3952435f this$0;
    final AudioItem val$selectedItem;

    Audioplayer_1591968302_cb3952435f$17(final Audioplayer_1591968302_cb3952435f this$0, final AudioItem val$selectedItem) {
        this.this$0 = this$0;
        this.val$selectedItem = val$selectedItem;
    }
    
    @Override
    public final void onDetailsLoaded(final TrackDetails details) {
        this.this$0.removeDialog(3);
        Audioplayer_1591968302_cb3952435f.access$5300(this.this$0);
        this.this$0.infoTitle = this.val$selectedItem.title;
        // When there are no details, the fields are blanked so values from an earlier item are not
        // shown.
        if (details != null) {
            this.this$0.infoArtist = details.artist;
            this.this$0.infoAlbum = details.album;
            this.this$0.infoGenre = details.genre;
        }
        else {
            this.this$0.infoArtist = "";
            this.this$0.infoAlbum = "";
            this.this$0.infoGenre = "";
        }
        // The comment is always cleared, even when details exist.
        this.this$0.infoComment = "";
        this.this$0.infoPath = this.val$selectedItem.path;
        Audioplayer_1591968302_cb3952435f.access$5100(this.this$0);
        this.this$0.showingInfo = true;
        Audioplayer_1591968302_cb3952435f.access$5500(this.this$0);
        this.this$0.showDialog(2);
    }
}
