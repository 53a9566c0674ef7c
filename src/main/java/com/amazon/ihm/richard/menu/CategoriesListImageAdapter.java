/*
 * Feeds a RecyclerView with one header row showing how many categories there are, followed by one
 * row per category with a title, a count and an image loaded through Glide. Each content bind logs
 * a seen event, and a click logs a tap and passes the row's stored category data to
 * displayCategory. Image loads are reported to an ImagesLoadedTracker. Its target count is fixed
 * once, from the categories visible after the first usable layout, so the caller's callback fires
 * when the on-screen images have finished. Header positions come before content positions, so
 * layout positions are shifted by getHeaderItemCount.
 */
package com.amazon.ihm.richard.menu;

import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.amazon.client.metrics.MetricsFactory;
import com.amazon.ihm.fence.menu.Category;
import com.amazon.ihm.richard.R;
import com.amazon.ihm.richard.RichardActivity;
import com.amazon.ihm.richard.RichardApplication;
import com.amazon.ihm.richard.concurrency.Callback;
import com.amazon.ihm.richard.metrics.CategoryListUsageInfo;
import com.amazon.ihm.richard.metrics.InstrumentedGlide;
import com.amazon.ihm.richard.util.HeaderRecyclerViewAdapter;
import com.amazon.ihm.richard.util.MSAImageHelper;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.google.common.base.Strings;

import java.util.List;

class CategoriesListImageAdapter extends CategoriesAdapter<CategoriesListImageAdapter.CategoryCountViewHolder, CategoriesListImageAdapter.CategoryViewHolder> {

    private final RichardActivity richardActivity;
    private final ImagesLoadedTracker imagesLoadedTracker;
    /**
     * Latches after the first layout that has a visible content row, so later scrolling or
     * relayouts never change the tracker's target.
     */
    private boolean numImagesDetermined;

    CategoriesListImageAdapter(RichardActivity richardActivity, MetricsFactory metricsFactory, Callback onImagesLoadedCallback) {
        super(metricsFactory);

        this.richardActivity = richardActivity;
        this.imagesLoadedTracker  = new ImagesLoadedTracker(onImagesLoadedCallback);
    }

    @Override
    public int getHeaderItemCount() {
        return 1;
    }

    @Override
    public void onBindHeaderViewHolder(CategoryCountViewHolder holder, int position) {
        // The header always reports the full category list size, not the visible count.
        holder.bind(getCategories().size());
    }

    @Override
    protected void onRecyclerViewLayoutChanged(RecyclerView recyclerView) {
        LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        // Converts the adapter position to a category index by removing the one header row. With
        // no visible item, findLastVisibleItemPosition gives -1, which becomes -2; if only the
        // header is visible the result is -1. The check below rejects both.
        int lastVisibleItemIndex = layoutManager.findLastVisibleItemPosition() - getHeaderItemCount();

        if (!numImagesDetermined && lastVisibleItemIndex >= 0) {
            int numVisibleCategories = lastVisibleItemIndex + 1;
            // Example: last visible adapter position 5 gives index 4, so categories 0 through 4
            // are inspected, and only those with a non-empty representative image are counted as
            // images to wait for.
            imagesLoadedTracker.setNumImagesToLoad(countValidImageUrls(getCategories().subList(0, numVisibleCategories)));
            numImagesDetermined = true;
        }
    }

    private int countValidImageUrls(List<Category> categories) {
        int count = 0;
        for (Category categoryItem : categories) {
            if (!Strings.isNullOrEmpty(categoryItem.getRepresentativeImage())) {
                count++;
            }
        }
        return count;
    }

    @Override
    public void onBindContentViewHolder(CategoryViewHolder holder, final int position) {
        Category categoryItem = getCategories().get(position);
        // A null subcategory list is treated the same as an empty one.
        boolean hasSubcategories = categoryItem.getSubCategories() != null
                && !categoryItem.getSubCategories().isEmpty();

        // The asin count fills the numberOfSubcategories slot shown in the count view. The
        // callback reports each finished image to the shared tracker, and its onException does
        // nothing.
        holder.bind(categoryItem.getId(),
                categoryItem.getRefId(),
                categoryItem.getTitle(),
                categoryItem.getRepresentativeImage(),
                hasSubcategories,
                categoryItem.getAsinCount(),
                new Callback() {
                    @Override
                    public void onSuccess() {
                        imagesLoadedTracker.onSingleImageLoaded();
                    }
                    @Override
                    public void onException(Exception e) {}
                });

        // Log the listing depth every 10 items and at the last item
        if (position % 10 == 0
                || position == getContentItemCount() - 1) {
            // Example: with ten rows, position 0 logs depth 1 and position 9, the last, logs depth
            // 10.
            RichardApplication.fromContext(richardActivity).getClickstreamMetricsHelper().logRefMarker(
                    "CategoryListing",
                            null,
                    CategoryListUsageInfo.categoriesDepth(storeId, parentCategory.getRefId(), position + 1));
        }
    }

    @Override
    public CategoryCountViewHolder onCreateHeaderViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(richardActivity);
        View view = inflater.inflate(R.layout.menu_item_count, parent, false);
        return new CategoryCountViewHolder(view);
    }

    @Override
    public CategoryViewHolder onCreateContentViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(richardActivity);
        View view = inflater.inflate(R.layout.menu_categories_list_item, parent, false);
        return new CategoryViewHolder(view);
    }

    final class CategoryCountViewHolder extends HeaderRecyclerViewAdapter.HeaderViewHolder {
        @Bind(R.id.item_count)
        TextView subcategoryCountView;

        private CategoryCountViewHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
        }

        private void bind(int numCategories) {
            // The count is passed twice: once to choose the plural form and once as the format
            // argument. The same text is reused in the row's content description.
            final String message = richardActivity.getResources().getQuantityString(R.plurals.menu_category_count, numCategories, numCategories);
            subcategoryCountView.setText(message);
            itemView.setContentDescription(richardActivity.getString(R.string.content_description_list_header, message));
        }
    }

    final class CategoryViewHolder extends HeaderRecyclerViewAdapter.ContentViewHolder implements View.OnClickListener {
        @Bind(R.id.image)
        ImageView imageView;
        @Bind(R.id.title)
        TextView titleView;
        @Bind(R.id.child_count)
        TextView childCountView;

        /**
         * These fields keep the last bound category so that onClick, which gets no position, can
         * still act on it. A recycled holder overwrites them on each bind.
         */
        private String categoryRefId;
        private String categoryTitle;
        private boolean hasSubcategories;
        private Long categoryId;

        private CategoryViewHolder(final View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
            itemView.setOnClickListener(this);
        }

        private void bind(final Long id,
                          String refId,
                          final String title,
                          String imageUrl,
                          boolean hasSubcategories,
                          Integer numberOfSubcategories,
                          final Callback onImageLoaded) {
            this.categoryId = id;
            this.categoryRefId = refId;
            this.categoryTitle = title;
            this.hasSubcategories = hasSubcategories;

            // Logged on every bind, so scrolling a row back into view logs it again.
            RichardApplication.fromContext(richardActivity).getClickstreamMetricsHelper().logRefMarker(
                    "CategoryListing",
                    null,
                    CategoryListUsageInfo.categorySeen(storeId, parentCategory.getRefId(), refId));

            titleView.setText(title);
            if (numberOfSubcategories == null) {
                // INVISIBLE rather than GONE keeps the space the count takes in the layout.
                childCountView.setVisibility(View.INVISIBLE);
            } else {
                childCountView.setText(String.valueOf(numberOfSubcategories));
                childCountView.setVisibility(View.VISIBLE);
                childCountView.setContentDescription(richardActivity.getResources().getQuantityString(R.plurals.content_description_menu_category_list_item, numberOfSubcategories, numberOfSubcategories));
            }

            boolean doesNotHaveImageUrl = TextUtils.isEmpty(imageUrl);
            // The missing-image metric is recorded on every bind, whether or not a URL exists.
            recordMissingCategoryImage("CategoryListing", id, doesNotHaveImageUrl);
            if (doesNotHaveImageUrl) {
                // Clearing first cancels any Glide request still pending for this recycled
                // ImageView, so an earlier category's image cannot later replace the placeholder.
                Glide.with(richardActivity).clear(imageView);
                imageView.setImageResource(R.drawable.empty_cat);
                // A missing image counts as loaded at once so the tracker can still reach its
                // total.
                onImageLoaded.onSuccess();
            } else {
                // Uses the view's current size; before the view has been laid out, Android reports
                // 0 for both.
                String fullImageUrl = MSAImageHelper.getMSAUrlForSize(
                        imageUrl,
                        imageView.getHeight(),
                        imageView.getWidth());

                String pageType = "CategoryListing";
                InstrumentedGlide.load(richardActivity, fullImageUrl, pageType, "Menu.Categories.Image", new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        imageView.setImageResource(R.drawable.empty_cat);
                        onImageLoaded.onSuccess();
                        // Returning true tells Glide the failure was handled, so it applies no
                        // error handling of its own over the placeholder. The failure still counts
                        // as a loaded image.
                        return true;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        onImageLoaded.onSuccess();
                        // Returning false lets Glide set the drawable into imageView as normal.
                        return false;
                    }
                })
                .fitCenter()
                .into(imageView);
            }
        }

        @Override
        public void onClick(View view) {
            RichardApplication.fromContext(richardActivity).getClickstreamMetricsHelper().logRefMarker(
                    "CategoryListing",
                    null,
                    CategoryListUsageInfo.categoryTapped(storeId, categoryRefId));
            // The ref marker combines the parent category's ref id with the incoming ref marker
            // and goes to displayCategory along with the stored category data.
            String refMarker = CategoryListUsageInfo.categoryListRefMarker(parentCategory.getRefId(), getIncomingRefMarker());
            displayCategory(richardActivity,
                    categoryId,
                    categoryRefId,
                    categoryTitle,
                    hasSubcategories,
                    refMarker);
        }
    }
}
