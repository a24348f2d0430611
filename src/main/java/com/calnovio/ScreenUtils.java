/*
 * Reads the screen size class and a dimension from the context's resources.
 */
package com.calnovio;

import android.content.Context;
import android.content.res.Configuration;

final class ScreenUtils {
    static boolean isLargeScreen(Context context) {
        // The mask keeps only the size bits; the size constants rise from small to xlarge, so both
        // large and xlarge pass the comparison.
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    static int getPreferredColumnWidth(Context context) {
        return context.getResources().getDimensionPixelSize(R.dimen.preferred_column_width);
    }
}
