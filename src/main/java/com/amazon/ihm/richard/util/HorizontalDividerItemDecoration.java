package com.amazon.ihm.richard.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.annotation.IntDef;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.amazon.ihm.richard.R;

/**
 * Simple {@link android.support.v7.widget.RecyclerView.ItemDecoration} responsible for drawing a
 * basic horizontal divider that can optionally be placed before the first view, after the last
 * view, or in between all views.
 * <p/>
 * The size of the divider that is provided by the drawable that is supplied to this class.
 * <p/>
 * Example usage:
 * <pre>
 *     {@code recyclerView.addItemDecoration(new HorizontalDividerItemDecoration(this, DRAW_BETWEEN);}
 * </pre>
 */
public class HorizontalDividerItemDecoration extends RecyclerView.ItemDecoration {

    /**
     * Conditionally draw a divider before the first view in a {@link RecyclerView}.
     */
    public static final int DRAW_BEFORE = 8;

    /**
     * Conditionally draw a divider between all views in a {@link RecyclerView} except the before the first view
     * or after the last view.
     */
    public static final int DRAW_BETWEEN = 2;

    /**
     * Conditionally draw a divider after the last view in a {@link RecyclerView}.
     */
    public static final int DRAW_AFTER = 4;

    /**
     * Conditionally draw a divider before the first view, in between all views except the before the
     * first view and after the last view, and after the last view in a {@link RecyclerView}.
     */
    public static final int DRAW_ALL = DRAW_BEFORE | DRAW_BETWEEN | DRAW_AFTER;

    /**
     * Default behavior to draw a divider in between all views and after the last view,
     * but not before the first view.
     */
    public static final int DRAW_DEFAULT = DRAW_BETWEEN | DRAW_AFTER;

    private final Drawable divider;

    /**
     * Bit mask of DRAW_* flags. Each flag is a distinct bit (8, 2, 4), so they combine with OR:
     * DRAW_ALL is 14 and DRAW_DEFAULT is 6.
     */
    private final int drawLocations;

    /**
     * Constructs a basic divider item decoration that places a divider between all views and after the
     * last view in a {@link RecyclerView}.
     * <p/>
     * To provide more detailed control, see {@link #HorizontalDividerItemDecoration(Context, int)}
     */
    public HorizontalDividerItemDecoration(Context context) {
        this(context, DRAW_DEFAULT);
    }

    /**
     * Constructs a divider item decoration with a default {@code R.drawable.straight_line_divider}.
     * This default drawable is defines the visual attributes of how this divider will be drawn
     *
     * @param drawLocations defines the mask of locations where you want to position/draw the divider(s).
     *                      These can be any combination values of DRAW_BEFORE, DRAW_BETWEEN, DRAW_AFTER,
     *                      or DRAW_ALL
     */
    public HorizontalDividerItemDecoration(Context context, @DrawLocation int drawLocations) {
        this(context, drawLocations, R.drawable.straight_line_divider);
    }

    /**
     * Constructs a divider item decoration for a {@link RecyclerView}. The {@code dividerResId} defines the
     * visual attributes of how this divider will be drawn
     *
     * @param dividerResId The drawable resource ID to use for the divider
     * @param drawLocations defines the mask of locations where you want to position/draw the divider(s).
     *                      These can be any combination values of DRAW_BEFORE, DRAW_BETWEEN, DRAW_AFTER,
     *                      or DRAW_ALL
     */
    public HorizontalDividerItemDecoration(Context context, @DrawLocation int drawLocations, int dividerResId) {
        this.drawLocations = drawLocations;
        this.divider = ContextCompat.getDrawable(context, dividerResId);
    }

    protected Drawable getDivider() {
        return this.divider;
    }

    @Override
    public void onDraw(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        int left = parent.getPaddingLeft();
        int right = parent.getWidth() - parent.getPaddingRight();

        // Thickness comes from the drawable's intrinsic height, so the divider drawable must
        // declare one.
        int dividerHeight = divider.getIntrinsicHeight();

        int childCount = parent.getChildCount();
        // Uses the layout state's item count, while getItemOffsets reads the adapter's count.
        int itemCount = state.getItemCount();
        for (int i = 0; i < childCount; i++) {
            View child = parent.getChildAt(i);
            final int position = parent.getChildAdapterPosition(child);

            if (shouldDisplayBeforePosition(position, itemCount)) {
                RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
                // The divider fills the reserved band just above the child's top margin, from
                // anchor minus dividerHeight up to anchor.
                int anchor = child.getTop() - params.topMargin;
                divider.setBounds(left, anchor - dividerHeight, right, anchor);
                divider.draw(canvas);
            }

            if (shouldDisplayAfterPosition(position, itemCount)) {
                RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
                // The divider fills the reserved band just below the child's bottom margin.
                int anchor = child.getBottom() + params.bottomMargin;
                divider.setBounds(left, anchor, right, anchor + dividerHeight);
                divider.draw(canvas);
            }
        }
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        final int position = parent.getChildAdapterPosition(view);
        final int itemCount = parent.getAdapter().getItemCount();
        final int dividerHeight = divider.getIntrinsicHeight();

        if (shouldDisplayBeforePosition(position, itemCount)) {
            // These offsets reserve exactly the space onDraw paints into, so the divider sits
            // beside the item rather than over it. The two methods must keep the same rules.
            outRect.top += dividerHeight;
        }

        if (shouldDisplayAfterPosition(position, itemCount)) {
            outRect.bottom += dividerHeight;
        }
    }

    protected boolean shouldDisplayBeforePosition(int position, int totalItemCount) {
        // Only the first position can get a divider above it, and only when DRAW_BEFORE is set.
        return position == 0 && (drawLocations & DRAW_BEFORE) != 0;
    }

    /**
     * The last item uses DRAW_AFTER, and every other item gets a divider below it when
     * DRAW_BETWEEN is set. E.g. 3 items with DRAW_BETWEEN alone get dividers below items 0 and 1
     * only.
     */
    protected boolean shouldDisplayAfterPosition(int position, int totalItemCount) {
        if (position == totalItemCount - 1) {
            return (drawLocations & DRAW_AFTER) != 0;
        }

        return (drawLocations & DRAW_BETWEEN) != 0;
    }

    /**
     * Mask of locations where you want to position/draw the divider.
     * These can be any combination values of DRAW_BEFORE, DRAW_BETWEEN, DRAW_AFTER, or DRAW_ALL.
     */
    @IntDef(flag = true, value = {
            DRAW_ALL,
            DRAW_BEFORE,
            DRAW_BETWEEN,
            DRAW_AFTER
    })
    public @interface DrawLocation {
    }
}
