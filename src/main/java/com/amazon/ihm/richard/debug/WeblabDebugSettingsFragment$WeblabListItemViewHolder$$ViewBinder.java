/*
 * Connects each weblab list row's dropdown to its view holder's dropdownView field and clears that
 * field on unbind.
 */
package com.amazon.ihm.richard.debug;

import android.view.View;

import butterknife.ButterKnife;

import com.amazon.ihm.richard.R;

public class WeblabDebugSettingsFragment$WeblabListItemViewHolder$$ViewBinder<T extends WeblabDebugSettingsFragment.WeblabListItemViewHolder> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.weblab_overrides_dropdown, "field 'dropdownView'");
    // The view is cast to the field's DropdownView type; a mismatch fails here and names
    // dropdownView in the error.
    target.dropdownView = finder.castView(view, R.id.weblab_overrides_dropdown, "field 'dropdownView'");
  }

  @Override public void unbind(T target) {
    target.dropdownView = null;
  }
}
