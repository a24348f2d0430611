/*
 * Helpers that match the device maker, turn a "details?id=" link into store-specific forms, and
 * open a link with a fallback.
 */
package com.calnovio;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

public class StoreLauncher {
    public static boolean isAmazon() {
        // Exact, case-sensitive match on Build.MANUFACTURER, unlike the case-insensitive check
        // below.
        return "Amazon".equals(Build.MANUFACTURER);
    }

    public static String getAmazonId(String subLink) {
        // Example: "details?id=a.b" becomes "android?p=a.b"; any other link gives an empty string.
        return subLink.startsWith("details?id=") ? "android?p=" + subLink.substring("details?id=".length()) : "";
    }

    public static boolean isAlternateStore() {
        return "HUAWEI".equalsIgnoreCase(Build.MANUFACTURER);
    }

    public static String resolveStoreId(Context context, String subLink) {
        return subLink.startsWith("details?id=") ? "appmarket://" + subLink : "";
    }

    public static void openLink(Context context, String uri, String fallbackUri) {
        try {
            // When no activity handles uri, fallbackUri is tried; if that also fails, its
            // ActivityNotFoundException propagates.
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
        } catch (ActivityNotFoundException e) {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(fallbackUri)));
        }
    }
}
