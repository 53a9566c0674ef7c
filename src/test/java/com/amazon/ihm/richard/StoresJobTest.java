/*
 * Tests the stores screen reached from the drawer against the server's three stores, with the user
 * placed in Seattle by a simulated GPS fix. Markers are found by mapping a coordinate to a point
 * of the map view through the map's bounding box and hit-testing there. Tapping a marker opens its
 * details in the bottom sheet and recentres the map; other tests cover the list with its nearby
 * section, choosing a preferred store, and the summary card it fills on the key screen. Further
 * tests cover the location permission and location-services prompts, and server faults set under
 * /faults that bring up error dialogs. Helpers share the instance's walk, and frames must run
 * after each action so layouts and posted work finish before assertions.
 */
package com.amazon.ihm.richard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PointF;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.amazon.ihm.richard.key.KeyFragment;
import com.amazon.ihm.richard.stores.AnchorBottomSheetBehavior;
import com.amazon.ihm.richard.stores.StoreDetailFragment;
import com.amazon.ihm.richard.stores.StoreMapFragment;
import com.amazon.ihm.richard.stores.StoreSearchFragment;
import com.amazon.ihm.richard.stores.StoresCacheManager;
import com.here.android.mpa.common.GeoBoundingBox;
import com.here.android.mpa.common.GeoCoordinate;
import com.here.android.mpa.common.ViewObject;
import com.here.android.mpa.mapping.Map;
import com.here.android.mpa.mapping.MapMarker;
import com.here.android.mpa.mapping.SupportMapFragment;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

/**
 * The stores, from the drawer's stores item: the map with a marker per store, the list and the
 * map area's nearby stores, a store's details and choosing it, and the summary card on the
 * key screen. The user stands in Seattle, near two of the three stores of the stand-in's data.
 */
public class StoresJobTest extends StandInTestBase {
    /**
     * The user's position, near store-1 at 47.6145, -122.329 and store-2 at 47.6021, -122.3365.
     */
    private static final double SEATTLE_LATITUDE = 47.61;
    private static final double SEATTLE_LONGITUDE = -122.33;
    /** The 0.2 miles the map centre moves south of a point, so that it shows above the half-open sheet. */
    private static final double SOUTH_OFFSET = 0.2 / 68.55;
    /**
     * Fault type put into /faults bodies; the store details test shows it gives a dialog with only
     * Cancel and no retry.
     */
    private static final String NON_RETRYABLE = "com.amazon.ihmfence.coral#NonRetryableException";

    /**
     * JUnit makes a new instance per test, so each test gets its own walk, shared by openStores,
     * leaveAndReturn and storeSummaryCard.
     */
    private final AppWalk walk = new AppWalk();

    @Test
    public void findAStoreOnTheMap() {
        // Permission and position are set before the screen opens, so the map centres on the user
        // at once.
        givenPosition(SEATTLE_LATITUDE, SEATTLE_LONGITUDE, true);
        StoreMapFragment stores = openStores();
        SupportMapFragment mapFragment = mapOf(stores);
        Map map = mapFragment.getMap();

        assertEquals(new GeoCoordinate(SEATTLE_LATITUDE, SEATTLE_LONGITUDE), map.getCenter());
        assertTrue(map.getPositionIndicator().isVisible());
        // Each of the three stores has exactly one marker at its coordinate, each with a 12-pixel
        // icon while none is focused.
        assertMarker(mapFragment, 47.6145, -122.329, "store-1", "Store: Pine Street Market", 12);
        assertMarker(mapFragment, 47.6021, -122.3365, "store-2", "Store: Harbor Point Market", 12);
        assertMarker(mapFragment, 41.8864, -87.6186, "store-3", "Store: Lakeview Office Market", 12);

        // Tapping store-1's marker opens its details in the sheet and moves the centre south by
        // SOUTH_OFFSET.
        tapMap(stores, 47.6145, -122.329);

        assertTrue(sheetPage(stores) instanceof StoreDetailFragment);
        assertEquals("Pine Street Market", AppWalk.visibleTexts(sheetPage(stores).getView()).get(0));
        assertEquals(6, AnchorBottomSheetBehavior.from(stores.getView().findViewById(R.id.map_bottom_sheet)).getState());
        assertEquals(new GeoCoordinate(47.6145 - SOUTH_OFFSET, -122.329), map.getCenter());
        // The focused marker's icon doubles to 24 and its z-index becomes 3.
        MapMarker focused = assertMarker(mapFragment, 47.6145, -122.329, "store-1", "Store: Pine Street Market", 24);
        assertEquals(3, focused.getZIndex());

        // A tap at (2, 2), near the top-left corner and away from every marker, returns the sheet
        // to the store search list and shrinks the marker back to 12.
        tap(mapOf(stores).getView(), 2, 2);

        assertTrue(sheetPage(stores) instanceof StoreSearchFragment);
        assertMarker(mapFragment, 47.6145, -122.329, "store-1", "Store: Pine Street Market", 12);
    }

    @Test
    @Config(qualifiers = "h1000dp")
    public void browseAndSearchTheStoreList() {
        givenPosition(SEATTLE_LATITUDE, SEATTLE_LONGITUDE, true);
        StoreMapFragment stores = openStores();

        // The nearby section lists the two Seattle stores, then each city lists its stores again,
        // with the Chicago store marked as restricted.
        assertEquals(Arrays.asList("Nearby stores",
                "Pine Street Market", "Mon-Fri: 7:00 AM - 9:00 PM", "Sat-Sun: 8:00 AM - 8:00 PM",
                "Harbor Point Market", "Mon-Sun: Open 24 hours",
                "Seattle",
                "Pine Street Market", "Mon-Fri: 7:00 AM - 9:00 PM", "Sat-Sun: 8:00 AM - 8:00 PM",
                "Harbor Point Market", "Mon-Sun: Open 24 hours",
                "Chicago",
                "Lakeview Office Market (restricted access)", "Mon-Fri: 8:00 AM - 6:00 PM", "Sat-Sun: Closed"),
                sheetTexts(stores));

        // The map moved where there is no store: the nearby section says so.
        mapOf(stores).getMap().setCenter(new GeoCoordinate(45.0, -100.0), Map.Animation.NONE, -1, -1f, -1f);
        // frames lets the map move reach the sheet's list before it is read.
        frames();
        assertEquals(Arrays.asList("Nearby stores", "No stores found near you", "Seattle"),
                sheetTexts(stores).subList(0, 3));

        // Zoomed out over every store, the nearby section would repeat the whole list, so it goes.
        mapOf(stores).getMap().setCenter(new GeoCoordinate(45.0, -100.0), Map.Animation.NONE, 3, -1f, -1f);
        frames();
        // Seattle, a city heading, is now the first text, so the nearby section is gone.
        assertEquals("Seattle", sheetTexts(stores).get(0));
    }

    @Test
    public void storeDetailsAndChoosingThePreferredStore() {
        givenPosition(SEATTLE_LATITUDE, SEATTLE_LONGITUDE, true);
        StoreMapFragment stores = openStores();
        // Registered before the store is chosen and unregistered right after, so storeIds holds
        // only the events this click posts.
        PreferredStoreEvents events = new PreferredStoreEvents();
        RichardApplication app = RichardApplication.fromContext(stores.getContext());
        app.getEventBus().register(events);

        // Clicks the list row of store-2, found by its name among the list's laid-out children.
        AppWalk.click(row(stores, "Harbor Point Market"));
        frames();

        View details = sheetPage(stores).getView();
        List<String> texts = AppWalk.visibleTexts(details);
        // The first seven texts are the name, the close control, today's status, the address, the
        // hours heading, today's label and today's hours.
        assertEquals(Arrays.asList("Harbor Point Market", "Close", "Open 24 hours", "88 Harbor Ave, Seattle, WA 98104",
                "Hours", "Today", "Open 24 hours"), texts.subList(0, 7));
        assertEquals(7, ((ViewGroup) details.findViewById(R.id.store_hours_table)).getChildCount());
        assertFalse("no maps app: the address gives no directions", details.findViewById(R.id.store_address_group).isClickable());
        TextView select = details.findViewById(R.id.select_store_button);
        assertEquals("Select this store", select.getText().toString());

        AppWalk.click(select);

        app.getEventBus().unregister(events);
        // Choosing posts exactly one event, for store-2; the cache holds that store's id, name and
        // brand id, and the button turns into a non-clickable "Selected store".
        assertEquals(Arrays.asList("store-2"), events.storeIds);
        StoresCacheManager storesCacheManager = app.getStoresCacheManager();
        assertEquals("store-2", storesCacheManager.getPreferredStoreId());
        assertEquals("Harbor Point Market", storesCacheManager.getPreferredStoreName());
        assertEquals("brand-corner", storesCacheManager.getPreferredStoreBrandId());
        assertEquals("Selected store", select.getText().toString());
        assertFalse(select.isClickable());
    }

    @Test
    public void storeSummaryCard() throws Exception {
        givenPosition(SEATTLE_LATITUDE, SEATTLE_LONGITUDE, true);
        // Sets the message of the store at index 1, which is store-2 (Harbor Point Market); the
        // summary card shows it once that store is chosen.
        server.set("/stores/1/message", "\"Coffee bar opens at 7\"");
        RichardActivity main = walk.openMain();
        // With no store chosen, the card says so; tapping it opens the stores map.
        assertEquals(Arrays.asList("No store selected"), AppWalk.visibleTexts(main.findViewById(R.id.store_hours_view)));

        AppWalk.click(main.findViewById(R.id.store_hours_view));
        frames();
        StoreMapFragment stores = (StoreMapFragment) main.getVisibleFragment();
        AppWalk.click(row(stores, "Harbor Point Market"));
        frames();
        AppWalk.click(sheetPage(stores).getView().findViewById(R.id.select_store_button));
        frames();

        assertTrue(main.getVisibleFragment() instanceof KeyFragment);
        // After choosing, the card shows the name with a separator, today's hours and the store's
        // message.
        assertEquals(Arrays.asList("Harbor Point Market ·", "Open 24 hours", "Coffee bar opens at 7"),
                AppWalk.visibleTexts(main.findViewById(R.id.store_hours_view)));
    }

    @Test
    public void withoutLocationTheMapAsksForThePermissionThenForLocationServices() {
        // Chicago with no permission, and both GPS and network providers turned off below.
        givenPosition(41.88, -87.62, false);
        LocationManager locationManager = locationManager();
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        StoreMapFragment stores = openStores();

        // Opening the map asks for fine location only.
        ShadowActivity.PermissionsRequest request = shadowOf(stores.getActivity()).getLastRequestedPermission();
        assertEquals(Arrays.asList(Manifest.permission.ACCESS_FINE_LOCATION), Arrays.asList(request.requestedPermissions));
        // Clears earlier started activities so the next getNextStartedActivity returns the
        // settings intent.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Result 0 is PERMISSION_GRANTED; with both providers off, the grant leads to the
        // location-services prompt.
        stores.getActivity().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {0});
        frames();

        AlertDialog prompt = (AlertDialog) AppWalk.shownDialog();
        assertTrue(AppWalk.visibleTexts(prompt.getWindow().getDecorView())
                .contains("Location services are off. Turn them on to find stores near you."));
        // GPS is turned on before the settings intent is sent, so a position is available once the
        // app comes back.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppWalk.settle();
        Intent settings = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.getAction());
        // Coming back from the settings activity restarts the main activity, and the map then
        // centres on the Chicago fix.
        leaveAndReturn();
        frames();

        assertEquals(new GeoCoordinate(41.88, -87.62), mapOf(stores).getMap().getCenter());
    }

    @Test
    public void aRefusedPermissionIsExplainedWhenTheLocationButtonAsksAgain() {
        givenPosition(41.88, -87.62, false);
        StoreMapFragment stores = openStores();
        ShadowActivity.PermissionsRequest request = shadowOf(stores.getActivity()).getLastRequestedPermission();
        // Result -1 is PERMISSION_DENIED; no dialog appears right after the refusal.
        stores.getActivity().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {-1});
        frames();
        assertNull(AppWalk.shownDialog());

        // The location button asks again and shows the explanation, whose Allow opens the app's
        // details settings.
        AppWalk.click(stores.getView().findViewById(R.id.map_location_button));

        AlertDialog explanation = (AlertDialog) AppWalk.shownDialog();
        assertEquals(Arrays.asList("To show stores near you, allow the app to use your location in the system settings.",
                "Deny", "Allow"), AppWalk.visibleTexts(explanation.getWindow().getDecorView()));
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        explanation.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppWalk.settle();
        Intent settings = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        leaveAndReturn();
        frames();

        assertEquals(new GeoCoordinate(41.88, -87.62), mapOf(stores).getMap().getCenter());
    }

    @Test
    public void aStoreListThatFailsToLoadIsTriedAgain() throws Exception {
        givenPosition(SEATTLE_LATITUDE, SEATTLE_LONGITUDE, true);
        // With 99 failures left, every store-list call fails until the count is reset; settleUntil
        // waits up to 40 rounds for the error dialog.
        server.set("/faults/listStores", "{\"remaining\": 99}");
        StoreMapFragment stores = openStores();
        AppWalk.settleUntil(() -> AppWalk.shownDialog() != null, 40);

        AlertDialog error = (AlertDialog) AppWalk.shownDialog();
        assertEquals(Arrays.asList("Something went wrong", "Please try again.", "Cancel", "Try again"),
                AppWalk.visibleTexts(error.getWindow().getDecorView()));
        // With no failures left, the retry succeeds; the loop runs up to 40 frames until the sheet
        // shows texts.
        server.set("/faults/listStores/remaining", "0");
        error.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        for (int i = 0; i < 40 && sheetTexts(stores).isEmpty(); i++) {
            frames();
        }

        assertEquals("Nearby stores", sheetTexts(stores).get(0));
    }

    @Test
    public void storeDetailsThatFailToLoadGoBackToTheList() throws Exception {
        givenPosition(SEATTLE_LATITUDE, SEATTLE_LONGITUDE, true);
        // Only the first details call fails, with the non-retryable type, so the dialog offers
        // Cancel only, and Cancel returns to the search list.
        server.set("/faults/getStoreDetails", "{\"type\": \"" + NON_RETRYABLE + "\", \"remaining\": 1}");
        StoreMapFragment stores = openStores();

        AppWalk.click(row(stores, "Harbor Point Market"));
        frames();

        AlertDialog error = (AlertDialog) AppWalk.shownDialog();
        assertEquals(Arrays.asList("Something went wrong", "Please try again later.", "Cancel"),
                AppWalk.visibleTexts(error.getWindow().getDecorView()));
        error.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        frames();
        assertTrue(sheetPage(stores) instanceof StoreSearchFragment);
    }

    @Test
    public void aSummaryThatFailedOfflineIsFilledOnReconnect() throws Exception {
        RichardActivity main = walk.openMain();
        // The summary calls fail before the store is preferred, so after the restart the card
        // shows the name alone.
        server.set("/faults/getStoreSummary", "{\"type\": \"" + NON_RETRYABLE + "\", \"remaining\": 99}");
        MenuJobTest.preferStore(main, "store-2", "Harbor Point Market");
        AppWalk.settle();
        leaveAndReturn();
        assertEquals(Arrays.asList("Harbor Point Market"), AppWalk.visibleTexts(main.findViewById(R.id.store_hours_view)));

        // Clears the fault and posts the network-connected event on the app's bus, which fills the
        // summary with today's hours.
        server.set("/faults/getStoreSummary/remaining", "0");
        RichardApplication.fromContext(main).getEventBus().post(new Events.NetworkConnectedEvent());
        AppWalk.settle();

        assertEquals(Arrays.asList("Harbor Point Market ·", "Open 24 hours"),
                AppWalk.visibleTexts(main.findViewById(R.id.store_hours_view)));
    }

    /** Records the preferred-store events the app posts. */
    public static class PreferredStoreEvents {
        /**
         * Copy-on-write so the subscriber can add from whichever thread posts the event while the
         * test reads the list.
         */
        final List<String> storeIds = new CopyOnWriteArrayList<>();

        @Subscribe
        public void onPreferredStoreChanged(Events.PreferredStoreChangedEvent event) {
            storeIds.add(event.getStoreId());
        }
    }

    private StoreMapFragment openStores() {
        RichardActivity main = walk.openMain();
        // Opens the stores screen through the drawer's stores item, then lets frames run before
        // taking the visible fragment.
        AppWalk.click(main.findViewById(R.id.drawer_stores));
        frames();
        return (StoreMapFragment) main.getVisibleFragment();
    }

    /** The user leaves the main activity for another one and comes back: it stops and starts again. */
    private void leaveAndReturn() {
        // Opening and finishing a plain Activity stops the main activity; returnToPrevious starts
        // it again.
        walk.open(Activity.class, new Intent()).finish();
        walk.returnToPrevious();
    }

    /** Settles, and lets the frames run that lay out the lists. */
    private static void frames() {
        AppWalk.settle();
        // The 100 ms of looper time run frame callbacks; the second settle runs any work those
        // frames post.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        AppWalk.settle();
    }

    private static LocationManager locationManager() {
        return (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
    }

    private static void givenPosition(double latitude, double longitude, boolean permitted) {
        if (permitted) {
            // The permission is granted only when asked; the GPS provider is always enabled here,
            // and the tests that need it off turn it off afterwards.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        }
        shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        // The fix carries the current time, so it reads as a fresh position.
        location.setTime(System.currentTimeMillis());
        shadowOf(locationManager()).simulateLocation(location);
    }

    private static SupportMapFragment mapOf(StoreMapFragment stores) {
        return (SupportMapFragment) stores.getChildFragmentManager().findFragmentById(R.id.map_fragment_container);
    }

    private static Fragment sheetPage(StoreMapFragment stores) {
        return stores.getChildFragmentManager().findFragmentById(R.id.map_bottom_sheet_fragment_container);
    }

    private static List<String> sheetTexts(StoreMapFragment stores) {
        return AppWalk.visibleTexts(sheetPage(stores).getView());
    }

    private static View row(StoreMapFragment stores, String text) {
        RecyclerView list = sheetPage(stores).getView().findViewById(R.id.list);
        // Only laid-out children are searched, so a row scrolled off screen is not found and the
        // AssertionError lists what is visible.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (AppWalk.visibleTexts(list.getChildAt(i)).contains(text)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("No row shows " + text + " in " + AppWalk.visibleTexts(list));
    }

    /** The one marker whose icon covers a point just above the coordinate (icons stand on it). */
    private static MapMarker assertMarker(SupportMapFragment map, double latitude, double longitude, String id, String title,
                                          long iconWidth) {
        // Exactly one object must be hit, and the marker's description holds the store id.
        List<ViewObject> hits = map.getMap().getSelectedObjects(screenPoint(map, latitude, longitude));
        assertEquals(1, hits.size());
        MapMarker marker = (MapMarker) hits.get(0);
        assertEquals(id, marker.getDescription());
        assertEquals(title, marker.getTitle());
        assertEquals(iconWidth, marker.getIcon().getWidth());
        return marker;
    }

    private static PointF screenPoint(SupportMapFragment map, double latitude, double longitude) {
        GeoBoundingBox box = map.getMap().getBoundingBox();
        View view = map.getView();
        // Linear mapping over the box: with longitudes -122.4 to -122.2 and a width of 1000,
        // longitude -122.329 gives x = 0.071 / 0.2 * 1000 = 355; y counts down from the top
        // latitude.
        float x = (float) ((longitude - box.getTopLeft().getLongitude())
                / (box.getBottomRight().getLongitude() - box.getTopLeft().getLongitude()) * view.getWidth());
        float y = (float) ((box.getTopLeft().getLatitude() - latitude)
                / (box.getTopLeft().getLatitude() - box.getBottomRight().getLatitude()) * view.getHeight());
        // Four pixels up, because the icons stand on their coordinate.
        return new PointF(x, y - 4);
    }

    private static void tapMap(StoreMapFragment stores, double latitude, double longitude) {
        PointF point = screenPoint(mapOf(stores), latitude, longitude);
        tap(mapOf(stores).getView(), point.x, point.y);
    }

    private static void tap(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // A down and an up at the same point, 50 ms apart, make a tap; frames then lets the map
        // handle it.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        frames();
    }
}
