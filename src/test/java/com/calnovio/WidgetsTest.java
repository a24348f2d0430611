/*
 * Checks the app's custom widgets and its Glide setup, one concern per test, each in a freshly
 * built plain Activity. The grid tests run the same layout on a large and a normal screen, chosen
 * by the Config qualifier, because the column count depends on screen size.
 */
package com.calnovio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import androidx.preference.PreferenceViewHolder;
import androidx.recyclerview.widget.ConcatAdapter;
import androidx.recyclerview.widget.RecyclerView;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * Starts the grid at span 1 in a list three preferred column widths wide and returns its span
     * count after both layouts.
     */
    private int spanCountAtThreePreferredWidths() {
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new ColumnGridLayoutManager(activity, 1));
        int width = 3 * activity.getResources().getDimensionPixelSize(R.dimen.preferred_column_width);
        // Sets the list as content twice, idling after each, as happens when the view is attached
        // again after a rotation.
        for (int attached = 0; attached < 2; attached++) { // the second time as after a rotation
            activity.setContentView(list, new ViewGroup.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT));
            shadowOf(Looper.getMainLooper()).idle();
        }
        return ((ColumnGridLayoutManager) list.getLayoutManager()).getSpanCount();
    }

    @Test
    @Config(qualifiers = "large")
    public void largeScreenGridFitsColumnsOfThePreferredWidth() {
        // Three preferred widths fit, so the span count on a large screen must become 3.
        assertEquals(3, spanCountAtThreePreferredWidths());
    }

    @Test
    public void normalScreenGridKeepsItsSpanCount() {
        // On a normal screen the span count of 1 passed to the constructor is kept.
        assertEquals(1, spanCountAtThreePreferredWidths());
    }

    @Test
    public void detachedRecyclerViewLetsGoOfItsAdapter() {
        DetachingRecyclerView list = new DetachingRecyclerView(activity);
        list.setAdapter(new ConcatAdapter());
        activity.setContentView(list);
        ((ViewGroup) list.getParent()).removeView(list);
        // Taking the view out of its parent detaches it, after which it must hold no adapter.
        assertNull(list.getAdapter());
    }

    @Test
    public void boundCheckboxPreferenceTitleIsNotSingleLine() {
        View view = LayoutInflater.from(activity).inflate(androidx.preference.R.layout.preference, null);
        // createInstanceForTests wraps the inflated preference layout, so onBindViewHolder can run
        // without a list around it.
        new CustomCheckboxPreference(activity).onBindViewHolder(PreferenceViewHolder.createInstanceForTests(view));
        assertFalse(((TextView) view.findViewById(android.R.id.title)).isSingleLine());
    }

    @Test
    public void glideDecodesWithArgb8888() {
        Glide glide = Glide.get(RuntimeEnvironment.getApplication());
        // decodeFormat is read by reflection from the Glide instance, and must be
        // PREFER_ARGB_8888.
        assertEquals(DecodeFormat.PREFER_ARGB_8888, ReflectionHelpers.getField(glide, "decodeFormat"));
    }
}
