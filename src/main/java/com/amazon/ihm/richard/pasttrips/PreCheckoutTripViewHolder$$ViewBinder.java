/*
 * Stores the arrow view from the row layout in PreCheckoutTripViewHolder.arrowIcon when binding,
 * failing if the id is missing, and clears that field on unbind.
 */
package com.amazon.ihm.richard.pasttrips;

import android.view.View;

import butterknife.ButterKnife;

import com.amazon.ihm.richard.R;

public class PreCheckoutTripViewHolder$$ViewBinder<T extends PreCheckoutTripViewHolder> implements ButterKnife.ViewBinder<T> {
    @Override public void bind(ButterKnife.Finder finder, final T target, Object source) {
        View view;
        view = finder.findRequiredView(source, R.id.trips_list_item_arrow, "field 'arrowIcon'");
        // No cast is needed because the field is declared as a plain View.
        target.arrowIcon = view;
    }

    @Override public void unbind(T target) {
        target.arrowIcon = null;
    }
}
