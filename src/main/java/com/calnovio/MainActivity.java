/*
 * Lists five titles from string resources. Taps on the first three open the activities in SCREENS
 * by position, and the other two call runIntent on a new Googleplay_1616465114_146cf4c848 or
 * Googleplay_1616465197_830d6890df.
 */
package com.calnovio;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

public class MainActivity extends ListActivity {
    private static final Class<?>[] SCREENS = {Audioplayer_1616462177_075c97eb12.class,
            Audioplayer_1616464111_acfe84d308.class, Audioplayer_1616464582_d4b22f1ba6.class};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The order of these titles must match SCREENS and the position checks in onListItemClick.
        setListAdapter(new ArrayAdapter<CharSequence>(this, android.R.layout.simple_list_item_1, new CharSequence[] {
                getText(R.string.Audioplayer_1616462177_075c97eb12_title), getText(R.string.Audioplayer_1616464111_acfe84d308_title),
                getText(R.string.Audioplayer_1616464582_d4b22f1ba6_title), getText(R.string.Googleplay_1616465114_146cf4c848_title),
                getText(R.string.Googleplay_1616465197_830d6890df_title)}));
    }

    @Override
    protected void onListItemClick(ListView listView, View view, int position, long id) {
        // Positions 0 to 2 index SCREENS; 3 goes to the first branch below, and any later position
        // goes to the last one.
        if (position < SCREENS.length) {
            startActivity(new Intent(this, SCREENS[position]));
        } else if (position == 3) {
            new Googleplay_1616465114_146cf4c848().runIntent(this);
        } else {
            new Googleplay_1616465197_830d6890df().runIntent(this);
        }
    }
}
