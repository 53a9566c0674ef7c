/*
 * A LinearLayout that inflates the bag button layout into itself, binds a floating action button,
 * a progress spinner and a tooltip text view, and routes clicks and enabled state to the button.
 * While loading, the button icon is cleared, the spinner is visible and the tooltip is dismissed.
 * The tooltip can be shown with an optional auto-dismiss delay, posted as a runnable on the
 * tooltip view; showing it again removes the stored pending dismiss before posting a new one.
 */
package com.amazon.ihm.richard.views;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.support.annotation.NonNull;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.amazon.ihm.richard.R;
import com.amazon.ihm.richard.util.TextViewWithFont;

/**
 * The view that houses the bags floating action button.
 */
public class BagFabView extends LinearLayout {

    @Bind(R.id.fab_bags_button)
    FloatingActionButton floatingActionButton;

    @Bind(R.id.fab_progress)
    ProgressBar progressBar;

    @Bind(R.id.fab_tool_tip)
    TextViewWithFont tooltip;

    private DismissTooltipRunnable dismissTooltipRunnable;

    /**
     * Kept apart from View's own enabled flag; isEnabled() returns this value, which stays false
     * until setIsEnabled is called.
     */
    private boolean isEnabled;

    public BagFabView(final Context context) {
        this(context, null);
    }

    public BagFabView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(@NonNull final Context context) {
        inflate(context, R.layout.bag_fab_view, this);
        // Binding must follow inflation because the bound ids live in the inflated layout; the
        // three fields are null until this line runs.
        ButterKnife.bind(this);

        progressBar.getIndeterminateDrawable().setColorFilter(
                ContextCompat.getColor(context, R.color.tertiary),
                PorterDuff.Mode.SRC_IN);

        floatingActionButton.setBackgroundTintList(
                ColorStateList.valueOf(context.getResources().getColor(R.color.bags_fab_background_color)));
    }

    public void setIsLoading(final boolean isLoading) {
        progressBar.setVisibility(isLoading ? VISIBLE : INVISIBLE);
        // A null drawable clears the icon while the spinner is visible; leaving loading restores
        // the bag icon.
        floatingActionButton.setImageDrawable(isLoading ? null : ContextCompat.getDrawable(getContext(), R.drawable.bag_icon));

        if (isLoading) {
            dismissTooltip();
        }
    }

    public void setIsEnabled(final boolean isEnabled) {
        this.isEnabled = isEnabled;
        floatingActionButton.setClickable(isEnabled);
        floatingActionButton.setEnabled(isEnabled);
        if (isEnabled) {
            floatingActionButton.setBackgroundTintList(
                    ColorStateList.valueOf(getContext().getResources().getColor(R.color.bags_fab_background_color)));
        } else {
            floatingActionButton.setBackgroundTintList(
                    ColorStateList.valueOf(getContext().getResources().getColor(R.color.disabled_fab_bags_button)));
        }
    }

    @Override
    public boolean isEnabled() {
        return isEnabled;
    }

    /**
     * Show a tooltip near the bags button.
     *
     * @param dismissAfterMs The delay after which the tooltip should automatically be hidden
     */
    public void showTooltip(final long dismissAfterMs) {
        cancelAutoDismiss();
        tooltip.setVisibility(VISIBLE);
        // A zero or negative delay leaves the tooltip up until dismissTooltip is called or loading
        // starts.
        if (dismissAfterMs > 0) {
            dismissTooltipRunnable = new DismissTooltipRunnable();
            tooltip.postDelayed(dismissTooltipRunnable, dismissAfterMs);
        }
    }

    /**
     * Manually dismiss the tooltip.
     */
    public void dismissTooltip() {
        // Does not remove a pending auto-dismiss; if that runnable fires later it only sets GONE
        // again.
        tooltip.setVisibility(GONE);
    }

    /**
     * Returns true if the tooltip is being shown, false otherwise.
     */
    public boolean isShowingTooltip() {
        return tooltip.getVisibility() == VISIBLE;
    }

    /**
     * Listeners go to the inner button rather than this layout, and performClick forwards there
     * too, so both act on the same view.
     */
    @Override
    public void setOnClickListener(final View.OnClickListener listener) {
        floatingActionButton.setOnClickListener(listener);
    }

    @Override
    public boolean performClick() {
        return floatingActionButton.performClick();
    }

    /**
     * Only the most recently stored runnable is removed; the field is not cleared, so removing it
     * again is harmless.
     */
    private void cancelAutoDismiss() {
        if (dismissTooltipRunnable != null) {
            tooltip.removeCallbacks(dismissTooltipRunnable);
        }
    }

    private class DismissTooltipRunnable implements Runnable {
        @Override
        public void run() {
            dismissTooltip();
        }
    }
}
