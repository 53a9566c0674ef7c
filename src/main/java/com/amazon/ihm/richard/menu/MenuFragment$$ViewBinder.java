/*
 * Binds the menu fragment's view fields to views in its inflated layout and clears them again.
 * bind looks up each view by its layout id through the ButterKnife finder, casts it to the field's
 * type and assigns it, and unbind sets the same seven fields back to null.
 * MenuFragment.onCreateView triggers binding through ButterKnife.bind, and onDestroyView triggers
 * unbinding through ButterKnife.unbind.
 */
package com.amazon.ihm.richard.menu;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import butterknife.ButterKnife;

import com.amazon.ihm.richard.R;
import com.amazon.ihm.richard.views.InterstitialView;
import com.amazon.ihm.richard.views.StoreSummaryView;

public class MenuFragment$$ViewBinder<T extends com.amazon.ihm.richard.menu.MenuFragment> implements ButterKnife.ViewBinder<T> {
  /**
   * Each lookup uses findRequiredView, so a layout missing any of these ids fails binding instead
   * of leaving a null field; the quoted field name is the description the finder uses in its error
   * message.
   */
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = (View) finder.findRequiredView(source, R.id.merch_container, "field 'merchContainer'");
    target.merchContainer = (ViewGroup) finder.castView(view, R.id.merch_container, "field 'merchContainer'");
    view = (View) finder.findRequiredView(source, R.id.content_container, "field 'contentContainer'");
    target.contentContainer = (ViewGroup) finder.castView(view, R.id.content_container, "field 'contentContainer'");
    view = (View) finder.findRequiredView(source, R.id.categories_tab_bar, "field 'categoriesTabBarRecyclerView'");
    target.categoriesTabBarRecyclerView = (RecyclerView) finder.castView(view, R.id.categories_tab_bar, "field 'categoriesTabBarRecyclerView'");
    view = (View) finder.findRequiredView(source, R.id.progress_bar, "field 'progressBar'");
    // The progress bar is kept as a plain View, so it needs no cast.
    target.progressBar = view;
    view = (View) finder.findRequiredView(source, R.id.store_hours_view, "field 'storeSummaryView'");
    target.storeSummaryView = (StoreSummaryView) finder.castView(view, R.id.store_hours_view, "field 'storeSummaryView'");
    view = (View) finder.findRequiredView(source, R.id.store_selection_interstitial, "field 'storeSelectionInterstitial'");
    target.storeSelectionInterstitial = (InterstitialView) finder.castView(view, R.id.store_selection_interstitial, "field 'storeSelectionInterstitial'");
    view = (View) finder.findRequiredView(source, R.id.menu_container, "field 'menuContainer'");
    target.menuContainer = (ViewGroup) finder.castView(view, R.id.menu_container, "field 'menuContainer'");
  }

  /**
   * Clearing every field means the fragment holds no view references between onDestroyView and the
   * next onCreateView, so code in that window must not touch them.
   */
  @Override public void unbind(final T target) {
    target.merchContainer = null;
    target.contentContainer = null;
    target.categoriesTabBarRecyclerView = null;
    target.progressBar = null;
    target.storeSummaryView = null;
    target.storeSelectionInterstitial = null;
    target.menuContainer = null;
  }
}
