/*
 * Shows one product's details in a modal dialog: title, brand, key ingredients, prices, grouping
 * and a zoomable main image. newInstance packs the store id, ASIN, optional product, version,
 * category and incoming ref marker into arguments. onCreate unpacks them and takes the menu cache
 * and metrics factory from the application, or shows a non-retryable error dialog when store id or
 * ASIN is missing. onResume displays any product passed in, then requests fresh details from
 * MenuCacheManager and sizes the window, and onProductReady binds the current product through
 * ProductListAdapter's view-holder binder. A PageLoadProfiler created for each fetch is closed as
 * success, error or abandoned by the image callback, the fetch callbacks or onPause, and
 * isFragmentValid is checked in the asynchronous callbacks before they touch views.
 */
package com.amazon.ihm.richard.menu;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.amazon.client.metrics.MetricsFactory;
import com.amazon.ihm.fence.GetProductDetailsOutput;
import com.amazon.ihm.fence.menu.Product;
import com.amazon.ihm.richard.R;
import com.amazon.ihm.richard.RichardApplication;
import com.amazon.ihm.richard.concurrency.Callback;
import com.amazon.ihm.richard.concurrency.CancellableCallback;
import com.amazon.ihm.richard.metrics.PageLoadProfiler;
import com.amazon.ihm.richard.metrics.ProductDetailUsageInfo;
import com.amazon.ihm.richard.util.AndroidUtils;
import com.amazon.ihm.richard.util.CustomTouchImageView;
import com.amazon.ihm.richard.util.ErrorBuilder;
import com.amazon.ihm.richard.util.NonRetryableException;
import com.amazon.ihm.richard.util.UiUtils;
import com.amazon.ihm.richard.views.AccessibilityDialog;
import com.google.common.base.Strings;
import com.ortiz.touch.TouchImageView;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProductDetailFragment extends DialogFragment {

    /**
     * Bundle keys written by newInstance and read back in onCreate; the incoming ref marker
     * instead uses the literal key "IncomingRefMarker", both in the arguments and in saved state.
     */
    public static final String ARG_STORE_ID = "StoreId";
    public static final String ARG_ASIN = "ProductAsin";
    public static final String ARG_PRODUCT = "Product";
    public static final String ARG_VERSION = "Version";
    public static final String ARG_CATEGORY_ID = "CategoryId";


    /**
     * Bound fields are package-visible so the ViewBinder in this package can assign them; they are
     * null before onCreateView and again after onDestroyView.
     */
    @Bind(R.id.modal_close_button)
    Button closeButton;

    @Bind(R.id.image)
    CustomTouchImageView zoomableImageView;

    @Bind(R.id.loading_spinner)
    ProgressBar loadingSpinner;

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

    @Bind(R.id.grouping_container)
    ViewGroup groupingContainer;

    @Bind(R.id.grouping_background)
    ImageView groupingBackground;

    @Bind(R.id.grouping_text)
    TextView groupingText;

    private static final Logger LOGGER = LoggerFactory.getLogger(ProductDetailFragment.class);
    private String storeId;
    /**
     * Product shown by onProductReady; it starts as the copy from the arguments, may be null, and
     * is replaced by every successful details fetch.
     */
    private Product product;
    private String asin;
    private String version;
    private MenuCacheManager menuCacheManager;
    private MetricsFactory metricsFactory;
    private PageLoadProfiler pageLoadProfiler;
    /**
     * Fetch failures dismiss the previous error dialog before storing a new one, and onStop
     * dismisses whatever is held here.
     */
    private Dialog errorDialog;
    /**
     * Limits the popout-opened clickstream event to the first onProductReady of this instance; it
     * is not saved with instance state, so a recreated fragment emits the event again.
     */
    private boolean firstLoad = true;
    private Long categoryId;
    /**
     * Ref marker of the screen that opened the popout, sent with the opened event and carried
     * across recreation by onSaveInstanceState.
     */
    protected String incomingRefMarker;

    public ProductDetailFragment() {
        // Required empty public constructor
    }

    /**
     * A null product, a null categoryId and a null or empty marker are left out of the bundle, so
     * onCreate sees them as absent; categoryId goes in as a primitive long, which is why onCreate
     * checks containsKey before reading it.
     */
    public static ProductDetailFragment newInstance(String storeId, String asin, Product product,
                                                    String version, Long categoryId, String incomingRefMarker)
    {
        ProductDetailFragment fragment = new ProductDetailFragment();
        Bundle args = new Bundle();
        args.putString(ARG_STORE_ID, storeId);
        args.putString(ARG_ASIN, asin);
        if (product != null) {
            args.putParcelable(ARG_PRODUCT, product);
        }

        args.putString(ARG_VERSION, version);

        if (categoryId != null) {
            args.putLong(ARG_CATEGORY_ID, categoryId);
        }
        if (!Strings.isNullOrEmpty(incomingRefMarker)) {
            args.putString("IncomingRefMarker", incomingRefMarker);
        }

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        storeId = args.getString(ARG_STORE_ID);
        asin = args.getString(ARG_ASIN);
        product = args.getParcelable(ARG_PRODUCT);
        version = args.getString(ARG_VERSION);
        // getLong returns 0 for a missing key, so the containsKey test keeps an absent category as
        // null instead of 0.
        categoryId = args.containsKey(ARG_CATEGORY_ID) ? args.getLong(ARG_CATEGORY_ID) : null;
        // Saved state takes priority over arguments so the marker survives recreation; saved state
        // without a marker (it was null or empty) yields null.
        if (savedInstanceState != null) {
            incomingRefMarker = savedInstanceState.getString("IncomingRefMarker");
        } else {
            incomingRefMarker = args.getString("IncomingRefMarker");
        }

        // Returning here leaves menuCacheManager and metricsFactory null, which is why onResume
        // repeats the same check before fetching.
        if (storeId == null || asin == null) {
            AndroidUtils.dCheck(LOGGER, "Cannot display product modal. Invalid storeId({}) or ASIN({}). Showing unrecoverable error dialog.", storeId, asin);
            showNonRetryableErrorDialog();
            return;
        }

        RichardApplication application = RichardApplication.fromContext(getContext());
        menuCacheManager = application.getMenuCacheManager();
        metricsFactory = application.getMetricsFactory();

        // setStyle has to run before onCreateDialog, which passes getTheme() to the dialog and so
        // picks up this theme.
        setStyle(DialogFragment.STYLE_NORMAL, R.style.DialogFragment);
        LOGGER.debug("Displaying product modal for ASIN: {}", asin);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Hands any open error dialog to UiUtils.dismissIfPresent when the fragment stops and
        // keeps the reference that call returns.
        errorDialog = UiUtils.dismissIfPresent(errorDialog);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        final Dialog dialog = new AccessibilityDialog(getActivity(), getTheme());
        dialog.getWindow().getAttributes().windowAnimations = R.style.DialogFragment;
        // Back press or an outside touch cancels the dialog; routing that through
        // DismissDialogRunnable removes the fragment as well, but only while it is still valid.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                new DismissDialogRunnable().run();
            }
        });
        dialog.setTitle(R.string.product_details_title);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment machinery adds the returned view itself.
        View V = inflater.inflate(R.layout.menu_product_detail_modal, container, false);
        // Binding must come before the listener setup below, which dereferences zoomableImageView
        // and closeButton.
        ButterKnife.bind(this, V);

        // user has touched the image, so emit the zoom / pan metric
        zoomableImageView.setOnTouchImageViewListener(new TouchImageView.OnTouchImageViewListener() {
            // The flag belongs to this listener, so at most one zoom/pan event is logged per
            // inflated view. A move while product is still null does not set the flag, which
            // leaves a later move free to log once the product has arrived.
            private boolean emittedZoomPanEvent = false;
            @Override
            public void onMove() {
                if (emittedZoomPanEvent) {
                    return;
                }
                if (product == null) {
                    LOGGER.debug("Dropping zoom / pan metric since product is null.");
                    return;
                }
                emittedZoomPanEvent = true;
                RichardApplication.fromContext(ProductDetailFragment.this.getContext()).getClickstreamMetricsHelper().logRefMarker(
                        "ProductPopout",
                        null,
                        ProductDetailUsageInfo.mainImageZoomedPanned(storeId, product.getAsin()));
            }
        });
        // The starting zoom equals the minimum, so the image opens fully zoomed out and can be
        // enlarged to three times that level (0.84 × 3 = 2.52).
        zoomableImageView.setZoom(0.84f);
        zoomableImageView.setMinZoom(0.84f);
        zoomableImageView.setMaxZoom(2.52f);

        View.OnClickListener dismissModal = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new DismissDialogRunnable().run();
            }
        };

        closeButton.setOnClickListener(dismissModal);

        return V;
    }

    /**
     * Butterknife documents that bound views should be unbound from their views.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        ButterKnife.unbind(this);
    }

    /**
     * This sizes the dialog to an appropriate width and position, and also allows for it's height to adjust to the
     * modal content.
     */
    private void adjustDialogWindow()
    {
        // Called from onResume; the dialog or its window may not exist yet, and then sizing is
        // skipped.
        Dialog dialog = getDialog();
        if (dialog == null) {
            LOGGER.debug("Can't adapt dialog window because dialog was not present.");
            return;
        }
        Window window = dialog.getWindow();
        if (window == null) {
            LOGGER.debug("Can't adjust dialog window because window was not present.");
            return;
        }

        // Getting the dimensions we need: the minimum offset from the side of the screen, the screen dimensions, and
        // the top offset.
        int lateralOffset = 2 * getResources().getDimensionPixelSize(R.dimen.dialog_side_offset);

        // Example: a 1080 px screen with a 32 px side offset gives lateralOffset 64 and width
        // 1016. A reported width of 0, or one no wider than 64, falls back to MATCH_PARENT so the
        // width is never zero or negative.
        int width = AndroidUtils.getScreenWidth(getActivity());
        if (width <= 0 || width <= lateralOffset) {
            width = ViewGroup.LayoutParams.MATCH_PARENT;
        } else {
            width -= lateralOffset;
        }

        window.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
        window.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);

        WindowManager.LayoutParams windowLayout = window.getAttributes();
        // With TOP gravity, y counts from the top edge, so the dialog sits dialog_top_offset
        // pixels below it.
        windowLayout.y = getResources().getDimensionPixelSize(R.dimen.dialog_top_offset);
        window.setAttributes(windowLayout);
    }

    /**
     * We are shown.
     */
    @Override
    public void onResume() {
        // Runs on every resume, so coming back to the fragment shows the known product again and
        // requests the details again with a new profiler.
        super.onResume();
        // onCreate has already shown the non-retryable error and set nothing up.
        if (storeId == null || asin == null) {
            return;
        }
        // it's possible we were created with the complete Product object (hits cache and populates immediately),
        // in that case we should attempt to show everything but the image while we wait for the image to populate from
        // network. we'll also cancel the loading spinner a bit sooner in this case
        if (product != null) {
            // Passes true only while the image view is empty, so the first resume binds the image;
            // a later resume with an image already showing keeps that image and hides the spinner
            // at once.
            onProductReady(zoomableImageView.getDrawable() == null);
        }
        // Always fetches, even when a full product came in the arguments; the result replaces
        // product and is bound again.
        fetchProduct("ProductPopout");
        adjustDialogWindow();
    }

    @Override
    public void onPause() {
        // A load still running at pause is recorded as abandoned, and nulling the profiler stops
        // later callbacks from reporting it a second time.
        super.onPause();

        if (pageLoadProfiler != null) {
            pageLoadProfiler.onAbandoned();
            pageLoadProfiler = null;
        }
    }

    /**
     * Displays the product.
     *
     * @param bindImageView to attach to {@link #zoomableImageView}, if false, we assume the image is already downloaded
     *                      and don't do anything
     */
    private void onProductReady(boolean bindImageView) {
        // Reached from onResume and from a successful fetch, both of which run with the views
        // bound.
        if (product == null) {
            AndroidUtils.dCheck(LOGGER, "onProductReady invoked with no product set.");
            return;
        }

        // if we have a drawable on the image view maintain the image (in cases where we have to re-pull the product)
        final boolean hasImage = zoomableImageView.getDrawable() != null;

        // if we haven't been asked to bind the image view (we're using a cached image already present) and we already
        // have an image, hide the loading spinner. this ensures the loading spinner disappears very quickly when we
        // show things.
        if (!bindImageView && hasImage) {
            // Hides the spinner early only when the image view is being left alone and already
            // shows something.
            loadingSpinner.setVisibility(View.GONE);
        }

        // since this is endcap width the image will never do larger than the screen width. so save it some math and
        // just do the entire screen width
        final int maxWidth = Math.max(AndroidUtils.getScreenWidth(getActivity()), 250);

        // maxWidth above floors the screen width at 250 px, so a reported width of 0 becomes 250.
        // When the image finishes, the fragment may already be gone, so the spinner is hidden only
        // while it is valid and the profiler is closed as success or abandoned to match; a failed
        // image load leaves both untouched.
        Callback imageLoadCallback = new Callback() {
            @Override
            public void onSuccess() {
                final boolean fragValid = isFragmentValid();

                if (fragValid) {
                    loadingSpinner.setVisibility(View.GONE);
                }
                if (pageLoadProfiler != null) {
                    if (fragValid) {
                        pageLoadProfiler.onSuccess();
                    } else {
                        pageLoadProfiler.onAbandoned();
                    }
                }
            }

            @Override
            public void onException(Exception e) {
                // nop
            }
        };

        // main image width is different than others, always using screen width
        ProductListAdapter.ProductListItemViewHolder.bindProduct(
                getContext(),
                product,
                titleView,
                brandView,
                keyIngredientsView,
                currentPriceView,
                strikethroughPriceView,
                true /*disableDescriptions*/,
                bindImageView ? zoomableImageView : null,
                maxWidth,
                loadingSpinner,
                groupingContainer,
                groupingBackground,
                groupingText,
                true /*ignoreActive*/,
                "ProductPopout",
                "Menu.ProductDetail.Image",
                imageLoadCallback);

        // An image is already on screen, so success is reported at once instead of waiting on the
        // image callback, which hides the spinner and closes the profiler.
        if (hasImage) {
            imageLoadCallback.onSuccess();
        }

        // only want to emit this once
        if (firstLoad) {
            // Sends incomingRefMarker as the referring marker, whereas the zoom/pan event passes
            // null.
            RichardApplication.fromContext(ProductDetailFragment.this.getContext()).getClickstreamMetricsHelper().logRefMarker(
                    "ProductPopout",
                    incomingRefMarker,
                    ProductDetailUsageInfo.productPopoutOpened(storeId, product.getAsin()));
            firstLoad = false;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // A null or empty marker is not saved, so a restored fragment reads null.
        if (!Strings.isNullOrEmpty(incomingRefMarker)) {
            outState.putString("IncomingRefMarker", incomingRefMarker);
        }
    }

    /**
     * Shared by dialog cancel, the close button and the error dialogs' cancel; dismiss is
     * attempted only while isFragmentValid holds.
     */
    private class DismissDialogRunnable implements Runnable {
        @Override
        public void run() {
            if (isFragmentValid()){
                dismiss();
            }
        }
    }

    /**
     * referrer names the profiler's load: the first load from onResume uses "ProductPopout" and a
     * retry from the error dialog uses "ProductPopoutRetry".
     */
    @SuppressWarnings("ConstantConditions")
    private void fetchProduct(String referrer) {
        // if the existing product already has a main image, it is being loaded into the image view, so the fetched
        // product shouldn't bind the image view again.
        final boolean imageBeingLoaded = product != null && !Strings.isNullOrEmpty(product.getMainImage());

        // The spinner stays up until the image callback, an immediate success in onProductReady,
        // or a fetch failure hides it.
        loadingSpinner.setVisibility(View.VISIBLE);
        // Each fetch starts a new profiler; the callbacks below close it through this field, so a
        // pause that nulls it silences them.
        pageLoadProfiler = new PageLoadProfiler(metricsFactory, referrer);
        menuCacheManager.getProductDetails(storeId,
                asin,
                new CancellableCallback<GetProductDetailsOutput>() {
                    @Override
                    public void onCancel() {
                        LOGGER.debug("Product details call cancelled for asin {}.", ProductDetailFragment.this.asin);
                        if (pageLoadProfiler != null) {
                            pageLoadProfiler.onAbandoned();
                        }
                    }

                    @Override
                    public void onSuccess(GetProductDetailsOutput result) {
                        // The response can arrive after the activity or fragment is gone, so this
                        // is checked before any view is touched.
                        if (!isFragmentValid()) {
                            LOGGER.debug("Dropping product details call success since our fragment reference is invalid.");
                            if (pageLoadProfiler != null) {
                                pageLoadProfiler.onAbandoned();
                            }
                            return;
                        }
                        // imageBeingLoaded was captured before the request, so an image already
                        // loading from the argument product is not bound a second time.
                        product = result.getProduct();
                        onProductReady(!imageBeingLoaded);
                    }

                    @Override
                    public void onException(Exception e) {
                        if (!isFragmentValid()) {
                            LOGGER.debug("Dropping product details call error since our fragment reference is invalid.");
                            if (pageLoadProfiler != null) {
                                pageLoadProfiler.onAbandoned();
                            }
                            return;
                        }

                        loadingSpinner.setVisibility(View.GONE);

                        // With a listing product already shown, a failed details fetch stays
                        // silent and the load counts as abandoned, not as an error.
                        if (product != null) {
                            // We have a product but for some reason the product details error'd.
                            LOGGER.info("Not showing an error dialog since we have product details from the product listing.");
                            if (pageLoadProfiler != null) {
                                pageLoadProfiler.onAbandoned();
                            }
                            return;
                        }

                        // Reached only with no product to show: the failure is recorded, any older
                        // error dialog is dismissed, and a retry dialog is shown.
                        if (pageLoadProfiler != null) {
                            pageLoadProfiler.onError(e);
                        }

                        errorDialog = UiUtils.dismissIfPresent(errorDialog);
                        errorDialog = new ErrorBuilder(getActivity(), e)
                                .withFeature("Menu.ProductDetail")
                                .onRetry(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The retry click can come after the fragment is gone; a
                                        // valid fragment fetches again under the retry referrer
                                        // with a fresh profiler.
                                        if (!isFragmentValid()) {
                                            LOGGER.debug("Dropping retry click since our fragment reference is invalid.");
                                            return;
                                        }
                                        fetchProduct("ProductPopoutRetry");
                                    }
                                })
                                .onCancel(new DismissDialogRunnable())
                                .build();
                        errorDialog.show();
                    }
                });
    }

    /**
     * Used only from onCreate, before any view exists; it offers no retry because store id or ASIN
     * is missing, and cancelling it closes the modal.
     */
    private void showNonRetryableErrorDialog() {
        errorDialog = new ErrorBuilder(getActivity(), new NonRetryableException())
                .withFeature("Menu.ProductDetail")
            .onCancel(new DismissDialogRunnable())
                .build();
        errorDialog.show();
    }

    /**
     * The host activity and this fragment must both pass the AndroidUtils checks before callbacks
     * update views or call dismiss.
     */
    protected boolean isFragmentValid() {
        return AndroidUtils.isActivityValid(getActivity()) && AndroidUtils.isFragmentValid(this);
    }
}
