/*
 * Binds the three views of the trips list layout to the fragment's fields, and clears them again.
 * bind looks up each view by id in the source and casts it to the field's type. unbind nulls the
 * same fields, so the fragment holds no views after its view is gone.
 */
package com.amazon.ihm.richard.pasttrips;

import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.amazon.ihm.richard.R;

public class TripSummariesFragment$$ViewBinder<T extends TripSummariesFragment>
    implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(ButterKnife.Finder finder, T target, Object source) {
    View view;
    // The description string names the field in the error raised when the id is missing or the
    // view has the wrong type.
    view = (View) finder.findRequiredView(source, R.id.trips_list_recycler, "field 'recyclerView'");
    target.recyclerView = (RecyclerView) finder.castView(view, R.id.trips_list_recycler, "field 'recyclerView'");
    view = (View) finder.findRequiredView(source, R.id.empty_list_text, "field 'emptyListText'");
    target.emptyListText = (TextView) finder.castView(view, R.id.empty_list_text, "field 'emptyListText'");
    view = (View) finder.findRequiredView(source, R.id.trips_list_swipe_refresh_layout, "field 'swipeRefreshLayout'");
    target.swipeRefreshLayout = (SwipeRefreshLayout) finder.castView(view, R.id.trips_list_swipe_refresh_layout, "field 'swipeRefreshLayout'");
  }

  @Override public void unbind(T target) {
    target.recyclerView = null;
    target.emptyListText = null;
    target.swipeRefreshLayout = null;
  }
}
