/*
 * Callback for one TrackInfoRequest about an AudioItem. The info read is passed, with the owner
 * and the item, to the owner's static updateTrackInfo, while a failure only sets the owner's
 * trackInfoError.
 */
package com.obvavik.jokertingtones;

final class Audioplayer_1604044023_16507fe8c2_TrackInfoListener implements TrackInfoRequest.TrackInfoCallback {
  final Audioplayer_1604044023_16507fe8c2 owner;
  final AudioItem item;

  Audioplayer_1604044023_16507fe8c2_TrackInfoListener(Audioplayer_1604044023_16507fe8c2 owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onFailure(String message, int code) {
    // Only codes -3 and -1 store the message in trackInfoError; other failure codes are dropped
    // here.
    if(code == -3 || code == -1) {
      // These are the two codes TrackInfoRequest sends.
      this.owner.trackInfoError = message;
    }
  }

  @Override
  public final void onTrackInfo(TrackInfo info) {
    Audioplayer_1604044023_16507fe8c2.updateTrackInfo(this.owner, this.item, info);
  }
}
