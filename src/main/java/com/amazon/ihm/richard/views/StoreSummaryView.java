/*
 * A LinearLayout that shows a store name, an optional hours line and an optional secondary
 * message. The constructors inflate the layout, bind the child views and then show the no-store
 * state. setStoreSummary and setNoStoreState both go through setStoreInfo, which picks each view's
 * visibility and text from which arguments are null.
 */
package com.amazon.ihm.richard.views;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.amazon.ihm.fence.GetStoreSummaryOutput;
import com.amazon.ihm.fence.StyledString;
import com.amazon.ihm.richard.R;
import com.amazon.ihm.richard.util.TextUtils;
import com.amazon.ihm.richard.util.TextViewWithFont;

public class StoreSummaryView extends LinearLayout {

    @Bind(R.id.store_summary_main_text_name)
    TextViewWithFont storeHoursMainTextName;

    @Bind(R.id.store_summary_main_text_hours)
    TextViewWithFont storeHoursMainTextHours;

    @Bind(R.id.store_summary_secondary_text)
    TextViewWithFont storeHoursSecondaryText;

    public StoreSummaryView(Context context) {
        this(context, null);
    }

    public StoreSummaryView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * The order matters: binding needs the inflated children, and setNoStoreState writes to the
     * bound fields, so it has to run last.
     */
    private void init(Context context) {
        inflate(context, R.layout.store_summary_view, this);
        ButterKnife.bind(this);
        setNoStoreState();
    }

    public void setNoStoreState() {
        setStoreInfo(null, null, null);
    }

    /**
     * The name view is always shown, while the hours and message views are hidden for null
     * arguments and keep their old text. Example: ("Main St", null, null) shows "Main St" as plain
     * text with the hours hidden. Name plus hours puts the name through store_name_hours_format.
     * With no name, the no-store text is shown even when hours are given.
     */
    public void setStoreInfo(final String placeName, final StyledString hoursSummary, final StyledString displayMessage) {
        storeHoursMainTextName.setVisibility(View.VISIBLE);
        storeHoursMainTextHours.setVisibility(hoursSummary != null ? View.VISIBLE : View.GONE);
        storeHoursSecondaryText.setVisibility(displayMessage != null ? View.VISIBLE : View.GONE);

        if (placeName != null && hoursSummary != null) {
            storeHoursMainTextName.setText(String.format(getContext().getString(R.string.store_name_hours_format), placeName));
        } else if (placeName != null) {
            storeHoursMainTextName.setText(placeName);
        } else {
            storeHoursMainTextName.setText(getContext().getString(R.string.store_hours_no_store_selected_text));
        }

        if (hoursSummary != null) {
            storeHoursMainTextHours.setText(hoursSummary.getText());
            // The color is a resource id taken from the style and resolved against the current
            // context by ContextCompat.
            storeHoursMainTextHours.setTextColor(ContextCompat.getColor(getContext(), hoursSummary.getFontStyle().getColorId()));
        }

        if (displayMessage != null) {
            TextUtils.setStyledString(storeHoursSecondaryText, displayMessage);
        }
    }

    /**
     * storeSummary must be non-null, but its name, hours and message may each be null.
     */
    public void setStoreSummary(final GetStoreSummaryOutput storeSummary) {
        setStoreInfo(storeSummary.getName(), storeSummary.getHoursSummary(), storeSummary.getDisplayMessage());
    }

}
