/*
 * RecyclerView decoration that leaves the same gap below every item, sized from a dimension
 * resource read once at construction.
 */
package com.amazon.ihm.richard.util;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class SpacingDivider extends RecyclerView.ItemDecoration {

    private final int bottomOffset;

    public SpacingDivider(final Context context, final int dimenId) {
        // Rounded to whole pixels for the screen density, so 8dp at density 2.0 gives 16.
        bottomOffset = context.getResources().getDimensionPixelSize(dimenId);
    }

    @Override
    public void getItemOffsets(final Rect outRect, final View view,
                               final RecyclerView parent, final RecyclerView.State state) {
        outRect.bottom = bottomOffset;
    }
}
