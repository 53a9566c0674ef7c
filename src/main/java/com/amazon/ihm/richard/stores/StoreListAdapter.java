/*
 * Feeds a RecyclerView one flat list made of two sections: an optional nearby-stores section,
 * followed by every store grouped under header rows. setAllStores and setNearbyStores each rebuild
 * an immutable list of DisplayItem entries tagged with a view type, then call
 * notifyDataSetChanged. getItemViewType and onBindViewHolder both map a position into the nearby
 * list first and the all-stores list after it. onCreateViewHolder picks one of three holder
 * classes per type, and store rows report taps to the listener given to the constructor. The
 * nearby hide rule compares against allStoresCount from the latest setAllStores call, which is 0
 * before any call.
 */
package com.amazon.ihm.richard.stores;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.amazon.ihm.fence.Store;
import com.amazon.ihm.richard.R;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.List;
import java.util.Locale;

public class StoreListAdapter extends RecyclerView.Adapter {
    /**
     * Receives the Store behind a tapped store row; a null listener throws NullPointerException in
     * the constructor.
     */
    private final StoreItemClickListener storeItemClickListener;

    /**
     * Rows shown first: a header plus either store rows or one no-stores row, or empty when the
     * nearby section is hidden.
     */
    private List<DisplayItem> nearbyStoresDisplay;
    /**
     * Rows shown after the nearby section: for each group, a header row followed by one row per
     * store in that group.
     */
    private List<DisplayItem> allStoresDisplay;
    // Number of stores in allStoresDisplay; nearby stores are hidden when they cover all of them.
    private int allStoresCount;

    public StoreListAdapter(StoreItemClickListener storeItemClickListener) {
        this.storeItemClickListener = Preconditions.checkNotNull(storeItemClickListener);
        // Both sections start empty, so getItemCount returns 0 until data is set.
        allStoresDisplay = ImmutableList.of();
        nearbyStoresDisplay = ImmutableList.of();
    }

    /**
     * Replaces only the all-stores section; for group A with 2 stores and group B with 3, it
     * builds 7 rows (2 headers and 5 stores) and sets allStoresCount to 5, leaving the nearby
     * section as it is.
     */
    public void setAllStores(List<StoreGroup> storeGroups) {
        ImmutableList.Builder<DisplayItem> allStoresDisplayBuilder = ImmutableList.builder();
        // Reset before counting so the total reflects only these groups.
        allStoresCount = 0;
        for (StoreGroup storeGroup : storeGroups) {
            allStoresDisplayBuilder.add(
                    new DisplayItem<>(DisplayItem.VIEW_TYPE_ALL_STORES_HEADER,
                            storeGroup.getName()));
            for (Store store : storeGroup.getStores()) {
                allStoresDisplayBuilder.add(
                        new DisplayItem<>(DisplayItem.VIEW_TYPE_ALL_STORES_STORE, store));
                allStoresCount++;
            }
        }
        allStoresDisplay = allStoresDisplayBuilder.build();
        notifyDataSetChanged();
    }

    public void setNearbyStores(List<Store> nearbyStores) {
        // When the nearby list is as large as the full list, the section is dropped; for example,
        // 5 nearby out of 5 total hides it. Only sizes are compared, not which stores they are.
        // With 0 nearby and 0 total it also hides, so the no-stores row appears only when at least
        // one store is known.
        if (nearbyStores.size() == allStoresCount) {
            hideNearbyStores();
            return;
        }

        ImmutableList.Builder<DisplayItem> nearbyStoresDisplayBuilder = ImmutableList.builder();
        // The header value is a string resource id boxed as an Integer, which onBindViewHolder
        // resolves to text.
        nearbyStoresDisplayBuilder.add(
                new DisplayItem<>(DisplayItem.VIEW_TYPE_NEARBY_HEADER,
                        R.string.store_list_nearby_header));
        // An empty list shows a single message row under the header instead of store rows.
        if (nearbyStores.isEmpty()) {
            nearbyStoresDisplayBuilder.add(
                    new DisplayItem<>(DisplayItem.VIEW_TYPE_NEARBY_NO_STORES,
                            R.string.store_list_no_stores_found));
        } else {
            for (Store store : nearbyStores) {
                nearbyStoresDisplayBuilder.add(
                        new DisplayItem<>(DisplayItem.VIEW_TYPE_NEARBY_STORE, store));
            }
        }

        nearbyStoresDisplay = nearbyStoresDisplayBuilder.build();
        notifyDataSetChanged();
    }

    /**
     * Empties only the nearby section, so all-stores rows then start at position 0.
     */
    public void hideNearbyStores() {
        nearbyStoresDisplay = ImmutableList.of();
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        View view;
        // Headers of both sections share one label layout and holder, and nearby and all-stores
        // entries share the entry layout; a type not listed here falls to the default case and
        // throws.
        switch (viewType) {
            case DisplayItem.VIEW_TYPE_ALL_STORES_HEADER:
            case DisplayItem.VIEW_TYPE_NEARBY_HEADER:
                view = layoutInflater.inflate(R.layout.store_list_label, parent, false);
                return new GroupLabelViewHolder(view);
            case DisplayItem.VIEW_TYPE_ALL_STORES_STORE:
            case DisplayItem.VIEW_TYPE_NEARBY_STORE:
                view = layoutInflater.inflate(R.layout.search_store_list_entry, parent, false);
                return new StoreEntryViewHolder(view);
            case DisplayItem.VIEW_TYPE_NEARBY_NO_STORES:
                view = layoutInflater.inflate(R.layout.search_store_nonearbystores_entry, parent,
                        false);
                return new NoNearbyStoresViewHolder(view);
            default:
                throw new IllegalArgumentException(String.format(
                        Locale.ROOT,
                        "Unknown view type %d. Did you forget to add a new view type to %s?",
                        viewType,
                        StoreListAdapter.class.getSimpleName()));
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The position resolves the same way as in getItemViewType, so the holder created for this
        // type matches the casts below.
        final DisplayItem<?> displayItem = getStoreDisplayItemForPosition(position);
        switch (displayItem.getType()) {
            case DisplayItem.VIEW_TYPE_NEARBY_HEADER:
                GroupLabelViewHolder nearbyStoresHeaderViewHolder =
                        (GroupLabelViewHolder) holder;
                // The value here is the string resource id boxed by setNearbyStores.
                final String nearbyStoresHeader = holder.itemView.getContext()
                        .getString(((Integer) displayItem.getValue()).intValue());

                nearbyStoresHeaderViewHolder.bind(nearbyStoresHeader,
                        holder.itemView.getContext().getString(
                                R.string.content_description_nearby_stores_header));
                break;
            case DisplayItem.VIEW_TYPE_ALL_STORES_HEADER:
                GroupLabelViewHolder groupLabelViewHolder = (GroupLabelViewHolder) holder;
                // For all-stores headers the value is the group name itself, which is also
                // formatted into the accessibility description.
                final String groupName = (String) displayItem.getValue();
                groupLabelViewHolder.bind(groupName,
                        holder.itemView.getContext().getString(
                                R.string.content_description_store_header, groupName));
                break;
            case DisplayItem.VIEW_TYPE_ALL_STORES_STORE:
            case DisplayItem.VIEW_TYPE_NEARBY_STORE:
                StoreEntryViewHolder storeEntryViewHolder = (StoreEntryViewHolder) holder;
                storeEntryViewHolder.bind((Store) displayItem.getValue());
                break;
            case DisplayItem.VIEW_TYPE_NEARBY_NO_STORES:
                NoNearbyStoresViewHolder noNearbyStoresViewHolder =
                        (NoNearbyStoresViewHolder) holder;
                int nearbyStoresErrorMessage =
                        ((Integer) displayItem.getValue()).intValue();
                noNearbyStoresViewHolder.bind(holder.itemView.getContext().getString(
                        nearbyStoresErrorMessage));
                break;
            default:
                throw new IllegalArgumentException(String.format(
                        Locale.ROOT,
                        "Unknown view type %d. Did you forget to add a new view type to %s?",
                        displayItem.getType(),
                        StoreListAdapter.class.getSimpleName()));
        }
    }

    @Override
    public int getItemCount() {
        // The total covers both sections, matching the split used in
        // getStoreDisplayItemForPosition.
        return nearbyStoresDisplay.size() + allStoresDisplay.size();
    }

    @Override
    public int getItemViewType(int position) {
        DisplayItem<?> storeDisplayItem = getStoreDisplayItemForPosition(position);
        return storeDisplayItem.getType();
    }

    private DisplayItem<?> getStoreDisplayItemForPosition(int position) {
        // Position spans across nearby stores, then all stores
        if (position < nearbyStoresDisplay.size()) {
            return nearbyStoresDisplay.get(position);
        } else {
            // With 3 nearby rows, position 3 maps to index 0 of allStoresDisplay and position 7
            // maps to index 4.
            return allStoresDisplay.get(position - nearbyStoresDisplay.size());
        }
    }

    /**
     * Shows a section header's text and sets an accessibility content description on the whole
     * row.
     */
    final class GroupLabelViewHolder extends RecyclerView.ViewHolder {
        @Bind(R.id.label)
        TextView label;

        private GroupLabelViewHolder(View view) {
            super(view);
            ButterKnife.bind(this, view);
        }

        private void bind(String name, String labelDescription) {
            label.setText(name);
            itemView.setContentDescription(labelDescription);
        }
    }

    /**
     * Shows one store's name and up to three lines of hours, and passes taps on the row to the
     * adapter's listener with the store last bound.
     */
    final class StoreEntryViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        @Bind(R.id.store_name)
        TextView storeName;
        @Bind({R.id.store_hours,R.id.store_hours_2,R.id.store_hours_3})
        TextView[] storeHours;

        /**
         * Updated on each bind because RecyclerView reuses holders; onClick reads this field, so a
         * tap reports the store the row currently shows.
         */
        private Store store;

        private StoreEntryViewHolder(View view) {
            super(view);
            ButterKnife.bind(this, view);
            view.setOnClickListener(this);
        }

        private void bind(Store store) {
            this.store = store;
            // Restricted-access stores get a styled suffix after the name.
            storeName.setText(
                    store.isRestrictedAccess() ? StoreUtils.createStoreNameRestrictedAccessSpannable(
                            itemView.getContext(), store.getName()) : store.getName());

            final List<String> hours = store.getDefaultHours();
            bindStoreHours(hours);
        }

        private void bindStoreHours(List<String> hours) {

            // Loops over the three views, not over the hours list: hours beyond the third are not
            // shown, and views without a matching entry are hidden. With 2 hours, views 0 and 1
            // show text and view 2 is GONE.
            for (int i = 0; i < storeHours.length; i++) {
                TextView tv = storeHours[i];
                if (i < hours.size()) {
                    tv.setText(hours.get(i));
                    // Made visible again because a reused view may have been hidden by an earlier,
                    // shorter list.
                    tv.setVisibility(View.VISIBLE);
                } else {
                    tv.setVisibility(View.GONE);
                }
            }
        }

        @Override
        public void onClick(View view) {
            storeItemClickListener.onStoreItemClick(store);
        }
    }

    final class NoNearbyStoresViewHolder extends RecyclerView.ViewHolder {
        @Bind(R.id.label)
        TextView label;

        private NoNearbyStoresViewHolder(View view) {
            super(view);
            ButterKnife.bind(this, view);
        }

        private void bind(String text) {
            label.setText(text);
        }
    }

    /**
     * Pairs a view type with the value its row needs: an Integer string resource id for nearby
     * header and no-stores rows, a group name for all-stores headers, or a Store for store rows.
     */
    private static class DisplayItem<T> {
        /**
         * These values are also returned from getItemViewType, so each must stay distinct and be
         * handled in both switch statements.
         */
        static final int VIEW_TYPE_NEARBY_HEADER = 0;
        static final int VIEW_TYPE_NEARBY_NO_STORES = 1;
        static final int VIEW_TYPE_ALL_STORES_HEADER = 2;
        static final int VIEW_TYPE_NEARBY_STORE = 3;
        static final int VIEW_TYPE_ALL_STORES_STORE = 4;

        private final int type;
        private final T value;

        public DisplayItem(int type, T value) {
            this.type = type;
            this.value = value;
        }

        T getValue() {
            return value;
        }

        int getType() {
            return type;
        }
    }

    /**
     * Implemented by the host to react when a store row is tapped.
     */
    public interface StoreItemClickListener {
        void onStoreItemClick(Store store);
    }
}
