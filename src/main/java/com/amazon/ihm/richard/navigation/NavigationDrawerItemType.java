package com.amazon.ihm.richard.navigation;

import android.util.SparseArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.amazon.ihm.richard.R;
import com.google.common.base.Preconditions;

/**
 * Describes the item types for the RecyclerView used in the navigation drawer fragment.
 */
public enum NavigationDrawerItemType {
    /**
     * Each binder sets every view property in both branches, because a recycled view still carries
     * the state of the item it last showed.
     */
    PRIMARY(
            0,
            R.layout.nav_drawer_item_primary,
            true,
            new LayoutBinder() {
                @Override
                public void bind(NavigationDrawerItem item, View itemView) {
                    super.bind(item, itemView);

                    final TextView titleView = (TextView) itemView.findViewById(R.id.drawer_item_title);
                    final ImageView iconView = (ImageView) itemView.findViewById(R.id.drawer_item_icon);

                    final int badgeCount = item.getBadgeCount();
                    final View badgeIconView = itemView.findViewById(R.id.badge_icon);
                    // Primary rows remove the badge entirely when the count is zero or less.
                    badgeIconView.setVisibility(badgeCount > 0 ? View.VISIBLE : View.GONE);

                    if (item.getTitle() != null) {
                        titleView.setText(item.getTitle());
                    } else {
                        titleView.setText(null);
                    }

                    if (item.getIcon() != null) {
                        iconView.setImageDrawable(item.getIcon());
                    } else {
                        iconView.setImageDrawable(null);
                    }
                }
            }),
    SECONDARY(
            1,
            R.layout.nav_drawer_item_secondary,
            false,
            new LayoutBinder() {
                @Override
                public void bind(NavigationDrawerItem item, View itemView) {
                    super.bind(item, itemView);

                    final TextView titleView = (TextView) itemView.findViewById(R.id.drawer_item_title);

                    final int badgeCount = item.getBadgeCount();
                    final View badgeIconView = itemView.findViewById(R.id.drawer_item_badge_icon);
                    final TextView badgeCountView = (TextView) itemView.findViewById(R.id.drawer_item_badge_count);
                    if (badgeCount > 0) {
                        badgeIconView.setVisibility(View.VISIBLE);

                        badgeCountView.setVisibility(View.VISIBLE);
                        badgeCountView.setText(String.valueOf(badgeCount));
                        // The count is passed twice: once to pick the plural form and once as the
                        // format argument. For example, 3 selects the plural for three and inserts
                        // "3".
                        badgeCountView.setContentDescription(
                                itemView.getResources().getQuantityString(
                                        R.plurals.content_description_promotion_badge_new_items, badgeCount, badgeCount));
                    } else {
                        // INVISIBLE keeps the icon's space in the layout, unlike the primary
                        // type's GONE. The count view is removed.
                        badgeIconView.setVisibility(View.INVISIBLE);

                        badgeCountView.setVisibility(View.GONE);
                        badgeCountView.setText(null);
                        badgeCountView.setContentDescription(null);
                    }

                    if (item.getTitle() != null) {
                        titleView.setText(item.getTitle());
                    } else {
                        titleView.setText(null);
                    }
                }
            }),
    /**
     * Headers only get their view id. No title, icon or badge is bound.
     */
    HEADER(2, R.layout.nav_drawer_item_header, false, new LayoutBinder() {
        @Override
        void bind(final NavigationDrawerItem item, final View view) {
            super.bind(item, view);
        }
    }),
    ;

    /**
     * Mapping from the integer value to the right instance of this enumeration.
     *
     * @see #forIntValue(int)
     */
    private static final SparseArray<NavigationDrawerItemType> VALUE_TO_TYPE_MAPPING;

    static {
        // This runs after all constants are built, so values() is complete. The first constructor
        // argument is the RecyclerView view type and must be unique, because a repeated value
        // would overwrite the earlier constant here.
        final NavigationDrawerItemType[] enumValues = NavigationDrawerItemType.values();
        VALUE_TO_TYPE_MAPPING = new SparseArray<NavigationDrawerItemType>(enumValues.length);
        for (NavigationDrawerItemType enumValue : enumValues) {
            VALUE_TO_TYPE_MAPPING.put(enumValue.value, enumValue);
        }
    }

    private final int value;

    private final int layoutId;
    private final boolean shouldHaveDivider;

    private final LayoutBinder layoutBinder;

    /**
     * Constructs a new instance for the given layout id.
     *
     * @param value            Integer value Android uses to internally identify a view
     * @param layoutId         The layout id for the view to inflate.
     * @param shouldHaveDivider Draw a divider below the view?
     */
    private NavigationDrawerItemType(int value, int layoutId, boolean shouldHaveDivider, LayoutBinder layoutBinder) {
        this.value = value;
        this.layoutId = layoutId;
        this.shouldHaveDivider = shouldHaveDivider;

        // A binder is required, because bind delegates to it without a null check.
        this.layoutBinder = Preconditions.checkNotNull(layoutBinder);
    }

    /**
     * Gets the proper instance of this enumeration for the given value.
     *
     * @param value the integer value
     * @return the corresponding enum instance
     * @throws IllegalArgumentException if no such item maps to the given value
     */
    public static NavigationDrawerItemType forIntValue(int value) {
        // SparseArray.get returns null for an unmapped key, which is turned into an exception
        // here.
        final NavigationDrawerItemType type = VALUE_TO_TYPE_MAPPING.get(value);
        if (type == null) {
            throw new IllegalArgumentException("No item maps to the int value: " + value);
        }

        return type;
    }

    /**
     * Gets the layout id.
     *
     * @return the layout id
     */
    public int getLayoutId() {
        return layoutId;
    }

    /**
     * Gets the int value of the item type.
     *
     * @return the int value
     */
    public int getValue() {
        return value;
    }

    /**
     * Binds the values of the item to the necessary views in the view hierarchy.
     *
     * @param item     The item from which to use the values
     * @param itemView The item view to populate with values from the item
     */
    public void bind(NavigationDrawerItem item, View itemView) {
        layoutBinder.bind(item, itemView);
    }

    /**
     * @return True if dividers should be drawn below this type of view
     */
    public boolean shouldHaveDivider() {
        return shouldHaveDivider;
    }

    /**
     * Abstract binder class that sets the proper fields of an navigation drawer item view based on
     * the navigation drawer item and its type.
     */
    private abstract static class LayoutBinder {
        /**
         * Sets the proper UI element properties using the given navigation drawer item.
         * <p/>
         * Since the view corresponding to the given NavigationDrawerItem could be reused, this
         * method sets the values for all properties that be set. For instance, for the title of the
         * navigation drawer item, the view would not be reused correctly if this method does <u>not
         * set</u> either the correct title or no title value.
         *
         * @param item     The item to bind the view with
         * @param itemView The item view that the menu item needs
         */
        void bind(NavigationDrawerItem item, View itemView) {
            // Every binder calls this first, so the view id always equals the item id that the
            // adapter's click handler reports.
            itemView.setId(item.getItemId());
        }
    }


}
