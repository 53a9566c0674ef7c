/*
 * Holds one row of the help category list. The constructor binds categoryButton through
 * ButterKnife, and each bind overload sets the row's text and click listener. The resource-id
 * overload resolves the string through the button's context and then delegates to the CharSequence
 * overload.
 */
package com.amazon.ihm.richard.help;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.amazon.ihm.richard.R;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HelpCategoryViewHolder extends RecyclerView.ViewHolder {
    private static final Logger LOGGER = LoggerFactory.getLogger(HelpCategoryViewHolder.class);

    @Bind(R.id.category_title)
    TextView categoryButton;

    public HelpCategoryViewHolder(final View itemView) {
        super(itemView);
        // Must run before either bind overload is called, since both dereference categoryButton.
        ButterKnife.bind(this, itemView);
    }

    public void bind(final int categoryNameId, final View.OnClickListener onClickListener) {
        final Context context = categoryButton.getContext();
        // getText keeps any styling in the string resource, which the CharSequence overload then
        // passes on to setText unchanged.
        final CharSequence categoryName = context.getText(categoryNameId);
        bind(categoryName, onClickListener);
    }

    public void bind(final CharSequence categoryName, final View.OnClickListener onClickListener) {
        categoryButton.setText(categoryName);
        categoryButton.setOnClickListener(onClickListener);
    }
}
