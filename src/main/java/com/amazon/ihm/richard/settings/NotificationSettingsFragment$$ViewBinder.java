/*
 * Binds the fragment's recyclerView field to the R.id.recycler_view view under source, and nulls
 * it on unbind.
 */
package com.amazon.ihm.richard.settings;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import butterknife.ButterKnife;

import com.amazon.ihm.richard.R;

public class NotificationSettingsFragment$$ViewBinder<T extends NotificationSettingsFragment>
    implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView fails rather than returning null when the id is absent; the text names the
    // field.
    view = finder.findRequiredView(source, R.id.recycler_view, "field 'recyclerView'");
    target.recyclerView = finder.castView(view, R.id.recycler_view, "field 'recyclerView'");
  }

  @Override public void unbind(T target) {
    target.recyclerView = null;
  }
}
