/*
 * Holds the category list, store id, parent category and cached category tree that a concrete
 * header/content RecyclerView adapter renders, and gives subclasses helpers to open a category and
 * record image metrics. setCategories must run before displayCategory, because displayCategory
 * reads the store id and the tree's version. Until setCategories runs, the list is empty and the
 * content count is zero. A tapped category opens either another CategoriesFragment in LIST style
 * or a ProductListFragment, both tied to the same tree version.
 */
package com.amazon.ihm.richard.menu;

import com.amazon.client.metrics.MetricEvent;
import com.amazon.client.metrics.MetricsFactory;
import com.amazon.ihm.fence.menu.Category;
import com.amazon.ihm.richard.RichardActivity;
import com.amazon.ihm.richard.util.HeaderRecyclerViewAdapter;
import com.google.common.collect.ImmutableList;

import java.util.List;

abstract class CategoriesAdapter<X extends HeaderRecyclerViewAdapter.HeaderViewHolder, Y extends HeaderRecyclerViewAdapter.ContentViewHolder>
        extends HeaderRecyclerViewAdapter<X, Y, HeaderRecyclerViewAdapter.FooterViewHolder> {

    private final MetricsFactory metricsFactory;
    private List<Category> categories;
    private String incomingRefMarker;
    private MenuCacheManager.StoreCategoryCacheEntry categoryTree;
    Category parentCategory;
    String storeId;

    public CategoriesAdapter(MetricsFactory metricsFactory) {
        this.metricsFactory = metricsFactory;
        // Starts empty so getContentItemCount returns 0 before any data arrives.
        categories = ImmutableList.of();
    }

    protected void setCategories(String incomingRefMarker, Category parentCategory, List<Category> categories,
                                 String storeId, MenuCacheManager.StoreCategoryCacheEntry categoryTree) {
        this.parentCategory = parentCategory;
        this.storeId = storeId;
        this.incomingRefMarker = incomingRefMarker;
        this.categoryTree = categoryTree;
        // Copied into an immutable list, so the adapter's list can't be changed through it;
        // notifyDataSetChanged then redraws every row.
        this.categories = ImmutableList.copyOf(categories);
        notifyDataSetChanged();
    }

    protected List<Category> getCategories() {
        return categories;
    }

    protected String getIncomingRefMarker() {
        return incomingRefMarker;
    }

    protected void displayCategory(RichardActivity activity,
                                   long categoryId, String categoryName, String parentCategoryName, boolean displayInList,
                                   String refMarker) {
        // displayInList true drills into the category's subcategories as a vertical list, false
        // opens its product list; categoryTree is still null before setCategories, so calling this
        // earlier throws.
        activity.loadFragment(displayInList ?
                CategoriesFragment.newInstance(storeId, categoryTree.getVersion(), categoryId, CategoriesFragment.Style.LIST, refMarker) :
                ProductListFragment.newInstance(storeId, categoryTree.getVersion(), categoryId, categoryName, parentCategoryName, refMarker)
        );
    }

    protected void recordMissingCategoryImage(String eventName, Long categoryId, boolean missing) {
        MetricEvent metricEvent = metricsFactory.createMetricEvent("IhmRichard-prod", eventName);
        metricEvent.addString("CategoryId", String.valueOf(categoryId));
        // The counter is 1 when the image is missing and 0 when it is present.
        metricEvent.addCounter("MissingCategoryImage", missing ? 1 : 0);
        metricsFactory.record(metricEvent);
    }

    @Override
    public int getContentItemCount() {
        return categories.size();
    }

    /**
     * By default every item fills one grid column; the GRID style's span lookup reads this, so
     * subclasses can override it to widen chosen items.
     */
    public int getContentGridColumnSpan(int position) {
        return 1;
    }
}
