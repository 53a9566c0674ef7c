package com.amazon.ihm.richard.stores;

import android.content.Context;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.CoordinatorLayout;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * A bottom sheet that, besides collapsed and expanded, rests at an anchor half way up its parent
 * ({@link #STATE_HALF_EXPANDED}). Dragging settles on whichever of the three is nearest, and the
 * sheet expands to the full height of its parent.
 *
 * <p>Set it on the sheet in the layout with {@code app:layout_behavior}, then get it with
 * {@link #from(View)}.
 *
 * @param <V> the type of the sheet view
 */
public class AnchorBottomSheetBehavior<V extends View> extends BottomSheetBehavior<V> {

    public AnchorBottomSheetBehavior() {
        super();
        // Without fit-to-contents the behavior has the half expanded state at half the parent's
        // height.
        setFitToContents(false);
    }

    public AnchorBottomSheetBehavior(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        setFitToContents(false);
    }

    /**
     * Returns the behavior of a sheet view.
     *
     * @param view a direct child of a CoordinatorLayout whose behavior is an AnchorBottomSheetBehavior
     * @return the behavior
     * @throws IllegalArgumentException if the view has no AnchorBottomSheetBehavior
     */
    @SuppressWarnings("unchecked")
    public static <V extends View> AnchorBottomSheetBehavior<V> from(final V view) {
        final ViewGroup.LayoutParams params = view.getLayoutParams();
        if (!(params instanceof CoordinatorLayout.LayoutParams)) {
            throw new IllegalArgumentException("The view is not a child of CoordinatorLayout");
        }
        final CoordinatorLayout.Behavior behavior = ((CoordinatorLayout.LayoutParams) params).getBehavior();
        if (!(behavior instanceof AnchorBottomSheetBehavior)) {
            throw new IllegalArgumentException("The view is not associated with AnchorBottomSheetBehavior");
        }
        return (AnchorBottomSheetBehavior<V>) behavior;
    }

    /**
     * Told of the sheet's state changes, including {@link #STATE_HALF_EXPANDED}, and of its
     * movement.
     */
    public abstract static class AnchorBottomSheetCallback extends BottomSheetBehavior.BottomSheetCallback {
    }
}
