/*
 * Takes the result of a details lookup for one AudioItem, fills the owner's track fields and shows
 * dialog 2. Title and source always come from the item; album, artist and genre come from the
 * details, or are blank when the result is null, and the comment is always empty.
 */
package com.obvavik.jokertingtones;

final class Audioplayer_1604044023_16507fe8c2_DetailsListener implements DetailsCallback {
  final Audioplayer_1604044023_16507fe8c2 owner;
  final AudioItem item;

  Audioplayer_1604044023_16507fe8c2_DetailsListener(Audioplayer_1604044023_16507fe8c2 owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onDetailsLoaded(TrackDetails details) {
    // Dialog 3 is removed and the fields reset before filling, so nothing from an earlier track
    // survives.
    this.owner.removeDialog(3);
    Audioplayer_1604044023_16507fe8c2.resetTrackDetails(this.owner);
    if(details != null) {
      this.owner.trackTitle = this.item.title;
      this.owner.trackAlbum = details.album;
      this.owner.trackArtist = details.artist;
      this.owner.trackGenre = details.genre;
      this.owner.trackComment = "";
      this.owner.trackSource = this.item.source;
      Audioplayer_1604044023_16507fe8c2.refreshDisplay(this.owner);
      this.owner.trackInfoShown = true;
      Audioplayer_1604044023_16507fe8c2.prepareTrackDialog(this.owner);
      this.owner.showDialog(2);
    } else {
      this.owner.trackTitle = this.item.title;
      this.owner.trackAlbum = "";
      this.owner.trackArtist = "";
      this.owner.trackGenre = "";
      this.owner.trackComment = "";
      this.owner.trackSource = this.item.source;
      Audioplayer_1604044023_16507fe8c2.refreshDisplay(this.owner);
      this.owner.trackInfoShown = true;
      Audioplayer_1604044023_16507fe8c2.prepareTrackDialog(this.owner);
      this.owner.showDialog(2);
    }
  }
}
