/*
 * Checks that binding a CustomCheckboxPreference removes the single-line limit from a TextView
 * with the id android.R.id.title, so a long title can wrap. A TextView with any other id is left
 * single-line.
 */
package com.obvavik.jokertingtones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.support.v7.preference.PreferenceViewHolder;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CustomCheckboxPreferenceTest {

    @Test
    public void bindingLetsTheTitleWrapAndLeavesOtherLayoutsAlone() {
        final Context context = RuntimeEnvironment.getApplication();
        final CustomCheckboxPreference preference = new CustomCheckboxPreference(context);
        preference.setTitle("A title long enough to need a second line");

        final LinearLayout withTitle = new LinearLayout(context);
        final TextView title = new TextView(context);
        title.setId(android.R.id.title);
        title.setSingleLine(true);
        withTitle.addView(title);
        // Integer.MAX_VALUE is what getMaxLines reports once the line limit has been lifted.
        preference.onBindViewHolder(PreferenceViewHolder.createInstanceForTests(withTitle));
        assertEquals(Integer.MAX_VALUE, title.getMaxLines());

        // This layout has no view with the title id, so binding must not touch its TextView, which
        // keeps one line.
        final LinearLayout withoutTitle = new LinearLayout(context);
        final TextView other = new TextView(context);
        other.setSingleLine(true);
        withoutTitle.addView(other);
        preference.onBindViewHolder(PreferenceViewHolder.createInstanceForTests(withoutTitle));
        assertEquals(1, other.getMaxLines());
        assertTrue(other.isSingleLine());
    }
}
