package com.amazon.ihm.richard.navigation;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.amazon.ihm.android.common.StricterMode;
import com.amazon.ihm.richard.util.AndroidUtils;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Adapter to display the menu items in the navigation drawer list
 */
class NavigationDrawerAdapter extends RecyclerView.Adapter<NavigationDrawerAdapter.NavigationDrawerItemViewHolder> implements View.OnClickListener {
    private static final Logger LOGGER = LoggerFactory.getLogger(NavigationDrawerAdapter.class);
    private List<NavigationDrawerItem> visibleItems;
    private OnNavigationItemSelectedListener onItemSelectedListener;

    /**
     * The items to show in the navigation drawer
     */
    private final List<NavigationDrawerItem> items;

    /**
     * Interface definition for the object interested in actions performed on the navigation drawer
     * items.
     */
    public interface OnNavigationItemSelectedListener {
        /**
         * Invoked when a menu item gets selected
         */
        void onNavigationItemSelected(int itemId);
    }

    /**
     * Constructs a new navigation drawer adapter
     *
     * @param items items to display in the navigation drawer
     */
    public NavigationDrawerAdapter(List<NavigationDrawerItem> items) {
        // The full list must be non-empty, but every item may still be hidden, which leaves zero
        // rows.
        Preconditions.checkArgument(items != null && items.size() > 0,
                "Menu items must not be empty!");

        // The full list is kept by reference. visibleItems is an immutable snapshot that only the
        // constructor and notifyContentChanged rebuild, so visibility changes appear only after
        // notifyContentChanged.
        this.items = items;
        this.visibleItems = filterVisibleItems(items);
    }

    @Override
    public NavigationDrawerItemViewHolder onCreateViewHolder(ViewGroup parent,
                                                             int itemViewType) {
        NavigationDrawerItemType itemType;
        // An unknown view type falls back to the secondary layout instead of failing.
        try {
            itemType = NavigationDrawerItemType.forIntValue(itemViewType);
        } catch (IllegalArgumentException e) {
            AndroidUtils.dCheck(LOGGER, "Unknown view type ({}). Defaulting to secondary type.",
                    itemViewType);

            itemType = NavigationDrawerItemType.SECONDARY;
        }

        final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        final View listItemView = inflater.inflate(itemType.getLayoutId(), parent, false);

        return new NavigationDrawerItemViewHolder(listItemView);
    }

    @Override
    public void onBindViewHolder(NavigationDrawerItemViewHolder holder, int position) {
        try {
            // Positions index visibleItems, not items, to match getItemCount.
            final NavigationDrawerItem item = visibleItems.get(position);
            item.getType().bind(item, holder.itemView);
        } catch (IndexOutOfBoundsException e) {
            AndroidUtils.dCheck(LOGGER, "Item position ({}) not within range of [0,{}).", position,
                    visibleItems.size());
        }
    }

    @Override
    public int getItemCount() {
        return visibleItems.size();
    }

    @Override
    public int getItemViewType(int position) {
        int itemViewType;
        try {
            // Out-of-range positions, including negative ones, fall back to the secondary type.
            itemViewType = visibleItems.get(position).getType().getValue();
        } catch (IndexOutOfBoundsException e) {
            AndroidUtils.dCheck(LOGGER,
                    "Item position ({}) not within range of [0,{}). Defaulting to secondary item " +
                            "type.", position, visibleItems.size());

            itemViewType = NavigationDrawerItemType.SECONDARY.getValue();
        }

        return itemViewType;
    }

    @Override
    public void onClick(View v) {
        // The view id is the item id, set by LayoutBinder.bind, so the listener receives the item
        // id.
        LOGGER.debug("Menu item clicked: " + v.getContext().getResources().getResourceEntryName(v.getId()));
        if (onItemSelectedListener != null) {
            onItemSelectedListener.onNavigationItemSelected(v.getId());
        }
    }

    public void setNavigationItemSelectedListener(OnNavigationItemSelectedListener listener) {
        this.onItemSelectedListener = listener;
    }

    /**
     * Sets the "badged" state of an item, i.e. whether or not to show the "badge" icon on the item.
     *
     * @param itemId  The id of the item
     * @param count The number of items have been found for the item
     */
    public void setItemBadged(int itemId, int count) {
        StricterMode.expectMainThread();

        // This searches all items, hidden ones too, so a hidden item keeps its count for when it
        // becomes visible. Only the first item with the id is updated, and its row is refreshed
        // only when the count actually changes.
        for (NavigationDrawerItem item : items) {
            if (item.getItemId() == itemId) {
                if (item.getBadgeCount() != count) {
                    item.setBadgeCount(count);
                    invalidateItemById(itemId);
                }

                return;
            }
        }
    }

    /**
     * Notifies the view that the navigation drawer items have changed and they need to be
     * re-displayed.
     */
    public void notifyContentChanged() {
        StricterMode.expectMainThread();
        visibleItems = filterVisibleItems(items);
        this.notifyDataSetChanged();
    }

    /**
     * Filters out the items that are not visible.
     *
     * @param items list of items to filter
     * @return filtered list of items
     */
    private static List<NavigationDrawerItem> filterVisibleItems(List<NavigationDrawerItem> items) {
        return ImmutableList.copyOf(Iterables.filter(items, new Predicate<NavigationDrawerItem>() {
            @Override
            public boolean apply(NavigationDrawerItem input) {
                return input.isVisible();
            }
        }));
    }

    /**
     * Notifies the view that the visible item with the given id has changed.
     *
     * @param id the id of the item to refresh
     * @return true if a visible item with the given id was found
     */
    private boolean invalidateItemById(final int id) {
        // Hidden items have no position, so nothing is refreshed for them and false is returned.
        for (int i = 0; i < visibleItems.size(); i++) {
            if(visibleItems.get(i).getItemId() == id){
                notifyItemChanged(i);
                return true;
            }
        }
        return false;
    }

    class NavigationDrawerItemViewHolder extends RecyclerView.ViewHolder {

        public NavigationDrawerItemViewHolder(View view) {
            super(view);

            // Only views whose inflated layout is clickable get the click listener.
            if (view.isClickable()) {
                view.setOnClickListener(NavigationDrawerAdapter.this);
            }
        }
    }
}
