package com.amazon.ihm.richard.util;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import com.amazon.ihm.android.common.StricterMode;
import com.google.common.base.Preconditions;

import java.util.HashSet;
import java.util.Set;

/**
 * Tracks when child views appear and disappear. Useful when we only want to impression a view when it is actually visible.
 */
public final class ChildViewsVisibilityTracker implements ViewTreeObserver.OnGlobalLayoutListener, ViewTreeObserver.OnScrollChangedListener {
    /**
     * Fires once per transition of an id: appeared when it enters the visible set, disappeared
     * when it leaves it.
     */
    public interface OnChildViewVisibilityChangedListener {
        public void onViewAppeared(final View view);
        public void onViewDisappeared(final View view);
    }

    public interface ViewIdProvider {
        /**
         * Returns an ID for the specified view. IDs must be able to be hashed and match if they represent the same view
         */
        public Object getId(final View view);
    }

    private final Rect globalVisibleRect = new Rect();
    private final ViewGroup viewContainer;
    private final OnChildViewVisibilityChangedListener onChildViewVisibilityChangedListener;
    private final ViewIdProvider viewIdProvider;

    // Ids, as returned by our ViewIdProvider, of the child views that are currently visible.
    private final Set<Object> visibleViewIds;

    /**
     * Where the next scan starts. It is only a hint and is reset to 0 when it falls outside the
     * current child count.
     */
    private int lastKnownFirstVisibleViewIndex;

    /**
     * Starts tracking changes in visibility for the children of {@code container}. Should be {@link ChildViewsVisibilityTracker#detach()}ed when finished.
     */
    public static ChildViewsVisibilityTracker track(final ViewGroup container, final ViewIdProvider viewIdProvider, final OnChildViewVisibilityChangedListener onChildViewVisibilityChangedListener) {
        // Both listeners are added here. detach() removes them, and it must be called, since the
        // tree observer holds this tracker.
        final ChildViewsVisibilityTracker tracker = new ChildViewsVisibilityTracker(container, viewIdProvider, onChildViewVisibilityChangedListener);
        container.getViewTreeObserver().addOnGlobalLayoutListener(tracker);
        container.getViewTreeObserver().addOnScrollChangedListener(tracker);
        return tracker;
    }

    private ChildViewsVisibilityTracker(final ViewGroup container, final ViewIdProvider viewIdProvider, final OnChildViewVisibilityChangedListener onChildViewVisibilityChangedListener) {
        viewContainer = Preconditions.checkNotNull(container);
        this.viewIdProvider = viewIdProvider;
        this.onChildViewVisibilityChangedListener = Preconditions.checkNotNull(onChildViewVisibilityChangedListener);
        visibleViewIds = new HashSet<Object>();
    }

    /**
     * Detaches from the ViewContainer.
     */
    public void detach() {
        viewContainer.getViewTreeObserver().removeOnScrollChangedListener(this);
        viewContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
    }

    @Override
    public void onScrollChanged() {
        // Visibility is checked after a scroll so we can correctly hit old and new views.
        checkVisibleViews();
    }

    @Override
    public void onGlobalLayout() {
        // Just run the first time, the scroll listener will take over after that.
        viewContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        checkVisibleViews();
    }

    private void checkVisibleViews() {
        StricterMode.expectMainThread();

        // If our container is hidden, everything beneath it is probably not visible.
        if (viewContainer.getVisibility() != View.VISIBLE) {
            return;
        }

        // Drop ids of child views that are no longer present.
        removeMissingViewIds();

        final int numberOfChildren = viewContainer.getChildCount();

        if (numberOfChildren <= 0) {
            return;
        }

        // The child count can shrink between checks. Without the reset, getChildAt would return
        // null for the stale index.
        if (lastKnownFirstVisibleViewIndex >= numberOfChildren) {
            lastKnownFirstVisibleViewIndex = 0;
        }

        // Check to see if the first exposed item is in the view, if this fails we have to search through the other children
        final boolean isFirstExposedViewVisible = updateViewVisibilityTracking(lastKnownFirstVisibleViewIndex);
        boolean hasFoundVisibleView = isFirstExposedViewVisible;

        // Check previous views in case the user scrolled up
        final int initialFirstExposedViewIndex = lastKnownFirstVisibleViewIndex;
        // Walks backwards from the hint and stops at the first hidden child once a visible one has
        // been found.
        for (int childIndex = initialFirstExposedViewIndex - 1; childIndex >= 0; childIndex--) {
            final boolean isChildVisible = updateViewVisibilityTracking(childIndex);
            if (isChildVisible) {
                lastKnownFirstVisibleViewIndex = childIndex;
                hasFoundVisibleView = true;
            } else if (hasFoundVisibleView) {
                // We've passed the visible range, so stop searching.
                break;
            }
        }

        // check future views in case the user scrolled down
        boolean hasFoundVisibleViewAhead = isFirstExposedViewVisible;
        for (int childIndex = initialFirstExposedViewIndex + 1; childIndex < numberOfChildren; childIndex++) {

            final boolean isChildVisible = updateViewVisibilityTracking(childIndex);
            if (!isChildVisible && hasFoundVisibleViewAhead) {
                // We're bound to have gone too far, so just break.
                break;
            } else if (isChildVisible && !hasFoundVisibleView) {
                // This is the first exposed item, or the user has caused a scroll event before we've had a chance to double check
                lastKnownFirstVisibleViewIndex = childIndex;
                hasFoundVisibleView = true;
            }
            hasFoundVisibleViewAhead |= isChildVisible;
        }
    }

    private boolean updateViewVisibilityTracking(final int childIndex) {
        StricterMode.expectMainThread();

        final View childView = viewContainer.getChildAt(childIndex);

        // True when any part of the child is on screen. The Rect is reused to avoid allocating on
        // every scroll.
        final boolean isViewVisible = childView.getGlobalVisibleRect(globalVisibleRect);
        final Object viewId = viewIdProvider.getId(childView);

        // Membership in visibleViewIds keeps callbacks from repeating while a view stays in the
        // same state.
        if (isViewVisible && !visibleViewIds.contains(viewId)) {
            visibleViewIds.add(viewId);
            onChildViewVisibilityChangedListener.onViewAppeared(childView);
        } else if (!isViewVisible && visibleViewIds.contains(viewId)) {
            visibleViewIds.remove(viewId);
            onChildViewVisibilityChangedListener.onViewDisappeared(childView);
        }

        return isViewVisible;
    }

    private void removeMissingViewIds() {
        StricterMode.expectMainThread();

        final int childViewCount = viewContainer.getChildCount();
        final Set<Object> childViewIds = new HashSet<Object>();
        for (int childIndex = 0; childIndex < childViewCount; childIndex++) {
            final View childView = viewContainer.getChildAt(childIndex);
            childViewIds.add(viewIdProvider.getId(childView));
        }

        // Keeps only ids of children still in the container. A child recycled under a new id
        // counts as a new view.
        visibleViewIds.retainAll(childViewIds);
    }
}
