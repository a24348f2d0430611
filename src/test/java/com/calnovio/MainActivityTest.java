/*
 * Checks that MainActivity's list entries start the right screens and store links. tap clicks a
 * list position and returns the activity it started, or null. viewed turns that into the action
 * and uri. handles registers a resolver so that a view intent for that uri counts as openable.
 */
package com.calnovio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * JUnit makes a new instance for every test, so each test gets a freshly set-up activity.
     */
    private final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

    private Intent tap(int position) {
        activity.getListView().performItemClick(null, position, position);
        return shadowOf(activity).getNextStartedActivity();
    }

    private String viewed(int position) {
        Intent intent = tap(position);
        return intent.getAction() + " " + intent.getDataString();
    }

    private void handles(String uri) {
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)), new ResolveInfo());
    }

    @Test
    public void playerEntriesOpenTheirScreens() {
        assertEquals(Audioplayer_1616462177_075c97eb12.class.getName(), tap(0).getComponent().getClassName());
        assertEquals(Audioplayer_1616464111_acfe84d308.class.getName(), tap(1).getComponent().getClassName());
        assertEquals(Audioplayer_1616464582_d4b22f1ba6.class.getName(), tap(2).getComponent().getClassName());
    }

    @Test
    public void storeEntriesOpenTheMarketLinkOrElseTheHttpLink() {
        // With activity checking on, an intent that nothing resolves cannot be started, so the two
        // links are registered first.
        shadowOf(activity.getApplication()).checkActivities(true);
        handles("http://play.google.com/store/apps/details?id=com.calnovio");
        handles("market://developer?id=Calnovio");
        assertEquals("android.intent.action.VIEW http://play.google.com/store/apps/details?id=com.calnovio", viewed(3));
        assertEquals("android.intent.action.VIEW market://developer?id=Calnovio", viewed(4));
    }

    @Test
    public void amazonDeviceOpensTheAppstoreOrToasts() {
        // Under this manufacturer, position 3 opens a store-specific uri, while position 4 starts
        // nothing and shows the unable-to-open toast.
        ShadowBuild.setManufacturer("Amazon");
        assertEquals("android.intent.action.VIEW amzn://apps/android?p=com.calnovio", viewed(3));
        assertNull(tap(4));
        assertEquals(activity.getString(R.string.unable_to_open_market_link), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void huaweiDeviceOpensAppGalleryWhereItHasALink() {
        // Under this manufacturer, only position 3 has a link; position 4 starts nothing.
        ShadowBuild.setManufacturer("HUAWEI");
        assertEquals("android.intent.action.VIEW appmarket://details?id=com.calnovio", viewed(3));
        assertNull(tap(4));
    }
}
