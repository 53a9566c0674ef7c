package com.amazon.ihm.richard.views.merch;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.percent.PercentRelativeLayout;
import android.util.AttributeSet;
import android.widget.ImageView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.amazon.ihm.richard.R;
import com.amazon.ihm.richard.menu.ImagesLoadedTracker;
import com.amazon.ihm.richard.metrics.InstrumentedGlide;
import com.amazon.ihm.richard.util.ImagesLoadedTrackerRequestListener;
import com.amazon.ihm.richard.util.MSAImageHelper;

/**
 * View that displays a giant billboard image.
 * Uses {@link com.amazon.ihm.richard.util.MSAImageHelper} to size the image appropriately.
 *
 */
public class BillboardView extends PercentRelativeLayout {

  /**
   * Currently there are two billboard sizes supported, small and large.
   * Small uses an aspect ratio of about 2.39:1.
   * You can use {@link #setSize(int)} to change the size after the view is created.
   */
  public static final int SMALL = 0;

  /** About 3:2 aspect ratio. */
  public static final int LARGE = 1;

  @Bind(R.id.image)
  ImageView imageView;

  public BillboardView(Context context) {
    this(context, null);
  }

  public BillboardView(Context context, AttributeSet attrs) {
    super(context, attrs);
    init(context, attrs);
  }

  /**
   * Set the image displayed in this view.
   *
   * @param url Image URL
   */
  public void setImage(String url) {
    setImage(url, null);
  }

  /**
   * Set the image displayed in this view.
   *
   * @param url Image URL
   * @param imagesLoadedTracker (provide null if not interested in loading stats)
   */
  public void setImage(String url, ImagesLoadedTracker imagesLoadedTracker) {
    // The URL requests an image no wider than the billboard max width dimension.
    final String imageUrl = MSAImageHelper.getMSAUrlWithMaxWidth(url, getResources().getDimensionPixelSize(R.dimen.merch_billboard_image_max_width));
    // imagesLoadedTracker may be null. The merch background colour shows until the image loads.
    InstrumentedGlide.load(getContext(), imageUrl, "MerchBillboard","Menu.Merch.Image_Billboard", new ImagesLoadedTrackerRequestListener(imagesLoadedTracker, 1))
            .placeholder(R.color.merch_background)
            .into(imageView);
  }

  /**
   * Set the size of this view.
   *
   * @param size One of {@link #SMALL} or {@link #LARGE}
   */
  public void setSize(int size) {
    // The image fills the full width, and its height follows from the ratio of width to height. At
    // 1080px wide, SMALL gives about 451px tall and LARGE about 722px.
    LayoutParams layoutParams = (LayoutParams) imageView.getLayoutParams();
    layoutParams.getPercentLayoutInfo().widthPercent = 1.0f;
    layoutParams.getPercentLayoutInfo().aspectRatio = getAspectRatio(size);
    imageView.requestLayout();
  }

  /**
   * Binding must follow inflation, and setSize needs imageView already bound.
   */
  private void init(Context context, AttributeSet attrs) {
    inflate(context, R.layout.merch_billboard_view, this);
    ButterKnife.bind(this);
    processAttributes(attrs);
  }

  /**
   * Missing attrs and a missing size attribute both give SMALL.
   */
  private void processAttributes(AttributeSet attrs) {
    if (attrs == null) {
      setSize(SMALL);
    } else {
      TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.BillboardView);
      int size = typedArray.getInt(0, SMALL);
      typedArray.recycle();
      setSize(size);
    }
  }

  /**
   * Any value other than SMALL or LARGE, including one set in XML, throws
   * IllegalArgumentException.
   */
  private static float getAspectRatio(int size) {
    switch(size) {
      case SMALL:
        return 2.393f;
      case LARGE:
        return 1.496f;
      default:
        throw new IllegalArgumentException("Unknown size: " + size);
    }
  }
}
