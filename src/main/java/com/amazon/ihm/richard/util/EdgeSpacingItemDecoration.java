package com.amazon.ihm.richard.util;

import android.content.Context;
import android.graphics.Rect;
import android.support.annotation.DimenRes;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Decoration that puts {@code spaceInPixels} pixels before the first item and after the last item
 * of a RecyclerView in the direction specified by orientation.
 */
public class EdgeSpacingItemDecoration extends RecyclerView.ItemDecoration {
  private final int spaceInPixels;
  private final int orientation;

  /**
   * @param context context used to resolve the dimension resource
   * @param orientation orientation (LinearLayoutManager.VERTICAL or LinearLayoutManager.HORIZONTAL).
   * @param spaceId dimension resource of the edge spacing
   */
  public EdgeSpacingItemDecoration(Context context, int orientation, @DimenRes int spaceId) {
    this(orientation, context.getResources().getDimensionPixelSize(spaceId));
  }

  public EdgeSpacingItemDecoration(int orientation, int spaceInPixels) {
    this.orientation = orientation;
    this.spaceInPixels = spaceInPixels;
  }

  @Override
  public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
    // Views being removed can report NO_POSITION (-1) and get no spacing.
    int position = parent.getChildAdapterPosition(view);
    // Uses the state's item count. With a single item, last position is 0, so that item gets
    // spacing on both edges.
    int lastItemPosition = state.getItemCount() - 1;

    if (position == 0) {
      // Any orientation other than HORIZONTAL is treated as vertical. Sides not set here keep the
      // offsets they were given.
      if (orientation == LinearLayoutManager.HORIZONTAL) {
        outRect.left = spaceInPixels;
      } else {
        outRect.top = spaceInPixels;
      }
    }

    if (position == lastItemPosition) {
      if (orientation == LinearLayoutManager.HORIZONTAL) {
        outRect.right = spaceInPixels;
      } else {
        outRect.bottom = spaceInPixels;
      }
    }
  }
}
