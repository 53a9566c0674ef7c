/*
 * Shows a fixed list of bag products in a RecyclerView and keeps a per-ASIN quantity map that
 * every row holder updates through one shared listener. Each row is bound with its stored
 * quantity, or 0 when its ASIN has no entry yet. Every change is written to the map, and the outer
 * listener is then told the number of ASINs whose quantity is above zero, read from
 * getBagQuantities. Callers read the selection back from getBagQuantities as BagQuantity values,
 * one for each ASIN with a positive count.
 */
package com.amazon.ihm.richard.bags;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.amazon.ihm.fence.BagQuantity;
import com.amazon.ihm.fence.ImmutableBagQuantity;
import com.amazon.ihm.fence.menu.Product;
import com.amazon.ihm.richard.R;
import com.amazon.ihm.richard.util.AccessibilityHelper;
import com.google.common.collect.ImmutableList;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BagsListAdapter extends RecyclerView.Adapter<BagViewHolder> {
    private final List<Product> bags;
    private final TotalBagQuantityChangeListener totalBagQuantityChangeListener;
    private final AccessibilityHelper accessibilityHelper;
    private final BagQuantityChangeListener bagQuantityChangeListener;
    /**
     * Keyed by ASIN, so products sharing an ASIN share one quantity. Entries set to 0 stay in the
     * map, but getBagQuantities skips them.
     */
    private Map<String, Integer> bagQuantities = new HashMap<>();

    public BagsListAdapter(List<Product> bags, TotalBagQuantityChangeListener totalBagQuantityChangeListener,
                           AccessibilityHelper accessibilityHelper) {
        // Copies into an immutable list, so positions and getItemCount stay fixed even if the
        // caller later changes its own list.
        this.bags = ImmutableList.copyOf(bags);
        this.totalBagQuantityChangeListener = totalBagQuantityChangeListener;
        this.accessibilityHelper = accessibilityHelper;
        // One listener instance is handed to every bound row, so all rows write into the same
        // bagQuantities map.
        this.bagQuantityChangeListener = new BagQuantityChangeListener() {
            @Override
            public void onBagQuantityChange(String bagAsin, int bagQuantity) {
                // Update the bag quantities
                bagQuantities.put(bagAsin, bagQuantity);

                // Inform the listener that the total bag quantity changed.
                BagsListAdapter.this.totalBagQuantityChangeListener.onBagTotalQuantityChanged(
                        BagsListAdapter.this.getBagQuantities().size());
            }
        };
    }

    @Override
    public BagViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        View itemView = layoutInflater.inflate(R.layout.bags_list_item, parent, false);
        return new BagViewHolder(itemView, accessibilityHelper);
    }

    @Override
    public void onBindViewHolder(BagViewHolder holder, int position) {
        final Product product = bags.get(position);
        // An ASIN with no entry binds as 0, so rows nobody has touched start empty.
        holder.bind(product, bagQuantities.containsKey(product.getAsin()) ?
                        bagQuantities.get(product.getAsin()) : 0, bagQuantityChangeListener
        );
    }

    @Override
    public int getItemCount() {
        return bags.size();
    }

    public List<BagQuantity> getBagQuantities() {
        ImmutableList.Builder<BagQuantity> resultBuilder = ImmutableList.builder();
        for (Map.Entry<String, Integer> bagQuantity : bagQuantities.entrySet()) {
            // Drops zero quantities. The result follows HashMap iteration order, not the order of
            // the bags list.
            if (bagQuantity.getValue() > 0) {
                ImmutableBagQuantity.Builder builder =
                        ImmutableBagQuantity.builder().asin(bagQuantity.getKey()).quantity(bagQuantity.getValue());
                resultBuilder.add(builder.build());
            }
        }
        return resultBuilder.build();
    }

    BagQuantityChangeListener getBagQuantityChangeListener() {
        return bagQuantityChangeListener;
    }

    TotalBagQuantityChangeListener getTotalBagQuantityChangeListener() {
        return totalBagQuantityChangeListener;
    }
}
