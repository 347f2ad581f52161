/*
 * A Runnable for the player screen that ends its track info progress dialog and reports the
 * failure.
 */
package com.obvavik.jokertingtones;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast.
 */
final class Audioplayer_1591968302_cb3952435f_ShowFailureToast implements Runnable {
    final Audioplayer_1604044023_16507fe8c2 owner;

    Audioplayer_1591968302_cb3952435f_ShowFailureToast(final Audioplayer_1604044023_16507fe8c2 owner) {
        this.owner = owner;
    }
    
    @Override
    public final void run() {
        // removeDialog also discards the stored dialog, so the next showDialog(3) builds a new
        // one.
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
