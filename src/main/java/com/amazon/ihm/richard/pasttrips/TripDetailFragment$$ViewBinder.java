/*
 * Connects TripDetailFragment's three view fields to the views with ids recycler_view,
 * progress_bar and trip_time_container when the fragment's view is bound, and clears those fields
 * again on unbind.
 */
package com.amazon.ihm.richard.pasttrips;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ProgressBar;

import butterknife.ButterKnife;

import com.amazon.ihm.richard.R;

public class TripDetailFragment$$ViewBinder<T extends com.amazon.ihm.richard.pasttrips.TripDetailFragment> implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.recycler_view, "field 'recyclerView'");
    target.recyclerView = finder.castView(view, R.id.recycler_view, "field 'recyclerView'");
    view = finder.findRequiredView(source, R.id.progress_bar, "field 'progressBar'");
    target.progressBar = finder.castView(view, R.id.progress_bar, "field 'progressBar'");
    view = finder.findRequiredView(source, R.id.trip_time_container, "field 'tripTimeView'");
    target.tripTimeView = finder.castView(view, R.id.trip_time_container, "field 'tripTimeView'");
  }

  /**
   * Nulling the fields means the fragment keeps no views after ButterKnife.unbind, which
   * TripDetailFragment calls in onDestroyView.
   */
  @Override
  public void unbind(final T target) {
    target.recyclerView = null;
    target.progressBar = null;
    target.tripTimeView = null;
  }
}
