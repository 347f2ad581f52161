/*
 * Shows dialog 2 for one AudioItem with only title and source filled and the rest blank, like the
 * listener's null-result branch.
 */
package com.obvavik.jokertingtones;

final class Audioplayer_1604044023_16507fe8c2_ShowBlankDetails implements Runnable {
  final Audioplayer_1604044023_16507fe8c2 owner;
  final AudioItem item;

  Audioplayer_1604044023_16507fe8c2_ShowBlankDetails(Audioplayer_1604044023_16507fe8c2 owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void run() {
    this.owner.removeDialog(3);
    Audioplayer_1604044023_16507fe8c2.resetTrackDetails(this.owner);
    // Unlike the listener, prepareTrackDialog runs here before the fields are set.
    Audioplayer_1604044023_16507fe8c2.prepareTrackDialog(this.owner);
    this.owner.trackTitle = this.item.title;
    this.owner.trackAlbum = "";
    this.owner.trackArtist = "";
    this.owner.trackGenre = "";
    this.owner.trackComment = "";
    this.owner.trackSource = this.item.source;
    Audioplayer_1604044023_16507fe8c2.refreshDisplay(this.owner);
    this.owner.trackInfoShown = true;
    this.owner.showDialog(2);
  }
}
