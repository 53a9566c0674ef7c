package com.amazon.ihm.richard.util;

import android.content.Context;
import android.graphics.Rect;
import android.support.annotation.DimenRes;
import android.support.annotation.NonNull;
import android.support.annotation.VisibleForTesting;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.google.common.collect.ImmutableList;

import java.util.List;

/**
 * Provides a divider that can be applied to a {@code GridLayoutManager} in a {@link
 * RecyclerView}. The decoration computes the spacing for each column so that items are
 * evenly spaced, and gives items in the last row that span multiple columns their own
 * spacing.
 *
 * Example usage:
 *
 * {@code
 * int columnCount = 2;
 * recyclerView.setLayoutManager(new GridLayoutManager(context, columnCount));
 * GridDividerItemDecoration itemDecoration =
 *     new GridDividerItemDecoration(
 *         getContext(),
 *         R.dimen.divider_size,
 *         columnCount,
 *         false);
 * recyclerView.addItemDecoration(itemDecoration);
 * }
 *
 * If multiple different {@link RecyclerView.ViewHolder} classes are used, the decoration will
 * inspect the {@link RecyclerView.ViewHolder} instance to determine if it is a multi-column item
 * or not like so:
 *
 * {@code
 * public class MyViewHolder extends RecyclerView.ViewHolder implements Spannable {
 *
 *     public MyViewHolder(@NonNull View itemView) {
 *         super(itemView);
 *     }
 *
 *     public int getColumnSpan() {
 *         return 2;
 *     }
 * }
 * }
 */
public class GridDividerItemDecoration extends RecyclerView.ItemDecoration {
    /**
     * Holds one Rect per column, built once in the constructor and reused for every item outside
     * the last row.
     */
    private final List<Rect> spacingPerColumnSubsequentRows;
    /**
     * The same per-column indents with no divider on the trailing (bottom or right) edge.
     */
    private final List<Rect> spacingPerColumnLastRow;
    private final boolean isHorizontalLayout;
    private final int columnCount;
    private final int dividerSizePx;

    public GridDividerItemDecoration(
            Context context,
            @DimenRes int dividerSizeDimen,
            int columnCount,
            boolean isHorizontalLayout) {
        this(context.getResources()
                     .getDimensionPixelSize(dividerSizeDimen), columnCount, isHorizontalLayout);
    }

    /**
     * Takes pixels directly, so it can be built without resources.
     */
    @VisibleForTesting
    GridDividerItemDecoration(int dividerSizePx, int columnCount, boolean isHorizontalLayout) {
        this.dividerSizePx = dividerSizePx;
        this.columnCount = columnCount;
        this.isHorizontalLayout = isHorizontalLayout;
        spacingPerColumnSubsequentRows = computeColumnSpacing(columnCount, false);
        spacingPerColumnLastRow = computeColumnSpacing(columnCount, true);
    }

    @Override
    public void getItemOffsets(
            @NonNull Rect outRect,
            @NonNull View view,
            @NonNull RecyclerView parent,
            @NonNull RecyclerView.State state) {

        // Get the relative parent position of the current view, this is needed to determine
        // which column of the parent it resides in.
        int viewIndex = parent.getChildAdapterPosition(view);

        // Columns come from position order with one cell per item, e.g. position 7 in 3 columns is
        // column 1 of row 2.
        int columnIndex = viewIndex % columnCount;

        // Determine how many rows all the children take up. Children can span multiple
        // columns or take up a single column
        int rowCount = (state.getItemCount() + columnCount - 1) / columnCount;

        // Compute which row in the grid the current view is in
        int rowIndex = viewIndex / columnCount;

        RecyclerView.ViewHolder viewHolder = parent.getChildViewHolder(view);

        // If the current view is in the last row AND spans multiple columns, this requires
        // special divider item spacing so that the item doesn't overlap any other view
        // outside of the column bounds.
        if (rowIndex == rowCount - 1 && isMultiColumn(viewHolder)) {
            // Spacing is worked out for the leftover items of the last row only, and is computed
            // on every call rather than cached. E.g. 7 items in 3 columns leave 1.
            int remainingItemCount = (state.getItemCount() - 1) % columnCount + 1;
            List<Rect> lastSpacing = computeColumnSpacing(remainingItemCount, true);
            outRect.set(lastSpacing.get(columnIndex));
        } else {
            List<Rect> spacing =
                    rowIndex == rowCount - 1
                            ? spacingPerColumnLastRow
                            : spacingPerColumnSubsequentRows;
            outRect.set(spacing.get(columnIndex));
        }
    }

    private boolean isMultiColumn(RecyclerView.ViewHolder viewHolder) {
        return viewHolder instanceof Spannable && ((Spannable) viewHolder).getColumnSpan() > 1;
    }

    private List<Rect> computeColumnSpacing(int columnCount, boolean supportGutterInFooter) {
        ImmutableList.Builder<Rect> spacingBuilder = ImmutableList.builder();

        int prevGutterIndent = 0;
        // Each column's left indent is dividerSizePx minus the previous column's right indent, so
        // every gap between two neighbouring columns totals exactly dividerSizePx, and the outer
        // edges get none. E.g. divider 12 and 3 columns give gutter 8 and indents (0,8), (4,4),
        // (8,0); 8+4 and 4+8 each make 12.
        int gutterSizePx = (columnCount - 1) * dividerSizePx / columnCount;
        for (int i = 0; i < columnCount; i++) {
            boolean isFirst = i == 0;
            boolean isLast = i == columnCount - 1;

            int leftGutterIndent = dividerSizePx - prevGutterIndent;

            int rightGutterIndent = isFirst ? gutterSizePx : gutterSizePx - leftGutterIndent;
            prevGutterIndent = rightGutterIndent;

            if (isFirst) {
                leftGutterIndent = 0;
            }

            Rect spacingRect;

            if (isLast) {
                rightGutterIndent = 0;
            }

            // In a horizontal layout the columns run top to bottom, so gutters go on the top and
            // bottom and the row divider goes on the right.
            if (isHorizontalLayout) {
                spacingRect =
                        new Rect(
                                0, //left
                                leftGutterIndent, //top
                                supportGutterInFooter ? 0 : dividerSizePx, //right
                                rightGutterIndent); //bottom
            } else {
                spacingRect =
                        new Rect(
                                leftGutterIndent, //left
                                0,  //top
                                rightGutterIndent, //right
                                supportGutterInFooter ? 0 : dividerSizePx); //bottom
            }
            spacingBuilder.add(spacingRect);
        }

        return spacingBuilder.build();
    }
}
