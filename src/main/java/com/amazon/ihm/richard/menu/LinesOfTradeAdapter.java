/*
 * Fills a grid of top-level menu categories placed after header items, with each item showing a
 * title, an optional subtitle and a background image. Binding picks the image in this order: a
 * bundled drawable keyed by stable category ID, then a remote hero image loaded through Glide,
 * then a placeholder. Each of these paths reports back to one shared ImagesLoadedTracker. The
 * first layout that shows at least one content item fixes how many images the tracker waits for,
 * so that count comes from what is on screen and not from the full list. Tapping an item logs a
 * clickstream marker and opens the category using the values saved by the last bind.
 */
package com.amazon.ihm.richard.menu;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.percent.PercentFrameLayout;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.amazon.client.metrics.MetricsFactory;
import com.amazon.ihm.fence.menu.Category;
import com.amazon.ihm.richard.R;
import com.amazon.ihm.richard.RichardActivity;
import com.amazon.ihm.richard.RichardApplication;
import com.amazon.ihm.richard.concurrency.Callback;
import com.amazon.ihm.richard.metrics.DiscoverUsageInfo;
import com.amazon.ihm.richard.metrics.InstrumentedGlide;
import com.amazon.ihm.richard.util.HeaderRecyclerViewAdapter;
import com.amazon.ihm.richard.util.MSAImageHelper;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Adapter to populate the {@link RecyclerView} for the LinesOfTrade section.
 */
class LinesOfTradeAdapter
        extends CategoriesAdapter<HeaderRecyclerViewAdapter.HeaderViewHolder, LinesOfTradeAdapter.CategoryViewHolder> {
    /**
     * Bundled drawables keyed by stable category ID. A category whose ID is absent gets null from
     * the lookup and falls through to its hero image or the placeholder. The builder rejects
     * duplicate keys when built.
     */
    private static final Map<String, Integer> LINE_OF_TRADE_IMAGE_RESOURCES_BY_STABLE_CATEGORY_ID =
            new ImmutableMap.Builder<String, Integer>()
                    .put("BREAKFAST", R.drawable.line_breakfast)
                    .put("LUNCH_DINNER", R.drawable.line_lunch_dinner)
                    .put("SNACKS_SWEETS", R.drawable.line_snacks)
                    .put("COLD_DRINKS", R.drawable.line_cold_drinks)
                    .put("MEAL_KITS", R.drawable.line_meal_kits)
                    .put("GROCERY", R.drawable.line_grocery)
                    .put("BEER", R.drawable.line_beer)
                    .put("WINE", R.drawable.line_wine)
                    .put("SALE", R.drawable.line_sale)
                    .put("SPIRITS", R.drawable.line_spirits)
                    .build();

    /**
     * Stable IDs whose title gets a highlight color on a transparent background instead of the
     * translucent text background.
     */
    private static final Set<String> LINE_OF_TRADE_STABLE_IDS_TO_HIGHLIGHT_TITLE =
            ImmutableSet.of("SALE");

    private final RichardActivity richardActivity;
    private final ImagesLoadedTracker imagesLoadedTracker;
    /**
     * Set only once, on the first layout that has visible content, so later scrolls or relayouts
     * never change the number of images the tracker waits for.
     */
    private boolean numImagesDetermined;

    LinesOfTradeAdapter(
            final RichardActivity richardActivity,
            final MetricsFactory metricsFactory,
            final Callback callback) {
        super(metricsFactory);
        // A null activity fails here with NullPointerException, not later during inflation or
        // image loading.
        this.richardActivity = Preconditions.checkNotNull(richardActivity);
        // The tracker gets the caller's callback, and each bound holder feeds it through
        // onSingleImageLoaded.
        imagesLoadedTracker = new ImagesLoadedTracker(callback);
    }

    // Override to be able to set the number of images to load once we know how many images will be shown.
    @Override
    protected void onRecyclerViewLayoutChanged(final RecyclerView recyclerView) {
        final GridLayoutManager gridLayoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
        // Count the visible content items, excluding the header items.
        final int lastVisibleItemPosition = gridLayoutManager.findLastVisibleItemPosition();
        // This assumes the grid starts at the top, so subtracting the headers gives the content
        // count: with 1 header and last visible position 6, 6 - 1 + 1 = 6 images. An empty list
        // reports no position (-1), which gives a count of zero or less and is skipped.
        final int numImagesThatWillLoad = lastVisibleItemPosition - getHeaderItemCount() + 1;

        if (!numImagesDetermined && numImagesThatWillLoad > 0) {
            imagesLoadedTracker.setNumImagesToLoad(numImagesThatWillLoad);
            numImagesDetermined = true;
        }
    }

    @Override
    public CategoryViewHolder onCreateContentViewHolder(final ViewGroup parent, final int viewType) {
        final View v = LayoutInflater
                .from(richardActivity)
                .inflate(R.layout.menu_lines_of_trade_item, parent, false);

        return new CategoryViewHolder(v);
    }

    @Override
    public void onBindContentViewHolder(final CategoryViewHolder holder, final int position) {
        // Every image path in bind reports through onSuccess, even a failed remote load, so this
        // callback is what advances the tracker.
        holder.bind(getCategories().get(position), new Callback() {
            @Override
            public void onSuccess() {
                imagesLoadedTracker.onSingleImageLoaded();
            }

            @Override
            public void onException(final Exception e) {
                // Ignored.
            }
        });
    }

    @Override
    public int getContentGridColumnSpan(final int position) {
        // Every content item takes a single grid column, whatever its position.
        return 1;
    }

    /**
     * ViewHolder for the LinesOfTrade {@link RecyclerView}.
     */
    public final class CategoryViewHolder extends HeaderRecyclerViewAdapter.ContentViewHolder
            implements View.OnClickListener {
        @Bind(R.id.title)
        TextView titleView;
        @Bind(R.id.subtitle)
        TextView subtitleView;
        @Bind(R.id.background_image)
        ImageView backgroundImageView;
        @Bind(R.id.description)
        LinearLayout descriptionView;

        /**
         * These are copied from the category on each bind so that onClick can open it without
         * holding the Category object.
         */
        private Long categoryId;
        private String stableCategoryId;
        private String categoryRefId;
        private String categoryTitle;
        private boolean hasSubcategories;

        private CategoryViewHolder(final View itemView) {
            super(itemView);

            // Fills the @Bind fields through the generated view binder, and the whole row becomes
            // the click target.
            ButterKnife.bind(this, itemView);
            itemView.setOnClickListener(this);
        }

        private void bind(final Category category, final Callback onImageLoaded) {
            final List<Category> subCategories = category.getSubCategories();
            final boolean hasSubcategories = subCategories != null && !subCategories.isEmpty();
            final String imageRef = category.getHeroImage();

            // Fixed aspect ratio for the background image.
            final PercentFrameLayout.LayoutParams params =
                    (PercentFrameLayout.LayoutParams) backgroundImageView.getLayoutParams();
            // Holders are recycled, so the ratio is written on every bind. Reassigning the params
            // makes the view lay out again with it.
            params.getPercentLayoutInfo().aspectRatio = 1.38f;
            backgroundImageView.setLayoutParams(params);

            categoryId = category.getId();
            stableCategoryId = category.getStableId();
            categoryRefId = category.getRefId();
            categoryTitle = category.getTitle();
            this.hasSubcategories = hasSubcategories;

            titleView.setText(category.getTitle());

            final Context context = descriptionView.getContext();
            // Both branches set the background and the title color, because a recycled holder may
            // still carry the other style. A stable ID of "SALE" gets the highlight color on a
            // transparent background.
            if (LINE_OF_TRADE_STABLE_IDS_TO_HIGHLIGHT_TITLE.contains(category.getStableId())) {
                descriptionView.setBackgroundColor(
                        ContextCompat.getColor(context, R.color.transparent));
                titleView.setTextColor(
                        ContextCompat.getColor(
                                context, R.color.menu_lines_of_trade_title_higlight));
            } else {
                descriptionView.setBackground(
                        ContextCompat.getDrawable(context, R.drawable.text_on_image_background));
                titleView.setTextColor(
                        ContextCompat.getColor(context, R.color.menu_lines_of_trade_item_title));
            }

            String subtitle = category.getSubtitle();

            // Only a null subtitle hides the view and removes the description. An empty but
            // non-null subtitle still takes the visible branch and joins title and subtitle with
            // the localized separator.
            if (subtitle == null) {
                // Hide the subtitle and clear the content description.
                subtitleView.setVisibility(View.GONE);
                itemView.setContentDescription(null);
            } else {
                subtitleView.setText(subtitle);
                // In case it was GONE, set it to VISIBLE.
                subtitleView.setVisibility(View.VISIBLE);

                // Set the Accessibility content description.
                // Combine the title and subtitle (comma-separated).
                itemView.setContentDescription(
                        TextUtils.join(itemView.getContext().getString(
                                R.string.content_description_comma_separator), new Object[]
                                {category.getTitle(), subtitle}));
            }

            // A bundled image for the stable ID takes precedence over the hero image.
            final Integer specificImageResource = LINE_OF_TRADE_IMAGE_RESOURCES_BY_STABLE_CATEGORY_ID
                    .get(stableCategoryId);
            // True only when there is neither a bundled drawable nor a hero image reference. It is
            // passed with the category ID to recordMissingCategoryImage, even though the
            // placeholder still shows.
            final boolean lineOfTradeImageSourceIsDefaultPlaceholder =
                    specificImageResource == null
                            && TextUtils.isEmpty(imageRef);
            recordMissingCategoryImage("LinesOfTrade", categoryId, lineOfTradeImageSourceIsDefaultPlaceholder);

            if (specificImageResource != null) {
                // Clearing cancels any Glide request still pending for this recycled view, so a
                // late remote image cannot replace the bundled one. The tracker is told at once
                // because nothing has to load.
                Glide.with(richardActivity).clear(backgroundImageView);
                backgroundImageView.setImageResource(specificImageResource);
                onImageLoaded.onSuccess();
            } else if (!TextUtils.isEmpty(imageRef)) {
                // The URL is requested for the view's current height and width.
                final String imageUrl = MSAImageHelper.getMSAUrlForSize(imageRef,
                        backgroundImageView.getHeight(), backgroundImageView.getWidth());

                InstrumentedGlide.load(
                        richardActivity, imageUrl, "LinesOfTrade", "Menu.LinesOfTrade.Image",
                        new RequestListener<Drawable>() {
                            @Override
                            public boolean onLoadFailed(
                                    final GlideException e,
                                    final Object model,
                                    final Target<Drawable> target,
                                    final boolean isFirstResource) {
                                // A failed load still counts toward the tracker, so it is not left
                                // waiting. Returning true tells Glide the failure is handled, so
                                // Glide skips the target's own failure handling.
                                onImageLoaded.onSuccess();

                                return true;
                            }

                            @Override
                            public boolean onResourceReady(
                                    final Drawable resource,
                                    final Object model,
                                    final Target<Drawable> target,
                                    final DataSource dataSource,
                                    final boolean isFirstResource) {
                                onImageLoaded.onSuccess();

                                // Returning false lets Glide put the drawable into the view as
                                // usual.
                                return false;
                            }
                        })
                        .placeholder(R.drawable.line_of_trade_background)
                        .centerCrop()
                        .into(backgroundImageView);
            } else {
                // With no image source at all, the placeholder is shown directly after clearing
                // any earlier request, and it counts as loaded.
                Glide.with(richardActivity).clear(backgroundImageView);
                backgroundImageView.setImageResource(R.drawable.line_of_trade_background);
                onImageLoaded.onSuccess();
            }
        }

        @Override
        public void onClick(final View view) {
            // The clickstream marker carries storeId and this item's reference ID, and it is
            // logged before navigation starts.
            RichardApplication.fromContext(richardActivity)
                    .getClickstreamMetricsHelper()
                    .logRefMarker("LinesOfTrade", null, DiscoverUsageInfo.fullLineOfTradeTapped(
                            storeId, categoryRefId));

            final String refMarker =
                    DiscoverUsageInfo.fullLinesOfTradeRefMarker(getIncomingRefMarker());

            // All arguments come from the last bind, so a tap opens the category this row was last
            // bound to.
            displayCategory(
                    richardActivity, categoryId, categoryRefId, categoryTitle, hasSubcategories,
                    refMarker);
        }
    }
}
