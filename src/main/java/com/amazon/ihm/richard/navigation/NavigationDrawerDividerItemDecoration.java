package com.amazon.ihm.richard.navigation;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.amazon.ihm.richard.R;
import com.amazon.ihm.richard.util.HorizontalDividerItemDecoration;

/**
 * Divider item decoration used by the navigation drawer's recycler view.
 */
public class NavigationDrawerDividerItemDecoration extends HorizontalDividerItemDecoration {

    public NavigationDrawerDividerItemDecoration(Context context) {
        super(context, 6, R.drawable.straight_line_divider);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // A type that draws a divider reserves the divider's height below its row. The row after
        // it gets spacing_micro on top so it does not sit flush against that divider.
        final int position = parent.getChildAdapterPosition(view);
        int viewType = parent.getAdapter().getItemViewType(position);
        if (shouldDrawDividerBelowView(viewType)) {
            // Add the divider shape's height in the bottom so that it draws nicely
            outRect.bottom += getDivider().getIntrinsicHeight();
        } else if (isDividerDrawnBeforeThisView(view, parent)) {
            // Add a spacing between this item and the one above (which draws a divider below it)
            final Context context = view.getContext();
            final int verticalSpacing = context.getResources().getDimensionPixelSize(R.dimen.spacing_micro);
            outRect.top += verticalSpacing;
        }
    }

    private static boolean shouldDrawDividerBelowView(final int viewType) {
        // forIntValue throws IllegalArgumentException for a view type it does not know.
        return NavigationDrawerItemType.forIntValue(viewType).shouldHaveDivider();
    }

    private static boolean isDividerDrawnBeforeThisView(View view, RecyclerView parent) {
        int position = parent.getChildAdapterPosition(view);
        // The first row has nothing above it, so it never gets top spacing.
        return position > 0 && shouldDrawDividerBelowView(parent.getAdapter().getItemViewType(position - 1));
    }
}
