/*
 * Tests that ColumnGridLayoutManager sets its span count from the width of the RecyclerView it is
 * attached to, asking for 2 columns and getting 3 on a 1600-pixel-wide view. The first test
 * attaches to a view that is already laid out, then detaches and reattaches, and the count is
 * worked out again on the new attach. The second attaches before layout, so the requested count
 * holds until the main looper runs the layout pass.
 */
package com.obvavik.jokertingtones;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.robolectric.Shadows.shadowOf;

/**
 * At mdpi one dp is one pixel, so the pixel sizes given below are also the dp sizes.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1080dp-h1920dp-mdpi")
public class ColumnGridLayoutManagerTest {

    private RecyclerView recyclerViewIn(final Activity activity) {
        final RecyclerView recyclerView = new RecyclerView(activity);
        activity.setContentView(recyclerView, new FrameLayout.LayoutParams(1600, 400));
        return recyclerView;
    }

    @Test
    public void attachedToALaidOutViewPicksTheClosestColumnCount() {
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final RecyclerView recyclerView = recyclerViewIn(activity);
        // Idling the main looper runs the layout pass, so the view has its 1600-pixel width before
        // the manager is attached.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1600, recyclerView.getWidth());

        final ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 2);
        recyclerView.setLayoutManager(manager);
        assertEquals(3, manager.getSpanCount());

        // With no view attached, computeSpanCount(2) gives back the requested 2 unchanged.
        recyclerView.setLayoutManager(null);
        assertEquals(2, manager.computeSpanCount(2));
        recyclerView.setLayoutManager(manager);
        assertEquals(3, manager.getSpanCount());
    }

    @Test
    public void aViewWithoutWidthGetsTheDefaultUntilTheLayoutListenerRuns() {
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final FrameLayout content = new FrameLayout(activity);
        activity.setContentView(content);
        shadowOf(Looper.getMainLooper()).idle();

        final RecyclerView recyclerView = new RecyclerView(activity);
        final ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 2);
        recyclerView.setLayoutManager(manager);
        content.addView(recyclerView, new FrameLayout.LayoutParams(1600, 400));
        // The view has not been laid out yet, so its width is zero and the requested 2 columns
        // stay.
        assertEquals(2, manager.getSpanCount());

        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, manager.getSpanCount());
    }
}
