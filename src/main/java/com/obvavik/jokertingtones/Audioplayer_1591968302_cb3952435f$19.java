package com.obvavik.jokertingtones;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast.
 */
final class Audioplayer_1591968302_cb3952435f$19 implements Runnable {
    final Audioplayer_1604044023_16507fe8c2 this$0;

    Audioplayer_1591968302_cb3952435f$19(final Audioplayer_1604044023_16507fe8c2 this$0) {
        this.this$0 = this$0;
    }
    
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
