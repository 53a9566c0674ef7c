package com.amazon.ihm.richard.util;

import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.RecyclerView;

// Skips the change animation entirely when change animations are disabled,
// finishing the old and new holders right away.
public class RichardDefaultItemAnimator extends DefaultItemAnimator {

    @Override
    public boolean animateChange(RecyclerView.ViewHolder oldHolder, RecyclerView.ViewHolder newHolder,
            int fromLeft, int fromTop, int toLeft, int toTop) {
        if (getSupportsChangeAnimations()) {
            return super.animateChange(oldHolder, newHolder, fromLeft, fromTop, toLeft, toTop);
        } else {
            // Finishes immediately with no animation; the true argument marks oldHolder as the
            // new item's counterpart, i.e. the old item.
            dispatchChangeFinished(oldHolder, true);
            // Skipped when null or the same holder, so no holder is finished twice.
            if (newHolder != null && newHolder != oldHolder) {
                dispatchChangeFinished(newHolder, false);
            }
            // False tells the framework no animation is pending.
            return false;
        }
    }
}
