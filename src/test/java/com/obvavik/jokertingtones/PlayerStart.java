/*
 * Runs as a test but asserts nothing. It finds the launcher activity through the package manager,
 * starts it, runs the services it queued, and prints the title and the grid's item texts. It then
 * clicks the first item and prints whether a toast or the track info dialog followed.
 */
package com.obvavik.jokertingtones;

import static com.obvavik.jokertingtones.ServiceRunner.app;
import static com.obvavik.jokertingtones.ServiceRunner.await;
import static com.obvavik.jokertingtones.ServiceRunner.runStarted;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app's launcher activity in Robolectric, its host, runs the services it starts, and
 * prints what the screen shows; then chooses the first track. Run it with
 * {@code mvn -B test -Dtest=PlayerStart}.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerStart {

    @Test
    public void start() throws Exception {
        final Intent launch = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        // The class is resolved by name from the launch intent's component; asSubclass throws
        // ClassCastException if it is not an Activity.
        final Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        final Activity screen = Robolectric.buildActivity(launcher, launch).setup().get();
        runStarted();
        final RecyclerView grid = screen.findViewById(R.id.track_grid);
        await(() -> grid.getChildCount() > 0);

        System.out.println("Started " + launcher.getSimpleName() + ": \"" + screen.getTitle() + "\", " + grid.getChildCount() + " tracks");
        // Only the item views the RecyclerView has laid out are its children, so a long playlist
        // may print fewer lines than it has tracks.
        for (int i = 0; i < grid.getChildCount(); i++) {
            System.out.println("  " + ((TextView) grid.getChildAt(i)).getText());
        }
        grid.getChildAt(0).performClick();
        // Either outcome ends the wait; the cast assumes the launcher is the player activity
        // class.
        await(() -> ShadowToast.getTextOfLatestToast() != null || ((Audioplayer_1604044023_16507fe8c2) screen).trackInfoShown);
        System.out.println("Chose \"" + ((TextView) grid.getChildAt(0)).getText() + "\": "
                + (ShadowToast.getTextOfLatestToast() != null ? "toast \"" + ShadowToast.getTextOfLatestToast() + "\"" : "track info dialog"));
    }
}
