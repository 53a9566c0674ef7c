/*
 * Binds the two child views of a NavigationDrawerMenuView to its headersView and menuItemsView
 * fields, then clears them again. bind finds each required view by resource id under the source
 * and casts it to the field's type, and unbind sets both fields to null.
 */
package com.amazon.ihm.richard.navigation;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;

import butterknife.ButterKnife;

import com.amazon.ihm.richard.R;

public class NavigationDrawerMenuView$$ViewBinder<T extends com.amazon.ihm.richard.navigation.NavigationDrawerMenuView> implements ButterKnife.ViewBinder<T> {

  @Override
  public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.nav_drawer_headers, "field 'headersView'");
    target.headersView = finder.castView(view, R.id.nav_drawer_headers, "field 'headersView'");
    view = finder.findRequiredView(source, R.id.nav_drawer_items, "field 'menuItemsView'");
    target.menuItemsView = finder.castView(view, R.id.nav_drawer_items, "field 'menuItemsView'");
  }

  @Override
  public void unbind(final T target) {
    target.headersView = null;
    target.menuItemsView = null;
  }
}
