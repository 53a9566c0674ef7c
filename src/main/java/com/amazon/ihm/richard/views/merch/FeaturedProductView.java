/*
 * A merch card showing one product's image, title, current price and optional strikethrough price,
 * with an optional link below. Construction sets the background, inflates the layout and binds the
 * child views. setFeaturedProduct fills in the text, loads a width-limited image through
 * InstrumentedGlide and makes the whole card clickable, passing the product to the caller.
 * setImageLocation moves the image and the info container to opposite sides by rewriting their
 * RelativeLayout rules and padding.
 */
package com.amazon.ihm.richard.views.merch;

import android.content.Context;
import android.support.annotation.IntDef;
import android.support.percent.PercentRelativeLayout;
import android.support.v4.content.ContextCompat;
import android.text.style.StrikethroughSpan;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.amazon.ihm.fence.menu.Price;
import com.amazon.ihm.fence.menu.Product;
import com.amazon.ihm.richard.R;
import com.amazon.ihm.richard.menu.ImagesLoadedTracker;
import com.amazon.ihm.richard.metrics.InstrumentedGlide;
import com.amazon.ihm.richard.pasttrips.TripFormatUtils;
import com.amazon.ihm.richard.util.ImagesLoadedTrackerRequestListener;
import com.amazon.ihm.richard.util.MSAImageHelper;
import com.amazon.ihm.richard.util.SpanUtils;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Displays a single {@link Product} as a featured product.
 * Images are sized with {@link com.amazon.ihm.richard.util.MSAImageHelper} according to a maximum width.
 * <br/><br/>
 * If you need an additional link displayed underneath the product, use {@link #setLink(CharSequence, android.view.View.OnClickListener)}.
 *
 */
public class FeaturedProductView extends PercentRelativeLayout {
  private static final Logger LOGGER = LoggerFactory.getLogger(FeaturedProductView.class);

  /**
   * Positions for setImageLocation; the methods test only for LEFT, so any other value behaves
   * like RIGHT.
   */
  public static final int LEFT = 0;
  public static final int RIGHT = 1;

  @Bind(R.id.image)
  ImageView imageView;

  @Bind(R.id.title)
  TextView titleView;

  @Bind(R.id.price)
  TextView priceView;

  @Bind(R.id.strikethrough_price)
  TextView strikethroughPriceView;

  @Bind(R.id.link)
  TextView linkView;

  @Bind(R.id.product_info_container)
  ViewGroup productInfoContainer;

  public FeaturedProductView(Context context) {
    this(context, null);
  }

  public FeaturedProductView(Context context, AttributeSet attrs) {
    super(context, attrs);

    init(context);
  }

  private void init(Context context) {
    setBackgroundResource(R.color.merch_background);

    inflate(context, R.layout.merch_featured_product_view, this);
    ButterKnife.bind(this);
  }

  @ImageLocation
  public void setImageLocation(int location) {
    LayoutParams imageViewLayout = (LayoutParams) imageView.getLayoutParams();
    // An anchor of 0 removes the opposite parent-alignment rule before the new one is added, so
    // calling again with the other side never leaves both rules set. For LEFT, ALIGN_PARENT_RIGHT
    // is removed and ALIGN_PARENT_LEFT is added.
    imageViewLayout.addRule(location == LEFT ? ALIGN_PARENT_RIGHT : ALIGN_PARENT_LEFT, 0);
    imageViewLayout.addRule(location == LEFT ? ALIGN_PARENT_LEFT : ALIGN_PARENT_RIGHT);

    LayoutParams infoLayout = (LayoutParams) productInfoContainer.getLayoutParams();
    infoLayout.addRule(location == LEFT ? LEFT_OF : RIGHT_OF, 0);
    // The info container sits next to the image: RIGHT_OF it when the image is on the left,
    // LEFT_OF it otherwise, with the other rule cleared first.
    infoLayout.addRule(location == LEFT ? RIGHT_OF : LEFT_OF, R.id.image);

    int minSpacing = getResources().getDimensionPixelSize(R.dimen.spacing_mini);
    int maxSpacing = getResources().getDimensionPixelSize(R.dimen.spacing_small);
    // The smaller spacing goes on the side facing the image and the larger on the outer edge. For
    // LEFT that gives spacing_mini on the left and spacing_small on the right; top and bottom
    // padding are kept.
    productInfoContainer.setPadding(
        (location == LEFT ? minSpacing : maxSpacing),
        productInfoContainer.getPaddingTop(),
        (location == LEFT ? maxSpacing : minSpacing),
        productInfoContainer.getPaddingBottom());
  }

  public void setFeaturedProduct(final Product product, final OnProductClickListener clickListener) {
    setFeaturedProduct(product, clickListener, null);
  }

  /**
   * product, its price and clickListener must be non-null; imagesLoadedTracker may be null. Each
   * call replaces the card's click listener.
   */
  public void setFeaturedProduct(final Product product, final OnProductClickListener clickListener, ImagesLoadedTracker imagesLoadedTracker) {
    titleView.setText(product.getTitle());

    Price price = product.getPrice();
    priceView.setText(TripFormatUtils.formatCurrency(price.getCurrentPrice()));
    // Both branches set the strikethrough visibility and the price color, so a reused view never
    // keeps the previous product's state. Example: with an old price, the old price is shown
    // struck through and the current price takes trips_list_error.
    if (price.getStrikethroughPrice() != null) {
      final CharSequence price2Text = SpanUtils.createSpannedFrom(
          TripFormatUtils.formatCurrency(price.getStrikethroughPrice()),
          new StrikethroughSpan());
      strikethroughPriceView.setText(price2Text);
      strikethroughPriceView.setVisibility(View.VISIBLE);
      priceView.setTextColor(ContextCompat.getColor(getContext(), R.color.trips_list_error));
    } else {
      strikethroughPriceView.setVisibility(View.GONE);
      priceView.setTextColor(ContextCompat.getColor(getContext(), R.color.base));
    }

    int imageMaxWidth = getResources().getDimensionPixelSize(R.dimen.merch_featured_product_image_max_width);
    // The image URL is rewritten so the image is requested no wider than the configured maximum in
    // pixels.
    String imageUrl = MSAImageHelper.getMSAUrlWithMaxWidth(product.getMainImage(), imageMaxWidth);
    InstrumentedGlide.load(getContext(), imageUrl, "MerchFeaturedProduct", "Menu.Merch.Image_Featured", new ImagesLoadedTrackerRequestListener(imagesLoadedTracker, 1))
        .placeholder(R.drawable.empty_product)
        .into(imageView);

    // The listener is set on the card itself, so it receives this view together with the product
    // captured by this call.
    OnClickListener listener = new OnClickListener() {
      @Override
      public void onClick(View view) {
        clickListener.onClick(view, product);
      }
    };
    setOnClickListener(listener);
  }

  /**
   * Display a link underneath the product.
   *
   * @param linkText the text to display, or null to hide the link.
   * @param clickListener the {@link android.view.View.OnClickListener} to be notified when the link is clicked.
   */
  public void setLink(CharSequence linkText, OnClickListener clickListener) {
    // The click listener is set even when linkText is null, and in that case the link view is
    // hidden.
    linkView.setText(linkText);
    linkView.setOnClickListener(clickListener);
    linkView.setVisibility(linkText == null ? View.GONE : View.VISIBLE);
  }

  /**
   * Source retention: the LEFT/RIGHT constraint is only checked by tooling on source and does not
   * exist at runtime.
   */
  @Retention(RetentionPolicy.SOURCE)
  @IntDef({ LEFT, RIGHT })
  public @interface ImageLocation {}
}
