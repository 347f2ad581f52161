package com.obvavik.jokertingtones;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * CheckBoxPreference whose title can wrap onto several lines instead of staying on one. The
 * constructors only forward to super, so it can be inflated from XML or built in code with any of
 * the standard signatures. onBindViewHolder is final, so subclasses can't bring back a single-line
 * title.
 */
public class CustomCheckboxPreference extends CheckBoxPreference {

    /**
     * Perform inflation from XML and apply a class-specific base style from a theme attribute or style resource.
     *
     * @param context
     *          The Context the view is running in, through which it can access the current theme, resources, etc.
     * @param attrs
     *          The attributes of the XML tag that is inflating the view.
     * @param defStyleAttr
     *          An attribute in the current theme that contains a reference to a style resource that supplies default values for the view.
     *          Can be 0 to not look for defaults.
     */
    public CustomCheckboxPreference(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Perform inflation from XML.
     *
     * @param context
     *          The Context the view is running in, through which it can access the current theme, resources, etc.
     * @param attrs
     *          The attributes of the XML tag that is inflating the view.
     */
    public CustomCheckboxPreference(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * @param context
     *          The Context the view is running in, through which it can access the current theme, resources, etc.
     */
    public CustomCheckboxPreference(final Context context) {
        super(context);
    }

    /**
     * Constructor that is called when inflating a view from XML. This variant includes a defStyleAttr parameter that supports Material Design themes and
     * a defStyleRes.
     *
     * @param context
     *          The Context the view is running in, through which it can access the current theme, resources, etc.
     * @param attrs
     *          The attributes of the XML tag that is inflating the view.
     * @param defStyleAttr
     *          An attribute in the current theme that contains a reference to a style resource that supplies default values for the view. Can be 0 to not
     *          look for defaults.
     * @param defStyleRes
     *          A resource identifier of a style resource that supplies default values for the view, used only if defStyleAttr is 0 or can not be found in
     *          the theme. Can be 0 to not look for defaults.
     */
    public CustomCheckboxPreference(final Context context, final AttributeSet attrs, final int defStyleAttr, final int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Lets the title wrap over several lines.
     */
    @Override
    public final void onBindViewHolder(final PreferenceViewHolder preferenceViewHolder) {
        super.onBindViewHolder(preferenceViewHolder);

        // Runs after super.onBindViewHolder, so it acts on the title view as super left it. A
        // layout without an android.R.id.title view is left unchanged.
        final TextView titleView = (TextView) preferenceViewHolder.findViewById(android.R.id.title);
        if (titleView != null) {
            titleView.setSingleLine(false);
        }
    }
}
