package com.amazon.ihm.richard.util;

import android.support.annotation.CallSuper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

/**
 * A heterogeneous adapter that supports an arbitrary number,
 * layouts, and item types for headers, contents and footers.
 *
 * Template types:
 * X = The {@link RecyclerView.ViewHolder} used by header views
 * Y = The {@link RecyclerView.ViewHolder} used by content views
 * Z = The {@link RecyclerView.ViewHolder} used by footer views
 *
 * Example implementation:
 *
 * {@code
 * class MyHeaderViewHolder extends HeaderRecyclerViewAdapter.HeaderViewHolder { ... }
 *
 * class MyContentViewHolder extends HeaderRecyclerViewAdapter.ContentViewHolder {
 *     private ImageView imageView;
 *     public MyContentViewHolder(View itemView) { ... }
 *
 *     public ImageView getImageView() { ... }
 * }
 *
 * class MyFooterViewHolder extends HeaderRecyclerViewAdapter.FooterViewHolder { ... }
 *
 *
 * class MyHeterogeneousRecyclerViewAdapter extends HeaderRecyclerViewAdapter <MyHeaderViewHolder, MyContentViewHolder, MyFooterViewHolder> {
 *
 *     private final List<Bitmap> bitmaps;
 *
 *     public MyHeterogeneousRecyclerViewAdapter(List<Bitmap> bitmaps) {
 *         super();
 *         this.bitmaps = bitmaps;
 *     }
 *
 *     // Optional: Override to provide different layouts or view types for the header items
 *
 *     @Override
 *     public int getHeaderItemViewType(int relativePosition) {
 *         return relativePosition == 0 ? 0 : 1;
 *     }
 *
 *     @Override
 *     public MyHeaderViewHolder onCreateHeaderViewHolder(ViewGroup parent, int viewType) {
 *         View itemView = LayoutInflater
 *                 .from(parent.getContext())
 *                 .inflate(viewType == 0 ? R.layout.layout_a : R.layout.layout_b, parent, false);
 *         return new MyHeaderViewHolder(itemView);
 *     }
 *
 *     @Override
 *     public void onBindHeaderViewHolder(MyHeaderViewHolder holder, int relativePosition) {
 *         // TODO: Bind data
 *     }
 *
 *     @Override
 *     public int getHeaderItemCount() {
 *         return 5;
 *     }
 *
 *
 *     // Required: Views are displayed in this order
 *
 *     @Override
 *     public MyContentViewHolder onCreateContentViewHolder(ViewGroup parent, int viewType) {
 *         View itemView = LayoutInflater
 *                 .from(parent.getContext())
 *                 .inflate(R.layout.layout_b, parent, false);
 *         return new MyContentViewHolder(itemView);
 *     }
 *
 *     @Override
 *     public void onBindContentViewHolder(MyContentViewHolder holder, int relativePosition) {
 *         holder.getImageView().setImageBitmap(bitmaps.get(relativePosition));
 *     }
 *
 *     @Override
 *     public int getContentItemCount() {
 *         return bitmaps.size();
 *     }
 *
 *
 *     // Optional: Override to provide footer items
 *
 *    @Override
 *    public int getFooterItemCount() {
 *        return 5;
 *    }
 *
 *    @Override
 *    public MyFooterViewHolder onCreateFooterViewHolder(ViewGroup parent, int viewType) {
 *        View itemView = LayoutInflater
 *                .from(parent.getContext())
 *                .inflate(R.layout.layout_b, parent, false);
 *        return new MyFooterViewHolder(itemView);
 *    }
 *
 *    @Override
 *    public void onBindFooterViewHolder(MyFooterViewHolder holder, int relativePosition) {
 *        // TODO: Bind data
 *    }
 * }
 * }
 */
public abstract class HeaderRecyclerViewAdapter
        <X extends HeaderRecyclerViewAdapter.HeaderViewHolder,
                Y extends HeaderRecyclerViewAdapter.ContentViewHolder,
                Z extends HeaderRecyclerViewAdapter.FooterViewHolder>
        extends RecyclerView.Adapter<HeaderRecyclerViewAdapter.ViewHolder> {

    /**
     * View types fall into bands: headers below 10000, content from 10000 to 19999, footers from
     * 20000. The band lets onCreateViewHolder pick the section from the view type alone. E.g.
     * content type 3 becomes 10003 and footer type 3 becomes 20003.
     */
    private static final int ABSOLUTE_CONTENT_VIEW_TYPE_OFFSET = 10000;
    private static final int ABSOLUTE_FOOTER_VIEW_TYPE_OFFSET = 20000;
    /**
     * Cached section counts, with null meaning not yet read. The notify methods refresh a count
     * before notifying, so positions follow the new layout.
     */
    private Integer headerItemCount, contentItemCount, footerItemCount;

    private RecyclerView recyclerView;
    private View.OnLayoutChangeListener onLayoutChangedListener;

    /**
     * Initialize the adapter and observe data changed events
     */
    public HeaderRecyclerViewAdapter() {
        // A full notifyDataSetChanged re-reads the header, content and footer counts so positions
        // follow the new data.
        registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                headerItemCount = getHeaderItemCount();
                contentItemCount = getContentItemCount();
                footerItemCount = getFooterItemCount();
            }

        });
    }

    /**
     * @return The number of header items or cached value
     */
    private int getActiveHeaderItemCount() {
        // Reads and caches the count on first use. Later changes are seen only after a notify
        // method refreshes it.
        if (headerItemCount == null) {
            headerItemCount = getHeaderItemCount();
        }
        return headerItemCount;
    }

    /**
     * @return The number of content items or cached value
     */
    private int getActiveContentItemCount() {
        if (contentItemCount == null) {
            contentItemCount = getContentItemCount();
        }
        return contentItemCount;
    }

    /**
     * @return The number of footer items or cached value
     */
    private int getActiveFooterItemCount() {
        if (footerItemCount == null) {
            footerItemCount = getFooterItemCount();
        }
        return footerItemCount;
    }


    @CallSuper
    @Override
    public void onAttachedToRecyclerView(final RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        this.recyclerView = recyclerView;
        // Kept in a field so onDetachedFromRecyclerView can remove this same instance.
        onLayoutChangedListener = new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // The field is cleared on detach, so a late layout callback does nothing.
                if (HeaderRecyclerViewAdapter.this.recyclerView != null) {
                    onRecyclerViewLayoutChanged(HeaderRecyclerViewAdapter.this.recyclerView);
                }
            }
        };
        recyclerView.addOnLayoutChangeListener(onLayoutChangedListener);
    }

    @CallSuper
    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        // Null if the adapter was never attached, so detaching without attaching removes nothing.
        if (onLayoutChangedListener != null) {
            recyclerView.removeOnLayoutChangeListener(onLayoutChangedListener);
            onLayoutChangedListener = null;
        }
        // Cleared so the adapter no longer refers to the detached view.
        this.recyclerView = null;
    }

    /**
     * Called whenever the recycler view changes layout
     *
     * @param recyclerView The recycler view hierarchy that changed
     */
    protected void onRecyclerViewLayoutChanged(RecyclerView recyclerView) {
    }

    @SuppressWarnings("unchecked")
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Headers are checked first. Any type that is neither header nor footer is content.
        if (isHeaderViewType(viewType)) {
            // Inflate headers
            int headerViewType = getRelativeHeaderViewType(viewType);
            return onCreateHeaderViewHolder(parent, headerViewType);
        }

        if (isFooterViewType(viewType)) {
            // Inflate footer
            int footerViewType = getRelativeFooterViewType(viewType);
            return onCreateFooterViewHolder(parent, footerViewType);
        } else {
            // Inflate content
            int footerViewType = getRelativeContentViewType(viewType);
            return onCreateContentViewHolder(parent, footerViewType);
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        if (isHeader(position)) {
            // Bind header view
            int headerPosition = getRelativeHeaderPosition(position);
            // The cast is unchecked. It holds because this holder was created for the view type of
            // this position, and that type's band selects the same section.
            onBindHeaderViewHolder((X) holder, headerPosition);
        } else if (isFooter(position)) {
            // Bind footer view
            int footerPosition = getRelativeFooterPosition(position);
            onBindFooterViewHolder((Z) holder, footerPosition);
        } else {
            // Bind content view
            int contentPosition = getRelativeContentPosition(position);
            onBindContentViewHolder((Y) holder, contentPosition);
        }
    }

    @Override
    public int getItemCount() {
        // Positions run headers, then content, then footers. E.g. 2 headers, 5 content and 1
        // footer give 8 positions: 0-1 header, 2-6 content, 7 footer.
        return getActiveHeaderItemCount() + getActiveContentItemCount() + getActiveFooterItemCount();
    }

    /**
     * To be overridden
     *
     * Returns the view type for a relative header position. Header view types must be below
     * {@link HeaderRecyclerViewAdapter#ABSOLUTE_CONTENT_VIEW_TYPE_OFFSET}.
     *
     * @param headerPosition The relative position in the header section
     * @return The view type for the given header at position, 0 by default
     */
    public int getHeaderItemViewType(int headerPosition) {
        return 0;
    }

    /**
     * To be overridden
     *
     * Returns the view type for a relative content position. Content view types are offset by
     * {@link HeaderRecyclerViewAdapter#ABSOLUTE_CONTENT_VIEW_TYPE_OFFSET} and must stay below
     * {@link HeaderRecyclerViewAdapter#ABSOLUTE_FOOTER_VIEW_TYPE_OFFSET} after that offset.
     *
     * @param contentPosition The relative position in the content section
     * @return The view type for the given content position, 0 by default
     */
    public int getContentItemViewType(int contentPosition) {
        return 0;
    }

    /**
     * To be overridden
     *
     * Returns the view type for a relative footer position. Footer view types are offset by
     * {@link HeaderRecyclerViewAdapter#ABSOLUTE_FOOTER_VIEW_TYPE_OFFSET} and must not be negative.
     *
     * @param footerPosition The relative position in the footer section
     * @return The view type for the given footer at position, 0 by default
     */
    public int getFooterItemViewType(int footerPosition) {
        return 0;
    }

    @Override
    public int getItemViewType(int position) {
        if (isHeader(position)) {
            int headerPosition = getRelativeHeaderPosition(position);
            return getAbsoluteViewTypeForHeaderType(getHeaderItemViewType(headerPosition));
        } else if (isFooter(position)) {
            int footerPosition = getRelativeFooterPosition(position);
            return getAbsoluteViewTypeForFooterType(getFooterItemViewType(footerPosition));
        } else {
            int contentPosition = getRelativeContentPosition(position);
            return getAbsoluteViewTypeForContentType(getContentItemViewType(contentPosition));
        }
    }

    /**
     * To be overridden
     *
     * Returns an adapter view holder for the given type
     *
     * Adapter views for the header section must match the adapter view type defined by the returned
     * view type from {@link HeaderRecyclerViewAdapter#getHeaderItemViewType(int)}
     *
     * @param parent   The parent view group
     * @param viewType The header view holder type being inflated
     * @return A parameterized view holder instance or null if header items are unsupported
     */
    public X onCreateHeaderViewHolder(ViewGroup parent, int viewType) {
        return null;
    }

    /**
     * To be overridden
     *
     * Returns an adapter view holder for the given type
     *
     * Adapter views for the content section must match the adapter view type defined by the returned
     * view type from {@link HeaderRecyclerViewAdapter#getContentItemViewType(int)}
     *
     * @param parent   The parent view group
     * @param viewType The content view holder type being inflated
     * @return A parameterized view holder instance
     */
    public abstract Y onCreateContentViewHolder(ViewGroup parent, int viewType);

    /**
     * To be overridden
     *
     * Returns an adapter view holder for the given type
     *
     * Adapter views for the footer section must match the adapter view type defined by the returned
     * view type from {@link HeaderRecyclerViewAdapter#getFooterItemViewType(int)}
     *
     * @param parent   The parent view group
     * @param viewType The footer view holder type being inflated
     * @return A parameterized view holder instance or null if the footer is unspported
     */
    public Z onCreateFooterViewHolder(ViewGroup parent, int viewType) {
        return null;
    }

    /**
     * To be overridden
     *
     * Binds an header view holder to the underlying adapter
     *
     * @param holder   The header view holder instance
     * @param position The relative header position
     */
    public void onBindHeaderViewHolder(X holder, int position) {
    }

    /**
     * To be overridden
     *
     * Binds an content view holder to the underlying adapter
     *
     * @param holder   The content view holder instance
     * @param position The relative content position
     */
    public abstract void onBindContentViewHolder(Y holder, int position);

    /**
     * To be overridden
     *
     * Binds an footer view holder to the underlying adapter
     *
     * @param holder   The footer view holder instance
     * @param position The relative footer position
     */
    public void onBindFooterViewHolder(Z holder, int position) {
    }

    /**
     * To be overridden
     *
     * The number of items in the header adapter
     *
     * @return The header adapter item count
     */
    public int getHeaderItemCount() {
        // With the default count of 0 the header section is empty, so the null-returning
        // onCreateHeaderViewHolder is never reached. Subclasses that report headers must override
        // both.
        return 0;
    }

    /**
     * To be overridden
     *
     * The number of items in the content adapter
     *
     * @return The content adapter item count
     */
    public abstract int getContentItemCount();

    /**
     * To be overridden
     *
     * The number of items in the footer adapter
     *
     * @return The footer adapter item count
     */
    public int getFooterItemCount() {
        // With the default count of 0 the footer section is empty, so the null-returning
        // onCreateFooterViewHolder is never reached.
        return 0;
    }

    /**
     * Call to notify that a header item was inserted at a specific position
     *
     * @param position The relative position of the header
     */
    public void notifyHeaderItemInserted(int position) {
        // The count is refreshed before notifying, since RecyclerView may call getItemCount and
        // getItemViewType while it handles the notification.
        headerItemCount = getHeaderItemCount();
        notifyItemInserted(getAbsolutePositionFromHeaderPosition(position));
    }

    /**
     * Call to notify that a content item was inserted at a specific position
     *
     * @param position The relative position of the content item
     */
    public void notifyContentItemInserted(int position) {
        contentItemCount = getContentItemCount();
        notifyItemInserted(getAbsolutePositionFromContentPosition(position));
    }

    /**
     * Call to notify that a footer item was inserted at a specific position
     *
     * @param position The relative position of the footer
     */
    public void notifyFooterItemInserted(int position) {
        footerItemCount = getFooterItemCount();
        notifyItemInserted(getAbsolutePositionFromFooterPosition(position));
    }

    /**
     * Call to notify that a range of content items was inserted
     *
     * @param positionStart The desired contents start position
     * @param itemCount     The number of items affected
     */
    public void notifyContentItemRangeInserted(int positionStart, int itemCount) {
        contentItemCount = getContentItemCount();
        notifyItemRangeInserted(getAbsolutePositionFromContentPosition(positionStart), itemCount);
    }

    /**
     * Call to notify that a header item was removed at a specific position.
     *
     * @param position The relative position of the header
     */
    public void notifyHeaderItemRemoved(int position) {
        headerItemCount = getHeaderItemCount();
        notifyItemRemoved(getAbsolutePositionFromHeaderPosition(position));
    }

    /**
     * Call to notify that a content item was removed at a specific position.
     *
     * @param position The relative position of the content item
     */
    public void notifyContentItemRemoved(int position) {
        contentItemCount = getContentItemCount();
        notifyItemRemoved(getAbsolutePositionFromContentPosition(position));
    }

    /**
     * Call to notify that a footer item was removed at a specific position.
     *
     * @param position The relative position of the footer
     */
    public void notifyFooterItemRemoved(int position) {
        footerItemCount = getFooterItemCount();
        notifyItemRemoved(getAbsolutePositionFromFooterPosition(position));
    }

    /**
     * Call to notify that a header item has changed at a specific position.
     *
     * @param position The relative position of the header
     */
    public void notifyHeaderItemChanged(int position) {
        // A change does not alter the counts, so no cached count is refreshed.
        notifyItemChanged(getAbsolutePositionFromHeaderPosition(position));
    }

    /**
     * Call to notify that a content item has changed at a specific position.
     *
     * @param position The relative position of the content item
     */
    public void notifyContentItemChanged(int position) {
        notifyItemChanged(getAbsolutePositionFromContentPosition(position));
    }

    /**
     * Call to notify that a footer item has changed at a specific position.
     *
     * @param position The relative position of the footer
     */
    public void notifyFooterItemChanged(int position) {
        notifyItemChanged(getAbsolutePositionFromFooterPosition(position));
    }

    /**
     * Call to notify that the entire header dataset has changed
     */
    public void notifyHeaderDataSetChanged() {
        headerItemCount = getHeaderItemCount();
        // The range uses the refreshed count, e.g. 3 headers after the change notify positions
        // 0-2.
        notifyItemRangeChanged(getAbsolutePositionFromHeaderPosition(0), getActiveHeaderItemCount());
    }

    /**
     * Call to notify that the entire content dataset has changed
     */
    public void notifyContentDataSetChanged() {
        contentItemCount = getContentItemCount();
        // Content starts right after the headers, e.g. with 2 headers the range starts at 2.
        notifyItemRangeChanged(getAbsolutePositionFromContentPosition(0), getActiveContentItemCount());
    }

    /**
     * Call to notify that the entire footer dataset has changed
     */
    public void notifyFooterDataSetChanged() {
        footerItemCount = getFooterItemCount();
        notifyItemRangeChanged(getAbsolutePositionFromFooterPosition(0), getActiveFooterItemCount());
    }

    /**
     * Returns the relative position of an item in the content section
     * given an absolute position in the adapter
     *
     * @param absoluteContentPosition The absolute content item position
     * @return The relative position in the content section
     */
    protected int getRelativeContentPosition(int absoluteContentPosition) {
        // E.g. with 2 headers, absolute position 4 is content position 2.
        return absoluteContentPosition - getActiveHeaderItemCount();
    }

    /**
     * Returns the absolute position of an item in the adapter given a relative
     * position in the content section
     *
     * @param relativeContentPosition The content item position relative to other content items
     * @return The absolute position in the underlying adapter
     */
    private int getAbsolutePositionFromContentPosition(int relativeContentPosition) {
        return relativeContentPosition + getActiveHeaderItemCount();
    }

    /**
     * Returns the relative position of an item in the footer section
     * given an absolute position in the adapter
     *
     * @param absoluteFooterPosition The absolute footer item position
     * @return The relative position in the footer section
     */
    private int getRelativeFooterPosition(int absoluteFooterPosition) {
        // E.g. with 2 headers and 5 content items, absolute position 7 is footer position 0.
        return absoluteFooterPosition - getActiveHeaderItemCount() - getActiveContentItemCount();
    }

    /**
     * Returns the absolute position of an item in the adapter given a relative
     * position in the footer section
     *
     * @param relativeFooterPosition The footer item position relative to other footer items
     * @return The absolute position in the underlying adapter
     */
    private int getAbsolutePositionFromFooterPosition(int relativeFooterPosition) {
        return getActiveHeaderItemCount() + getActiveContentItemCount() + relativeFooterPosition;
    }

    /**
     * Returns if the given position in the underlying adapter
     * represents an position in the footer section
     *
     * @param position The absolute position in the adapter
     * @return Whether the absolute position is the footer section
     */
    private boolean isFooter(int position) {
        // True for every position at or past the end of content, so callers must only pass
        // positions below getItemCount.
        return getRelativeFooterPosition(position) >= 0;
    }

    /**
     * Returns if the given position in the underlying adapter
     * represents an position in the header section
     *
     * @param position The absolute position in the adapter
     * @return Whether the absolute position is the header section
     */
    private boolean isHeader(int position) {
        return position < getActiveHeaderItemCount();
    }

    /**
     * Returns the absolute position of an item in the adapter given a relative
     * position in the header section
     *
     * @param relativeHeaderPosition The header item position relative to other header items
     * @return The absolute position in the underlying adapter
     */
    private int getAbsolutePositionFromHeaderPosition(int relativeHeaderPosition) {
        return relativeHeaderPosition;
    }

    /**
     * Returns an absolute view type for a content view type
     *
     * @param contentViewType The relative view type in the content section
     * @return The absolute view type in the adapter
     */
    private int getAbsoluteViewTypeForContentType(int contentViewType) {
        // A content type must stay between 0 and 9999. E.g. -1 becomes 9999, which is then read
        // back as a header type.
        return contentViewType + ABSOLUTE_CONTENT_VIEW_TYPE_OFFSET;
    }

    /**
     * Returns an absolute view type for an foot view type
     *
     * @param footerViewType The relative view type in the footer section
     * @return The absolute view type in the adapter
     */
    private int getAbsoluteViewTypeForFooterType(int footerViewType) {
        return footerViewType + ABSOLUTE_FOOTER_VIEW_TYPE_OFFSET;
    }

    /**
     * Returns an absolute view type for a header view type
     *
     * @param headerViewType The relative view type in the header section
     * @return The absolute view type in the adapter
     */
    private int getAbsoluteViewTypeForHeaderType(int headerViewType) {
        return headerViewType;
    }

    /**
     * Returns a relative view type for an absolute content view type
     *
     * @param absoluteContentViewType The absolute view type in the adapter
     * @return The relative view type in the content section
     */
    private int getRelativeContentViewType(int absoluteContentViewType) {
        return absoluteContentViewType - ABSOLUTE_CONTENT_VIEW_TYPE_OFFSET;
    }

    /**
     * Returns a relative view type for an absolute footer view type
     *
     * @param absoluteFooterViewType The absolute view type in the adapter
     * @return The relative view type in the footer section
     */
    private int getRelativeFooterViewType(int absoluteFooterViewType) {
        return absoluteFooterViewType - ABSOLUTE_FOOTER_VIEW_TYPE_OFFSET;
    }

    /**
     * Returns a relative view type for an absolute header view type
     *
     * @param absoluteHeaderViewType The absolute view type in the adapter
     * @return The relative view type in the header section
     */
    private int getRelativeHeaderViewType(int absoluteHeaderViewType) {
        return absoluteHeaderViewType;
    }

    /**
     * Returns a relative position for an absolute header position
     *
     * @param absoluteHeaderPosition The absolute header position
     * @return The relative header position
     */
    private int getRelativeHeaderPosition(int absoluteHeaderPosition) {
        return absoluteHeaderPosition;
    }

    /**
     * Returns if a given view type represents a header view type
     *
     * @param viewType The adapter view type to test
     * @return Whether the given view type is the header adapter view type
     */
    private boolean isHeaderViewType(int viewType) {
        // Every type below 10000, negatives included, is treated as a header.
        return viewType < ABSOLUTE_CONTENT_VIEW_TYPE_OFFSET;
    }

    /**
     * Returns if a given view type represents a footer view type
     *
     * @param viewType The adapter view type to test
     * @return Whether the given view type is the footer adapter view type
     */
    private boolean isFooterViewType(int viewType) {
        // Footer types must not be negative. E.g. -1 becomes 19999 and is created as content.
        return viewType >= ABSOLUTE_FOOTER_VIEW_TYPE_OFFSET;
    }

    /**
     * The constructor is package-private, so only the three section holders in this file can
     * extend it, and each holder belongs to exactly one section.
     */
    protected abstract static class ViewHolder extends RecyclerView.ViewHolder {

        ViewHolder(View itemView) {
            super(itemView);
        }
    }

    public abstract static class HeaderViewHolder extends ViewHolder {

        public HeaderViewHolder(View itemView) {
            super(itemView);
        }
    }

    public abstract static class ContentViewHolder extends ViewHolder {

        public ContentViewHolder(View itemView) {
            super(itemView);
        }
    }

    public abstract static class FooterViewHolder extends ViewHolder {

        public FooterViewHolder(View itemView) {
            super(itemView);
        }
    }

}
