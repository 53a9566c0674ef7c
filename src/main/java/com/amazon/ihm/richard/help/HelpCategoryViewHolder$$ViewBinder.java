/*
 * Connects a HelpCategoryViewHolder to its layout: bind looks up the category_title view and
 * stores it as a TextView in categoryButton, and unbind clears that field again.
 */
package com.amazon.ihm.richard.help;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.amazon.ihm.richard.R;

public class HelpCategoryViewHolder$$ViewBinder<T extends HelpCategoryViewHolder> implements ButterKnife.ViewBinder<T> {

    @Override
    public void bind(final ButterKnife.Finder finder, final T target, final Object source) {
        // A required lookup, so a missing category_title view is reported as an error instead of
        // leaving the field null.
        target.categoryButton = (TextView) finder.castView((View) finder.findRequiredView(source, R.id.category_title, "field 'categoryButton'"), R.id.category_title, "field 'categoryButton'");
    }

    @Override
    public void unbind(final T target) {
        target.categoryButton = null;
    }

}
