package com.amazon.ihm.richard.navigation;

import android.graphics.drawable.Drawable;

import com.google.common.base.Preconditions;

/**
 * Navigation drawer item displayed in the list view.
 */
public class NavigationDrawerItem {
    /**
     * Only badgeCount can change. Every other field is fixed at construction.
     */
    private final NavigationDrawerItemType type;

    /**
     * ID of the item
     */
    private final int itemId;

    /**
     * The title of the menu item
     */
    private final TitleProvider titleProvider;

    /**
     * Icon for the item
     */
    private final Drawable icon;

    /**
     * The visibility of the menu item
     */
    private final Visibility visibility;

    /**
     * Number shown on the item's badge; the badge is shown when this is greater than zero.
     */
    private int badgeCount;

    /**
     * Constructs a new navigation drawer item in its default visible state.
     *
     * @param itemType             The item type
     * @param itemId               The recycler view item ID
     * @param menuItemTitleProvider Closure that provides the menu item text to show in the UI
     * @param icon                 Icon for the menu item
     */
    public NavigationDrawerItem(final NavigationDrawerItemType itemType, final int itemId,
                                final TitleProvider menuItemTitleProvider,
                                final Drawable icon) {
        // Items built this way are always visible.
        this(itemType, itemId, menuItemTitleProvider, icon, Visibility.VISIBLE);
    }


    /**
     * Constructs a new navigation drawer item with an overridden visibility.
     *
     * @param itemType             The item type
     * @param itemId               The recycler view item ID
     * @param menuItemTitleProvider Closure that provides the menu item text to show in the UI
     * @param icon                 Icon for the menu item
     * @param visibility           Visibility of the item. Note that {@link Visibility#VISIBLE} is
     *                             the default behavior.
     */
    public NavigationDrawerItem(NavigationDrawerItemType itemType, final int itemId,
                                final TitleProvider menuItemTitleProvider,
                                final Drawable icon, final Visibility visibility) {
        Preconditions.checkArgument(itemType != null, "Type must not be null!");
        // Zero is rejected. The id also becomes the view id and is what the selection listener
        // receives.
        Preconditions.checkArgument(itemId != 0, "Invalid id!");
        Preconditions.checkArgument(visibility != null, "Visibility must not be null!");

        this.type = itemType;
        this.itemId = itemId;
        // The title provider and icon are not checked. The binders clear the icon view when the
        // icon is null.
        this.titleProvider = menuItemTitleProvider;
        this.icon = icon;
        this.visibility = visibility;

        this.badgeCount = 0;
    }

    public int getItemId() {
        return itemId;
    }

    /**
     * Retrieves the title of a navigation drawer item
     *
     * @return The title of the item
     */
    public String getTitle() {
        // The provider is asked on every call, so it can return a different title each time.
        return this.titleProvider.getTitle();
    }

    /**
     * Retrieves the icon of an item
     *
     * @return The icon for the item
     */
    public Drawable getIcon() {
        return this.icon;
    }

    /**
     * Returns whether the visibility of an item is set to "visible" (default) or not.
     *
     * @return True if the visibility of the item is set to "visible" (default).
     */
    public boolean isVisible() {
        // This is evaluated on each call, but the adapter only reads it when it rebuilds its
        // visible list.
        return visibility.isVisible();
    }

    /**
     * Retrieves the defined item type of an item.
     *
     * @return the item type.
     */
    public NavigationDrawerItemType getType() {
        return this.type;
    }

    /**
     * Sets the new badge count.
     */
    public void setBadgeCount(int badgeCount) {
        // There is no range check. The binders treat zero and negative counts alike as no badge.
        this.badgeCount = badgeCount;
    }

    /**
     * Gets the current badge count.
     *
     * @return the current badge count
     */
    public int getBadgeCount() {
        return badgeCount;
    }

    /**
     * Closure that decides to show the given item or not, i.e. the "visibility" state of an item.
     */
    public interface Visibility {
        public static final Visibility VISIBLE = new Visibility() {
            @Override
            public boolean isVisible() {
                return true;
            }
        };

        public static final Visibility HIDDEN = new Visibility() {
            @Override
            public boolean isVisible() {
                return false;
            }
        };

        /**
         * Decides whether this navigation drawer item is visible or not. It gives an opportunity to
         * a closure to programmatically show/hide the menu item based on some dynamic condition.
         *
         * @return True to make this menu item visible; false to hide it.
         */
        boolean isVisible();
    }

    /**
     * Provider for the item's title.
     */
    public interface TitleProvider {
        /**
         * Retrieves the title string value.
         *
         * @return The title of the item.
         */
        String getTitle();
    }


}
