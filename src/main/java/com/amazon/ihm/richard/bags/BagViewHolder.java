/*
 * Shows one bag product in the selection list with a quantity counter kept between 0 and 99. bind
 * fills the title, price, image and accessibility texts for a product and sets the starting count.
 * The increment and decrement handlers change the count, refresh the label and button states, and
 * announce the change. Each label refresh reports the product's ASIN and new count to the listener
 * given to bind, which is how the list learns the chosen quantities.
 */
package com.amazon.ihm.richard.bags;

import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.amazon.ihm.fence.menu.Product;
import com.amazon.ihm.richard.AppConstants;
import com.amazon.ihm.richard.R;
import com.amazon.ihm.richard.metrics.InstrumentedGlide;
import com.amazon.ihm.richard.pasttrips.TripFormatUtils;
import com.amazon.ihm.richard.util.AccessibilityHelper;
import com.amazon.ihm.richard.util.TextViewWithFont;

public class BagViewHolder extends RecyclerView.ViewHolder {

    /**
     * Inclusive bounds for bagCount; the buttons are disabled at each bound.
     */
    public static final int MIN_BAGS = 0;
    public static final int MAX_BAGS = 99;

    @Bind(R.id.bag_title)
    TextViewWithFont bagName;

    @Bind(R.id.bag_price)
    TextViewWithFont bagPrice;

    @Bind(R.id.bag_image)
    ImageView bagImage;

    @Bind(R.id.bags_quantity)
    TextViewWithFont bagQuantity;

    @Bind(R.id.bags_button_increment)
    TextViewWithFont incrementButton;

    @Bind(R.id.bags_button_decrement)
    TextViewWithFont decrementButton;

    @Bind(R.id.bag_image_title_price_accessibility_overlay)
    View accessibilityOverlay;

    private Product bag;
    private BagQuantityChangeListener bagQuantityChangeListener;
    private int bagCount;
    private String bagAddedAnnouncement;
    private String bagRemovedAnnouncement;
    private final AccessibilityHelper accessibilityHelper;

    public BagViewHolder(View itemView, AccessibilityHelper accessibilityHelper) {
        super(itemView);
        this.accessibilityHelper = accessibilityHelper;
        ButterKnife.bind(this, itemView);
        // Runs before any bind, when no listener or product is set, so it only shows the default
        // count 0 and reports nothing.
        populateBagQuantityLabel();
    }

    public void bind(final Product bag, final int initialBagCount, final BagQuantityChangeListener bagQuantityChangeListener) {
        this.bag = bag;
        // The listener and count are set before populateBagQuantityLabel, so binding also reports
        // the initial count to the listener.
        this.bagQuantityChangeListener = bagQuantityChangeListener;
        this.bagCount = initialBagCount;
        bagName.setText(bag.getTitle());
        // The format string receives "@" and the formatted current price as its two arguments.
        String price = String.format(itemView.getContext().getString(R.string.bags_price_format), "@", TripFormatUtils.formatCurrency(bag.getPrice().getCurrentPrice()));
        bagPrice.setText(price);
        populateBagQuantityLabel();
        setQuantityButtonStates();
        InstrumentedGlide.load(bagImage.getContext(), bag.getMainImage(), "AddBags", "BagFees")
                .error(R.drawable.no_image)
                .fitCenter()
                .into(bagImage);

        // The row itself is hidden from accessibility, so screen readers focus the overlay (title
        // and price) and the two buttons separately.
        itemView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);

        final String accessibilityOverlayText = TextUtils.join(itemView.getContext().getString(R.string.content_description_space_separater), new String[]{bag.getTitle(), price});
        accessibilityOverlay.setContentDescription(accessibilityOverlayText);
        incrementButton.setContentDescription(itemView.getContext().getString(R.string.content_description_bags_add_focus, bag.getTitle()));
        decrementButton.setContentDescription(itemView.getContext().getString(R.string.content_description_bags_remove_focus, bag.getTitle()));
        bagAddedAnnouncement = itemView.getContext().getString(R.string.content_description_bags_add_click, bag.getTitle());
        bagRemovedAnnouncement = itemView.getContext().getString(R.string.content_description_bags_remove_click, bag.getTitle());
    }

    @OnClick(R.id.bags_button_increment)
    public void incrementClick() {
        // At 99 a tap does nothing; going from 98 to 99 also disables the increment button.
        if (bagCount < MAX_BAGS) {
            bagCount++;
            populateBagQuantityLabel();
            setQuantityButtonStates();
            accessibilityHelper.sendAccessibilityAnnouncement(bagAddedAnnouncement);
        }
    }

    @OnClick(R.id.bags_button_decrement)
    public void decrementClick() {
        if (bagCount > MIN_BAGS) {
            bagCount--;
            populateBagQuantityLabel();
            setQuantityButtonStates();
            accessibilityHelper.sendAccessibilityAnnouncement(bagRemovedAnnouncement);
        }
    }

    private void populateBagQuantityLabel() {
        // Formats with a fixed locale so the digits do not change with the device locale.
        bagQuantity.setText(String.format(AppConstants.DEFAULT_LOCALE, "%d", bagCount));
        if (bagQuantityChangeListener != null) {
            bagQuantityChangeListener.onBagQuantityChange(bag.getAsin(), bagCount);
        }
    }

    private void setQuantityButtonStates() {
        // A button at its bound is both disabled and hidden from accessibility. For example, count
        // 0 disables decrement and removes it from screen-reader focus.
        decrementButton.setEnabled(!(bagCount == MIN_BAGS));
        setImportantForAccessibility(decrementButton);

        incrementButton.setEnabled(!(bagCount == MAX_BAGS));
        setImportantForAccessibility(incrementButton);

        // The quantity's description is rebuilt on each change so screen readers hear the current
        // count with the bag title.
        bagQuantity.setContentDescription(itemView.getContext().getString(R.string.content_description_bags_quantity, bag.getTitle(), bagCount));
    }

    private void setImportantForAccessibility(View button) {
        final int importantForAccessibility = button.isEnabled() ? View.IMPORTANT_FOR_ACCESSIBILITY_YES : View.IMPORTANT_FOR_ACCESSIBILITY_NO;
        button.setImportantForAccessibility(importantForAccessibility);
    }

}
