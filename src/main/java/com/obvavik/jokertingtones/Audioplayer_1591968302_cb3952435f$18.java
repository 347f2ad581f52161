package com.obvavik.jokertingtones;

/**
 * Same result as the details listener, but with every detail field blank. Here access$5500 runs
 * before the fields are set.
 */
final class Audioplayer_1591968302_cb3952435f$18 implements Runnable {
    final Audioplayer_1591968302_cb3952435f this$0;
    final AudioItem val$selectedItem;

    Audioplayer_1591968302_cb3952435f$18(final Audioplayer_1591968302_cb3952435f this$0, final AudioItem val$selectedItem) {
        this.this$0 = this$0;
        this.val$selectedItem = val$selectedItem;
    }
    
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Audioplayer_1591968302_cb3952435f.access$5300(this.this$0);
        Audioplayer_1591968302_cb3952435f.access$5500(this.this$0);
        this.this$0.infoTitle = this.val$selectedItem.title;
        this.this$0.infoArtist = "";
        this.this$0.infoAlbum = "";
        this.this$0.infoGenre = "";
        this.this$0.infoComment = "";
        this.this$0.infoPath = this.val$selectedItem.path;
        Audioplayer_1591968302_cb3952435f.access$5100(this.this$0);
        this.this$0.showingInfo = true;
        this.this$0.showDialog(2);
    }
}
