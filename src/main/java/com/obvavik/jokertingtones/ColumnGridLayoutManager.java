package com.obvavik.jokertingtones;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * A RecyclerView LayoutManager with a variable number of columns.<br></br>
 * <p>
 * When variable columns are enabled, the column count is adjusted to the width of the RecyclerView, choosing the number of columns whose
 * width comes closest to the preferred item width, while not being less than the default number of columns.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * Mirrors the count last passed to setSpanCount.
     */
    protected int spanCount;
    /**
     * The count given to the constructor, the starting count for each recompute.
     */
    private final int defaultSpanCount;
    /**
     * Weak so the layout manager never keeps a RecyclerView alive. It holds null while detached,
     * which makes computeSpanCount fall back to its argument.
     */
    protected WeakReference<RecyclerView> recyclerViewRef;

    /**
     * @param context
     *          The context to use.
     * @param defaultSpanCount
     *          The default number of columns.
     */
    public ColumnGridLayoutManager(final Context context, final int defaultSpanCount) {
        super(context, defaultSpanCount);
        this.defaultSpanCount = defaultSpanCount;
        recyclerViewRef = new WeakReference<>(null);
    }

    /**
     * Returns defaultSpanCount when detached, before the first layout, or when variable columns
     * are off. defaultSpanCount must be positive, since it divides the screen width.
     */
    protected final int computeSpanCount(final int defaultSpanCount) {
        final RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView == null) {
            return defaultSpanCount;
        }

        final int recyclerViewWidth = recyclerView.getWidth();
        if (recyclerViewWidth == 0) {
            // The required width hasn't been set yet.
            // Add an OnGlobalLayoutListener, which will be called back when the width has been set, so we can set the span count to something sane.
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new SpanCountUpdater(recyclerView));
            return defaultSpanCount;
        }

        final Context context = recyclerView.getContext();
        int newSpanCount;

        if (DisplayUtils.useVariableColumns(context)) {
            newSpanCount = defaultSpanCount;
            int minimumDifference = Integer.MAX_VALUE;
            int previousDifference = Integer.MAX_VALUE;
            // Example: a 1080-pixel screen with 2 default columns prefers 540-pixel items. In a
            // 1600-pixel view, 2 columns give 800 (off by 260), 3 give 533 (off by 7) and 4 give
            // 400 (off by 140). The search stops there and picks 3.
            final int preferredItemWidth = DisplayUtils.getScreenWidth(context) / defaultSpanCount;
            int tempSpanCount;
            int difference;

            // At most nine counts are tried, defaultSpanCount through defaultSpanCount + 8, so the
            // result never falls below the default.
            for (int i = 0; i < 9; i++) {
                tempSpanCount = defaultSpanCount + i;
                difference = Math.abs((recyclerViewWidth / tempSpanCount) - preferredItemWidth);
                if (difference < minimumDifference) {
                    newSpanCount = tempSpanCount;
                    minimumDifference = difference;
                } else if (difference > previousDifference) {
                    // We have found the number of columns that is closest to preferredItemWidth,
                    // and we have passed that minimum value.
                    break;
                }
                previousDifference = difference;
            }
        } else {
            newSpanCount = defaultSpanCount;
        }
        return newSpanCount;
    }

    /**
     * Called by RecyclerView when it starts observing this LayoutManager.
     *
     * @param view
     *          The RecyclerView instance which started observing this LayoutManager
     */
    @Override
    public void onAttachedToWindow(final RecyclerView view) {
        super.onAttachedToWindow(view);

        recyclerViewRef = new WeakReference<>(view);
        setSpanCount(computeSpanCount(defaultSpanCount));
    }

    /**
     * Called by RecyclerView when it stops observing this LayoutManager.
     *
     * @param view
     *          The RecyclerView instance which stopped observing this LayoutManager
     * @param recycler
     *          The recycler to use if you prefer to recycle your children instead of keeping them around.
     */
    @Override
    public void onDetachedFromWindow(final RecyclerView view, final android.support.v7.widget.RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);

        recyclerViewRef = new WeakReference<>(null);
    }

    /**
     * Set the number of columns to lay out items in the RecyclerView.
     *
     * @param newSpanCount
     *          Span count for the new, changed GridLayoutManager
     */
    @Override
    public void setSpanCount(final int newSpanCount) {
        super.setSpanCount(newSpanCount);
        spanCount = newSpanCount;
    }

    protected final class SpanCountUpdater implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        public SpanCountUpdater(final RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        /**
         * Callback method to be invoked when the global layout state or the visibility of views within the view tree changes.
         */
        @SuppressWarnings({ "deprecation", "synthetic-access" })
        @Override
        public final void onGlobalLayout() {
            // Removes itself first so it runs only once. removeOnGlobalLayoutListener exists only
            // from API 16; older versions need the deprecated name.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            ((GridLayoutManager) recyclerView.getLayoutManager()).setSpanCount(ColumnGridLayoutManager.this.computeSpanCount(defaultSpanCount));
        }
    }
}
