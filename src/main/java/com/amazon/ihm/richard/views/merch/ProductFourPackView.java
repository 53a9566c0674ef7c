/*
 * Shows a merchandising panel with a title, an optional link and up to four product images. The
 * constructors inflate the layout and bind the title, link and image fields, and every setter
 * relies on that having happened. setProducts checks the list and loads each product's main image
 * at a width capped by a dimension resource. It attaches a click callback that carries that
 * product, then shows only as many image slots as there are products. setTitle and setLink update
 * the header independently of the products.
 */
package com.amazon.ihm.richard.views.merch;

import android.content.Context;
import android.support.percent.PercentRelativeLayout;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.amazon.ihm.fence.menu.Product;
import com.amazon.ihm.richard.R;
import com.amazon.ihm.richard.menu.ImagesLoadedTracker;
import com.amazon.ihm.richard.metrics.InstrumentedGlide;
import com.amazon.ihm.richard.util.ImagesLoadedTrackerRequestListener;
import com.amazon.ihm.richard.util.MSAImageHelper;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProductFourPackView extends PercentRelativeLayout {
    private static final Logger LOGGER = LoggerFactory.getLogger(ProductFourPackView.class);

    @Bind(R.id.title)
    TextView titleView;
    @Bind(R.id.link)
    TextView linkView;
    @Bind({R.id.product_1, R.id.product_2, R.id.product_3, R.id.product_4})
    ImageView[] productImageViews;

    public ProductFourPackView(Context context) {
        // Passes null attributes so that both constructors end up running init.
        this(context, null);
    }

    public ProductFourPackView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        setBackgroundResource(R.color.merch_background);

        inflate(context, R.layout.merch_product_four_pack_view, this);

        // Binding has to follow inflate because the bound ids live in the inflated layout; if it
        // is skipped, the fields stay null and every setter fails.
        ButterKnife.bind(this);
    }

    /**
     * Sets the content to be displayed.
     * @param products List of 1-4 products to be displayed
     * @param onProductClickListener Listener for responding to product image clicks
     */
    public void setProducts(List<Product> products, OnProductClickListener onProductClickListener) {
        setProducts(products, onProductClickListener, null);
    }

    /**
     * Sets the content to be displayed.
     * @param products List of 1-4 products to be displayed
     * @param onProductClickListener Listener for responding to product image clicks
     * @param imagesLoadedTracker Helper for tracking asynchronous image loading. Can be {@code null}.
     */
    public void setProducts(final List<Product> products,
                            final OnProductClickListener onProductClickListener,
                            final ImagesLoadedTracker imagesLoadedTracker) {
        // Rejects lists that do not fit the four slots: an empty list or five products throws,
        // with the received size at the end of the message. A null list fails earlier, at isEmpty.
        if (products.isEmpty() || products.size() > 4) {
            throw new IllegalArgumentException("Expected to display 1-4 products but received "
                                               + products.size());
        }

        String moduleName = "MerchProductFourPack";
        String activity = "Menu.Merch.Image_4Pack";

        int maxWidth = getResources().getDimensionPixelSize(
                R.dimen.merch_product_four_pack_image_max_width
        );

        // One listener is shared by every load in this call and is told to expect products.size()
        // images, for example 3 for a three-item list; the tracker may be null.
        ImagesLoadedTrackerRequestListener imagesLoadedListener =
                new ImagesLoadedTrackerRequestListener(imagesLoadedTracker, products.size());

        for (int i = 0; i < productImageViews.length && i < products.size(); ++i) {
            final Product product = products.get(i);
            ImageView productImageView = productImageViews[i];

            // Asks for an image URL limited to maxWidth pixels, so the download is no wider than
            // the slot allows.
            String imageUrl = MSAImageHelper.getMSAUrlWithMaxWidth(product.getMainImage(), maxWidth);
            InstrumentedGlide.load(getContext(), imageUrl, moduleName, activity, imagesLoadedListener)
                        .placeholder(R.drawable.empty_product)
                        .into(productImageView);

            // The captured final product lets each image report its own item when clicked; the
            // listener is only used on click, so a null listener fails at that point rather than
            // here.
            productImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onProductClickListener.onClick(v, product);
                }
            });
        }

        // Hides the slots beyond the list; for example, two products leave slots 2 and 3 GONE, so
        // images left from an earlier call with more products do not stay visible.
        adjustProductImageVisibility(products.size());
    }

    public void setTitle(CharSequence title) {
        titleView.setText(title);
    }

    public void setLink(CharSequence text, OnClickListener onClickListener) {
        linkView.setText(text);
        linkView.setOnClickListener(onClickListener);
        // A null text hides the link entirely, although the click listener is still attached.
        linkView.setVisibility(text == null ? View.GONE : View.VISIBLE);
    }

    /**
     * Shows the first {@code numberOfProducts} image views and hides the rest.
     */
    private void adjustProductImageVisibility(int numberOfProducts) {
        for (int i = 0; i < productImageViews.length; ++i) {
            // With numberOfProducts 3, indexes 0 to 2 become VISIBLE and index 3 becomes GONE.
            int visibility = i < numberOfProducts ? View.VISIBLE : View.GONE;
            productImageViews[i].setVisibility(visibility);
        }
    }
}
