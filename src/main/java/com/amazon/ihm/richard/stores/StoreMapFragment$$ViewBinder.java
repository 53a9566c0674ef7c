/*
 * Fills the five view fields of a store map fragment with views found by resource id, and clears
 * them again. bind must run once the fragment's layout is inflated. unbind sets every field back
 * to null, so the fragment keeps no views after its view is destroyed.
 */
package com.amazon.ihm.richard.stores;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.amazon.ihm.richard.R;

public class StoreMapFragment$$ViewBinder<T extends StoreMapFragment> implements ButterKnife.ViewBinder<T> {
  /**
   * Each view is looked up as a plain View and then cast to the field's type. The quoted text
   * names the field in the error ButterKnife raises when a required view is missing or has the
   * wrong type.
   */
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.map_fragment_container, "field 'mapContainer'");
    target.mapContainer = view;
    view = finder.findRequiredView(source, R.id.map_error_label, "field 'mapErrorLabel'");
    target.mapErrorLabel = finder.castView(view, R.id.map_error_label, "field 'mapErrorLabel'");
    view = finder.findRequiredView(source, R.id.map_bottom_sheet, "field 'bottomSheet'");
    target.bottomSheet = finder.castView(view, R.id.map_bottom_sheet, "field 'bottomSheet'");
    view = finder.findRequiredView(source, R.id.map_bottom_sheet_handle, "field 'bottomSheetHandle'");
    target.bottomSheetHandle = finder.castView(view, R.id.map_bottom_sheet_handle, "field 'bottomSheetHandle'");
    view = finder.findRequiredView(source, R.id.map_location_button, "field 'locationButton'");
    target.locationButton = finder.castView(view, R.id.map_location_button, "field 'locationButton'");
  }

  @Override public void unbind(T target) {
    target.mapContainer = null;
    target.mapErrorLabel = null;
    target.bottomSheet = null;
    target.bottomSheetHandle = null;
    target.locationButton = null;
  }
}
