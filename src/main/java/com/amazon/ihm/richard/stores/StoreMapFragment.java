/*
 * Shows stores as markers on a map, with a draggable bottom sheet whose child fragments hold the
 * search and store-detail pages. onCreate gets the application services and a fragment-scoped view
 * model. onViewCreated binds views, starts map initialization and wires the sheet. Marker, focus,
 * bounding-box and user-position observers are attached only after the map reports success. A
 * location request walks through a permission prompt, a location-services prompt and an error
 * warning, and ongoingRequest carries the next step across the time the user spends in system
 * settings. Map center, focused store and sheet state are saved and restored across recreation.
 */
package com.amazon.ihm.richard.stores;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.arch.lifecycle.Observer;
import android.arch.lifecycle.ViewModelProviders;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.amazon.ihm.android.common.StricterMode;
import com.amazon.ihm.fence.Coordinates;
import com.amazon.ihm.fence.ImmutableCoordinates;
import com.amazon.ihm.fence.Store;
import com.amazon.ihm.richard.R;
import com.amazon.ihm.richard.RichardApplication;
import com.amazon.ihm.richard.metrics.MetricsHelper;
import com.amazon.ihm.richard.metrics.PageLoadProfiler;
import com.amazon.ihm.richard.metrics.RefMarkerConstants;
import com.amazon.ihm.richard.metrics.StoresUsageInfo;
import com.amazon.ihm.richard.util.AccessibilityHelper;
import com.amazon.ihm.richard.util.AndroidUtils;
import com.amazon.ihm.richard.util.ErrorReporter;
import com.amazon.ihm.richard.util.ExceptionHandlingObserver;
import com.amazon.ihm.richard.util.LocationManager;
import com.amazon.ihm.richard.util.LocationServicesDisabledException;
import com.amazon.ihm.richard.util.Navigator;
import com.amazon.ihm.richard.util.NoLocationPermissionException;
import com.amazon.ihm.richard.util.PermissionsManager;
import com.amazon.ihm.richard.util.ProxyAlertDialogBuilder;
import com.amazon.ihm.richard.util.RichardFragmentBase;
import com.amazon.ihm.richard.util.UiUtils;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Main Store fragment that shows map of stores and allows to navigate to various pages.
 */
public class StoreMapFragment extends RichardFragmentBase {

  /**
   * Intent extra key under which the selected store id is sent back to the target fragment through
   * onActivityResult.
   */
  public static final String RESULT_STORE_ID = "StoreId";

  private static final Logger LOGGER = LoggerFactory.getLogger(StoreMapFragment.class);

  /**
   * Argument keys written by newInstance; the exit flag is read later in shouldExitOnSelectStore.
   */
  private static final String ARGS_INCOMING_REFMARKER_KEY = "IncomingRefMarker";
  private static final String ARGS_EXIT_ON_SELECT_STORE_KEY = "arg_exit_on_select_store";
  /**
   * Saved-state keys. The center is stored as a two-element array (index 0 latitude, index 1
   * longitude) and the width in miles, and didRestoreMapStateFromSavedInstance reads them back in
   * that layout.
   */
  private static final String SAVE_BUNDLE_MAP_CENTER_KEY = "save_bundle_map_center";
  private static final String SAVE_BUNDLE_MAP_WIDTH_KEY = "save_bundle_map_width";
  private static final String SAVE_BUNDLE_FOCUSED_STORE_KEY = "save_bundle_focused_store";
  private static final String SAVE_BUNDLE_BOTTOMSHEET_STATE_KEY =
      "save_bundle_bottomsheet_state";
  /**
   * Distances in miles. The negative offset moves the map center 0.2 miles south of the target, so
   * the target sits above the screen center, clear of a half-expanded sheet.
   */
  private static final double MAP_USER_POSITION_ZOOM_MILES = 2.0;
  private static final double MAP_FOCUSED_STORE_OFFSET_MILES = -0.2;
  private static final double MAP_FOCUSED_STORE_ZOOM_MILES = 1.5;
  private static final String PAGE_ID = "Store.Main";

  // Bottom sheet states as used by AnchorBottomSheetBehavior
  private static final int BOTTOM_SHEET_STATE_EXPANDED = 3;
  /**
   * COLLAPSED is the state assumed for the handle's first content description in onViewCreated.
   */
  private static final int BOTTOM_SHEET_STATE_COLLAPSED = 4;
  private static final int BOTTOM_SHEET_STATE_HALF_EXPANDED = 6;

  private MapApiManager mapApiManager;
  private AccessibilityHelper accessibilityHelper;
  private PermissionsManager permissionsManager;

  /**
   * Non-null once the one-time jump to the user position has been registered, so it is registered
   * at most once for this fragment instance.
   */
  private GoToUserPositionStoresObserver goToUserPositionStoresObserver;

  @Bind(R.id.map_fragment_container)
  View mapContainer;
  @Bind(R.id.map_error_label)
  TextView mapErrorLabel;
  @Bind(R.id.map_bottom_sheet)
  LinearLayout bottomSheet;
  @Bind(R.id.map_bottom_sheet_handle)
  ImageView bottomSheetHandle;
  @Bind(R.id.map_location_button)
  ImageView locationButton;

  private AnchorBottomSheetBehavior bottomSheetBehavior;
  private StoreMapBottomSheetNavigationManager bottomSheetNavigationManager;

  private RichardApplication richardApplication;
  private LocationManager locationManager;
  private SharedStoresViewModel sharedStoresViewModel;

  /**
   * Last dialog opened by goToUserPosition. It is dismissed before a new failure can replace it.
   */
  private Dialog userPositionRequestDialog;
  private PageLoadProfiler pageLoadProfiler;
  /**
   * Next step of an interrupted location request, acted on in onResume; it goes back to NONE on
   * every resume.
   */
  private Request ongoingRequest = Request.NONE;

  /**
   * Fragments need a public no-argument constructor so the framework can recreate them; callers
   * use newInstance so that the arguments bundle is set.
   */
  @Deprecated
  public StoreMapFragment() {}

  /**
   * Create a new instance of StoreMapFragment; if {@code exitOnSelectStore} is set, it finishes
   * once a store is selected.
   */
  public static StoreMapFragment newInstance(String refMarker,
                                             boolean exitOnSelectStore) {
    // A null ref marker fails here instead of when the arguments are read later.
    Preconditions.checkNotNull(refMarker);
    Bundle args = new Bundle();
    args.putString(ARGS_INCOMING_REFMARKER_KEY, refMarker);
    args.putBoolean(ARGS_EXIT_ON_SELECT_STORE_KEY, exitOnSelectStore);
    StoreMapFragment fragment = new StoreMapFragment();
    fragment.setArguments(args);
    return fragment;
  }

  /**
   * Create a new instance of StoreMapFragment given additional parameters to be executed when
   * store
   * is chosen.
   *
   * Note: {@code targetFragment} must not be null or else {@link StoreMapFragment} will throw.
   */
  public static StoreMapFragment newInstance(String refMarker, Fragment targetFragment,
                                             int requestCode) {
    // The target is checked before delegating. The exit flag is forced to true, so selecting a
    // store pops this fragment and reports the store id to the target with requestCode.
    Preconditions.checkNotNull(targetFragment);
    StoreMapFragment fragment = newInstance(refMarker, true);
    fragment.setTargetFragment(targetFragment, requestCode);
    return fragment;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Each service comes from the application object. The view model is scoped to this fragment,
    // so it outlives view recreation and carries sheet state and focus between the observers
    // below.
    richardApplication = RichardApplication.fromContext(getContext());
    permissionsManager = richardApplication.getPermissionsManager();
    accessibilityHelper = richardApplication.getAccessibilityHelper();
    sharedStoresViewModel = ViewModelProviders.of(this,
        richardApplication.getRichardViewModelFactory())
        .get(SharedStoresViewModel.class);
    mapApiManager = richardApplication.createMapApiManager();
    locationManager = richardApplication.getLocationManager();
    // Created here so its constructor can register child lifecycle callbacks before any child
    // fragment view is created, including the restored ones.
    bottomSheetNavigationManager = new BottomSheetNavigationManager();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {
    return inflater.inflate(R.layout.store_map_fragment, container, false);
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    // Binding must come first, because every step below uses a bound view field.
    ButterKnife.bind(this, view);

    // A fresh profiler for each view. It is ended by the marker or init callbacks, or abandoned in
    // onDestroyView.
    pageLoadProfiler = new PageLoadProfiler(richardApplication.getMetricsFactory(), PAGE_ID);

    // Initialization finishes asynchronously in StoreMapOnMapApiInitListener, which receives the
    // saved state for restoring the map.
    initializeMapApi(savedInstanceState);
    bottomSheetBehavior = AnchorBottomSheetBehavior.from(bottomSheet);
    bottomSheetBehavior.setBottomSheetCallback(new StoreMapBottomSheetCallback());

    // The handle starts with the collapsed description; StoreMapBottomSheetCallback updates it on
    // every later state change.
    setBottomSheetHandleContentDescription(BOTTOM_SHEET_STATE_COLLAPSED);
    accessibilityHelper.setCustomAccessibilityClickAction(bottomSheetHandle,
        getString(R.string.accessibility_click_action_bottom_sheet_handle));
    bottomSheetHandle.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        bottomSheetBehavior.setState(BOTTOM_SHEET_STATE_EXPANDED);
      }
    });

    // The child fragment manager restores its fragments after recreation, so the search page is
    // added only when the container is empty; otherwise a second copy would be stacked.
    if (getChildFragmentManager().findFragmentById(R.id
        .map_bottom_sheet_fragment_container) == null) {
      bottomSheetNavigationManager.navigateTo(new StoreSearchFragment());
    }

    // The restored state goes into the view model before the observer is attached, so the
    // observer's first delivery applies it to the behavior.
    if (savedInstanceState != null && savedInstanceState.containsKey(SAVE_BUNDLE_BOTTOMSHEET_STATE_KEY)) {
      sharedStoresViewModel.setBottomSheetState(savedInstanceState.getInt(SAVE_BUNDLE_BOTTOMSHEET_STATE_KEY));
    }

    sharedStoresViewModel.getBottomSheetStateLiveData().observe(
        getViewLifecycleOwner(), new StoreMapBottomSheetLiveDataObserver());

    locationButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // A button press allows every follow-up: request the permission, then prompt for location
        // services, then warn if the position still cannot be found.
        goToUserPosition(Request.LOCATION_PERMISSIONS, Request.LOCATION_SERVICES,
            Request.WARN_ERROR);
        richardApplication.getClickstreamMetricsHelper().logClickstreamMetric(
            PAGE_ID, StoresUsageInfo.storeLocationButtonClicked(richardApplication
                .getStoresCacheManager().getPreferredStoreId()));
        // Permission and location-services status are logged with each press, beside the plain
        // click metric.
        richardApplication.getClickstreamMetricsHelper().logClickstreamMetric(
            PAGE_ID,
            StoresUsageInfo.storeLocationButtonClickedWithLocationPermissionsGranted(
                permissionsManager
                    .hasUserGrantedAllPermissions(StoreMapFragment.this, Manifest.permission
                        .ACCESS_FINE_LOCATION),
                richardApplication.getStoresCacheManager().getPreferredStoreId()));
        richardApplication.getClickstreamMetricsHelper().logClickstreamMetric(
            PAGE_ID, StoresUsageInfo.storeLocationButtonClickedWithLocationServicesEnabled(
                AndroidUtils.areLocationServicesEnabled(getActivity()),
                richardApplication.getStoresCacheManager().getPreferredStoreId()));
      }
    });
  }

  @Override
  public void onStart() {
    super.onStart();
    richardApplication.getClickstreamMetricsHelper().logRefMarker(PAGE_ID, incomingRefMarker,
        StoresUsageInfo
            .storeMainPageOpened(richardApplication.getStoresCacheManager().getPreferredStoreId()));
    richardApplication.getClickstreamMetricsHelper().logClickstreamMetric(PAGE_ID,
        StoresUsageInfo.storeMainPageOpenedWithLocationPermissionsGranted(permissionsManager
                .hasUserGrantedAllPermissions(this, Manifest.permission.ACCESS_FINE_LOCATION),
            richardApplication.getStoresCacheManager().getPreferredStoreId()));
    richardApplication.getClickstreamMetricsHelper().logClickstreamMetric(PAGE_ID,
        StoresUsageInfo.storeMainPageOpenedWithLocationServicesEnabled(
            AndroidUtils.areLocationServicesEnabled(getActivity()),
            richardApplication.getStoresCacheManager().getPreferredStoreId()));
  }

  @Override
  public void onResume() {
    super.onResume();

    // Returning from the permission step retries without asking for the permission again.
    // Returning from the location-services step retries with only the warning allowed. Any other
    // value leads to no retry.
    if (ongoingRequest == Request.LOCATION_PERMISSIONS) {
      goToUserPosition(Request.LOCATION_SERVICES, Request.WARN_ERROR);
    } else if (ongoingRequest == Request.LOCATION_SERVICES) {
      goToUserPosition(Request.WARN_ERROR);
    }
    // Reset unconditionally, so one trip away from the app resumes a chain at most once.
    ongoingRequest = Request.NONE;
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // The map center is saved only when the map is initialized. Otherwise the keys are removed, so
    // values left in a reused bundle are not restored.
    if (mapApiManager.isInitialized()) {
      MapCenterWidth mapCenterWidth = mapApiManager.getMapCenterWidth();
      outState.putDoubleArray(SAVE_BUNDLE_MAP_CENTER_KEY, new
          double[] {mapCenterWidth.getCenter().getLatitude(),
          mapCenterWidth.getCenter().getLongitude()});
      outState.putDouble(SAVE_BUNDLE_MAP_WIDTH_KEY, mapCenterWidth.getWidthMiles());
    } else {
      // Don't store outdated values
      outState.remove(SAVE_BUNDLE_MAP_CENTER_KEY);
      outState.remove(SAVE_BUNDLE_MAP_WIDTH_KEY);
    }
    // Only the store id is saved. On restore it is applied once the store list loads.
    Store focusedStore = sharedStoresViewModel.getFocusedStoreLiveData().getValue();
    if (focusedStore == null || TextUtils.isEmpty(focusedStore.getId())) {
      // Don't store outdated values
      outState.remove(SAVE_BUNDLE_FOCUSED_STORE_KEY);
    } else {
      outState.putString(SAVE_BUNDLE_FOCUSED_STORE_KEY, focusedStore.getId());
    }
    // The sheet state is saved every time and read back in onViewCreated.
    outState.putInt(SAVE_BUNDLE_BOTTOMSHEET_STATE_KEY,
        sharedStoresViewModel.getBottomSheetStateLiveData().getValue());
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    // Markers are cleared only on an initialized map. The profiler is nulled so it is ended at
    // most once per view.
    if (mapApiManager.isInitialized()) {
      mapApiManager.clearMapMarkers();
    }
    if (pageLoadProfiler != null) {
      // If page load did not complete by the time the page is destroyed we abandon it.
      pageLoadProfiler.onAbandoned();
      pageLoadProfiler = null;
    }
  }

  private void initializeMapApi(Bundle savedInstanceState) {
    // Resets the success layout: the map is visible and the error label is hidden from view and
    // from accessibility. onError reverses all three.
    mapContainer.setVisibility(View.VISIBLE);
    mapErrorLabel.setVisibility(View.GONE);
    mapErrorLabel.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    mapApiManager.initializeApi(richardApplication, getChildFragmentManager(),
        R.id.map_fragment_container, new MapApiFragmentManager(),
        new StoreMapOnMapApiInitListener(savedInstanceState));
  }

  // Returns true if map state was successfully restored from saved bundle. Does not compare if
  // actually the state is different.
  private boolean didRestoreMapStateFromSavedInstance(Bundle savedInstanceState) {
    if (savedInstanceState == null) {
      return false;
    }

    // A saved focused store wins over a saved center. Focus is set in the view model once stores
    // load, and the focus observer then recenters on that store. True is returned at once, so the
    // default position is not applied.
    if (savedInstanceState.containsKey(SAVE_BUNDLE_FOCUSED_STORE_KEY)) {
      final String focusedStoreId = savedInstanceState.getString(SAVE_BUNDLE_FOCUSED_STORE_KEY);
      sharedStoresViewModel.getAllStoresLiveData().observe(getViewLifecycleOwner(),
          new ExceptionHandlingObserver<List<StoreGroup>>() {
            @Override
            public void onDataChanged(List<StoreGroup> storeGroups) {
              // A null list means stores are not loaded yet; the observer stays attached and
              // waits.
              if (storeGroups == null) {
                return;
              }
              sharedStoresViewModel.setFocusedStoreId(focusedStoreId);
            }

            @Override
            public void onError(Exception exception) {
              // If loading fails, the sheet goes back one page and the map falls back to its
              // default view.
              bottomSheetNavigationManager.navigateBack();
              mapApiManager.goToMapDefaultCenterWidth();
            }
          });
      return true;
    }

    if (savedInstanceState.containsKey(SAVE_BUNDLE_MAP_CENTER_KEY)
        && savedInstanceState.containsKey(SAVE_BUNDLE_MAP_WIDTH_KEY)) {
      // Both keys must be present. The array layout matches onSaveInstanceState, and the width is
      // in miles.
      double center[] = savedInstanceState.getDoubleArray(SAVE_BUNDLE_MAP_CENTER_KEY);
      double width = savedInstanceState.getDouble(SAVE_BUNDLE_MAP_WIDTH_KEY);
      MapCenterWidth mapCenterWidth = ImmutableMapCenterWidth.builder()
          .center(ImmutableCoordinates.builder()
              .latitude(center[0])
              .longitude(center[1])
              .build())
          .widthMiles(width)
          .build();
      mapApiManager.setMapCenterWidth(mapCenterWidth, false);
      return true;
    }

    return false;
  }

  /**
   * The requests are the follow-ups allowed if finding the position fails. They are only tested
   * with contains, so their order does not matter. Passing NONE alone allows none.
   */
  private void goToUserPosition(final Request... requests) {
    StricterMode.expectMainThread();

    final List<Request> requestsToMake = Arrays.asList(requests);

    locationManager.getUserPosition(getViewLifecycleOwner(),
        new LocationManager.GetUserPositionCallback() {
          @Override
          public void onSuccess(Coordinates coordinates) {
            // A fully expanded sheet is first dropped to half-expanded so the map shows. Then the
            // -0.2 mile offset applies in that state; in other states the offset is 0 miles.
            if (bottomSheetBehavior.getState() == BOTTOM_SHEET_STATE_EXPANDED) {
              bottomSheetBehavior.setState(BOTTOM_SHEET_STATE_HALF_EXPANDED);
            }

            double yOffset = 0;
            if (bottomSheetBehavior.getState() == BOTTOM_SHEET_STATE_HALF_EXPANDED) {
              yOffset = MAP_FOCUSED_STORE_OFFSET_MILES;
            }
            // Convert offset from miles to latitude
            yOffset = StoreUtils.convertMilesToDegreesLatitude(yOffset);

            // The map centers on the user with a 2 mile width. For example, with the sheet
            // half-expanded, the center latitude is the user's latitude plus the degree equivalent
            // of -0.2 miles.
            mapApiManager.setMapCenterWidth(ImmutableMapCenterWidth.builder()
                    .center(ImmutableCoordinates.builder()
                        .latitude(coordinates.getLatitude() + yOffset)
                        .longitude(coordinates.getLongitude())
                        .build())
                    .widthMiles(MAP_USER_POSITION_ZOOM_MILES)
                    .build(),
                true);
          }

          @Override
          public void onFailure(Exception exception) {
            // Any earlier dialog is dismissed first, so only one dialog from this path is on
            // screen.
            UiUtils.dismissIfPresent(userPositionRequestDialog);
            // Three kinds of failure are handled: the position cannot be acquired (optional
            // warning plus an error report), no permission (a permission request if allowed), and
            // location services disabled (a settings prompt if allowed). Other failures, or
            // disallowed steps, do nothing.
            if (exception instanceof LocationManager.UnableToAcquireUserPositionException) {
              if (requestsToMake.contains(Request.WARN_ERROR)) {
                userPositionRequestDialog = new ProxyAlertDialogBuilder(getActivity())
                    .setMessage(R.string.user_position_cannot_find)
                    .setPositiveButton(R.string.ok, null)
                    .show();
              }

              // The error is reported even without WARN_ERROR. The last argument tells whether a
              // warning dialog is currently showing.
              new ErrorReporter(getActivity(),
                  exception,
                  "Store.Map.GoToUserPosition",
                  userPositionRequestDialog != null && userPositionRequestDialog.isShowing())
                  .report();
            } else if (exception instanceof NoLocationPermissionException
                && requestsToMake.contains(Request.LOCATION_PERMISSIONS)) {
              // Request code 1 is the one onRequestPermissionsResult checks for.
              userPositionRequestDialog = permissionsManager.requestPermissions(
                  StoreMapFragment.this,
                  1,
                  getString(R.string.location_permission_permanently_denied_explanation),
                  Manifest.permission.ACCESS_FINE_LOCATION);

            } else if (exception instanceof LocationServicesDisabledException
                && requestsToMake.contains(Request.LOCATION_SERVICES)) {
              userPositionRequestDialog = AndroidUtils.requestEnableLocationServices(
                  getActivity(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                      // Set when the user answers the prompt, so onResume retries with only the
                      // warning allowed.
                      ongoingRequest = Request.LOCATION_SERVICES;
                    }
                  });
            }
          }
        });
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                         int[] grantResults) {
    // If the first result is LEFT_APP_TO_ACQUIRE_PERMISSION, the user left the app to grant the
    // permission, so the retry waits for onResume. Otherwise the chain continues at once, skipping
    // another permission prompt. An empty results array takes the else branch.
    if (requestCode == 1) {
      if (grantResults.length > 0
          && grantResults[0] == PermissionsManager.LEFT_APP_TO_ACQUIRE_PERMISSION) {
        ongoingRequest = Request.LOCATION_PERMISSIONS;
      } else {
        goToUserPosition(Request.LOCATION_SERVICES, Request.WARN_ERROR);
      }

      // The counter records only an actual grant, not the other outcomes.
      if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        MetricsHelper.recordCounter(richardApplication.getMetricsFactory(),
            "Permissions",
            "LocationPermissionGranted", 1.0);
      }
    }
  }

  /**
   * Maps half-expanded, collapsed and expanded to their own handle descriptions. Any other state
   * gets the handle text with an empty qualifier.
   */
  private void setBottomSheetHandleContentDescription(int state) {
    switch (state) {
      case BOTTOM_SHEET_STATE_HALF_EXPANDED:
        bottomSheetHandle.setContentDescription(
            getString(R.string.content_description_bottom_sheet_handle,
                getString(R.string.content_description_bottom_sheet_half_screen)));
        break;
      case BOTTOM_SHEET_STATE_COLLAPSED:
        bottomSheetHandle.setContentDescription(
            getString(R.string.content_description_bottom_sheet_handle,
                getString(R.string.content_description_bottom_sheet_minimized)));
        break;
      case BOTTOM_SHEET_STATE_EXPANDED:
        bottomSheetHandle.setContentDescription(
            getString(R.string.content_description_bottom_sheet_handle,
                getString(R.string.content_description_bottom_sheet_maximized)));
        break;
      default:
        bottomSheetHandle.setContentDescription(
            getString(R.string.content_description_bottom_sheet_handle, ""));
        break;
    }
  }

  public StoreMapBottomSheetNavigationManager getBottomSheetNavigationManager() {
    return bottomSheetNavigationManager;
  }

  /**
   * Back is always consumed here: navigateBack either pops the detail page or dismisses this
   * fragment.
   */
  @Override
  public boolean didHandleOnBackPressed() {
    bottomSheetNavigationManager.navigateBack();
    return true;
  }

  @Override
  public int getHeader() {
    return R.string.store_list_title;
  }

  /**
   * Steps of a location request. NONE is the idle value of ongoingRequest, and passed alone it
   * allows no follow-up.
   */
  private enum Request {
    LOCATION_PERMISSIONS,
    LOCATION_SERVICES,
    WARN_ERROR,
    NONE,
  }

  /**
   * A null store clears marker focus. Otherwise the store's marker is focused and the map centers
   * 0.2 miles south of the store at a 1.5 mile width.
   */
  private class StoreMapFocusedStoreObserver implements Observer<Store> {
    @Override
    public void onChanged(Store focusedStore) {
      if (focusedStore == null) {
        mapApiManager.clearMapMarkerFocus();
      } else {
        mapApiManager.setMapMarkerFocused(focusedStore.getId());
        mapApiManager.setMapCenterWidth(
            ImmutableMapCenterWidth.builder()
                .center(ImmutableCoordinates.builder()
                    .latitude(focusedStore.getAddress().getCoordinates().getLatitude()
                        + StoreUtils.convertMilesToDegreesLatitude(MAP_FOCUSED_STORE_OFFSET_MILES))
                    .longitude(focusedStore.getAddress().getCoordinates().getLongitude())
                    .build())
                .widthMiles(MAP_FOCUSED_STORE_ZOOM_MILES)
                .build(),
            true);

        // Ensures that the focused store will show when bottom sheet is expanded
        bottomSheetBehavior.setState(BOTTOM_SHEET_STATE_HALF_EXPANDED);
      }
    }
  }

  /**
   * Replaces the map's markers whenever the store list changes. A null list clears the markers,
   * and each non-null list marks the page load as successful.
   */
  private class AddMapMarkersStoresObserver extends ExceptionHandlingObserver<List<StoreGroup>> {
    @Override
    public void onError(Exception exception) {
      pageLoadProfiler.onError(exception);
    }

    @Override
    public void onDataChanged(List<StoreGroup> storeGroups) {
      if (storeGroups == null) {
        mapApiManager.clearMapMarkers();
        return;
      }

      pageLoadProfiler.onSuccess();

      ImmutableList.Builder<MapMarker> builder = ImmutableList.builder();
      // One marker per store across all groups, keyed by the store id that marker clicks hand
      // back.
      for (StoreGroup storeGroup : storeGroups) {
        for (Store store : storeGroup.getStores()) {
          // Unfocused icons draw at half size and the focused one at full size. The bottom-center
          // gravity anchors the icon's base at the store's coordinates.
          builder.add(ImmutableMapMarker.builder()
              .coordinates(store.getAddress().getCoordinates())
              .id(store.getId())
              .description(getString(R.string.store_map_marker_description, store.getName()))
              .iconResource(R.drawable.pin)
              .unfocusedIconScale(0.5f)
              .focusedIconScale(1f)
              .iconGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL)
              .build());
        }
      }

      mapApiManager.addMapMarkers(builder.build());

      // The focus observer is attached only after markers exist, so a restored or pending focus
      // finds its marker. Removing it first keeps repeated list updates from stacking observers.
      sharedStoresViewModel.getFocusedStoreLiveData().removeObservers(getViewLifecycleOwner());
      sharedStoresViewModel.getFocusedStoreLiveData().observe(
          getViewLifecycleOwner(), new StoreMapFocusedStoreObserver());
    }
  }

  private class StoreMapCenterWidthRequestObserver implements Observer<MapCenterWidth> {
    @Override
    public void onChanged(MapCenterWidth newMapCenterWidth) {
      // A null request leaves the map where it is.
      if (newMapCenterWidth != null) {
        // The true flag is passed, as in the other recentering calls, unlike the restore path.
        mapApiManager.setMapCenterWidth(newMapCenterWidth, true);
      }
    }
  }

  private class StoreMapBottomSheetLiveDataObserver implements Observer<Integer> {
    @Override
    public void onChanged(Integer newState) {
      // The behavior's callback writes each state back to the view model. The equality check stops
      // that echo from setting the same state again.
      if (newState != null && bottomSheetBehavior.getState() != newState) {
        bottomSheetBehavior.setState(newState);
      }
    }
  }

  private class StoreMapOnMapBoundaryBoxUpdateListener
      implements MapApiManager.OnMapBoundaryBoxUpdateListener {
    @Override
    public void onBoundaryBoxUpdated(MapBoundingBox mapBoundingBox) {
      // Null boxes are dropped, so the view model keeps the last known box.
      if (mapBoundingBox != null) {
        sharedStoresViewModel.setMapBoundingBox(mapBoundingBox);
      }
    }
  }

  private class StoreMapOnMapApiInitListener implements
      MapApiManager.OnMapApiInitListener {
    /**
     * Captured when the view is created, because initialization completes later.
     */
    private final Bundle savedInstanceState;

    public StoreMapOnMapApiInitListener(Bundle savedInstanceState) {
      this.savedInstanceState = savedInstanceState;
    }

    @Override
    public void onSuccess() {
      // The map may finish initializing after the fragment has become invalid; then nothing is
      // wired.
      if (!isFragmentValid()) {
        return;
      }

      // Restore the saved map position, otherwise fall back to the default one.
      if (!didRestoreMapStateFromSavedInstance(savedInstanceState)) {
        mapApiManager.goToMapDefaultCenterWidth();
      }

      mapApiManager.setMapBoundaryBoxUpdateListener(new StoreMapOnMapBoundaryBoxUpdateListener());
      mapApiManager.setMapMarkerClickListener(new StoreMapMarkerClickListener());
      // The view model gets the current box at once, before any update callback arrives.
      sharedStoresViewModel.setMapBoundingBox(mapApiManager.getMapBoundingBox());

      sharedStoresViewModel.getMapCenterWidthRequestLiveData().observe(
          getViewLifecycleOwner(), new StoreMapCenterWidthRequestObserver());
      sharedStoresViewModel.getAllStoresLiveData().observe(
          getViewLifecycleOwner(), new AddMapMarkersStoresObserver());

      // The jump to the user position runs only on a fresh start with no saved state, and once per
      // instance. That observer removes itself after its first loaded list.
      if (goToUserPositionStoresObserver == null && savedInstanceState == null) {
        goToUserPositionStoresObserver = new GoToUserPositionStoresObserver();
        sharedStoresViewModel.getAllStoresLiveData()
            .observe(getViewLifecycleOwner(), goToUserPositionStoresObserver);
      }

      locationManager.getUserPositionLiveData().observe(
          getViewLifecycleOwner(), new StoreMapUserPositionObserver());
    }

    @Override
    public void onError(Exception exception) {
      // The same validity guard as onSuccess applies before any views are touched.
      if (!isFragmentValid()) {
        return;
      }
      // The map is replaced by an error label made visible to accessibility. The error is reported
      // with true, the value passed when a dialog is showing.
      mapContainer.setVisibility(View.GONE);
      mapErrorLabel.setVisibility(View.VISIBLE);
      mapErrorLabel.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
      LOGGER.error("Failed to initialize map API", exception);
      pageLoadProfiler.onError(exception);
      new ErrorReporter(getActivity(), exception, "Store.Map", true).report();
    }
  }

  private class StoreMapUserPositionObserver extends
      ExceptionHandlingObserver<Coordinates> {

    @Override
    public void onError(Exception exception) {
      // Waiting is not a failure, so the marker's visibility is left unchanged.
      if (exception instanceof LocationManager.WaitingToAcquireUserPositionException) {
        // It is expected to not have user's position available when location services
        // are starting up.
        return;
      }

      mapApiManager.setUserPositionMarkerVisible(false);
      LOGGER.debug("Unable to show user position marker", exception);
    }

    @Override
    public void onDataChanged(Coordinates data) {
      // Any delivered position shows the marker; the coordinates themselves are not used here.
      mapApiManager.setUserPositionMarkerVisible(true);
    }
  }

  private class StoreMapMarkerClickListener implements MapApiManager.OnMapMarkerClickListener {
    @Override
    public void onMapMarkerClick(String markerId) {
      // An empty id means the tap missed every marker. Focus is cleared and the sheet goes back
      // only when a store was focused.
      if (TextUtils.isEmpty(markerId)) {
        if (sharedStoresViewModel.getFocusedStoreLiveData().getValue() != null) {
          sharedStoresViewModel.setFocusedStore(null);
          bottomSheetNavigationManager.navigateBack();
        }
      } else {
        // Focus is set before the detail page opens. navigateTo ignores the request if a detail
        // page is already showing.
        sharedStoresViewModel.setFocusedStoreId(markerId);

        StoreDetailFragment fragment = StoreDetailFragment.newInstance(
            ImmutableStoreDetailFragmentInput.builder()
                .storeId(markerId)
                .refMarker(RefMarkerConstants.STORE_MAP_MARKER_TAP)
                .build());
        bottomSheetNavigationManager.navigateTo(fragment);

        // Clicks are logged under a separate "Store.Map" page id, not PAGE_ID.
        richardApplication.getClickstreamMetricsHelper().logClickstreamMetric(
            "Store.Map", StoresUsageInfo.clickedStoreOnMap(markerId,
                richardApplication.getStoresCacheManager().getPreferredStoreId()));
      }
    }
  }

  private class BottomSheetNavigationManager implements StoreMapBottomSheetNavigationManager {
    BottomSheetNavigationManager() {
      // The false flag limits the callback to direct children. Each child that implements
      // Navigator gets this manager when its view is created, including children restored after
      // recreation.
      getChildFragmentManager().registerFragmentLifecycleCallbacks(
          new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentViewCreated(FragmentManager fm,
                                              Fragment fragment,
                                              View view,
                                              Bundle savedInstanceState) {
              Navigator candidate = AndroidUtils.safeCast(Navigator.class, fragment);
              if (candidate != null) {
                candidate.setNavigationManager(BottomSheetNavigationManager.this);
              }
            }
          }, false);
    }

    @Override
    public <T extends Fragment & Navigator> void navigateTo(T fragment) {
      // Transactions are skipped once the fragment is no longer valid.
      if (!isFragmentValid()) {
        return;
      }

      // We're already on the StoreDetailFragment, don't navigate!
      if (isStoreDetailFragmentVisible() && fragment instanceof StoreDetailFragment) {
        return;
      }

      // Every page is added to the back stack, so navigateBack can pop the detail page back to the
      // page under it.
      getChildFragmentManager()
          .beginTransaction()
          .replace(R.id.map_bottom_sheet_fragment_container, fragment)
          .addToBackStack(null)
          .commit();
    }

    @Override
    public void navigateBack() {
      if (!isFragmentValid()) {
        return;
      }

      // Only a detail page is popped. Focus is then cleared and the header is announced to
      // accessibility. From any other page this whole fragment is dismissed.
      if (isStoreDetailFragmentVisible()) {
        getChildFragmentManager().popBackStack();
        sharedStoresViewModel.setFocusedStore(null);
        accessibilityHelper.sendAccessibilityAnnouncement(getHeaderString());
      } else {
        dismissFragment();
      }

    }

    @Override
    public boolean shouldExitOnSelectStore(String selectedStoreId) {
      Bundle args = getArguments();
      // When the exit flag is set, this fragment is popped at once from its parent manager. If a
      // target exists, it receives RESULT_OK with the store id. True tells the caller the
      // selection ended this page.
      if (args.getBoolean(ARGS_EXIT_ON_SELECT_STORE_KEY)) {
        getFragmentManager().popBackStackImmediate();

        if (getTargetFragment() != null) {
          Intent intent = new Intent();
          intent.putExtra(RESULT_STORE_ID, selectedStoreId);
          getTargetFragment().onActivityResult(
              getTargetRequestCode(), Activity.RESULT_OK, intent);
        }

        return true;
      }

      return false;
    }

    private boolean isStoreDetailFragmentVisible() {
      // Checks the fragment currently in the sheet container, which is the top of the back stack.
      return getChildFragmentManager()
          .findFragmentById(R.id.map_bottom_sheet_fragment_container) instanceof
          StoreDetailFragment;
    }
  }

  private class StoreMapBottomSheetCallback extends
      AnchorBottomSheetBehavior.AnchorBottomSheetCallback {
    @Override
    public void onStateChanged(View bottomSheet, int newState) {
      // The new state goes to the view model first; its live data observer then sees an equal
      // state and does not set it again.
      sharedStoresViewModel.setBottomSheetState(newState);
      setBottomSheetHandleContentDescription(newState);
    }

    @Override
    public void onSlide(View bottomSheet, float slideOffset) {
      // do nothing
    }
  }

  /**
   * Jumps to the user position once the store list first loads. If location permission has been
   * requested before, no prompts or warning are allowed. Otherwise the permission and
   * location-services prompts are allowed, but no warning.
   */
  private class GoToUserPositionStoresObserver extends
      ExceptionHandlingObserver<List<StoreGroup>> {

    @Override
    public void onError(Exception exception) {
      // Do nothing
    }

    @Override
    public void onDataChanged(List<StoreGroup> storeGroups) {
      if (storeGroups == null) {
        // Waiting for data
        return;
      }

      boolean wasPermissionRequestedBefore =
          permissionsManager
              .getMaximumPermissionRequestCount(
                  Manifest.permission.ACCESS_FINE_LOCATION) > 0;

      // Only prompt for permissions and location services if the permission was never requested.
      if (wasPermissionRequestedBefore) {
        goToUserPosition(Request.NONE);
      } else {
        goToUserPosition(Request.LOCATION_PERMISSIONS, Request.LOCATION_SERVICES);
      }

      // Removes itself, so the jump happens only for the first loaded list.
      sharedStoresViewModel.getAllStoresLiveData().removeObserver(this);
    }
  }
}
