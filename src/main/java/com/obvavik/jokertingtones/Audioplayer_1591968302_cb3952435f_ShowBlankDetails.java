/*
 * A Runnable for the player screen that shows dialog 2 for an item whose file has no artist, album
 * or genre. It closes the progress dialog, resets the fields and fills in only the title and
 * source.
 */
package com.obvavik.jokertingtones;

/**
 * Same result as the details listener, but with every detail field blank. Here prepareTrackDialog runs
 * before the fields are set.
 */
final class Audioplayer_1591968302_cb3952435f_ShowBlankDetails implements Runnable {
    final Audioplayer_1604044023_16507fe8c2 owner;
    final AudioItem item;

    Audioplayer_1591968302_cb3952435f_ShowBlankDetails(final Audioplayer_1604044023_16507fe8c2 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Audioplayer_1604044023_16507fe8c2.resetTrackDetails(this.owner);
        // Dialog 2 is only built from the fields at showDialog(2), so discarding it before the
        // fields are set still shows this item's values.
        Audioplayer_1604044023_16507fe8c2.prepareTrackDialog(this.owner);
        this.owner.trackTitle = this.item.title;
        this.owner.trackArtist = "";
        this.owner.trackAlbum = "";
        this.owner.trackGenre = "";
        this.owner.trackComment = "";
        this.owner.trackSource = this.item.source;
        Audioplayer_1604044023_16507fe8c2.refreshDisplay(this.owner);
        // Set after resetTrackDetails, which cleared it, so it is true only once the fields are
        // filled.
        this.owner.trackInfoShown = true;
        this.owner.showDialog(2);
    }
}
