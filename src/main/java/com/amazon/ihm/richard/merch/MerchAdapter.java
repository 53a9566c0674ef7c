/*
 * Turns a list of merch widgets into RecyclerView rows. Each widget is a parent item, and its
 * children are the rows it shows: one row for most widget types, and for an ASIN list a count
 * header plus one row per product. The constructor drops widgets whose type has no entry in the
 * type table and records a metric while doing so. getItemViewType looks up the widget's type in
 * that table and resolves the child position to a view type, and onCreateViewHolder builds the
 * matching holder. onBindViewHolder hands the widget, the child position and, for the first three
 * binds only, the shared image tracker to the holder's bind.
 */
package com.amazon.ihm.richard.merch;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.amazon.client.metrics.MetricEvent;
import com.amazon.client.metrics.MetricsFactory;
import com.amazon.ihm.fence.AsinListWidgetContent;
import com.amazon.ihm.fence.BasePromotionWidgetContent;
import com.amazon.ihm.fence.BillboardWidgetContent;
import com.amazon.ihm.fence.DetailedPromotionWidgetContent;
import com.amazon.ihm.fence.FeaturedProductWidgetContent;
import com.amazon.ihm.fence.ProductFourPackWidgetContent;
import com.amazon.ihm.fence.TextWidgetContent;
import com.amazon.ihm.fence.menu.Product;
import com.amazon.ihm.richard.R;
import com.amazon.ihm.richard.RichardActivity;
import com.amazon.ihm.richard.concurrency.Callback;
import com.amazon.ihm.richard.menu.ImagesLoadedTracker;
import com.amazon.ihm.richard.menu.ProductListAdapter;
import com.amazon.ihm.richard.util.CompoundItemRecyclerViewAdapter;
import com.amazon.ihm.richard.views.merch.BillboardView;
import com.amazon.ihm.richard.views.merch.FeaturedProductView;
import com.amazon.ihm.richard.views.merch.OnProductClickListener;
import com.amazon.ihm.richard.views.merch.ProductFourPackView;
import com.amazon.ihm.richard.views.merch.PromotionView;
import com.amazon.ihm.richard.views.merch.TextWidgetView;
import com.google.common.base.Predicate;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableRangeMap;
import com.google.common.collect.Range;
import com.google.common.collect.RangeMap;

import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Adapter for generically setting items of type {@link com.amazon.ihm.fence.Widget}
 * to views.
 */
public class MerchAdapter<Widget extends com.amazon.ihm.fence.Widget> extends
        CompoundItemRecyclerViewAdapter<MerchAdapter.WidgetViewHolder<Widget>> {


    private static final Logger LOGGER = LoggerFactory.getLogger(MerchAdapter.class);

    /**
     * Supplies the product click listener for a widget; it is called on every bind of
     * featured-product, four-pack and ASIN-list product rows, so each bind gets a fresh listener
     * for its current widget.
     */
    public interface OnProductClickListenerFactory<Widget> {

        OnProductClickListener createOnProductClickListener(Widget widget);
    }

    /**
     * Supplies the click listener for a widget's merch link from the link destination; the holders
     * call it only when that destination is non-empty.
     */
    public interface OnMerchLinkClickedListenerFactory<Widget> {

        View.OnClickListener createOnMerchLinkClickedListener(String destination,
            Widget widget);
    }

    /**
     * Maps each supported widget type to a range map from child position to view type, and its
     * keys also decide which widgets survive the constructor's filter. Single-row types use a map
     * covering every integer, so any child position gives the same view type; the two billboard
     * sizes share type 0, and the two promotion kinds share type 3. For ASIN_LIST, child 0 gives 5
     * (header) and children 1 and up give 6 (product), while a negative position matches no range.
     */
    private static final Map<String, RangeMap<Integer, Integer>> SUPPORTED_WIDGET_TYPES_TO_VIEW_TYPES =
            ImmutableMap.<String, RangeMap<Integer,Integer>>builder()
                    .put("LARGE_BILLBOARD", allRangesMapTo(0))
                    .put("SMALL_BILLBOARD", allRangesMapTo(0))
                    .put("FEATURED_PRODUCT", allRangesMapTo(1))
                    .put("PRODUCT_4PACK", allRangesMapTo(2))
                    .put("PROMOTION", allRangesMapTo(3))
                    .put("DETAILED_PROMOTION", allRangesMapTo(3))
                    .put("TEXT", allRangesMapTo(4))
                    .put("ASIN_LIST", ImmutableRangeMap.<Integer, Integer>builder()
                            .put(Range.singleton(0), 5)
                            .put(Range.atLeast(1), 6)
                            .build())
                    .build();

    private final MetricsFactory metricsFactory;
    private final List<Widget> widgets;
    private final RichardActivity richardActivity;
    private final OnProductClickListenerFactory<Widget> onProductClickListenerFactory;
    private final OnMerchLinkClickedListenerFactory<Widget> onMerchLinkClickedListenerFactory;
    private final ImagesLoadedTracker imagesLoadedTracker;
    /**
     * Counts onBindViewHolder calls over the adapter's whole life and is never reset. The image
     * tracker is passed to a holder only while this count is below 3, so only the first three
     * bound rows receive it and every later bind gets null.
     */
    private int imageLoadTrackerAttached;

    public MerchAdapter(RichardActivity richardActivity,
            MetricsFactory metricsFactory,
            Collection<Widget> widgets,
            OnProductClickListenerFactory<Widget> onProductClickListenerFactory,
            OnMerchLinkClickedListenerFactory<Widget> onMerchLinkClickedListenerFactory,
            Callback onReadyCallback) {
        this.richardActivity = richardActivity;
        this.metricsFactory = metricsFactory;
        // metricsFactory must be assigned before this call, because filterUnknownWidgets creates
        // and records its metric event through that field.
        this.widgets = filterUnknownWidgets(widgets);
        this.onProductClickListenerFactory = onProductClickListenerFactory;
        this.onMerchLinkClickedListenerFactory = onMerchLinkClickedListenerFactory;
        // The ready callback is handed only to the tracker; the adapter keeps no reference to it
        // itself.
        this.imagesLoadedTracker = new ImagesLoadedTracker(onReadyCallback);
    }

    /**
     * Builds the holder for a view type produced by getItemViewType. Every holder's view is
     * created from the activity, and the parent ViewGroup is not used. A value outside 0 to 6
     * throws.
     */
    @Override
    public WidgetViewHolder<Widget> onCreateViewHolder(ViewGroup viewGroup, int viewType) {

        final RichardActivity context = richardActivity;

        final WidgetViewHolder<Widget> widgetViewHolder;
        switch (viewType) {
            case 0:
            widgetViewHolder = new BillboardViewHolder(context);
            break;
            case 1:
            widgetViewHolder = new FeaturedProductViewHolder(context);
            break;
            case 2:
            widgetViewHolder = new ProductFourPackViewHolder(context);
            break;
            case 3:
            widgetViewHolder = new PromotionViewHolder(context);
            break;
            case 4:
                widgetViewHolder = new TextViewHolder(context);
            break;
            case 5:
                widgetViewHolder = new AsinListHeaderViewHolder(context);
            break;
            case 6:
                widgetViewHolder = new AsinListProductViewHolder(context);
                break;
            default:
                throw new IllegalStateException("Unknown view type: " + viewType);
        }

        // Width -1 and height -2 are MATCH_PARENT and WRAP_CONTENT, so each row fills the list's
        // width and takes its own height. They are set here because the views above are built
        // without a parent that would supply layout params.
        widgetViewHolder.itemView.setLayoutParams(new RecyclerView.LayoutParams(-1, -2));
        return widgetViewHolder;
    }

    /**
     * Finds the view type in two steps: the widget's type selects a range map in the table, then
     * the child position is looked up in that map. The first lookup finds a map for any widget
     * that passed the constructor's filter with the same type. The second throws when no range
     * holds the position, for example a negative child of an ASIN_LIST.
     */
    @Override
    public int getItemViewType(int parentPosition, int childPosition) {
        final Widget widget = widgets.get(parentPosition);
        final String type = widget.getType();
        final RangeMap<Integer, Integer> rangeMap = SUPPORTED_WIDGET_TYPES_TO_VIEW_TYPES.get(type);
        if (rangeMap == null) {
            throw new IllegalStateException("Unknown widget type: " + type);
        } else {
            // Example: an ASIN_LIST gives 5 at child 0 and 6 at child 4, and a TEXT widget gives 4
            // at any position.
            final Integer viewType = rangeMap.get(childPosition);
            if (viewType == null) {
                throw new RuntimeException(String.format(Locale.US, "Could not find view type " +
                        "for : childPosition=%d, widgetType=%s.", childPosition, type));
            } else {
                return viewType;
            }
        }
    }

    /**
     * Binds by widget index (the parent) and passes the child position through. Single-row holders
     * ignore the position, while the ASIN list holders use it to pick the header or a product.
     */
    @Override
    public void onBindViewHolder(WidgetViewHolder<Widget> widgetViewHolder,
                                 int parentPosition,
                                 int childPosition) {
        final Widget widget = widgets.get(parentPosition);
        // The post-increment compares the old count, so binds 0, 1 and 2 get the tracker and the
        // fourth bind onward gets null. Recycled rows that are bound again also advance the count.
        widgetViewHolder.bind(
                widget,
                childPosition,
                imageLoadTrackerAttached++ < 3 ? imagesLoadedTracker : null);
    }

    /**
     * Gives one row per widget, except ASIN_LIST, which gets a header plus one row per product: a
     * list of 3 products yields 4 children, at positions 0 to 3. The cast assumes every ASIN_LIST
     * widget carries AsinListWidgetContent.
     */
    @Override
    public int getChildItemCount(int parentPosition) {
        final Widget widget = widgets.get(parentPosition);
        return "ASIN_LIST".equals(widget.getType())
                ? 1 + ((AsinListWidgetContent) widget.getContent()).getProducts().size() : 1;
    }

    @Override
    public int getParentItemCount() {
        return widgets.size();
    }

    /**
     * Keeps, in their original order and as an ImmutableList, only the widgets whose type is in
     * the table. One metric event collects, for every widget examined, an UnknownMerchWidget
     * counter of 0 or 1 and its WidgetType string.
     */
    private List<Widget> filterUnknownWidgets(Collection<Widget> widgetsCollection) {
        final MetricEvent metricEvent =
                metricsFactory.createMetricEvent("IhmRichard-prod", "MerchFragment");
        final ImmutableList<Widget> widgets = FluentIterable.from(widgetsCollection)
                .filter(new MetricRecordingFilter(metricEvent))
                .filter(new PassThroughFilter())
                .toList();
        // The event is recorded only after toList, because FluentIterable filters lazily and the
        // predicates that fill the event run during that call.
        metricsFactory.record(metricEvent);
        return widgets;
    }

    /**
     * Base for holders that show a whole widget in one row. The final three-argument bind stores
     * the widget through the parent class and then calls the two-argument bind, so subclasses
     * never see the child position.
     */
    static abstract class SimpleWidgetViewHolder<Widget extends com.amazon.ihm.fence.Widget>
            extends WidgetViewHolder<Widget> {

        SimpleWidgetViewHolder(View itemView) {
            super(itemView);
        }

        @Override
        public final void bind(Widget widget, int childPosition, ImagesLoadedTracker tracker) {
            super.bind(widget, childPosition, tracker);
            bind(widget, tracker);
        }

        public abstract void bind(Widget widget, ImagesLoadedTracker tracker);
    }

    /**
     * Base holder that remembers the last widget bound to it, readable through getWidget;
     * subclasses that override bind call super.bind first so that value stays current.
     */
    static class WidgetViewHolder<Widget extends com.amazon.ihm.fence.Widget>
            extends RecyclerView.ViewHolder {

        private Widget widget;

        WidgetViewHolder(View itemView) {
            super(itemView);
        }

        public void bind(Widget widget, int childPosition, ImagesLoadedTracker tracker) {
            this.widget = widget;
        }

        public Widget getWidget() {
            return widget;
        }
    }

    /**
     * Shows either billboard size; the content cast relies on both billboard types carrying
     * BillboardWidgetContent.
     */
    private class BillboardViewHolder extends SimpleWidgetViewHolder<Widget> {

        BillboardViewHolder(Context context) {
            super(new BillboardView(context));
        }

        @Override
        public void bind(Widget widget, ImagesLoadedTracker tracker) {
            final BillboardWidgetContent content =
                    (BillboardWidgetContent) widget.getContent();
            BillboardView view = (BillboardView) itemView;
            // 1 for large billboards, 0 for small ones
            view.setSize("LARGE_BILLBOARD".equals(
                    widget.getType()) ? 1 : 0);
            view.setImage(content.getImageUrl(), tracker);

            // Holders are reused across widgets, so a billboard without a destination must drop
            // any listener and clickability left by a previous bind.
            if (TextUtils.isEmpty(content.getDestination())) {
                view.setOnClickListener(null);
                view.setClickable(false);
            } else {
                view.setOnClickListener(
                        onMerchLinkClickedListenerFactory.createOnMerchLinkClickedListener(
                                content.getDestination(), widget));
            }
        }
    }

    /**
     * Shows one featured product with its click listener. Any image location other than LEFT,
     * including null, puts the image on the right.
     */
    private class FeaturedProductViewHolder extends SimpleWidgetViewHolder<Widget> {

        FeaturedProductViewHolder(Context context) {
            super(new FeaturedProductView(context));
        }

        @Override
        public void bind(Widget widget, ImagesLoadedTracker tracker) {
            final FeaturedProductWidgetContent content =
                    (FeaturedProductWidgetContent) widget.getContent();

            FeaturedProductView view = (FeaturedProductView) itemView;
            view.setFeaturedProduct(content.getProduct(),
                    onProductClickListenerFactory.createOnProductClickListener(widget), tracker);
            // 0 places the image on the left, 1 on the right
            view.setImageLocation("LEFT".equals(
                    content.getImageLocation()) ? 0 : 1);
            // The link is shown only when both title and destination are non-empty. Otherwise it
            // is cleared, so a recycled view shows no earlier link.
            if (!TextUtils.isEmpty(content.getLinkTitle()) &&
                    !TextUtils.isEmpty(content.getDestination())) {
                view.setLink(content.getLinkTitle(),
                        onMerchLinkClickedListenerFactory.createOnMerchLinkClickedListener(
                                content.getDestination(), widget));
            } else {
                view.setLink(null, null);
            }
        }
    }

    /**
     * Shows a titled group of products that share one click listener created for the widget, plus
     * an optional link under the same title-and-destination rule.
     */
    private class ProductFourPackViewHolder extends SimpleWidgetViewHolder<Widget> {

        ProductFourPackViewHolder(Context context) {
            super(new ProductFourPackView(context));
        }

        @Override
        public void bind(Widget widget, ImagesLoadedTracker tracker) {
            final ProductFourPackWidgetContent content =
                    (ProductFourPackWidgetContent) widget.getContent();
            ProductFourPackView view = (ProductFourPackView) itemView;
            view.setTitle(content.getTitle());
            view.setProducts(content.getProducts(),
                    onProductClickListenerFactory.createOnProductClickListener(widget),
                    tracker);
            // Both strings must be non-empty; passing nulls removes a link left by a previous bind
            // of this recycled view.
            if (!TextUtils.isEmpty(content.getLinkTitle()) &&
                    !TextUtils.isEmpty(content.getDestination())) {
                view.setLink(content.getLinkTitle(),
                        onMerchLinkClickedListenerFactory.createOnMerchLinkClickedListener(
                                content.getDestination(), widget));
            } else {
                view.setLink(null, null);
            }
        }
    }

    /**
     * Serves both PROMOTION and DETAILED_PROMOTION, which share view type 3, so the content is
     * cast to their common base class.
     */
    private class PromotionViewHolder extends SimpleWidgetViewHolder<Widget> {

        PromotionViewHolder(Context context) {
            super(new PromotionView(context));
        }

        @Override
        public void bind(Widget widget, ImagesLoadedTracker tracker) {
            final BasePromotionWidgetContent content =
                    (BasePromotionWidgetContent) widget.getContent();
            PromotionView promotionView = (PromotionView) itemView;
            promotionView.setImage(content.getImageUrl(), tracker);
            if (!TextUtils.isEmpty(content.getLinkTitle()) &&
                    !TextUtils.isEmpty(content.getDestination())) {
                promotionView.setLink(content.getLinkTitle(),
                        onMerchLinkClickedListenerFactory.createOnMerchLinkClickedListener(
                                content.getDestination(), widget));
                // Only the detailed kind carries extra link text. The other paths unset it, so a
                // recycled view never keeps text from a detailed promotion bound earlier.
                if (content instanceof DetailedPromotionWidgetContent) {
                    promotionView.setLinkExtraInfo(
                            ((DetailedPromotionWidgetContent) content).getLinkExtraInfo());
                } else {
                    promotionView.unsetLinkExtraInfo();
                }
            } else {
                promotionView.setLink(null, null);
                promotionView.unsetLinkExtraInfo();
            }
        }
    }

    /**
     * Copies the title, body and fine print from the text content into the view; the tracker is
     * not used here.
     */
    private class TextViewHolder extends SimpleWidgetViewHolder<Widget> {

        TextViewHolder(Context context) {
            super(new TextWidgetView(context));
        }

        @Override
        public void bind(Widget widget, ImagesLoadedTracker tracker) {
            final TextWidgetContent content = (TextWidgetContent) widget.getContent();
            final TextWidgetView textWidgetView = (TextWidgetView) itemView;
            textWidgetView.setTitle(content.getTitle());
            textWidgetView.setBody(content.getBody());
            textWidgetView.setFinePrint(content.getFinePrint());
        }
    }

    /**
     * Child 0 of an ASIN_LIST: inflates the count layout and delegates to ProductListAdapter's
     * count holder, which is created once per row view.
     */
    private class AsinListHeaderViewHolder extends WidgetViewHolder<Widget> {

        private ProductListAdapter.ProductCountViewHolder viewHolder;

        AsinListHeaderViewHolder(Context context) {
            super(LayoutInflater.from(context).inflate(
                    R.layout.merch_asin_list_item_count, null, false));
            this.viewHolder = new ProductListAdapter.ProductCountViewHolder(richardActivity,
                    itemView);
        }

        @Override
        public void bind(Widget widget, int childPosition, ImagesLoadedTracker tracker) {
            super.bind(widget, childPosition, tracker);
            AsinListWidgetContent content =  (AsinListWidgetContent) widget.getContent();
            // Shows the number of products, the same count that getChildItemCount adds to the
            // header row.
            viewHolder.bind(content.getProducts().size());
        }
    }

    /**
     * Children 1 and up of an ASIN_LIST. Each row reuses ProductListAdapter's item holder, which
     * is built once with a listener that forwards to whatever listener the latest bind stored.
     */
    private class AsinListProductViewHolder extends WidgetViewHolder<Widget> {

        private final ProductListAdapter.ProductListItemViewHolder viewHolder;
        private OnProductClickListener onProductClickListener;

        AsinListProductViewHolder(Context context) {
            super(LayoutInflater.from(context).inflate(R.layout.merch_asin_list_product, null,
                    false));
            this.viewHolder = new ProductListAdapter.ProductListItemViewHolder(
                    richardActivity,
                    metricsFactory,
                    itemView,
                    new OnProductClickListener() {
                        // Reads the field at click time, so a row recycled to another widget's
                        // product reports clicks through that widget's listener.
                        @Override public void onClick(View v, Product product) {
                            onProductClickListener.onClick(v, product);
                        }
                    });
        }

        @Override
        public void bind(Widget widget, int childPosition, final ImagesLoadedTracker imagesLoadedTracker) {

            super.bind(widget, childPosition, imagesLoadedTracker);
            // Products start at child 1 because child 0 is the header, so child 1 shows product 0
            // and child 3 shows product 2.
            final Product product = ((AsinListWidgetContent) widget.getContent()).getProducts().get(
                    childPosition - 1);
            onProductClickListener =
                    onProductClickListenerFactory.createOnProductClickListener(widget);
            final Callback callback;
            // With a tracker, one image is added to its count before binding, and the callback
            // reports that image back. Without a tracker, null is passed and nothing is counted.
            if (imagesLoadedTracker != null) {
                imagesLoadedTracker.appendNumImagesToLoad(1);
                callback = new Callback() {
                    @Override public void onSuccess() {
                        imagesLoadedTracker.onSingleImageLoaded();
                    }

                    // A failed load still calls onSingleImageLoaded, so it is counted as
                    // finished.
                    @Override public void onException(Exception e) {
                        imagesLoadedTracker.onSingleImageLoaded();
                    }
                };
            } else {
                callback = null;
            }
            viewHolder.bind(product, callback);
        }
    }

    /**
     * Predicate that keeps widgets whose type is a key of the type table. For every widget it
     * sees, it also writes to the shared event an UnknownMerchWidget counter (1 for a dropped
     * widget, 0 otherwise) and the WidgetType.
     */
    private class MetricRecordingFilter implements Predicate<Widget> {

        private final MetricEvent metricEvent;

        private MetricRecordingFilter(MetricEvent metricEvent) {
            this.metricEvent = metricEvent;
        }

        @Override
        public boolean apply(Widget widget) {
            final boolean apply =
                    SUPPORTED_WIDGET_TYPES_TO_VIEW_TYPES.containsKey(widget.getType());
            metricEvent.addCounter("UnknownMerchWidget",
                    apply ? 0 : 1);
            metricEvent.addString("WidgetType", widget.getType());
            return apply;
        }
    }

    /**
     * Accepts every widget, so the second filter step leaves the result of the first unchanged.
     */
    private class PassThroughFilter implements Predicate<Widget> {

        @Override
        public boolean apply(Widget widget) {
            return true;
        }
    }

    /**
     * Builds a range map whose single range covers all integers, so every child position maps to
     * value.
     */
    private static RangeMap<Integer, Integer> allRangesMapTo(Integer value) {
        return ImmutableRangeMap.<Integer, Integer>builder()
                .put(Range.<Integer>all(), value)
                .build();
    }
}
