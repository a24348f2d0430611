/*
 * Builds MainActivity and prints each item of its list to standard output, asserting nothing.
 */
package com.calnovio;

import android.widget.ListView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() {
        ListView list = Robolectric.buildActivity(MainActivity.class).setup().get().getListView();
        for (int i = 0; i < list.getCount(); i++) {
            System.out.println(list.getItemAtPosition(i));
        }
    }
}
