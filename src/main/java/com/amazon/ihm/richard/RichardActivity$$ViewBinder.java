/*
 * Fills the activity's drawer layout and navigation menu fields from the views with matching ids,
 * and nulls them again on unbind.
 */
package com.amazon.ihm.richard;

import android.support.v4.widget.DrawerLayout;
import android.view.View;

import butterknife.ButterKnife;

import com.amazon.ihm.richard.navigation.NavigationDrawerMenuView;

public class RichardActivity$$ViewBinder<T extends RichardActivity> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // Fails if the id is absent; castView gives the field's type, and the quoted name labels any
    // error.
    view = finder.findRequiredView(source, R.id.drawer_layout, "field 'drawerLayout'");
    target.drawerLayout = finder.castView(view, R.id.drawer_layout, "field 'drawerLayout'");
    view = finder.findRequiredView(source, R.id.left_drawer, "field 'navigationView'");
    target.navigationView = finder.castView(view, R.id.left_drawer, "field 'navigationView'");
  }

  @Override public void unbind(final T target) {
    // Releases both view references.
    target.drawerLayout = null;
    target.navigationView = null;
  }
}
