/*
 * Looks up the three text views of a StoreSummaryView by resource id and stores them in its
 * package-visible fields, then nulls those fields on unbind. bind needs the view's layout to be
 * inflated first, because every lookup is required.
 */
package com.amazon.ihm.richard.views;

import android.view.View;

import butterknife.ButterKnife;

import com.amazon.ihm.richard.R;
import com.amazon.ihm.richard.util.TextViewWithFont;

public class StoreSummaryView$$ViewBinder<T extends StoreSummaryView> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // The quoted label only names the field in the error raised when the id is missing from
    // source; castView then casts to the field's type, TextViewWithFont.
    view = finder.findRequiredView(source, R.id.store_summary_main_text_name, "field 'storeHoursMainTextName'");
    target.storeHoursMainTextName = finder.castView(view, R.id.store_summary_main_text_name, "field 'storeHoursMainTextName'");
    view = finder.findRequiredView(source, R.id.store_summary_main_text_hours, "field 'storeHoursMainTextHours'");
    target.storeHoursMainTextHours = finder.castView(view, R.id.store_summary_main_text_hours, "field 'storeHoursMainTextHours'");
    view = finder.findRequiredView(source, R.id.store_summary_secondary_text, "field 'storeHoursSecondaryText'");
    target.storeHoursSecondaryText = finder.castView(view, R.id.store_summary_secondary_text, "field 'storeHoursSecondaryText'");
  }

  @Override public void unbind(T target) {
    target.storeHoursMainTextName = null;
    target.storeHoursMainTextHours = null;
    target.storeHoursSecondaryText = null;
  }
}
