/*
 * Feeds a RecyclerView with one header row showing the total product count, a content row per
 * loaded product, and an optional one-row loading footer. Products arrive through appendProducts
 * and are cleared by reset, both expected on the main thread. After the first layout that shows
 * products, the adapter counts the visible products with image URLs and gives that number to an
 * ImagesLoadedTracker. Each bound row reports back to the tracker when its image finishes, falls
 * back or is absent. The static bindProduct fills title, brand, price, image and optional grouping
 * views. It also retries failed image loads before showing a placeholder.
 */
package com.amazon.ihm.richard.menu;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.text.style.StrikethroughSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.amazon.client.metrics.MetricEvent;
import com.amazon.client.metrics.MetricsFactory;
import com.amazon.ihm.android.common.StricterMode;
import com.amazon.ihm.fence.menu.Price;
import com.amazon.ihm.fence.menu.Product;
import com.amazon.ihm.fence.purchase.Currency;
import com.amazon.ihm.richard.R;
import com.amazon.ihm.richard.RichardActivity;
import com.amazon.ihm.richard.RichardApplication;
import com.amazon.ihm.richard.concurrency.Callback;
import com.amazon.ihm.richard.glide.GlideApp;
import com.amazon.ihm.richard.metrics.InstrumentedGlide;
import com.amazon.ihm.richard.metrics.MetricsHelper;
import com.amazon.ihm.richard.metrics.ProductListUsageInfo;
import com.amazon.ihm.richard.pasttrips.TripFormatUtils;
import com.amazon.ihm.richard.util.AndroidUtils;
import com.amazon.ihm.richard.util.HeaderRecyclerViewAdapter;
import com.amazon.ihm.richard.util.MSAImageHelper;
import com.amazon.ihm.richard.util.ProxyAlertDialogBuilder;
import com.amazon.ihm.richard.util.SpanUtils;
import com.amazon.ihm.richard.views.merch.OnProductClickListener;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMap;
import com.ortiz.touch.TouchImageView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ProductListAdapter extends
        HeaderRecyclerViewAdapter<ProductListAdapter.ProductCountViewHolder,
                ProductListAdapter.ProductListItemViewHolder,
                ProductListAdapter.LoadingIndicatorViewHolder> {
    private static final Logger LOGGER = LoggerFactory.getLogger(ProductListAdapter.class);
    /**
     * Receives setNumImagesToLoad at most once per reset, and onSingleImageLoaded from every row
     * image completion. It is built around the render callback passed to the constructor.
     */
    private final ImagesLoadedTracker imagesLoadedTracker;

    /**
     * Loaded products in display order. Content position i shows products.get(i). The list only
     * grows through appendProducts and is emptied only by reset.
     */
    private final List<Product> products = new ArrayList<>();
    // The total number of matching products, shown in the header. It can be larger than
    // #products.size().
    private int totalProductCount;
    private final RichardActivity richardActivity;
    private final MetricsFactory metricsFactory;
    private final OnProductClickListener onProductClickListener;
    /**
     * Overwritten by every appendProducts call and attached to the depth and seen clickstream
     * markers logged while binding. Both ids are null until the first append.
     */
    private String storeId;
    private String categoryRefId;

    /**
     * Maps a lower-cased grouping label to its background drawable and label color. Keys must be
     * lower case because lookups lower-case the product grouping with Locale.US. Both spellings of
     * rose share one drawable. For example, "Bold Red" becomes "bold red", which gives
     * wine_bold_red with alt_base text. A label with no entry hides the grouping container and
     * counts as UnknownGrouping.
     */
    private static final Map<String, GroupingSpecification> GROUPING_BACKGROUNDS =
            ImmutableMap
                    .<String, GroupingSpecification>builder()
                    .put("aromatic white",
                            new GroupingSpecification(R.drawable.wine_aromatic_white, R.color.base))
                    .put("bold red",
                            new GroupingSpecification(R.drawable.wine_bold_red, R.color.alt_base))
                    .put("bold white",
                            new GroupingSpecification(R.drawable.wine_bold_white, R.color.base))
                    .put("crisp white",
                            new GroupingSpecification(R.drawable.wine_crisp_white, R.color.base))
                    .put("dessert", new GroupingSpecification(R.drawable.wine_dessert, R.color.base))
                    .put("light red",
                            new GroupingSpecification(R.drawable.wine_light_red, R.color.alt_base))
                    .put("medium red",
                            new GroupingSpecification(R.drawable.wine_medium_red, R.color.alt_base))
                    .put("rose", new GroupingSpecification(R.drawable.wine_rose, R.color.base))
                    .put("rosé", new GroupingSpecification(R.drawable.wine_rose, R.color.base))
                    .put("sparkling",
                            new GroupingSpecification(R.drawable.wine_sparkling, R.color.base))
                    .build();

    // Whether the loading indicator is displayed at the bottom of the list
    private boolean isShowingLoadingIndicator;
    /**
     * Becomes true after the first layout with at least one visible product, so the tracker target
     * is set only once. reset clears it so the next product set is measured again.
     */
    private boolean numImagesDetermined;

    /**
     * A null activity, metrics factory or click listener fails here through checkNotNull. The
     * render callback goes to the images tracker without a check.
     */
    public ProductListAdapter(RichardActivity richardActivity, MetricsFactory metricsFactory,
            OnProductClickListener onProductClickListener, Callback itemsRenderedCallback) {
        this.richardActivity = Preconditions.checkNotNull(richardActivity);
        this.metricsFactory = Preconditions.checkNotNull(metricsFactory);
        this.onProductClickListener = Preconditions.checkNotNull(onProductClickListener);
        imagesLoadedTracker = new ImagesLoadedTracker(itemsRenderedCallback);
    }

    /**
     * Redraws only header position 0, the single header row. The value is independent of the
     * loaded list; for example, 120 total products can show while 20 are loaded.
     */
    public void setTotalProductCount(int totalProductCount) {
        this.totalProductCount = totalProductCount;
        notifyHeaderItemChanged(0 /* position */);
    }

    @Override
    public int getFooterItemCount() {
        // The footer holds at most one row, the loading indicator, and only while
        // showLoadingIndicator(true) is in effect.
        return isShowingLoadingIndicator ? 1 : 0;
    }

    @Override
    public void onBindHeaderViewHolder(ProductCountViewHolder headerViewHolder,
            int positionInHeader) {
        headerViewHolder.bind(totalProductCount);
    }

    @Override
    public ProductCountViewHolder onCreateHeaderViewHolder(ViewGroup viewGroup, int headerViewType) {
        // Inflates without attaching to the parent, since the RecyclerView attaches holder views
        // itself.
        View view = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.menu_item_count, viewGroup, false /* attachToRoot */);
        return new ProductCountViewHolder(richardActivity, view);
    }

    @Override
    public LoadingIndicatorViewHolder onCreateFooterViewHolder(ViewGroup viewGroup,
            int footerViewType) {
        View view = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.menu_list_loading, viewGroup, false /* attachToRoot */);
        return new LoadingIndicatorViewHolder(view);
    }

    @Override
    protected void onRecyclerViewLayoutChanged(RecyclerView recyclerView) {
        // Casts assuming a LinearLayoutManager; any other manager throws ClassCastException here.
        LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        // Exclude items in header from this computation
        int lastVisibleIndex = layoutManager.findLastVisibleItemPosition() - getHeaderItemCount();
        // Only the images of the products visible after the first layout are tracked, and only
        // once per reset.
        int numVisibleProducts = Math.min(lastVisibleIndex + 1, products.size());
        // Worked example: if the last visible adapter position is 4, removing the one header row
        // leaves 3, so four products count. With only two products loaded, min caps the count at
        // 2. With nothing visible, NO_POSITION (-1) gives a non-positive count and leaves the
        // target for a later layout.
        if (!numImagesDetermined && numVisibleProducts > 0) {
            List<Product> visibleProducts = products.subList(0, numVisibleProducts);
            // Counts only visible products whose main image URL is non-null and non-empty.
            int initialNumImages = countValidImageUrls(visibleProducts);

            imagesLoadedTracker.setNumImagesToLoad(initialNumImages);
            numImagesDetermined = true;
        }
    }

    /**
     * Returns the number of products with a non-empty main image URL; an empty list gives 0.
     */
    private int countValidImageUrls(List<Product> visibleProducts) {
        int numImages = 0;
        for (Product p : visibleProducts) {
            if (Strings.isNullOrEmpty(p.getMainImage())) {
                continue;
            }

            numImages++;
        }

        return numImages;
    }

    @Override
    public void onBindContentViewHolder(ProductListItemViewHolder holder, int position) {
        // The view holder may be bound before the product at this position is available; skip
        // binding in that case.
        if (products.size() <= position) {
            // Returning here leaves the holder's views and its clicked product as they were from
            // any earlier binding.
            AndroidUtils.dCheck(LOGGER, "Product not available to render when binding to view holder.");
            return;
        }

        final Product product = products.get(position);
        // This row reports one completed image to the tracker whether its image loaded, was
        // replaced by the fallback after retries, or had no URL. bindProduct never calls
        // onException.
        holder.bind(product, new Callback() {
            @Override
            public void onSuccess() {
                imagesLoadedTracker.onSingleImageLoaded();
            }

            @Override
            public void onException(Exception e) {
                // No-Op
            }

        });

        // Only log the depth marker every 5 items and for the last item
        if (position % 5 == 0 || position == getContentItemCount() - 1) {
            // Positions are zero-based but depth is one-based. Positions 0, 5 and 10 log depths 1,
            // 6 and 11, and with 23 products the last position, 22, logs depth 23.
            RichardApplication.fromContext(richardActivity)
                    .getClickstreamMetricsHelper()
                    .logRefMarker("ProductListing",
                            null,
                            ProductListUsageInfo.productDepth(storeId, categoryRefId, position + 1));
        }
        // A seen marker with the ASIN is logged on every bind, so a row scrolled back into view
        // logs again.
        RichardApplication.fromContext(richardActivity)
                .getClickstreamMetricsHelper()
                .logRefMarker("ProductListing",
                        null,
                        ProductListUsageInfo.productSeen(storeId, categoryRefId, product.getAsin()));
    }

    @Override
    public ProductListItemViewHolder onCreateContentViewHolder(ViewGroup viewGroup, int viewType) {
        View view = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.menu_product_list_item, viewGroup, false /* attachToRoot */);
        // Each content holder gets the activity, metrics factory and click listener shared by the
        // whole adapter.
        return new ProductListItemViewHolder(richardActivity, metricsFactory, view,
                onProductClickListener);
    }

    @Override
    public int getContentItemCount() {
        return products.size();
    }

    public int getProductCount() {
        // Same count as getContentItemCount: loaded products, not totalProductCount.
        return products.size();
    }

    /**
     * Resets the products associated with this adapter and the image load tracking.
     */
    public void reset() {
        // Only the products and image-tracking state are cleared. totalProductCount, the loading
        // footer, and the store and category ids are left as they were.
        StricterMode.expectMainThread();

        products.clear();
        imagesLoadedTracker.reset();
        numImagesDetermined = false;
    }

    /**
     * Inserting at prevSize notifies only the new range. For example, with 20 products loaded and
     * 10 appended, content positions 20 to 29 are inserted. An empty newProducts list notifies a
     * range of zero.
     */
    public void appendProducts(List<Product> newProducts, String storeId, String categoryRefId) {
        StricterMode.expectMainThread();

        this.storeId = storeId;
        this.categoryRefId = categoryRefId;
        int prevSize = products.size();
        products.addAll(newProducts);
        notifyContentItemRangeInserted(prevSize, newProducts.size());
    }

    public void showLoadingIndicator(boolean shouldShowLoadingIndicator) {
        // Repeating the current state returns early, so the footer is never inserted twice or
        // removed when absent.
        if (isShowingLoadingIndicator == shouldShowLoadingIndicator) {
            return;
        }
        isShowingLoadingIndicator = shouldShowLoadingIndicator;
        if (isShowingLoadingIndicator) {
            notifyFooterItemInserted(0 /* positionInFooter */);
        } else {
            notifyFooterItemRemoved(0 /* positionInFooter */);
        }
    }

    @Override
    public int getHeaderItemCount() {
        // Always exactly one header row. The layout and header notifications rely on this by
        // subtracting one and using position 0.
        return 1;
    }

    /**
     * Shows the total as a plural string and reuses the same text inside the row's content
     * description.
     */
    public static final class ProductCountViewHolder
            extends HeaderRecyclerViewAdapter.HeaderViewHolder {
        @Bind(R.id.item_count)
        TextView productCountView;
        private final RichardActivity richardActivity;

        public ProductCountViewHolder(RichardActivity richardActivity, View itemView) {
            super(itemView);
            this.richardActivity = richardActivity;
            ButterKnife.bind(this, itemView);
        }

        public void bind(int numProducts) {
            // numProducts is passed both as the quantity that picks the plural form and as the
            // format argument. For example, 1 picks the singular form and fills in 1.
            String productCountString = richardActivity.getResources().getQuantityString(
                    R.plurals.menu_product_count, numProducts, numProducts);
            productCountView.setText(productCountString);
            itemView.setContentDescription(
                    richardActivity.getString(R.string.content_description_list_header,
                            productCountString));
        }
    }


    /**
     * Holds one product row. It fills the row through bindProduct, records whether the product's
     * image was missing, and sends clicks to the listener with the product bound last.
     */
    public static final class ProductListItemViewHolder
            extends HeaderRecyclerViewAdapter.ContentViewHolder implements View.OnClickListener {
        @Bind(R.id.image)
        ImageView imageView;

        @Bind(R.id.title)
        TextView titleView;

        @Bind(R.id.brand)
        TextView brandView;

        @Bind(R.id.key_ingredients)
        TextView keyIngredientsView;

        @Bind(R.id.strikethrough_price)
        TextView strikethroughPriceView;

        @Bind(R.id.current_price)
        TextView currentPriceView;

        /**
         * The product bound last, which onClick passes on. It is null until the first bind.
         */
        private Product product;

        private final RichardActivity richardActivity;
        private final MetricsFactory metricsFactory;
        private final OnProductClickListener onProductClickListener;

        /**
         * Main-looper handler shared by all rows. Failed-load retries and fallbacks are posted to
         * it instead of running inside Glide's failure callback.
         */
        private static final Handler HANDLER = new Handler(Looper.getMainLooper());

        public static final float ZOOMABLE_IMAGE_INITIAL_ZOOM = 0.84000003f;

        public static final int MAX_ZOOM_MULTIPLIER = 3;

        public ProductListItemViewHolder(RichardActivity richardActivity,
                MetricsFactory metricsFactory, View itemView,
                OnProductClickListener onProductClickListener) {
            super(itemView);
            this.richardActivity = richardActivity;
            this.metricsFactory = metricsFactory;
            // Unlike the activity and metrics factory, the click listener is null-checked, since
            // every row click calls it.
            this.onProductClickListener = Preconditions.checkNotNull(onProductClickListener);
            ButterKnife.bind(this, itemView);
            itemView.setOnClickListener(this);
        }

        /**
         * Rows use non-zoomable square images sized from a dimension resource. All four grouping
         * arguments are null, so the grouping section of bindProduct is skipped for list rows.
         */
        public void bind(Product product, Callback onImageLoaded) {
            this.product = product;
            int maxImageSize = richardActivity.getResources().getDimensionPixelSize(
                    R.dimen.menu_product_list_item_image_size);
            boolean missingImage =
                    bindProduct(richardActivity, product, titleView, brandView, keyIngredientsView,
                            currentPriceView, strikethroughPriceView, false, imageView, maxImageSize,
                            null, null, null, null, false /* hideStrikethroughPriceViewIfEmpty */,
                            "CategoryListing", "Menu.ProductList.Image", onImageLoaded);
            // One metric event is recorded per bind, so rebinding the same row records it again.
            recordMissingProductImage("CategoryListing", product.getAsin(), missingImage);
        }
        /**
         * Binds a product to its views.
         *
         * [@param] isImageViewZoomable if false, the image is loaded as a square of
         * {@code baseImageSize} (or 150 when null) and fit to the view. Otherwise, a larger image
         * is loaded and the image view is treated as a zoomable {@link TouchImageView}.
         *
         * @return true if the product has no main image.
         */
        public static boolean bindProduct(final Context context, final Product product,
                TextView titleView, TextView brandView, TextView keyIngredientsView,
                TextView currentPriceView, TextView strikethroughPriceView,
                final boolean isImageViewZoomable, final ImageView imageView,
                final Integer baseImageSize, final ProgressBar imageLoadingProgressBar,
                ViewGroup groupingContainer, ImageView groupingBackgroundView,
                TextView groupingTextView, boolean hideStrikethroughPriceViewIfEmpty,
                final String metricsSource, final String metricsFeature, final Callback onImageLoaded) {
            // The title is set without any visibility change, unlike brand and key ingredients,
            // which are hidden when empty.
            titleView.setText(product.getTitle());

            setTextOrHide(brandView, product.getBrand());
            setTextOrHide(keyIngredientsView, product.getKeyIngredients());

            Price price = product.getPrice();
            // With a strikethrough price, the current price uses the highlight color and the old
            // price is shown struck through. Without one, the strikethrough view becomes GONE or
            // INVISIBLE depending on hideStrikethroughPriceViewIfEmpty. INVISIBLE still takes up
            // layout space.
            if (price != null) {
                Currency strikethroughPrice = price.getStrikethroughPrice();
                boolean hasStrikethroughPrice = strikethroughPrice != null;
                int currentPriceColorRes;

                if (hasStrikethroughPrice) {
                    currentPriceColorRes = R.color.trip_detail_highlight;
                } else {
                    currentPriceColorRes = R.color.base;
                }

                currentPriceView.setVisibility(View.VISIBLE);
                currentPriceView.setText(TripFormatUtils.formatCurrency(price.getCurrentPrice()));
                currentPriceView.setTextColor(
                        ContextCompat.getColor(currentPriceView.getContext(),
                                currentPriceColorRes));

                if (hasStrikethroughPrice) {
                    strikethroughPriceView.setText(SpanUtils
                            .createSpannedFrom(TripFormatUtils.formatCurrency(strikethroughPrice),
                                    new StrikethroughSpan()));
                    strikethroughPriceView.setVisibility(View.VISIBLE);
                } else if (hideStrikethroughPriceViewIfEmpty) {
                    strikethroughPriceView.setVisibility(View.GONE);
                } else {
                    strikethroughPriceView.setVisibility(View.INVISIBLE);
                }
            } else {
                // A missing price is logged as an error, and the current price view is removed
                // from layout entirely.
                LOGGER.error("No price available for ASIN {}", product.getAsin());
                currentPriceView.setVisibility(View.GONE);
                strikethroughPriceView.setVisibility(
                        hideStrikethroughPriceViewIfEmpty ? View.GONE : View.INVISIBLE);
            }

            final String imageUrl = product.getMainImage();
            final boolean missingImage = TextUtils.isEmpty(imageUrl);
            // A null imageView skips all image work, and in that case onImageLoaded is never
            // called.
            if (imageView != null) {
                // Only a zoomable image with accessibility enabled gets a spoken description and
                // has TouchImageView accessibility turned on. Every other case clears the
                // description.
                if (isImageViewZoomable && RichardApplication.fromContext(context)
                        .getAccessibilityHelper().isAccessibilityEnabled()) {
                    String contentDescription =
                            String.format(
                                    context.getResources()
                                            .getString(
                                                    R.string.content_description_product_detail_image),
                                    product.getTitle());
                    imageView.setContentDescription(contentDescription);
                    AndroidUtils.safeCast(TouchImageView.class, imageView)
                            .setAccessibilityEnabled(true);
                } else {
                    imageView.setContentDescription(
                            null /* Image is not interesting, so don't accessibility focus it. */);
                }

                // With no URL, the fallback drawable is shown and the load counts as complete at
                // once, with no request made.
                if (missingImage) {
                    populateFallbackMainImage(context, isImageViewZoomable, imageView);

                    if (imageLoadingProgressBar != null) {
                        imageLoadingProgressBar.setVisibility(View.GONE);
                    }

                    if (onImageLoaded != null) {
                        onImageLoaded.onSuccess();
                    }
                } else {
                    populateMainImage(context, isImageViewZoomable, imageView, baseImageSize,
                            imageLoadingProgressBar, metricsSource, metricsFeature, imageUrl,
                            new RequestListener<Drawable>() {
                                // Lives on this single listener instance, which is passed to every
                                // retry, so the count is shared. Trace: the first failure leaves 1
                                // and retries, the second leaves 0 and retries, and the third
                                // leaves -1 and falls back. That makes at most three requests.
                                private int remainingAttempts = 2;

                                @Override
                                public boolean onLoadFailed(GlideException e, Object model,
                                        Target<Drawable> target, boolean isFirstResource) {
                                    final RequestListener<Drawable> listener = this;
                                    HANDLER.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            // The decrement happens before the comparison, so a
                                            // retry starts only while the count after decrementing
                                            // is still zero or more.
                                            if (--remainingAttempts >= 0) {
                                                populateMainImage(context, isImageViewZoomable, imageView,
                                                        baseImageSize, imageLoadingProgressBar,
                                                        metricsSource,
                                                        metricsFeature, imageUrl, listener);
                                                return;
                                            }
                                            populateFallbackMainImage(context, isImageViewZoomable,
                                                    imageView);

                                            // The spinner is hidden only once retries are
                                            // exhausted; during retries populateMainImage shows it
                                            // again.
                                            hideProgressBar();

                                            if (onImageLoaded != null) {
                                                onImageLoaded.onSuccess();
                                            }
                                        }
                                    });
                                    // Returning true tells Glide the failure is handled, so the
                                    // target's own failure handling is not applied.
                                    return true;
                                }

                                @Override
                                public boolean onResourceReady(Drawable resource, Object model,
                                        Target<Drawable> target, DataSource dataSource,
                                        boolean isFirstResource) {
                                    // A success, including one on a retry, hides the spinner and
                                    // reports the load once.
                                    hideProgressBar();

                                    if (onImageLoaded != null) {
                                        onImageLoaded.onSuccess();
                                    }
                                    // Return false to let the target set the resource on the
                                    // image view.
                                    return false;
                                }

                                private void hideProgressBar() {
                                    if (imageLoadingProgressBar != null) {
                                        imageLoadingProgressBar.setVisibility(View.GONE);
                                    }
                                }
                            }
                    );
                }
            }

            // This block runs only when all three grouping views are supplied. The grouping value
            // is read before that check but used only inside it.
            String groupingValue = product.getGrouping();
            if (groupingTextView != null && groupingBackgroundView != null &&
                    groupingContainer != null) {
                boolean hasGrouping = !Strings.isNullOrEmpty(groupingValue);
                GroupingSpecification groupingSpecification = hasGrouping ?
                        GROUPING_BACKGROUNDS.get(groupingValue.toLowerCase(Locale.US)) : null;

                // TODO i18n consider the performance of this in a non-English locale. Also, we should
                // store the analogous English locale for all supported locales here instead of
                // just lower casing their values.

                if (hasGrouping) {
                    // Set the unknown grouping counter if necessary
                    MetricsHelper.recordCounter(context, metricsSource,
                            "UnknownGrouping",
                            groupingSpecification == null ? 1.0 : 0.0);
                }
                // A missing label and an unknown label both clear the background and hide the
                // whole container.
                if (!hasGrouping || groupingSpecification == null) {
                    groupingBackgroundView.setImageDrawable(null);
                    groupingContainer.setVisibility(View.GONE);
                } else {
                    groupingTextView.setText(groupingValue);
                    groupingTextView.setTextColor(
                            ContextCompat.getColor(context, groupingSpecification.getTextColorRes()));
                    groupingContainer.setVisibility(View.VISIBLE);
                    // A background URL is loaded through Glide with the mapped drawable as the
                    // placeholder; without a URL the mapped drawable is set directly. The metrics
                    // labels here are fixed strings, not metricsSource and metricsFeature.
                    String url = product.getGroupingBackgroundUrl();
                    if (!Strings.isNullOrEmpty(url)) {
                        InstrumentedGlide.load(context, url, "ProductPopout", "Menu.ProductDetail.Image")
                                .placeholder(groupingSpecification.getBackgroundRes())
                                .into(groupingBackgroundView);
                    } else {
                        groupingBackgroundView
                                .setImageResource(groupingSpecification.getBackgroundRes());
                    }
                }
            }
            // True means only that the URL was empty; a load that fails later still returns false.
            return missingImage;
        }

        /**
         * Disables the image view and shows the full or list placeholder drawable. A zoomable
         * TouchImageView is reset to zoom 1 so an earlier zoom level does not carry over to the
         * placeholder.
         */
        private static void populateFallbackMainImage(Context context, boolean isImageViewZoomable,
                ImageView imageView) {
            imageView.setEnabled(false);

            int defaultImageId = isImageViewZoomable ? R.drawable.empty_product_full
                    : R.drawable.empty_product;

            if (isImageViewZoomable && imageView instanceof TouchImageView) {
                ((TouchImageView) imageView).setZoom(1.0f);
            }


            if (ProxyAlertDialogBuilder.isARobolectricUnitTest()) {
                // Robolectric unit tests set the image resource directly instead of going
                // through Glide.
                imageView.setImageResource(defaultImageId);
            } else {
                GlideApp.with(context)
                        .load(defaultImageId)
                        .into(imageView);
            }
        }

        /**
         * Shows the spinner and enables the view, then requests the image through
         * InstrumentedGlide with the given listener. A non-zoomable view gets a square URL of
         * baseSquareSize, or 150 when null, scaled with fitCenter. A zoomable view gets the URL
         * from getMSAUrlWithMaxWidth with 2160 and no fitCenter. Each retry calls this again with
         * the same arguments.
         */
        private static void populateMainImage(Context context, boolean isImageViewZoomable,
                ImageView imageView, Integer baseSquareSize, ProgressBar imageLoadingProgressBar,
                String metricsSource, String metricsFeature, String mainImageUrl,
                RequestListener<Drawable> listener) {
            if (imageLoadingProgressBar != null) {
                imageLoadingProgressBar.setVisibility(View.VISIBLE);
            }

            imageView.setEnabled(true);
            if (!isImageViewZoomable) {
                int productListImageSize =
                        baseSquareSize != null ? baseSquareSize : 150 /* 1x */ ;
                InstrumentedGlide.load(context,
                        MSAImageHelper.getMSAUrlForSquareSize(mainImageUrl, productListImageSize),
                        metricsSource, metricsFeature,
                        listener)
                        .fitCenter()
                        .into(imageView);
            } else {
                InstrumentedGlide.load(context,
                        MSAImageHelper.getMSAUrlWithMaxWidth(mainImageUrl, 2160),
                        metricsSource, metricsFeature,
                        listener)
                        .into(imageView);
            }
        }

        /**
         * If {@code nullableText} is null/empty, the view is hidden, if not, shows the text in it.
         */
        private static void setTextOrHide(TextView view, String nullableText) {
            // Both null and empty text hide the view with GONE, so it takes up no layout space.
            if (Strings.isNullOrEmpty(nullableText)) {
                view.setVisibility(View.GONE);
            } else {
                view.setVisibility(View.VISIBLE);
                view.setText(nullableText);
            }
        }

        /**
         * Each call records one event carrying the ASIN and a MissingProductImage counter: 1.0
         * when missingImage is true, otherwise 0.0.
         */
        protected void recordMissingProductImage(String metricsSource, String asin,
                boolean missingImage) {
            MetricEvent event =
                    metricsFactory.createMetricEvent("IhmRichard-prod",
                            metricsSource);
            event.addString("Asin", asin);
            event.addCounter("MissingProductImage", missingImage ? 1.0 : 0.0);
            metricsFactory.record(event);
        }

        @Override
        public void onClick(View view) {
            // Sends whichever product was bound last; before any bind this is null.
            onProductClickListener.onClick(view, product);
        }
    }

    /**
     * Footer holder with nothing to bind; the inflated loading layout is shown as it is.
     */
    final class LoadingIndicatorViewHolder extends HeaderRecyclerViewAdapter.FooterViewHolder {
        LoadingIndicatorViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Immutable pair of resource ids: the grouping background drawable and the color for the
     * grouping label text.
     */
    private static class GroupingSpecification {
        private final int backgroundRes;
        private final int textColorRes;

        public GroupingSpecification(int backgroundRes, int textColorRes) {
            this.backgroundRes = backgroundRes;
            this.textColorRes = textColorRes;
        }

        public int getBackgroundRes() {
            return backgroundRes;
        }

        public int getTextColorRes() {
            return textColorRes;
        }
    }
}
