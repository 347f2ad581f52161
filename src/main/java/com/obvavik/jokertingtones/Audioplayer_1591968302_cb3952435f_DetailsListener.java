/*
 * Fills the owner's track fields from the item and the loaded details, then refreshes the owner
 * and shows its track dialog; the owner and item are fixed at construction.
 */
package com.obvavik.jokertingtones;

final class Audioplayer_1591968302_cb3952435f_DetailsListener implements DetailsCallback {
    final Audioplayer_1604044023_16507fe8c2 owner;
    final AudioItem item;

    Audioplayer_1591968302_cb3952435f_DetailsListener(final Audioplayer_1604044023_16507fe8c2 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void onDetailsLoaded(final TrackDetails details) {
        this.owner.removeDialog(3);
        Audioplayer_1604044023_16507fe8c2.resetTrackDetails(this.owner);
        this.owner.trackTitle = this.item.title;
        // Null details leave artist, album and genre as "" rather than null, the same "" that
        // TrackDetails uses for a missing value.
        if (details != null) {
            this.owner.trackArtist = details.artist;
            this.owner.trackAlbum = details.album;
            this.owner.trackGenre = details.genre;
        }
        else {
            this.owner.trackArtist = "";
            this.owner.trackAlbum = "";
            this.owner.trackGenre = "";
        }
        // The comment is always cleared and the source taken from the item, whatever the details
        // hold.
        this.owner.trackComment = "";
        this.owner.trackSource = this.item.source;
        Audioplayer_1604044023_16507fe8c2.refreshDisplay(this.owner);
        this.owner.trackInfoShown = true;
        Audioplayer_1604044023_16507fe8c2.prepareTrackDialog(this.owner);
        this.owner.showDialog(2);
    }
}
