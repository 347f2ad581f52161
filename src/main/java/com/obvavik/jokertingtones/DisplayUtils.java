package com.obvavik.jokertingtones;

import android.content.Context;

/**
 * Display facts that ColumnGridLayoutManager bases its column count on.
 */
final class DisplayUtils {

    private DisplayUtils() {
    }

    /**
     * True when the column count follows the width of the RecyclerView (res/values/bools.xml).
     */
    static boolean useVariableColumns(final Context context) {
        return context.getResources().getBoolean(R.bool.use_variable_columns);
    }

    /**
     * The width of the display in pixels.
     */
    static int getScreenWidth(final Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
