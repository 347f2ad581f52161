/*
 * Runnable that removes the owner's dialog 3 and then shows the unable_to_get_track_info string as
 * a long toast, with the owner as the toast's context.
 */
package com.obvavik.jokertingtones;

import android.widget.Toast;

final class Audioplayer_1604044023_16507fe8c2_ShowFailureToast implements Runnable {
  final Audioplayer_1604044023_16507fe8c2 owner;

  Audioplayer_1604044023_16507fe8c2_ShowFailureToast(Audioplayer_1604044023_16507fe8c2 owner) {
    this.owner = owner;
  }

  @Override
  public final void run() {
    this.owner.removeDialog(3);
    // Dialog 3 is removed first, as in the other track-info callbacks.
    Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
