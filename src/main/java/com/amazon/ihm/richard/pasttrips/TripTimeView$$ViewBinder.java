/*
 * Fills the TripTimeView text field: bind looks up the required view with id trip_time_text in the
 * source, casts it to the field's type and assigns it, and unbind sets the field back to null.
 */
package com.amazon.ihm.richard.pasttrips;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.amazon.ihm.richard.R;

public class TripTimeView$$ViewBinder<T extends TripTimeView> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.trip_time_text, "field 'tripTimeTextView'");
    target.tripTimeTextView = finder.castView(view, R.id.trip_time_text, "field 'tripTimeTextView'");
  }

  @Override public void unbind(T target) {
    target.tripTimeTextView = null;
  }
}
