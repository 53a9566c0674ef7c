/*
 * Helpers for stores: build a restricted-access store name with a styled suffix, test whether a
 * store's coordinates fall inside a map bounding box, and convert a distance in miles to degrees
 * of latitude.
 */
package com.amazon.ihm.richard.stores;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.TextAppearanceSpan;

import com.amazon.ihm.fence.Coordinates;
import com.amazon.ihm.fence.Store;
import com.amazon.ihm.richard.R;
import com.amazon.ihm.richard.util.CustomFontSpan;

public final class StoreUtils {

    private StoreUtils() {
        // Empty constructor
    }

    public static Spannable createStoreNameRestrictedAccessSpannable(
            Context context,
            String storeName) {
        final String name = context.getString(
                R.string.restricted_access_suffix,
                storeName);
        final Spannable spanName = new SpannableString(name);

        // The styled range assumes the formatted string begins with the store name; for name
        // "Foo", both spans cover index 3 to the end of the string.
        final int restrictedAccessStart = storeName.length();
        spanName.setSpan(
                new TextAppearanceSpan(context, R.style.Text_Base),
                restrictedAccessStart,
                name.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spanName.setSpan(
                new CustomFontSpan(context, R.string.font_graphik_regular, null),
                restrictedAccessStart,
                name.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spanName;
    }

    /**
     * Checks if store is within the given bounding box of coordinates
     */
    public static boolean isStoreWithinBoundingBox(Store store, MapBoundingBox boundingBox) {
        Coordinates storeCoordinates = store.getAddress().getCoordinates();

        // Top-left holds the larger latitude and smaller longitude, and every edge is inclusive,
        // so a store lying exactly on an edge counts as inside.
        return storeCoordinates.getLatitude() <= boundingBox.getTopLeft().getLatitude() &&
                storeCoordinates.getLatitude() >= boundingBox.getBottomRight().getLatitude() &&
                storeCoordinates.getLongitude() >= boundingBox.getTopLeft().getLongitude() &&
                storeCoordinates.getLongitude() <= boundingBox.getBottomRight().getLongitude();
    }

    /**
     * For example, 10 miles gives 10 / 68.55, about 0.146 degrees.
     */
    public static double convertMilesToDegreesLatitude(double miles) {
        // One degree of latitude spans about 68.55 miles
        return miles / 68.55;
    }
}
